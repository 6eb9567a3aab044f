// Stand-in for protobuf-lite's LazyField.
package unnamed;

import java.util.Map;

/** A message kept as bytes until it is first read (protobuf's LazyField). */
public final class LazyValue {
    public final LiteMessage<?, ?> defaultInstance;
    public final ItemEntry bytes;
    private volatile ProtoMessage value;

    public LazyValue(LiteMessage<?, ?> defaultInstance, ItemEntry bytes) {
        this.defaultInstance = defaultInstance;
        this.bytes = bytes;
    }

    /** The parsed message; bytes that do not parse give the default instance. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ProtoMessage value() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    try {
                        value = (ProtoMessage) new LiteMessage.DefaultParser(defaultInstance).parseFrom(bytes.toByteArray());
                    } catch (ProtocolBufferException e) {
                        value = defaultInstance;
                    }
                }
            }
        }
        return value;
    }

    /** A map entry whose LazyValue is read as the message. */
    public static final class Entry<K> implements Map.Entry<K, Object> {
        public final Map.Entry<K, Object> entry;

        public Entry(Map.Entry<K, Object> entry) {
            this.entry = entry;
        }

        @Override
        public K getKey() {
            return entry.getKey();
        }

        @Override
        public Object getValue() {
            return ((LazyValue) entry.getValue()).value();
        }

        @Override
        public Object setValue(Object value) {
            // Unlike protobuf's LazyEntry, which rejects non-messages and stores the value inside
            // the LazyField, this puts the value itself into the map entry.
            Object old = getValue();
            entry.setValue(value);
            return old;
        }
    }
}
