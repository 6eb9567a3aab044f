/*
 * A daemon thread, started by its own constructor, that sleeps an hour, runs a CostParser with the
 * app, and repeats.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Keeps the firm's settings fresh: every hour, while the app runs, the settings are loaded again
 * from the web server, so a changed dispatch address is picked up.
 */
public class ServerUpdater extends Thread {
    public static final long INTERVAL_MS = 60 * 60 * 1000L;
    public final OsmandApplication app;

    public ServerUpdater(OsmandApplication app) {
        this.app = app;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        // The loop ends once app.serverUpdater points to another thread or null, so replacing that
        // field retires this thread after its current sleep; an interrupt ends it at once.
        while (app.serverUpdater == this) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            new CostParser(app);
        }
    }
}
