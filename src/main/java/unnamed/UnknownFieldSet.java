/*
 * Stores fields as parallel tag and value arrays, where each tag packs the field number above
 * three wire-type bits. Fields are appended in order and are compared and hashed in that order.
 * They are written or sized by dispatching on the wire type, with groups recursing into nested
 * sets. The serialized size is computed once and cached.
 */
package unnamed;

import java.util.Arrays;

public final class UnknownFieldSet {

  /** An empty, immutable {@code UnknownFieldSet}. */
  public static final UnknownFieldSet EMPTY =
      new UnknownFieldSet(0, new int[0], new Object[0], false);

  /**
   * Appends a field to the set.
   */
  public void addField(int tag, Object value) {
    // Only sets built as mutable accept fields; EMPTY and any set built with isMutable false
    // always throw.
    if (!isMutable) {
      throw new UnsupportedOperationException();
    }
    // Append new field.
    if (count == tags.length) {
      // Small arrays grow by 8 and larger ones by half: from the default capacity of 8, a full set
      // grows to 12, then 18, then 27.
      int growth = (count < 4) ? 8 : count >> 1;
      int newLength = count + growth;
      tags = Arrays.copyOf(tags, newLength);
      objects = Arrays.copyOf(objects, newLength);
    }
    tags[count] = tag;
    objects[count] = value;
    ++count;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof UnknownFieldSet)) {
      return false;
    }

    UnknownFieldSet otherSet = (UnknownFieldSet) other;
    if (count != otherSet.count) {
      return false;
    }
    int[] ts = this.tags;
    int[] otherTags = otherSet.tags;
    int n = count;
    boolean ret = true;
    // Tags are compared position by position, so the same fields added in a different order make
    // the sets unequal.
    for (int i = 0; i < n; i++) {
      if (ts[i] != otherTags[i]) {
        ret = false;
        break;
      }
    }
    if (!ret) {
      return false;
    }

    Object[] os = this.objects;
    Object[] otherObjects = otherSet.objects;
    n = count;
    ret = true;
    // Values are compared with their own equals, only over the first count entries; spare array
    // slots are ignored.
    for (int i = 0; i < n; i++) {
      if (!os[i].equals(otherObjects[i])) {
        ret = false;
        break;
      }
    }
    if (!ret) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 17;
    // Mixes in count, then the tags and the values in order, matching what equals compares.
    hashCode = hashCode * 31 + count;
    {
      int tagsHash = 17;
      for (int i = 0; i < count; i++) {
        tagsHash = tagsHash * 31 + tags[i];
      }
      hashCode = hashCode * 31 + tagsHash;
    }
    {
      int objectsHash = 17;
      for (int i = 0; i < count; i++) {
        objectsHash = objectsHash * 31 + objects[i].hashCode();
      }
      hashCode = hashCode * 31 + objectsHash;
    }
    return hashCode;
  }

  // Writes a single field with the given tag and value.
  public static void writeField(int tag, Object object, SortDirectionHolder writer) {
    // The low three bits pick the wire type and the rest is the field number: tag 26 gives field
    // 3, wire type 2.
    int number = tag >>> 3;
    switch (tag & 7) {
      case 0: // varint
        ((CodedWriter) writer).writeUInt64(number, (Long) object);
        break;
      case 5: // fixed32
        ((CodedWriter) writer).writeFixed32(number, (Integer) object);
        break;
      case 1: // fixed64
        ((CodedWriter) writer).writeFixed64(number, (Long) object);
        break;
      case 2: // length-delimited
        ((CodedWriter) writer).writeMessage(number, (ItemEntry) object);
        break;
      case 3: // group
        CodedWriter codedWriter = (CodedWriter) writer;
        // Fields are always written in ascending order.
        SortDirectionHolder.SortDirection direction = SortDirectionHolder.SortDirection.ASCENDING;
        // Group markers reuse the field number, with wire type 3 to open and 4 to close; for field
        // 3 these are 27 and 28, wrapped around the nested set.
        int groupTag = number << 3;
        if (direction == SortDirectionHolder.SortDirection.ASCENDING) {
          ((CodedOutput.Encoder) codedWriter.output).writeUInt32NoTag(groupTag | 3);
          ((UnknownFieldSet) object).writeTo(writer);
          ((CodedOutput.Encoder) codedWriter.output).writeUInt32NoTag(groupTag | 4);
        } else {
          ((CodedOutput.Encoder) codedWriter.output).writeUInt32NoTag(groupTag | 4);
          ((UnknownFieldSet) object).writeTo(writer);
          ((CodedOutput.Encoder) codedWriter.output).writeUInt32NoTag(groupTag | 3);
        }
        break;
      // Wire types 4, 6 and 7 have no case here and throw.
      default:
        // Unsupported wire type.
        throw new RuntimeException(ThrowableUtils.message());
    }
  }

  /**
   * Writes all fields stored in this set to the given writer.
   */
  public void writeTo(SortDirectionHolder writer) {
    if (count == 0) {
      return;  // Fast path for an empty set.
    }
    // Fields are always written in ascending order.
    SortDirectionHolder.SortDirection direction = SortDirectionHolder.SortDirection.ASCENDING;
    switch (direction) {
      case ASCENDING:
        // Fields are written in the order they were added.
        for (int i = 0; i < count; ++i) {
          writeField(tags[i], objects[i], writer);
        }
        break;
      default: // DESCENDING
        for (int i = count - 1; i >= 0; --i) {
          writeField(tags[i], objects[i], writer);
        }
        break;
    }
  }

  // Instance fields-----------------------------------------------------------

  /** The number of elements in this set. */
  public int count;
  /**
   * The first {@code count} elements of these two arrays contain the fields
   * of this set.  The i-th field has tag {@code tags[i]} and value
   * {@code objects[i]}.
   */
  public int[] tags;
  public Object[] objects;

  /**
   * A new set starts mutable and empty, with room for 8 fields.
   */
  public UnknownFieldSet() {
    this(0, new int[8], new Object[8], true);
  }

  public UnknownFieldSet(int count, int[] tags, Object[] objects,
      boolean isMutable) {
    // The arrays are stored as given, not copied; count says how many leading entries are fields.
    this.count = count;
    this.tags = tags;
    this.objects = objects;
    this.isMutable = isMutable;
  }

  public boolean isMutable;

  /**
   * Memoized serialized size, cached to speed up re-serialization. {@code -1} means the size has
   * not been computed.
   */
  public int memoizedSerializedSize  = -1;

  /**
   * Returns the serialized size of this set, computing and caching it on the first call.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // Any cached value other than -1, including 0, is returned without recomputing.
    if (size != -1) return size;

    size = 0;
    for (int i = 0; i < count; ++i) {
      int tag = tags[i];
      int number = tag >>> 3;
      switch (tag & 7) {
        case 0: // varint
          size += CodedOutput.uint64Size(number, (Long) objects[i]);
          break;
        case 5: // fixed32
          size += CodedOutput.fixed32Size(number, (Integer) objects[i]);
          break;
        case 1: // fixed64
          size += CodedOutput.fixed64Size(number, (Long) objects[i]);
          break;
        case 2: // length-delimited
          size += CodedOutput.messageSize(number, (ItemEntry) objects[i]);
          break;
        case 3: // group: start and end tag plus the nested set
          // A group costs its tag twice, once to open and once to close, plus the nested set's own
          // cached size.
          size += CodedOutput.tagSize(number) * 2
              + ((UnknownFieldSet) objects[i]).getSerializedSize();
          break;
        default:
          // Unsupported wire type.
          throw new IllegalStateException(ThrowableUtils.message());
      }
    }
    memoizedSerializedSize = size;
    return size;
  }
}
