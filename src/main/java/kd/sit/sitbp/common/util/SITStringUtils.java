/*
 * Null-tolerant helpers: null counts as empty, two nulls are equal, and trimming null gives null.
 */
package kd.sit.sitbp.common.util;

/**
 * Null-safe string helpers.
 */
public final class SITStringUtils {
    private SITStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
