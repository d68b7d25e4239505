package kd.sit.sitbp.business.servicehelper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Data permissions of the current user.
 */
public final class SITPermissionServiceHelper {
    /** The field of base data that names the organization that created (and owns) a record. */
    private static final String CREATE_ORG = "createorg";
    /** The platform's country permissions: user, app, entity, permission item and country. */
    private static final String COUNTRY_PERM = "perm_usercountry";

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

    /**
     * The countries/regions the current user holds the permission item on for the entity in the
     * app. An empty set means the user's rights are not limited by country.
     */
    public static Set<Long> getCountrySetByPermItem(String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and(new QFilter("app", "=", appId));
        filter.and(new QFilter("entity", "=", entityNumber));
        filter.and(new QFilter("permitem", "=", permItemId));
        return Arrays.stream(HRBaseServiceHelper.create(COUNTRY_PERM).query("country", filter.toArray()))
                .map(perm -> perm.getLong("country.id")).collect(Collectors.toSet());
    }
}
