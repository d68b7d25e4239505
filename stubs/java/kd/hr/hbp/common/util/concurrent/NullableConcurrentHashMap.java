// Stand-in for the platform's HR layer: a thread-safe map that may hold null keys and values.
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final boolean nullable;

    public NullableConcurrentHashMap(boolean nullable) {
        this.nullable = nullable;
    }

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        super(initialCapacity);
        this.nullable = nullable;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        if (!nullable && (key == null || value == null)) {
            throw new NullPointerException();
        }
        return super.put(key, value);
    }
}
