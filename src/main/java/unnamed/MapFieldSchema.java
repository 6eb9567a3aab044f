/*
 * Sizes, merges and freezes map-valued fields held as MapField objects; each map stays mutable
 * until toImmutable clears its flag. mergeFrom copies a frozen destination before writing into it,
 * so callers must keep the returned object rather than the one they passed in.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Implementation of {@link FieldSchema} for map fields. */
public class MapFieldSchema implements FieldSchema {

  @Override
  public int getSerializedSize(int number, Object object, Object metadata) {
    // Each entry costs the field's tag size plus the length-delimited size of its combined key and
    // value: a field with two entries adds two tag sizes and two such sizes, and an empty map
    // costs 0.
    MapField<?, ?> mapField = (MapField<?, ?>) object;
    GenericUtils utils = (GenericUtils) metadata;
    int total = 0;
    if (!mapField.isEmpty()) {
      for (Map.Entry<?, ?> entry : mapField.entrySet()) {
        Object key = entry.getKey();
        Object value = entry.getValue();
        // The null check on the metadata sits inside the loop, so null metadata throws only when
        // the map has entries.
        if (utils == null) {
          throw new NullPointerException();
        }
        int tagSize = CodedOutput.tagSize(number);
        total += CodedOutput.lengthDelimitedSize(GenericUtils.combine(key, value)) + tagSize;
      }
    }
    return total;
  }

  @Override
  public boolean isImmutable(Object object) {
    MapField<?, ?> mapField = (MapField<?, ?>) object;
    return !mapField.mutable;
  }

  @Override
  public Object toImmutable(Object object) {
    MapField<?, ?> mapField = (MapField<?, ?>) object;
    mapField.mutable = false;
    return mapField;
  }

  @Override
  public GenericUtils.Entry<?, ?> forMapMetadata(Object mapDefaultEntry) {
    // The entry is only checked for null; no metadata is provided
    if ((GenericUtils) mapDefaultEntry == null) {
      throw new NullPointerException();
    }
    // Callers receive null whenever the argument is non-null.
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object mergeFrom(Object destMapField, Object srcMapField) {
    MapField destMapFieldCopy = (MapField) destMapField;
    MapField srcMapFieldCopy = (MapField) srcMapField;
    if (!srcMapFieldCopy.isEmpty()) {
      // Copy-on-write: a frozen empty destination is replaced by a fresh map and a frozen
      // non-empty one by a copy, so putAll here never writes into the frozen original.
      if (!destMapFieldCopy.mutable) {
        if (destMapFieldCopy.isEmpty()) {
          destMapFieldCopy = new MapField<>();
        } else {
          destMapFieldCopy = new MapField<>(destMapFieldCopy);
        }
      }
      destMapFieldCopy.ensureMutable();
      if (!srcMapFieldCopy.isEmpty()) {
        destMapFieldCopy.putAll(srcMapFieldCopy);
      }
    }
    return destMapFieldCopy;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object newMapField(Object mapDefaultEntry) {
    // The argument is ignored; the new field starts with MapField.EMPTY's entries when it has any.
    LinkedHashMap empty = MapField.EMPTY;
    return empty.isEmpty() ? new MapField<>() : new MapField<>(empty);
  }

  @Override
  public Map<?, ?> forMutableMapData(Object object) {
    return (MapField<?, ?>) object;
  }

  @Override
  public Map<?, ?> forMapData(Object object) {
    return (MapField<?, ?>) object;
  }
}
