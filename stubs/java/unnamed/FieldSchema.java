// Stand-in for protobuf-lite's MapFieldSchema interface.
package unnamed;

import java.util.Map;

/** How map fields are sized, frozen, merged and made (protobuf's MapFieldSchema). */
public interface FieldSchema {
    Map<?, ?> forMutableMapData(Object mapField);

    Map<?, ?> forMapData(Object mapField);

    boolean isImmutable(Object mapField);

    Object toImmutable(Object mapField);

    Object newMapField(Object mapDefaultEntry);

    GenericUtils.Entry<?, ?> forMapMetadata(Object mapDefaultEntry);

    Object mergeFrom(Object destMapField, Object srcMapField);

    int getSerializedSize(int fieldNumber, Object mapField, Object mapDefaultEntry);
}
