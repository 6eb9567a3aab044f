/*
 * Handles the confirming button of the black-list question. When connected, it sends the
 * black-list command for the last order's client and hides the add-to-black-list button. Otherwise
 * it shows a connection error and leaves the button as it was.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import telsanix.activity.PriceActivity;
import telsanix.isq.R;

/**
 * "Yes" of the price screen's black-list question: the client of the last order goes on the
 * driver's black list (only when connected) and the button hides.
 */
public class BlackListConfirmListener implements DialogInterface.OnClickListener {
    public final PriceActivity activity;

    public BlackListConfirmListener(PriceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (activity.app.isConnected()) {
                // The command is "bort_black_list_for_driver:" followed by the stored
                // id_order_last setting.
                activity.app.sendCommand("bort_black_list_for_driver:" + activity.app.getSetting("id_order_last"));
                activity.findViewById(R.id.id_add_client_to_black_list).setVisibility(View.GONE);
            } else {
                activity.app.showMessage(activity.app.getStr(R.string.error),
                        activity.app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost), activity);
            }
            // The dialog closes on both branches, but an exception thrown before this point skips
            // the dismiss and is only logged.
            dialog.dismiss();
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
