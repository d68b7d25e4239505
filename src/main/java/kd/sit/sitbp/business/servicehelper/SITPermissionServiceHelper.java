package kd.sit.sitbp.business.servicehelper;

/**
 * Data permissions of the current user.
 */
public final class SITPermissionServiceHelper {
    private SITPermissionServiceHelper() {
    }
}
