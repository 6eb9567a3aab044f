// Stand-in for Tink's protobuf-lite generated OrBuilder of TemplateMessage.
package unnamed;

/** What TemplateMessage and its builder both answer. */
public interface TemplateMessageOrBuilder extends ProtoMessageOrBuilder {
}
