// Stand-in for the platform's HR layer: a concurrent map that, when nullable, also holds null keys and values.
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {
    private static final Object NULL = new Object();
    private final ConcurrentHashMap<Object, Object> map;
    private final boolean nullable;

    public NullableConcurrentHashMap(boolean nullable) {
        this(16, nullable);
    }

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        this.map = new ConcurrentHashMap<>(initialCapacity);
        this.nullable = nullable;
    }

    private Object mask(Object o) {
        if (o == null && !nullable) {
            throw new NullPointerException();
        }
        return o == null ? NULL : o;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmask(Object o) {
        return o == NULL ? null : (T) o;
    }

    @Override
    public V get(Object key) {
        return unmask(map.get(mask(key)));
    }

    @Override
    public V put(K key, V value) {
        return unmask(map.put(mask(key), mask(value)));
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(mask(key));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> out = new LinkedHashSet<>();
        map.forEach((k, v) -> out.add(new SimpleImmutableEntry<K, V>(unmask(k), unmask(v))));
        return out;
    }
}
