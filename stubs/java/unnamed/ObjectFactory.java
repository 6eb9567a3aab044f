// Stand-in for Dagger's Factory as Firebase datatransport uses it.
package unnamed;

/** Creates the object a dependency-injection binding provides (a Dagger Factory). */
public interface ObjectFactory {
  Object get();
}
