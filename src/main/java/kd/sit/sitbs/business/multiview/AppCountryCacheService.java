package kd.sit.sitbs.business.multiview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * Caches, per relation entity, which country each app (by app number) is tied to. The maps live in
 * the app cache, so every page of the process sees the same ones.
 */
public final class AppCountryCacheService {
    private static final AppCountryCacheService INSTANCE = new AppCountryCacheService();
    private static final String REGION = "sitbs_appcountry_cache";

    private AppCountryCacheService() {
    }

    public static AppCountryCacheService getInstance() {
        return INSTANCE;
    }

    private IHRAppCache cache() {
        return HRAppCache.get(REGION);
    }

    /** The country id of the app in the relation entity, or null when it has no enabled relation. */
    public Long getCountryId(String appNumber, String relEntityName) {
        return getAppCountryMap(relEntityName).get(appNumber);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Long> getAppCountryMap(String relEntityName) {
        HashMap<String, Long> map = cache().get(relEntityName, HashMap.class);
        if (map == null) {
            map = new HashMap<>();
            for (DynamicObject rel : new HRBaseServiceHelper(relEntityName).query("app.number,country.id",
                    new QFilter[]{new QFilter("enable", "=", "1")})) {
                map.put(rel.getString("app.number"), rel.getLong("country.id"));
            }
            cache().put(relEntityName, map);
        }
        return map;
    }

    /** Drops the cached map of the relation entity; with no entity, drops all. */
    public void clearCache(String relEntityName) {
        if (relEntityName == null) {
            cache().clear();
        } else {
            cache().remove(relEntityName);
        }
    }

    /** Reads the relations of these apps again: enabled ones are put in the map, others leave it. */
    public void updateAppCountryMap(List<String> appNumbers, String relEntityName) {
        Map<String, Long> map = getAppCountryMap(relEntityName);
        for (String appNumber : appNumbers) {
            map.remove(appNumber);
        }
        for (DynamicObject rel : new HRBaseServiceHelper(relEntityName).query("app.number,country.id",
                new QFilter[]{new QFilter("app.number", "in", appNumbers), new QFilter("enable", "=", "1")})) {
            map.put(rel.getString("app.number"), rel.getLong("country.id"));
        }
        cache().put(relEntityName, map);
    }
}
