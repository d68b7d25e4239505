// Stand-in for the platform's HR layer: the hooks an HR export calls on its plug-in, in this order.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
