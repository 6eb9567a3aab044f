/*
 * Same shape as the GPS-off notice but with the satellite texts. The status line reads the no-GPS
 * string, then ". " and the note that downtime counting needs a link with satellites.
 */
package unnamed;

import telsanix.driver.AdditionService;
import telsanix.isq.R;

/**
 * Posted on the main screen while downtime is being counted without a GPS fix: the status line
 * says so (it is posted again on every signal check, so a line is used rather than a dialog).
 */
public class GpsLostNotifier implements Runnable {
    public final AdditionService service;

    public GpsLostNotifier(AdditionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Skipped when the main screen is not open; each repeated post only rewrites the same
            // line.
            if (service.app.mainActivity != null) {
                service.app.mainActivity.setStatusText(service.app.getStr(R.string.key_no_gps) + ". "
                        + service.app.getStr(R.string.calculation_of_downtime_possible_no_connection_with_satellites));
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a later post still runs.
            service.app.logError(e);
        }
    }
}
