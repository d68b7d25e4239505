package kd.sit.sitbp.business.history;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.constants.history.HisPageEnum;

/**
 * Tells history and version pages of versioned base data from ordinary ones, by the custom
 * parameter "hisPage" they are opened with.
 */
public final class BaseDataHisHelper {
    private static final String HIS_PAGE = "hisPage";

    private BaseDataHisHelper() {
    }

    /** Whether the page shows a history or version view. */
    public static boolean isHisPage(IFormView view) {
        Object page = view.getFormShowParameter().getCustomParams().get(HIS_PAGE);
        for (HisPageEnum e : HisPageEnum.values()) {
            if (e.getPage().equals(page)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the page is the version list. */
    public static boolean isHisList(IFormView view) {
        return HisPageEnum.VERSION_LIST_PAGE.getPage().equals(view.getFormShowParameter().getCustomParams().get(HIS_PAGE));
    }
}
