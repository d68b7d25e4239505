// Stand-in for the platform: calls a service by its factory, app and name (the host's service registry).
package kd.bos.servicehelper;

import host.Services;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(appId, serviceName, methodName, params);
    }
}
