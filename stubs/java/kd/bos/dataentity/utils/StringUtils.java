// Stand-in for the platform: string checks.
package kd.bos.dataentity.utils;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String upperCase(String s, Locale locale) {
        return s == null ? null : s.toUpperCase(locale);
    }
}
