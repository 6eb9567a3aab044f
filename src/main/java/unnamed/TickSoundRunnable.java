/*
 * Plays one 100 ms proportional beep on the notification stream at volume 50 on the
 * ToneGenerator's 0–100 scale.
 */
package unnamed;

import android.media.AudioManager;
import android.media.ToneGenerator;

import telsanix.activity.RatingStarActivity;

/** One short tick of the rating countdown. */
public class TickSoundRunnable implements Runnable {
    public final RatingStarActivity activity;

    public TickSoundRunnable(RatingStarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // A new ToneGenerator is made for each tick; if its creation throws, the error is
            // logged and no sound plays.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50).startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
