// Stand-in for the platform's HR layer: the export context is set up; a plug-in may ask for a serial run.
package kd.hr.expt.common.plugin;

public class AfterInitContextArgs {
    private Boolean serialModel = Boolean.FALSE;

    public Boolean getSerialModel() {
        return serialModel;
    }

    public void setSerialModel(Boolean serialModel) {
        this.serialModel = serialModel;
    }
}
