package kd.sit.sitbp.business.appnum;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Looks up apps of the developer portal.
 */
public final class AppHelper {
    private AppHelper() {
    }

    /**
     * The number of the app with this id, or null when there is no such app.
     */
    public static String getAppNumberById(String appId) {
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        // an app id may be given as the app's id or as its number
        DynamicObject app = HRBaseServiceHelper.create("bos_devportal_bizapp")
                .queryOne("number", new QFilter("id", "=", appId).or("number", "=", appId).toArray());
        return app == null ? null : app.getString("number");
    }
}
