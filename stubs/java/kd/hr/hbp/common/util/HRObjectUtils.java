// Stand-in for the platform's HR layer: emptiness checks on any value.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class HRObjectUtils {
    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
