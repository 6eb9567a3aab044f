/*
 * Constructing it does all the work: a short toast says the connection is restored, then the main
 * screen's state is refreshed.
 */
package unnamed;

import android.widget.Toast;

import sidemenu.SidemenuSampleActivity;

import telsanix.isq.R;

/** Tells the driver that the connection to the dispatch server is back. */
public class ReconnectNotice {
    public ReconnectNotice(SidemenuSampleActivity activity) {
        Toast.makeText(activity, activity.app.getStr(R.string.connection_restored), Toast.LENGTH_SHORT).show();
        activity.refreshState();
    }
}
