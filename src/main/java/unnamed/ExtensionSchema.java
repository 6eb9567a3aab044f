/*
 * Adapts lite-message extensions to ExtensionHandler. It finds an extension in the registry by
 * containing message and field number, and takes a message's ExtensionSet straight from its
 * extensions field. Parsing and serializing end in a thrown NullPointerException on every path,
 * and extensionNumber gives 0 for any non-null key.
 */
package unnamed;

import java.util.Map;

public final class ExtensionSchema extends ExtensionHandler<LiteMessage.ExtensionDescriptor> {

    @Override
    public int extensionNumber(Map.Entry<?, ?> entry) {
        if ((LiteMessage.ExtensionDescriptor) entry.getKey() == null) {
            // throw null raises NullPointerException when the descriptor key is null.
            throw null;
        }
        return 0;
    }

    @Override
    public Object findExtension(ExtensionRegistry registry, ProtoMessage containing, int fieldNumber) {
        // The key pairs the containing message with the field number; the map result is cast to
        // Extension.
        return (LiteMessage.Extension<?, ?>) registry.extensions.get(new ExtensionKey(containing, fieldNumber));
    }

    @Override
    public <UT, UB> UB parseExtension(FieldReader reader, Object extensionObject, ExtensionRegistry registry, ExtensionSet<LiteMessage.ExtensionDescriptor> extensions, UB unknownFields, UnknownFieldHandler<UT, UB> unknownSchema) {
        LiteMessage.Extension extension = (LiteMessage.Extension) extensionObject;
        throw null;
    }

    @Override
    public void serializeExtension(SortDirectionHolder writer, Map.Entry<?, ?> entry) {
        if ((LiteMessage.ExtensionDescriptor) entry.getKey() != null) {
            throw null;
        }
        // Also reached when the key is null, so both branches throw.
        throw null;
    }

    @Override
    public ExtensionSet<LiteMessage.ExtensionDescriptor> extensionsOf(Object message) {
        // Throws ClassCastException if the message is not Extendable.
        return ((LiteMessage.Extendable) message).extensions;
    }
}
