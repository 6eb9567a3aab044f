// Stand-in for Firebase's analytics connector: a listener registered for some event names.
package unnamed;

import java.util.HashSet;
import java.util.Set;

/** A listener registered for the events named in eventNames. */
public final class EventListenerRegistration {
  public final Set<String> eventNames = new HashSet<>();
  public final EventConnector.Listener callback;

  public EventListenerRegistration(EventConnector.Listener callback) {
    this.callback = callback;
  }
}
