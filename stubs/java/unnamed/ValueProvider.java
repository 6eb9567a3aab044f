// Stand-in for Dagger's Provider as Firebase datatransport uses it.
package unnamed;

/** Supplies a value on each call. */
public interface ValueProvider {
  Object get();
}
