// Stand-in for the platform's HR layer: app caches, one store per process, by region; values are handed out as copies.
package kd.hr.hbp.common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache implements IHRAppCache {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object> values;

    private HRAppCache(String region) {
        this.values = REGIONS.computeIfAbsent(region, k -> new ConcurrentHashMap<>());
    }

    /** Forgets every region (a new process). */
    public static void clearAll() {
        REGIONS.clear();
    }

    public static IHRAppCache get(String region) {
        return new HRAppCache(region);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(copy(values.get(key)));
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, copy(value));
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void clear() {
        values.clear();
    }

    private static Object copy(Object value) {
        if (!(value instanceof Serializable) || value instanceof String || value instanceof Number) {
            return value;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
