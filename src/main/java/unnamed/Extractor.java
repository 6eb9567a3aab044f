package unnamed;

/** Takes a value out of a finished GmsTask. */
public interface Extractor {
  Object extract(GmsTask task);
}
