package unnamed;

/** A task result that carries one value. */
public interface ValueResult {
  Object getValue();
}
