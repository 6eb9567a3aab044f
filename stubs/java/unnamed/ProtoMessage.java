// Stand-in for protobuf-lite's MessageLite.
package unnamed;

/** A protocol message (protobuf's MessageLite). */
public interface ProtoMessage extends ProtoMessageOrBuilder {
    int getSerializedSize();

    ItemEntry toByteString();

    ProtoBuilder newBuilderForType();

    ProtoBuilder toBuilder();
}
