package kd.sit.sitbs.business.socinsurance.standardcfg.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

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
}
