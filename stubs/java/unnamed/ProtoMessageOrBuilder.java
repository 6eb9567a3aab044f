// Stand-in for protobuf-lite's MessageLiteOrBuilder.
package unnamed;

/** What a message and its builder both answer (protobuf's MessageLiteOrBuilder). */
public interface ProtoMessageOrBuilder {
    ProtoMessage getDefaultInstanceForType();

    boolean isInitialized();
}
