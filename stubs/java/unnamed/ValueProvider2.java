// Stand-in for Firebase components' LibraryVersionComponent.VersionExtractor.
package unnamed;

/** Reads a value (for example a version string) from the given object. */
public interface ValueProvider2 {
  String get(Object source);
}
