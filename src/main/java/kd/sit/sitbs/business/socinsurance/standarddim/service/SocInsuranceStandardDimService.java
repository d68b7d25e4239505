package kd.sit.sitbs.business.socinsurance.standarddim.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Services of the social insurance standard dimensions.
 */
public final class SocInsuranceStandardDimService {
    private SocInsuranceStandardDimService() {
    }

    /** The ids of the standard dimensions that social insurance standards use (their entries' mulstddim). */
    public static Set<Long> getStdDimIdsReferencedByStd() {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject std : HRBaseServiceHelper.create("sitbs_sinsurstd").query("stdentryentity.mulstddim", null)) {
            for (DynamicObject entry : std.getDynamicObjectCollection("stdentryentity")) {
                for (DynamicObject dim : entry.getDynamicObjectCollection("mulstddim")) {
                    ids.add(dim.getLong("fbasedataid_id"));
                }
            }
        }
        return ids;
    }
}
