// Stand-in for Firebase components' EventHandler of its event bus.
package unnamed;

/** Receives the events published on an event bus. */
public interface PendingEventListener {
  void onEvent(PendingEvent event);
}
