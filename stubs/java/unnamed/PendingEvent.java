// Stand-in for Firebase components' Event of its event bus.
package unnamed;

/** An event waiting to be delivered: its type and its payload. */
public final class PendingEvent {
  public final Class<?> type;
  public final Object payload;

  public PendingEvent(Class<?> type, Object payload) {
    this.type = type;
    this.payload = payload;
  }
}
