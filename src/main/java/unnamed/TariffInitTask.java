/*
 * A thread that starts itself in its constructor, so creating it is enough. run reads the last
 * location and, only when there is one and idStartZones is still empty, asks the app to detect the
 * start zone for the stored id_tarifa.
 */
package unnamed;

import android.location.Location;

import telsanix.driver.OsmandApplication;

/**
 * Started after a tariff arrives: finds the start zone of the trip from the last known position,
 * on its own thread, unless one is known already. Starts itself from the constructor.
 */
public class TariffInitTask extends Thread {
    public final OsmandApplication app;

    public TariffInitTask(OsmandApplication app) {
        this.app = app;
        start();
    }

    @Override
    public void run() {
        try {
            Location location = app.getLastLocation();
            if (location != null && app.idStartZones.equals("")) {
                app.detectStartZone(app.getSetting("id_tarifa"), location);
            }
        } catch (Exception e) {
            // Any error is logged, so the thread ends without crashing the app.
            app.logError(e);
        }
    }
}
