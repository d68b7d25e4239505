// Stand-in for the platform's HR layer: calls an HR micro-service by cloud, app and name (the host's service registry).
package kd.hr.hbp.business.servicehelper;

import host.Services;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }
}
