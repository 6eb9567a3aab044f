package unnamed;

/** Called when a GmsTask completes. */
public interface Listener2 {
  void onEvent(GmsTask task);
}
