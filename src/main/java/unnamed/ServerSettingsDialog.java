/*
 * Building it shows an AlertDialog with one text field prefilled from app.serverJar. The instance
 * itself is the OK listener, while Cancel just dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The server settings dialog of both settings screens: shows the dispatch server the app connects
 * to ("serverjar", host:port) and lets the driver change it; a changed server is stored and the
 * connection is made again.
 */
public class ServerSettingsDialog implements DialogInterface.OnClickListener {
    public final OsmandApplication app;
    public final EditText serverField;

    public ServerSettingsDialog(OsmandApplication app, Activity activity) {
        this.app = app;
        serverField = new EditText(activity);
        serverField.setText(app.serverJar);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.server_settings)
                .setView(serverField)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The input is trimmed, so spaces typed around host:port are dropped.
        String server = serverField.getText().toString().trim();
        // Blank input and an unchanged value do nothing, so pressing OK without edits keeps the
        // current connection. Only a real change is stored in memory, saved under "serverjar" and
        // followed by reconnect.
        if (!server.equals("") && !server.equals(app.serverJar)) {
            app.serverJar = server;
            app.saveSetting("serverjar", server);
            app.reconnect();
        }
    }
}
