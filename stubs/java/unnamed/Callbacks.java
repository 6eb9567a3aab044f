// Stand-in for Play services' no-method callback type (NoOpCallback implements it).
package unnamed;

/** Holder of the callback type that needs no methods. */
public final class Callbacks {
  private Callbacks() {}

  /** A callback with nothing to call; implementations only mark a place. */
  public interface Callback {}
}
