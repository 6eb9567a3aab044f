package unnamed;

/** What VersionedParamsMessage and its builder both answer. */
public interface VersionedParamsOrBuilder extends ProtoMessageOrBuilder {
}
