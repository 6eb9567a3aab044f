package unnamed;

/**
 * Holds a single source.
 */
public final class SourceHolder {
  /**
   * Set once in the constructor and never reassigned.
   */
  public final Transport source;

  public SourceHolder(Transport source) {
    this.source = source;
  }
}
