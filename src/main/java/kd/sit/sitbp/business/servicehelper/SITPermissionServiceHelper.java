package kd.sit.sitbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Data permissions of the current user.
 */
public final class SITPermissionServiceHelper {
    /** The field of base data that names the organization that created (and owns) a record. */
    private static final String CREATE_ORG = "createorg";

    private SITPermissionServiceHelper() {
    }

    /**
     * The records of the base data an organization may use: those it created and those created by
     * no organization (shared). Base data without a creating organization is open to all.
     */
    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityNumber).getProperty(CREATE_ORG) == null) {
            return new QFilter("1", "=", 1);
        }
        QFilter filter = new QFilter(CREATE_ORG, "=", orgId);
        filter.or(QFilter.isNull(CREATE_ORG));
        return filter;
    }
}
