/*
 * Dismisses the screen's blackListDialog field, not the dialog passed in, so that field must hold
 * the shown dialog before this runs.
 */
package unnamed;

import android.content.DialogInterface;

import telsanix.activity.PriceActivity;

/** "No" of the price screen's black-list question. */
public class BlackListCancelListener implements DialogInterface.OnClickListener {
    public final PriceActivity activity;

    public BlackListCancelListener(PriceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.blackListDialog.dismiss();
    }
}
