/*
 * Runs on a Timer thread and shares remainingSeconds and finished with the offer screen, which
 * reads them too. The button text is set through the screen's handler because views may only
 * change on the UI thread.
 */
package unnamed;

import android.widget.Button;

import java.util.TimerTask;

import telsanix.activity.ViewOrderActivityOSM;

/**
 * The order offer's one-second countdown: each tick takes a second off the screen's
 * remainingSeconds and shows what is left on the button that answers by itself when the time is up
 * ("Accept (12)"). With no such button only the seconds are counted. It stops once an answer was
 * sent or no time is left; the timeout itself is TimeoutTask's.
 */
public class CountdownTask extends TimerTask {

    public final ViewOrderActivityOSM activity;
    public final Button button;
    public final String caption;

    public CountdownTask(ViewOrderActivityOSM activity, Button button, String caption) {
        this.activity = activity;
        this.button = button;
        this.caption = caption;
    }

    @Override
    public void run() {
        // The check comes before the decrement, so the count never goes below zero. Starting from
        // 3, the ticks show 2, 1 and 0, and the next tick cancels.
        if (activity.finished || activity.remainingSeconds <= 0) {
            cancel();
            return;
        }
        activity.remainingSeconds--;
        final int left = activity.remainingSeconds;
        if (button != null) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    button.setText(caption + " (" + left + ")");
                }
            });
        }
    }
}
