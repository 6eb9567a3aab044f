// Stand-in for a part of Play-services measurement: supplies one setting value.
package unnamed;

/** Supplies one setting value. */
public interface ValueSupplier {
  Object getIntValue();
}
