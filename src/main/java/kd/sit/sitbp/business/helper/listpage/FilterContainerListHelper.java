package kd.sit.sitbp.business.helper.listpage;

import java.util.List;

import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * Filters for lookups opened from a list's filter panel.
 */
public final class FilterContainerListHelper {
    private static final String ORG_ENTITY = "bos_org";

    private FilterContainerListHelper() {
    }

    /**
     * Adds to the lookup's filters: usable base data only (enabled, audited), and for organizations
     * only those that carry the given organization function code.
     */
    public static void setQFilters(BillList list, List<QFilter> qFilters, String refEntityId, String code) {
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        if (ORG_ENTITY.equals(refEntityId) && code != null) {
            qFilters.add(new QFilter("orgfunctions", "like", "%," + code + ",%"));
        }
    }
}
