// Stand-in for protobuf-lite's CodedOutputStream: field sizes in the wire format and the encoder.
package unnamed;

import java.io.ByteArrayOutputStream;

/** Sizes of fields in the wire format, and the Encoder that writes them (protobuf's CodedOutputStream). */
public final class CodedOutput {
    public static int varintSize(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }

    public static int tagSize(int number) {
        return varintSize((number << 3) & 0xFFFFFFFFL);
    }

    public static int uint32Size(int number, int value) {
        return tagSize(number) + varintSize(value & 0xFFFFFFFFL);
    }

    public static int uint64Size(int number, long value) {
        return tagSize(number) + varintSize(value);
    }

    public static int fixed32Size(int number, int value) {
        return tagSize(number) + 4;
    }

    public static int fixed64Size(int number, long value) {
        return tagSize(number) + 8;
    }

    /** A length prefix and the length bytes after it. */
    public static int lengthDelimitedSize(int length) {
        return varintSize(length) + length;
    }

    /** A length-delimited field holding the bytes. */
    public static int messageSize(int number, ItemEntry bytes) {
        return tagSize(number) + lengthDelimitedSize(bytes.size());
    }

    /** A message-set item: group 1 around the type id (field 2) and the message (field 3). */
    public static int messageSetItemSize(int typeId, int messageSize) {
        return tagSize(1) * 2 + uint32Size(2, typeId) + tagSize(3) + lengthDelimitedSize(messageSize);
    }

    /** Writes wire-format values into a growing byte array. */
    public static final class Encoder {
        /**
         * The buffer grows as bytes are written, unlike CodedOutputStream's array-backed encoder,
         * which has a fixed capacity and throws OutOfSpaceException when full.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public void writeTag(int number, int wireType) {
            writeUInt32NoTag((number << 3) | wireType);
        }

        /** A varint of the 32 bits taken as unsigned. */
        public void writeUInt32NoTag(int value) {
            writeUInt64NoTag(value & 0xFFFFFFFFL);
        }

        /** A varint: seven bits a byte, low bits first, the high bit set on all but the last byte. */
        public void writeUInt64NoTag(long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
        }

        public void writeFixed32NoTag(int value) {
            for (int i = 0; i < 32; i += 8) {
                out.write(value >>> i);
            }
        }

        public void writeFixed64NoTag(long value) {
            for (int i = 0; i < 64; i += 8) {
                out.write((int) (value >>> i));
            }
        }

        public void writeBytesNoTag(ItemEntry bytes) {
            writeUInt32NoTag(bytes.size());
            byte[] data = bytes.toByteArray();
            out.write(data, 0, data.length);
        }

        public byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
