// Stand-in for the platform's HR layer: an export is about to ask the user to confirm; carries the list page id.
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {
    private final String pageId;
    private String extParams;

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
