// Stand-in for the platform: null-safe string checks.
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
