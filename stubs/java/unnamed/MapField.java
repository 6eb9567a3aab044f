// Stand-in for protobuf-lite's MapFieldLite.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The value of a map field (protobuf's MapFieldLite): a LinkedHashMap that can be frozen. */
public final class MapField<K, V> extends LinkedHashMap<K, V> {
    @SuppressWarnings("rawtypes")
    public static final MapField EMPTY = new MapField<>();

    static {
        EMPTY.mutable = false;
    }

    public boolean mutable = true;

    public MapField() {
    }

    public MapField(Map<K, V> map) {
        putAll(map);
    }

    public void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Null keys and values are stored here, unlike protobuf's MapFieldLite, which rejects them
     * with a NullPointerException.
     */
    @Override
    public V put(K key, V value) {
        ensureMutable();
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        ensureMutable();
        super.putAll(map);
    }

    @Override
    public V remove(Object key) {
        ensureMutable();
        return super.remove(key);
    }

    @Override
    public void clear() {
        ensureMutable();
        super.clear();
    }
}
