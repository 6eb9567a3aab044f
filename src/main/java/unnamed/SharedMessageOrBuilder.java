package unnamed;

public interface SharedMessageOrBuilder extends ProtoMessageOrBuilder {
}
