/*
 * Passes each callback event to the Firebase analytics connector, using the category as the logged
 * event name and the bundle as its parameters.
 */
package unnamed;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AnalyticsEventListener implements EventCallback {
    public final AnalyticsConnector analytics;

    public AnalyticsEventListener(AnalyticsConnector analytics) {
        this.analytics = analytics;
    }

    @Override
    public void onEvent(String category, Bundle bundle) {
        this.analytics.logEvent("", category, bundle);
    }
}
