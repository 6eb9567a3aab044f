// Stand-in for a part of Firebase Analytics' components: whether the user allowed data collection.
package unnamed;

/** Whether the user allowed data collection. */
public final class ConsentManager {
  public volatile boolean granted = true;
}
