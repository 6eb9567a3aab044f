/*
 * Ignores the event name and parameters and reports the value 3 to the shared EventReporter.
 */
package unnamed;

import android.os.Bundle;

public class LogEventCallback implements EventCallback {
        @Override
        public void onEvent(String event, Bundle parameters) {
            EventReporter.instance.report(3);
        }
}
