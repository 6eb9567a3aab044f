// Stand-in for Tink's protobuf-lite generated OrBuilder of VersionedParamsMessage.
package unnamed;

/** What VersionedParamsMessage and its builder both answer. */
public interface VersionedParamsOrBuilder extends ProtoMessageOrBuilder {
}
