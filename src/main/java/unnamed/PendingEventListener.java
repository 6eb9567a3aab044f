package unnamed;

/** Receives the events published on an event bus. */
public interface PendingEventListener {
  void onEvent(PendingEvent event);
}
