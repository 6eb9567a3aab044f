/*
 * Forwards an event only when its origin is among the registration's event names, sending the
 * origin's short name under the "events" key with code 2.
 */
package unnamed;

import android.os.Bundle;

public final class FilteredEventForwarder implements EventSource.Listener {
  public final EventListenerRegistration analytics;

  public FilteredEventForwarder(EventListenerRegistration analytics) {
    this.analytics = analytics;
  }

  @Override
  public final void onEvent(String name, String origin, Bundle params, long timestamp) {
    if (this.analytics.eventNames.contains(origin)) {
      Bundle bundle = new Bundle();
      bundle.putString("events", EventNameMapper.toShortName(origin));
      ((EventConnector.Listener) this.analytics.callback).send(2, bundle);
    }
  }
}
