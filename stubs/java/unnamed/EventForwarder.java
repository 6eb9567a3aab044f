// Stand-in for a part of Firebase's analytics connector: forwards every event to a tracker's listener.
package unnamed;

import android.os.Bundle;

/** Forwards every event to the tracker's listener as message 3 (name, timestampInMillis, params). */
public final class EventForwarder implements EventSource.Listener {
  public final ItemTracker tracker;

  public EventForwarder(ItemTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onEvent(String origin, String name, Bundle params, long timestamp) {
    Bundle bundle = new Bundle();
    bundle.putString("name", name);
    bundle.putLong("timestampInMillis", timestamp);
    bundle.putBundle("params", params);
    tracker.listener.send(3, bundle);
  }
}
