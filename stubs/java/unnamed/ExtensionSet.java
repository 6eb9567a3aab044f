// Stand-in for protobuf-lite's FieldSet: the extension fields of a message.
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The extension fields of a message by descriptor, in field-number order (protobuf's FieldSet).
 * Repeated extensions hold lists; a LazyValue is parsed when read.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ExtensionSet<T> implements Iterable<Map.Entry<T, Object>> {
    /** What the set needs to know of a field (protobuf's FieldSet.FieldDescriptorLite). */
    public interface Descriptor<T> {
        int getNumber();

        ValueKind valueKind();

        boolean isRepeated();

        boolean isPacked();
    }

    public final Fields<T> fields = new Fields<>();
    public boolean immutable;

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    // The value's type is not checked here, unlike protobuf's FieldSet, which throws
    // IllegalArgumentException on a mismatched type.
    public void setField(T descriptor, Object value) {
        if (immutable) {
            throw new UnsupportedOperationException();
        }
        fields.put(descriptor, value);
    }

    public void makeImmutable() {
        if (!immutable) {
            for (Map.Entry<T, Object> entry : fields.entrySet()) {
                if (entry.getValue() instanceof List) {
                    entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
                }
            }
            immutable = true;
        }
    }

    /** Takes the other set's values; repeated ones are appended. */
    public void mergeFrom(ExtensionSet<T> other) {
        for (Map.Entry<T, Object> entry : other.fields.entrySet()) {
            Object value = entry.getValue();
            Object current = fields.get(entry.getKey());
            if (value instanceof List && current instanceof List) {
                List merged = new ArrayList((List) current);
                merged.addAll((List) value);
                value = merged;
            }
            // A single message value replaces the current one here, while protobuf's FieldSet
            // merges the two messages field by field.
            setField(entry.getKey(), value);
        }
    }

    /** True when every message value has its required fields. */
    public boolean isInitialized() {
        for (Object value : fields.values()) {
            for (Object item : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                if (item instanceof ProtoMessage && !((ProtoMessage) item).isInitialized()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Bytes the entry takes as a message-set item; only a single message value can be one. */
    public int messageSetEntrySize(Map.Entry<T, Object> entry) {
        Descriptor<?> descriptor = (Descriptor<?>) entry.getKey();
        Object value = entry.getValue();
        if (descriptor.valueKind() != ValueKind.MESSAGE || descriptor.isRepeated() || descriptor.isPacked()) {
            // This throws here, while protobuf's FieldSet sizes a non-message, repeated or packed
            // entry as an ordinary field.
            throw new IllegalStateException("Found invalid MessageSet item.");
        }
        if (value instanceof LazyValue) {
            value = ((LazyValue) value).value();
        }
        return CodedOutput.messageSetItemSize(descriptor.getNumber(), ((ProtoMessage) value).getSerializedSize());
    }

    /** The entries in field-number order; entries holding a LazyValue come as LazyValue.Entry. */
    @Override
    public Iterator<Map.Entry<T, Object>> iterator() {
        final Iterator<Map.Entry<T, Object>> entries = fields.entrySet().iterator();
        return new Iterator<Map.Entry<T, Object>>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public Map.Entry<T, Object> next() {
                Map.Entry<T, Object> entry = entries.next();
                return entry.getValue() instanceof LazyValue ? new LazyValue.Entry<>(entry) : entry;
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExtensionSet && fields.equals(((ExtensionSet) other).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    /** Entries by field number; the first ARRAY_SIZE are the array entries, the rest overflow (protobuf's SmallSortedMap). */
    public static final class Fields<T> extends TreeMap<T, Object> {
        static final int ARRAY_SIZE = 16;

        Fields() {
            super((a, b) -> Integer.compare(((Descriptor<?>) a).getNumber(), ((Descriptor<?>) b).getNumber()));
        }

        public int arrayEntryCount() {
            return Math.min(size(), ARRAY_SIZE);
        }

        /**
         * Each call walks the entries from the start, unlike protobuf's SmallSortedMap, which
         * reads its array directly.
         */
        public Map.Entry<T, Object> arrayEntryAt(int index) {
            Iterator<Map.Entry<T, Object>> entries = entrySet().iterator();
            for (int i = 0; i < index; i++) {
                entries.next();
            }
            return entries.next();
        }

        public Iterable<Map.Entry<T, Object>> overflowEntries() {
            return size() <= ARRAY_SIZE ? Collections.emptySet() : tailMap(arrayEntryAt(ARRAY_SIZE).getKey(), true).entrySet();
        }
    }
}
