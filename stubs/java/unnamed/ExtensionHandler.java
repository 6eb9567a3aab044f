// Stand-in for protobuf-lite's ExtensionSchema.
package unnamed;

import java.io.IOException;
import java.util.Map;

/** Finds, reads, writes and holds the extensions of messages (protobuf's ExtensionSchema). */
public abstract class ExtensionHandler<T> {
    public abstract int extensionNumber(Map.Entry<?, ?> entry);

    /** The extension registered for the message type and field number, or null. */
    public abstract Object findExtension(ExtensionRegistry registry, ProtoMessage containing, int number);

    public abstract <UT, UB> UB parseExtension(FieldReader reader, Object extension, ExtensionRegistry registry,
            ExtensionSet<T> extensions, UB unknownFields, UnknownFieldHandler<UT, UB> unknownFieldHandler) throws IOException;

    public abstract void serializeExtension(SortDirectionHolder writer, Map.Entry<?, ?> entry) throws IOException;

    public abstract ExtensionSet<T> extensionsOf(Object message);
}
