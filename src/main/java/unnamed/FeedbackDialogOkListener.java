/*
 * Dismisses the dialog before finishing the activity, so the window is gone before its host
 * activity is torn down.
 */
package unnamed;

import android.content.DialogInterface;

import telsanix.activity.FeedbackActivity;

/**
 * OK of the "message sent" dialog: the feedback screen closes.
 */
public class FeedbackDialogOkListener implements DialogInterface.OnClickListener {
    public final FeedbackActivity activity;

    public FeedbackDialogOkListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
