package unnamed;

/** What TemplateMessage and its builder both answer. */
public interface TemplateMessageOrBuilder extends ProtoMessageOrBuilder {
}
