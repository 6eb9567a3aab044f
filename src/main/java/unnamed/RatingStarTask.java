package unnamed;

import java.util.TimerTask;

import sidemenu.SidemenuSampleActivity;

import telsanix.activity.RatingStarActivity;

/**
 * Counts down once per timer run, posting the tick sound and countdown text to the UI handlers and
 * repeating the alert sound.
 */
public class RatingStarTask extends TimerTask {
    public final RatingStarActivity activity;

    public RatingStarTask(RatingStarActivity _act){
        activity = _act;
    }

    @Override
    public void run() {
        // Ticks left before the countdown ends.
        int _cycle = activity.remainingSeconds- activity.tickCount;
        if(_cycle > 0){
            if(activity.tickSoundEnabled){
                try{
                    activity.app.handler.post(new TickSoundRunnable(activity));
                }
                catch(Exception e){
                    activity.app.logError(e);
                }
            }
            SidemenuSampleActivity sm = activity.app.mainActivity;
            if(sm != null) {
                sm.handler.post(new CountdownUpdateRunnable(activity,_cycle));
            }
            activity.tickCount++;
            // repeat the alert every few ticks until the limit is reached
            if(!activity.finished && activity.playedCount < activity.soundsLeft) {
                // cycleCount is reset to 1 and then raised to 2 below, so after the first alert a
                // new one plays every 4 ticks. A value of 0 plays at once.
                if (activity.cycleCount > 4 || activity.cycleCount == 0){
                    activity.playedCount++;
                    new AlertSoundPlayer(activity.app);
                    activity.cycleCount = 1;
                }
            }
            activity.cycleCount++;
        }
        else if (_cycle != -1) {
            activity.closeRating();
        }
    }
}
