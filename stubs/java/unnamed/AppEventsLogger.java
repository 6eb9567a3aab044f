// Stand-in for the Facebook SDK's AppEventsLogger (EventRunnable, UnlikeCallback through
// ActionController). Nothing is uploaded: every event is written to the Android log.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static AppEventsLogger instance;

    public final EventLogger eventLogger = new EventLogger();

    public static synchronized AppEventsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AppEventsLogger();
        }
        return instance;
    }

    public void logSdkEvent(String eventName, Double valueToSum, Bundle parameters) {
        eventLogger.logEvent(valueToSum == null ? eventName : eventName + " " + valueToSum, parameters);
    }

    public static class EventLogger {
        public void logEvent(String eventName, Bundle parameters) {
            Log.d("AppEvents", eventName + (parameters == null ? "" : " " + parameters));
        }
    }
}
