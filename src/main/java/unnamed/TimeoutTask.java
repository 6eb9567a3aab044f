/*
 * A TimerTask whose run only posts to the offer screen's handler, so the check and the click
 * happen on that handler's thread rather than the timer's.
 */
package unnamed;

import java.util.TimerTask;

import telsanix.activity.ViewOrderActivityOSM;

/**
 * The order offer's timeout, run once when its time is up: unless the driver already answered,
 * the button chosen by the offer's time setting (selectedButton) answers as if pressed, which sends
 * its command and closes the screen; with no such button the screen just closes.
 */
public class TimeoutTask extends TimerTask {

    public final ViewOrderActivityOSM activity;

    public TimeoutTask(ViewOrderActivityOSM activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // If finished is set or the activity is finishing, the offer was already answered
                // or the screen is closing, so the timeout does nothing and never answers twice.
                if (activity.finished || activity.isFinishing()) {
                    return;
                }
                if (activity.selectedButton != null) {
                    activity.selectedButton.performClick();
                } else {
                    // finished is set before finish, so anything checking it later sees the offer
                    // as done.
                    activity.finished = true;
                    activity.finish();
                }
            }
        });
    }
}
