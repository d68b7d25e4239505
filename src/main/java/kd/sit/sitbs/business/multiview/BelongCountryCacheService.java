package kd.sit.sitbs.business.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * Caches, by country id, the business types that the country belongs to: those of its enabled,
 * audited belong-country records. The map lives in the app cache, so every page of the process sees
 * the same one.
 */
public final class BelongCountryCacheService {
    private static final BelongCountryCacheService INSTANCE = new BelongCountryCacheService();
    private static final String REGION = "sitbs_belongcountry_cache";
    private static final String KEY = "sitbs_belongcountry";

    private BelongCountryCacheService() {
    }

    public static BelongCountryCacheService getInstance() {
        return INSTANCE;
    }

    private IHRAppCache cache() {
        return HRAppCache.get(REGION);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, ArrayList<String>> getBelongCountryMap() {
        HashMap<String, ArrayList<String>> map = cache().get(KEY, HashMap.class);
        if (map == null) {
            map = new HashMap<>();
            putAll(map, query(null));
            cache().put(KEY, map);
        }
        return map;
    }

    private static DynamicObject[] query(List<String> countryIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        if (countryIds != null) {
            filters.add(new QFilter("country.id", "in", countryIds));
        }
        return new HRBaseServiceHelper(KEY).query("country.id,businesstype", filters.toArray(new QFilter[0]));
    }

    private static void putAll(Map<String, ArrayList<String>> map, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            map.computeIfAbsent(row.getString("country.id"), k -> new ArrayList<>()).add(row.getString("businesstype"));
        }
    }

    /** Drops the whole cached map; it is read again when next needed. */
    public void clearCache() {
        cache().remove(KEY);
    }

    /** Reads the records of these countries again: enabled, audited ones are kept, the others leave the map. */
    public void updateBelongCountryMap(List<String> countryIds) {
        HashMap<String, ArrayList<String>> map = getBelongCountryMap();
        for (String countryId : countryIds) {
            map.remove(countryId);
        }
        putAll(map, query(countryIds));
        cache().put(KEY, map);
    }
}
