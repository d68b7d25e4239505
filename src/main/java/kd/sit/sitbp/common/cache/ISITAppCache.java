package kd.sit.sitbp.common.cache;

/**
 * A region of the SIT app cache.
 */
public interface ISITAppCache {
    void remove(String key);

    void clear();
}
