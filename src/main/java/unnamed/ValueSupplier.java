package unnamed;

/** Supplies one setting value. */
public interface ValueSupplier {
  Object getIntValue();
}
