// Stand-in for protobuf-lite's ByteString.
package unnamed;

import java.util.Arrays;

/** An immutable sequence of bytes (protobuf's ByteString). */
public final class ItemEntry implements Iterable<Byte> {
    public static final ItemEntry EMPTY = new ItemEntry(BytesUtil.EMPTY_BYTES);
    private final byte[] bytes;

    private ItemEntry(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ItemEntry copyFrom(byte[] bytes) {
        return copyFrom(bytes, 0, bytes.length);
    }

    public static ItemEntry copyFrom(byte[] bytes, int offset, int length) {
        return length == 0 ? EMPTY : new ItemEntry(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public int size() {
        return bytes.length;
    }

    public byte byteAt(int index) {
        return bytes[index];
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public String toStringUtf8() {
        return BytesUtil.toStringUtf8(bytes);
    }

    @Override
    public ByteSequenceIterator iterator() {
        return new ByteSequenceIterator(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEntry && Arrays.equals(bytes, ((ItemEntry) other).bytes);
    }

    @Override
    public int hashCode() {
        return BytesUtil.hashBytes(bytes);
    }
}
