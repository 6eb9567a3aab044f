/*
 * Receives the result of the Play in-app review request and, when the task succeeded, passes its
 * ReviewInfo to the activity's reviewManager to open the review flow.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import sidemenu.SidemenuSampleActivity;

/** The Play review request has an answer: when it is usable the review sheet opens on the main screen. */
public class RateAppCompleteListener implements OnCompleteListener<ReviewInfo> {
    public final SidemenuSampleActivity activity;

    public RateAppCompleteListener(SidemenuSampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        try {
            // An unsuccessful task is dropped without a message; getResult is called only after
            // success because it throws otherwise.
            if (task.isSuccessful()) {
                activity.reviewManager.launchReviewFlow(activity, task.getResult());
            }
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
