/*
 * trigger can be called from any thread: the toast is posted to the application's handler, and the
 * application itself serves as the toast's context.
 */
package unnamed;

import android.widget.Toast;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * What follows a feedback message sent in the background (silent): the driver is told that it
 * has arrived.
 */
public class FeedbackFollowUp {
    public final OsmandApplication app;

    public FeedbackFollowUp(OsmandApplication app) {
        this.app = app;
    }

    public void trigger() {
        app.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, app.getStr(R.string.posting), Toast.LENGTH_LONG).show();
            }
        });
    }
}
