/*
 * A Runnable that holds the service. When run, it writes a two-part status line on the main
 * screen: the GPS-off text, then ". " and the advice to turn GPS on.
 */
package unnamed;

import telsanix.driver.AdditionService;
import telsanix.isq.R;

/**
 * Posted on the main screen every second of a downtime count while the GPS provider is switched
 * off: the status line asks the driver to turn GPS on.
 */
public class GpsDisabledNotifier implements Runnable {
    public final AdditionService service;

    public GpsDisabledNotifier(AdditionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // mainActivity is null while the main screen is not open; the text is then dropped,
            // not kept for later.
            if (service.app.mainActivity != null) {
                service.app.mainActivity.setStatusText(service.app.getStr(R.string.gps_disable) + ". "
                        + service.app.getStr(R.string.calculation_of_downtime_possible_first_turn_on_gps));
            }
        } catch (Exception e) {
            // Any exception from building or setting the text is logged and swallowed, so the code
            // that posted it never sees it.
            service.app.logError(e);
        }
    }
}
