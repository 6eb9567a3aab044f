/*
 * Reads app.hotOrderCount when it runs, not when it is posted, so the badge always shows the
 * latest count; with no main screen open it does nothing.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/** The number of hot orders changed: the map tab's badge shows it. */
public class HotOrdersNotifier implements Runnable {
    public final OsmandApplication app;

    public HotOrdersNotifier(OsmandApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        if (app.mainActivity != null) {
            app.mainActivity.updateOrdersBadge(app.hotOrderCount);
        }
    }
}
