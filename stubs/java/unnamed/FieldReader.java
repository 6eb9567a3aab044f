// Stand-in for protobuf-lite's CodedInputStreamReader.
package unnamed;

/** Reads wire-format fields from a byte array, tag by tag (protobuf's CodedInputStreamReader). */
public final class FieldReader {
    private final byte[] buffer;
    private int pos;
    private int tag;

    public FieldReader(byte[] buffer) {
        this.buffer = buffer;
    }

    /** Reads the next tag: its field number, or Integer.MAX_VALUE at the end of the input or of a group. */
    public int fieldNumber() throws ProtocolBufferException {
        if (pos == buffer.length) {
            tag = 0;
            return Integer.MAX_VALUE;
        }
        tag = readUInt32();
        if ((tag >>> 3) == 0) {
            throw new ProtocolBufferException("Protocol message contained an invalid tag (zero).");
        }
        return (tag & 7) == 4 ? Integer.MAX_VALUE : tag >>> 3;
    }

    public int tag() {
        return tag;
    }

    /** Skips the value of the current field; false if the tag ends a group. */
    public boolean skipField() throws ProtocolBufferException {
        switch (tag & 7) {
            case 0:
                readUInt64();
                return true;
            case 1:
                skip(8);
                return true;
            case 2:
                skip(readUInt32());
                return true;
            case 3:
                int endTag = (tag & ~7) | 4;
                while (fieldNumber() != Integer.MAX_VALUE && skipField()) {
                }
                if (tag != endTag) {
                    throw ProtocolBufferException.invalidEndTag();
                }
                return true;
            case 4:
                return false;
            case 5:
                skip(4);
                return true;
            default:
                throw new InvalidTagException();
        }
    }

    /** Stores the current field in the set the way UnknownFieldSet keeps it; false if the tag ends a group. */
    public boolean readInto(UnknownFieldSet set) throws ProtocolBufferException {
        int startTag = tag;
        switch (startTag & 7) {
            case 0:
                set.addField(startTag, readUInt64());
                return true;
            case 1:
                set.addField(startTag, readFixed64());
                return true;
            case 2:
                set.addField(startTag, readBytes());
                return true;
            case 3:
                UnknownFieldSet group = new UnknownFieldSet();
                while (fieldNumber() != Integer.MAX_VALUE && readInto(group)) {
                }
                if (tag != ((startTag & ~7) | 4)) {
                    throw ProtocolBufferException.invalidEndTag();
                }
                set.addField(startTag, group);
                return true;
            case 4:
                return false;
            case 5:
                set.addField(startTag, readFixed32());
                return true;
            default:
                throw new InvalidTagException();
        }
    }

    public int readUInt32() throws ProtocolBufferException {
        return (int) readUInt64();
    }

    public long readUInt64() throws ProtocolBufferException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new ProtocolBufferException("CodedInputStream encountered a malformed varint.");
    }

    public int readFixed32() throws ProtocolBufferException {
        int value = 0;
        for (int i = 0; i < 32; i += 8) {
            value |= (readByte() & 0xFF) << i;
        }
        return value;
    }

    public long readFixed64() throws ProtocolBufferException {
        long value = 0;
        for (int i = 0; i < 64; i += 8) {
            value |= (readByte() & 0xFFL) << i;
        }
        return value;
    }

    public ItemEntry readBytes() throws ProtocolBufferException {
        int length = readUInt32();
        skip(length);
        return ItemEntry.copyFrom(buffer, pos - length, length);
    }

    private byte readByte() throws ProtocolBufferException {
        if (pos >= buffer.length) {
            throw ProtocolBufferException.truncated();
        }
        return buffer[pos++];
    }

    private void skip(int length) throws ProtocolBufferException {
        if (length < 0) {
            throw new ProtocolBufferException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
        }
        if (length > buffer.length - pos) {
            throw ProtocolBufferException.truncated();
        }
        pos += length;
    }
}
