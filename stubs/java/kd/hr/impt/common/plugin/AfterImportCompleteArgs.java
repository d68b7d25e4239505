// Stand-in for the platform's HR layer: the import has finished.
package kd.hr.impt.common.plugin;

public class AfterImportCompleteArgs {
    private final String extParams;

    public AfterImportCompleteArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }
}
