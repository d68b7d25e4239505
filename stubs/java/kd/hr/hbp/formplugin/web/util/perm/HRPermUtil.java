// Stand-in for the platform's HR layer: permission helpers of HR pages.
package kd.hr.hbp.formplugin.web.util.perm;

import kd.bos.form.FormShowParameter;

public final class HRPermUtil {
    private HRPermUtil() {
    }

    /** The app whose permissions apply to the page: the one it checks rights in, else the one it was opened from. */
    public static String getAppIdFromShowParam(FormShowParameter parameter) {
        return parameter.getCheckRightAppId();
    }
}
