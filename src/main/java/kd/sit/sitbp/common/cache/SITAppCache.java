package kd.sit.sitbp.common.cache;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * The SIT app cache: the HR app cache under the same region names, so both reach the same values.
 */
public final class SITAppCache implements ISITAppCache {
    private final IHRAppCache cache;

    private SITAppCache(String region) {
        this.cache = HRAppCache.get(region);
    }

    public static ISITAppCache get(String region) {
        return new SITAppCache(region);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
