// Stand-in for protobuf-lite's CodedOutputStreamWriter: writes tagged fields through an encoder.
package unnamed;

/** Writes tagged fields through an Encoder (protobuf's CodedOutputStreamWriter). */
public final class CodedWriter implements SortDirectionHolder {
    public final CodedOutput.Encoder output;

    public CodedWriter(CodedOutput.Encoder output) {
        this.output = output;
    }

    public void writeUInt64(int number, long value) {
        output.writeTag(number, 0);
        output.writeUInt64NoTag(value);
    }

    public void writeFixed32(int number, int value) {
        output.writeTag(number, 5);
        output.writeFixed32NoTag(value);
    }

    public void writeFixed64(int number, long value) {
        output.writeTag(number, 1);
        output.writeFixed64NoTag(value);
    }

    /** A length-delimited field: an embedded message's bytes or plain bytes. */
    public void writeMessage(int number, ItemEntry value) {
        output.writeTag(number, 2);
        output.writeBytesNoTag(value);
    }

    /** A message-set item: group 1 holding the type id as field 2 and the message as field 3. */
    public void writeMessageSetItem(int typeId, Object value) {
        output.writeTag(1, 3);
        output.writeTag(2, 0);
        output.writeUInt32NoTag(typeId);
        writeMessage(3, value instanceof ItemEntry ? (ItemEntry) value : ((ProtoMessage) value).toByteString());
        output.writeTag(1, 4);
    }
}
