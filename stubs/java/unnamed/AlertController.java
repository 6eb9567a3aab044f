// Stand-in for AppCompat's package-private AlertController as AlertItemClickListener reads it: the
// dialog it controls and, in AlertParams, the list's click listener and whether the list is single
// choice.
package unnamed;

import android.content.DialogInterface;

public class AlertController {
    public final DialogInterface mDialog;

    public AlertController(DialogInterface dialog) {
        this.mDialog = dialog;
    }

    public static class AlertParams {
        public DialogInterface.OnClickListener mOnClickListener;
        public boolean mIsSingleChoice;
    }
}
