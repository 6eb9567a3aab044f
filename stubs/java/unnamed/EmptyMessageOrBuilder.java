// Stand-in for the protobuf-lite generated OrBuilder of GeneratedEmptyMessage.
package unnamed;

/** What GeneratedEmptyMessage and its builder both answer. */
public interface EmptyMessageOrBuilder extends ProtoMessageOrBuilder {
}
