package kd.sit.sitbp.business.hrperson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the insurance types and standard dimensions of social insurance standards.
 */
public final class SInsurFileStdHelper {
    private SInsurFileStdHelper() {
    }

    /**
     * Per standard (by id, in the given order) its insurance types in entry order, each with the
     * standard dimensions (sitbs_sinsurstddim ids) its entry uses, in the entry's order.
     */
    public static Map<Long, StdInfo> getStdInfoAndStdDimFromColl(List<DynamicObject> stdDys) {
        Map<Long, StdInfo> out = new LinkedHashMap<>();
        for (DynamicObject std : stdDys) {
            StdInfo info = out.computeIfAbsent(std.getLong("id"), id -> new StdInfo());
            for (DynamicObject entry : std.getDynamicObjectCollection("stdentryentity")) {
                StdInsurTypeResultInfo typeInfo = new StdInsurTypeResultInfo();
                entry.getDynamicObjectCollection("mulstddim").forEach(dim -> typeInfo.stdDimIds.add(dim.getLong("fbasedataid_id")));
                info.types.add(typeInfo);
            }
        }
        return out;
    }

    /** The insurance types of one standard. */
    public static final class StdInfo {
        private final List<StdInsurTypeResultInfo> types = new ArrayList<>();

        public List<StdInsurTypeResultInfo> getStdInsurTypeResultInfoDTOS() {
            return types;
        }
    }

    /** One insurance type of a standard and its standard dimensions. */
    public static final class StdInsurTypeResultInfo {
        private final Set<Long> stdDimIds = new LinkedHashSet<>();

        public Set<Long> getStdDimIds() {
            return stdDimIds;
        }
    }
}
