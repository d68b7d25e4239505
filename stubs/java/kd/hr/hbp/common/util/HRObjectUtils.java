// Stand-in for the platform's HR layer: checks on any value.
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRObjectUtils {
    private HRObjectUtils() {
    }

    /** True for null, an empty text and an empty collection. */
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
