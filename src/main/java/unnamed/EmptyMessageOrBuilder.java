package unnamed;

/** What GeneratedEmptyMessage and its builder both answer. */
public interface EmptyMessageOrBuilder extends ProtoMessageOrBuilder {
}
