// Stand-in for Play services Tasks' OnCompleteListener.
package unnamed;

/** Called when a GmsTask completes. */
public interface Listener2 {
  void onEvent(GmsTask task);
}
