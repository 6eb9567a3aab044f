package unnamed;

/** Supplies a value on each call. */
public interface ValueProvider {
  Object get();
}
