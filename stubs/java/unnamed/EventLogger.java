// Stand-in for an SDK's app-event logger interface (Play-services measurement, Facebook).
package unnamed;

import android.os.Bundle;

/** Logs an event for an app. */
public interface EventLogger {
  void logEvent(String appId, Bundle params);
}
