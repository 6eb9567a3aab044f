/*
 * Logs a failed Play review request through the main activity's application and does nothing else,
 * so no message appears.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

import sidemenu.SidemenuSampleActivity;

/** The Play review request failed: it is only logged, the driver is not bothered. */
public class RateAppFailureListener implements OnFailureListener {
    public final SidemenuSampleActivity activity;

    public RateAppFailureListener(SidemenuSampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        activity.app.logError(e);
    }
}
