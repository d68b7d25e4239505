// Stand-in for the platform's HR layer: null-safe array checks.
package kd.hr.hbp.common.util;

public final class HRArrayUtils {
    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
