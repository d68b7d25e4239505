package kd.sit.sitbs.business.socinsurance.standardcfg.service;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Services of the social insurance standard configuration.
 */
public final class SocInsuranceStandardCfgService {
    private SocInsuranceStandardCfgService() {
    }

    public static SocInsuranceStandardCfgService createInstance() {
        return new SocInsuranceStandardCfgService();
    }

    /**
     * A new filter of the rows a configuration may use: enabled and audited ones; insurance types
     * of the configuration's country, insurance items of its insurance type.
     */
    public QFilter getCommonQFilter(DynamicObject cfg, String entityId) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        if ("sitbs_welfaretype".equals(entityId)) {
            filter.and("country", "=", cfg.getLong("country.id"));
        } else if ("sitbs_insuranceitem".equals(entityId)) {
            filter.and("group", "=", cfg.getLong("insurtype.id"));
        }
        return filter;
    }

    /**
     * The dimension field (sidimfield) of each standard dimension, in the order given. A
     * dimension whose field an earlier one already uses, and an unknown dimension, are left out.
     */
    public Map<Long, Long> getStdDimIdRefSiDimFieldId(Set<Long> stdDimIds) {
        Map<Object, DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("sitbs_sinsurstddim",
                new QFilter("id", "in", stdDimIds).toArray());
        Map<Long, Long> out = new LinkedHashMap<>();
        Set<Long> usedFields = new HashSet<>();
        for (Long stdDimId : stdDimIds) {
            DynamicObject dim = dims.get(stdDimId);
            if (dim != null && usedFields.add(dim.getLong("sidimfield.id"))) {
                out.put(stdDimId, dim.getLong("sidimfield.id"));
            }
        }
        return out;
    }
}
