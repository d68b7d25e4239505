// Stand-in for the platform's HR layer: an app cache region.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
