// Stand-in for Play services Tasks' value extractor: takes a value out of a finished task.
package unnamed;

/** Takes a value out of a finished GmsTask. */
public interface Extractor {
  Object extract(GmsTask task);
}
