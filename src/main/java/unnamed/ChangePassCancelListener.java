/*
 * Closes the password dialog on a button press. Each constructor copies the dialog reference from
 * its screen once, so that dialog must already exist when the listener is made.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import telsanix.activity.myPreferencesActivity;

/**
 * Cancel of the change-password dialog of both settings screens: the dialog closes, nothing is
 * changed.
 */
public class ChangePassCancelListener implements View.OnClickListener {
    public final Dialog dialog;

    public ChangePassCancelListener(myPreferencesActivity activity) {
        dialog = activity.dialog;
    }

    public ChangePassCancelListener(SettingsFragment fragment) {
        dialog = fragment.passwordDialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
