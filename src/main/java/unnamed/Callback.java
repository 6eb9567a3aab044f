package unnamed;

/** The hook ProviderSource.setCallback takes; nothing in the build says what it is called with. */
public interface Callback {
}
