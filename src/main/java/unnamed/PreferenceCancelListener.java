/*
 * Handles a dialog click by unchecking the activity's debugPref and cancelling the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import telsanix.activity.myPreferencesActivity;

public class PreferenceCancelListener implements DialogInterface.OnClickListener
{
    public final myPreferencesActivity activity;

    public PreferenceCancelListener(myPreferencesActivity _act){
        activity = _act;
    }

    @Override
    public void onClick(DialogInterface dialog, int w) {
        try
        {
            activity.debugPref.setChecked(false);
            dialog.cancel();
        } catch (Exception e) {
            activity.application.logError(e);
        }
    }
}
