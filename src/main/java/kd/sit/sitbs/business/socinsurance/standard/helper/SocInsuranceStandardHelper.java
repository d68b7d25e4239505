package kd.sit.sitbs.business.socinsurance.standard.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Queries of the social insurance standards.
 */
public final class SocInsuranceStandardHelper {
    /** The results (sitbs_stddimrs) of the standards: dimension values and item values. */
    public static final HRBaseServiceHelper STD_DIM_RS_HELPER = HRBaseServiceHelper.create("sitbs_stddimrs");
    private static final String WELFARE_TYPE = "sitbs_welfaretype";

    private SocInsuranceStandardHelper() {
    }

    /**
     * The insurance types (id, name) the filter asks for, in a list the caller may change. With
     * enableAndAudit, only those enabled and audited that have an enabled and audited standard
     * configuration. No filter asks for no type.
     */
    public static List<DynamicObject> queryDefaultInsurTypeInfo(QFilter filter, boolean enableAndAudit) {
        if (filter == null) {
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        if (enableAndAudit) {
            filters.add(usable());
            filters.add(new QFilter("id", "in", queryInsurTypeIdsWithCfg()));
        }
        return new ArrayList<>(Arrays.asList(HRBaseServiceHelper.create(WELFARE_TYPE).query("id,name", filters.toArray(new QFilter[0]))));
    }

    /** The enabled and audited insurance items of the insurance types, narrowed by the filter when there is one. */
    public static DynamicObject[] queryInsurItemInfo(Collection<Long> insurTypeIds, QFilter filter) {
        QFilter items = usable().and(new QFilter("group", "in", insurTypeIds));
        if (filter != null) {
            items.and(filter);
        }
        return HRBaseServiceHelper.create("sitbs_insuranceitem").query("id,name,group,insurancetypeattr", items.toArray());
    }

    /** The enabled and audited standard configurations of the insurance types. */
    public static DynamicObject[] queryStdCfg(Collection<Long> insurTypeIds) {
        QFilter cfg = usable().and(new QFilter("insurtype", "in", insurTypeIds));
        return HRBaseServiceHelper.create("sitbs_sinsurstdcfg").query("id,insurtype,rentryentity,dentryentity", cfg.toArray());
    }

    private static List<Long> queryInsurTypeIdsWithCfg() {
        DynamicObject[] cfgs = HRBaseServiceHelper.create("sitbs_sinsurstdcfg").query("insurtype", usable().toArray());
        return Arrays.stream(cfgs).map(cfg -> cfg.getLong("insurtype.id")).collect(Collectors.toList());
    }

    private static QFilter usable() {
        return new QFilter("enable", "=", "1").and("status", "=", "C");
    }
}
