// Stand-in for protobuf-lite's SchemaUtil.
package unnamed;

/** Merge steps the schemas share (protobuf's SchemaUtil). */
public final class SchemaMerge {
    public static <UT, UB, T> void mergeUnknownFields(UnknownFieldHandler<UT, UB> handler, T message, T other) {
        handler.setToMessage(message, handler.merge(handler.fromMessage(message), handler.fromMessage(other)));
    }

    public static <ET, T> void mergeExtensions(ExtensionHandler<ET> handler, T message, T other) {
        ExtensionSet<ET> otherExtensions = handler.extensionsOf(other);
        if (!otherExtensions.isEmpty()) {
            handler.extensionsOf(message).mergeFrom(otherExtensions);
        }
    }
}
