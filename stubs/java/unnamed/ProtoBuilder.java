// Stand-in for protobuf-lite's MessageLite.Builder.
package unnamed;

/** Builds a message (protobuf's MessageLite.Builder). */
public interface ProtoBuilder extends ProtoMessageOrBuilder {
    /** The message; throws MissingFieldsException if a required field is missing. */
    ProtoMessage build();

    ProtoMessage buildPartial();
}
