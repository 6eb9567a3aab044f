// Stand-in for protobuf-lite's ExtensionRegistryLite.ObjectIntPair key.
package unnamed;

/** Key of an extension in a registry: the default instance of the message it extends and its field number. */
public final class ExtensionKey {
    public final Object containing;
    public final int number;

    public ExtensionKey(Object containing, int number) {
        this.containing = containing;
        this.number = number;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExtensionKey && containing == ((ExtensionKey) other).containing
                && number == ((ExtensionKey) other).number;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(containing) * 65535 + number;
    }
}
