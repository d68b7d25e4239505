// Stand-in for the platform's HR layer: data objects as maps.
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /** The object's values by property name, in a HashMap. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        return new HashMap<>(obj.values());
    }
}
