// Stand-in for the platform's HR layer: the hooks an HR import calls on its plug-in, in this order.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void afterImportComplete(AfterImportCompleteArgs args) {
    }
}
