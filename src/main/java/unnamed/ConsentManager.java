package unnamed;

/** Whether the user allowed data collection. */
public final class ConsentManager {
  public volatile boolean granted = true;
}
