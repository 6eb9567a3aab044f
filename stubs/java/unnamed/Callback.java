// Stand-in for the callback hook of a protobuf-lite generated message (ProviderSource.setCallback).
package unnamed;

/** The hook ProviderSource.setCallback takes; nothing in the build says what it is called with. */
public interface Callback {
}
