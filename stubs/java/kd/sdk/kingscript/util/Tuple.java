// Stand-in for the SDK: a pair of values.
package kd.sdk.kingscript.util;

import java.io.Serializable;

public class Tuple<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
