// Stand-in for protobuf-lite's GeneratedExtensionRegistryLoader.
package unnamed;

/**
 * Finds the registry of the generated extensions (protobuf's GeneratedExtensionRegistryLoader).
 * No generated extensions are built into this app, so that is the empty registry.
 */
public final class ExtensionRegistryLoader {
    public static <T> T load(Class<T> type) {
        return type.cast(ExtensionRegistry.emptyRegistry);
    }
}
