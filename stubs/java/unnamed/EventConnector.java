// Stand-in for Firebase's analytics connector: connects analytics events to other SDKs.
package unnamed;

import android.os.Bundle;

/** Connects analytics events to other SDKs. */
public final class EventConnector {
  private EventConnector() {}

  /** Receives messages: 2 = a watched event happened ("events"), 3 = any event (name, params, time). */
  public interface Listener {
    void send(int id, Bundle extras);
  }
}
