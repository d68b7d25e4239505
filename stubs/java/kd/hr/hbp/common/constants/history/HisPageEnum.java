// Stand-in for the platform's HR layer: the kinds of history page, as the custom parameter "hisPage" names them.
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {
    VERSION_LIST_PAGE("versionList"),
    REVISE_VERSION_PAGE("reviseVersion"),
    VERSION_PAGE("version"),
    CHANGE_PAGE("change"),
    NEW_VERSION_PAGE("newVersion"),
    COPY_VERSION_PAGE("copyVersion");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
