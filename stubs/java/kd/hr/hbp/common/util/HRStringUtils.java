// Stand-in for the platform's HR layer: string checks.
package kd.hr.hbp.common.util;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
