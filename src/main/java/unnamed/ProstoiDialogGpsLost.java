/*
 * Marks the open downtime dialog of the taximeter screen as unreliable while satellites are lost.
 * It retitles the dialog and colors its two sum fields opaque red (0xFFFF0000 as ARGB). It touches
 * views, so it is meant for the UI thread.
 */
package unnamed;

import android.app.Dialog;
import android.widget.TextView;

import telsanix.driver.AdditionService;
import telsanix.isq.R;

/**
 * Runs on the taximeter screen while its downtime dialog is open and the GPS fix is lost: the
 * title says that downtime cannot be counted and the sums turn red. AdditionService's
 * showProstoiCalculating turns them black again when the fix is back.
 */
public class ProstoiDialogGpsLost implements Runnable {
    public final AdditionService service;

    public ProstoiDialogGpsLost(AdditionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // The dialog is reached through the application's taximeter activity; if that or a
            // view is absent, the resulting exception is caught and logged.
            Dialog dialog = service.app.taxometrActivity.prostoiDialog;
            dialog.setTitle(service.app.getStr(R.string.calculation_of_downtime_possible_no_connection_with_satellites));
            ((TextView) dialog.findViewById(R.id.textSummProstoi)).setTextColor(0xFFFF0000);
            ((TextView) dialog.findViewById(R.id.textSummItogo)).setTextColor(0xFFFF0000);
        } catch (Exception e) {
            service.app.logError(e);
        }
    }
}
