/*
 * Runs on the order form once creation fails: it hides the app-wide progress and shows the raw
 * server answer in an error message owned by the form.
 */
package unnamed;

import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;

/**
 * The order was not created: the progress closes and the server's answer is shown as an error;
 * the form keeps what was typed.
 */
public class ShowServerResponseTask implements Runnable {

    public final CreateOrderActivity activity;
    public final String response;

    public ShowServerResponseTask(CreateOrderActivity activity, String response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        activity.app.hideProgress();
        // The answer text is shown exactly as received, without any parsing.
        activity.app.showMessage(activity.app.getStr(R.string.error), response, activity);
    }
}
