package unnamed;

import android.os.Bundle;

public class AnalyticsEventListener implements EventCallback {
    public final AnalyticsLogger analytics;

    public AnalyticsEventListener(AnalyticsLogger analytics) {
        this.analytics = analytics;
    }

    @Override
    public void onEvent(String category, Bundle bundle) {
        this.analytics.logEvent("", category, bundle);
    }
}
