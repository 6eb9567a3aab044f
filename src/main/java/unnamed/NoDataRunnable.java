/*
 * Shows a long toast with the server-error text on the driver form's static instance, and does
 * nothing when that form is not open. A Toast needs a thread with a Looper, so this Runnable must
 * run on one.
 */
package unnamed;

import android.widget.Toast;

import telsanix.activity.driverActivity;
import telsanix.isq.R;

/** The firm's settings could not be loaded: the driver form says so. */
public class NoDataRunnable implements Runnable {
    public final CostParser parser;

    public NoDataRunnable(CostParser parser) {
        this.parser = parser;
    }

    @Override
    public void run() {
        if (driverActivity.instance != null) {
            Toast.makeText(driverActivity.instance, driverActivity.instance.app.getStr(R.string.server_response_error), Toast.LENGTH_LONG).show();
        }
    }
}
