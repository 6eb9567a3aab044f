/*
 * Sets a view, so it has to run on the UI thread. The text is rebuilt from headerText on every
 * run, so the seconds suffix never piles up.
 */
package unnamed;

import telsanix.activity.RatingStarActivity;

/** Shows the seconds left of the rating countdown after the rating screen's header text. */
public class CountdownUpdateRunnable implements Runnable {
    public final RatingStarActivity activity;
    public final int secondsLeft;

    public CountdownUpdateRunnable(RatingStarActivity activity, int secondsLeft) {
        this.activity = activity;
        this.secondsLeft = secondsLeft;
    }

    @Override
    public void run() {
        try {
            activity.headerView.setText(activity.headerText + " (" + secondsLeft + ")");
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
