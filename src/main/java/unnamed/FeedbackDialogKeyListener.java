/*
 * Consumes only the back key: returning true stops the default handling, while every other key
 * returns false and keeps its normal behaviour.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import telsanix.activity.FeedbackActivity;

/**
 * Back on the feedback progress dialog: the dialog closes while the message is still being sent.
 */
public class FeedbackDialogKeyListener implements DialogInterface.OnKeyListener {
    public final FeedbackActivity activity;

    public FeedbackDialogKeyListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            return true;
        }
        return false;
    }
}
