/*
 * Checks the two fields of the change-password dialog against the application's state. Only when
 * every check passes and the server accepts the command does it store the new password and close
 * the dialog. Both screen constructors delegate to the three-argument one, passing the
 * application, the dialog and the activity that hosts the messages.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import telsanix.activity.myPreferencesActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * OK of the change-password dialog (dialog_change_pass) of both settings screens: the old password
 * must be the stored one; the new one goes to the server ("05 new_pass=") under the old key, and
 * then becomes the stored password and the key of the socket cipher.
 */
public class ChangePassOkListener implements View.OnClickListener {
    public final OsmandApplication app;
    public final Dialog dialog;
    public final Activity activity;

    public ChangePassOkListener(myPreferencesActivity activity) {
        this(activity.application, activity.dialog, activity);
    }

    public ChangePassOkListener(SettingsFragment fragment) {
        this(fragment.app, fragment.passwordDialog, fragment.activity);
    }

    public ChangePassOkListener(OsmandApplication app, Dialog dialog, Activity activity) {
        this.app = app;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            // Both fields are trimmed, so surrounding spaces never count toward a match or toward
            // a non-empty new password.
            String oldPass = ((EditText) dialog.findViewById(R.id.editTextOldPass)).getText().toString().trim();
            String newPass = ((EditText) dialog.findViewById(R.id.editTextNewPass)).getText().toString().trim();
            String error = app.getStr(R.string.error);
            // The checks run in order and only the first failing one shows its message; the dialog
            // stays open for another try.
            if (!oldPass.equals(app.getPassword())) {
                app.showMessage(error, app.getStr(R.string.invalid_password), activity);
            } else if (newPass.equals("")) {
                app.showMessage(error, app.getStr(R.string.enter_not_empty_value), activity);
            } else if (!app.isConnected()) {
                app.showMessage(error, app.getStr(R.string.first_establish_a_connection_with_the_server), activity);
            } else if (app.sendCommand("05 new_pass=" + newPass)) {
                app.setPassword(newPass);
                dialog.dismiss();
                app.showMessage(app.getStr(R.string.message), app.getStr(R.string.password_changed), activity);
            }
        } catch (Exception e) {
            // Any exception, such as a missing view, is only logged.
            app.logError(e);
        }
    }
}
