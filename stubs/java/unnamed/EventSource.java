// Stand-in for a part of Play-services measurement: passes each logged event to its listeners.
package unnamed;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes each logged event to its listeners. */
public final class EventSource {
  /** Receives each event: origin, name, parameters, time in ms. */
  public interface Listener {
    void onEvent(String origin, String name, Bundle params, long timestamp);
  }

  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void logEvent(String origin, String name, Bundle params) {
    long now = System.currentTimeMillis();
    for (Listener listener : listeners) {
      listener.onEvent(origin, name, params, now);
    }
  }
}
