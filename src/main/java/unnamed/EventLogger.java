package unnamed;

import android.os.Bundle;

/** Logs an event for an app. */
public interface EventLogger {
  void logEvent(String appId, Bundle params);
}
