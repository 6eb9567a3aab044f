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
        int _cycle = activity.totalTicks- activity.elapsedTicks;
        if(_cycle > 0){
            if(activity.tickSoundEnabled){
                try{
                    activity.application.handler.post(new TickSoundRunnable(activity));
                }
                catch(Exception e){
                    activity.application.handleException(e);
                }
            }
            SidemenuSampleActivity sm = activity.application.sidemenuActivity;
            if(sm != null) {
                sm.handler.post(new CountdownUpdateRunnable(activity,_cycle));
            }
            activity.elapsedTicks++;
            // repeat the alert every few ticks until the limit is reached
            if(!activity.alertDisabled && activity.alertCount < activity.alertLimit) {
                // alertTick is reset to 1 and then raised to 2 below, so after the first alert a
                // new one plays every 4 ticks. A value of 0 plays at once.
                if (activity.alertTick > 4 || activity.alertTick == 0){
                    activity.alertCount++;
                    activity.application.playAlert(activity.application.getAlertSound());
                    activity.alertTick = 1;
                }
            }
            activity.alertTick++;
        }
        else if (_cycle != -1) {
            activity.finishCountdown();
        }
    }
}
