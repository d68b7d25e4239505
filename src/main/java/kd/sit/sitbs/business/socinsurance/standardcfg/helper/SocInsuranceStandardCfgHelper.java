package kd.sit.sitbs.business.socinsurance.standardcfg.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.kingscript.util.Tuple;

/**
 * Queries behind the social insurance standard configuration page.
 */
public final class SocInsuranceStandardCfgHelper {
    private SocInsuranceStandardCfgHelper() {
    }

    /** The ids of the entity's rows that pass the filter. */
    public static Object[] getValidSelectedIds(String entityId, QFilter filter) {
        return HRBaseServiceHelper.create(entityId).queryOriginalCollection("id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).toArray();
    }

    /**
     * For each insurance item that has a parameter attribute: whether it uses a round type (key) and
     * its data source (value), both as the attribute holds them.
     */
    public static Map<Long, Tuple<String, String>> queryInsuranceItemAttr(Set<Long> itemIds) {
        Map<Long, Tuple<String, String>> attrs = new LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", itemIds);
        filter.and("insurancetypeattr.id", ">", 0L);
        for (DynamicObject row : HRBaseServiceHelper.create("sitbs_insuranceitem").queryOriginalCollection(
                "id,insurancetypeattr.isuseroundtype,insurancetypeattr.datasrc", filter.toArray())) {
            attrs.put(row.getLong("id"), new Tuple<>(row.getString("insurancetypeattr.isuseroundtype"),
                    row.getString("insurancetypeattr.datasrc")));
        }
        return attrs;
    }

    /**
     * The name of another configuration (outside the version chain boid) of the country that uses
     * the insurance type, or null when there is none.
     */
    public static String queryInsurTypeCfgInfo(long insurTypeId, long countryId, long boid) {
        QFilter filter = new QFilter("insurtype", "=", insurTypeId);
        filter.and("country", "=", countryId);
        filter.and("boid", "!=", boid);
        DynamicObject cfg = HRBaseServiceHelper.create("sitbs_sinsurstdcfg").queryOne("name", filter.toArray());
        return cfg == null ? null : cfg.getString("name");
    }
}
