/*
 * Measures time between engagement events and, once a second has passed or a send is forced, logs
 * an _e event with that time and restarts a one-hour timer. Both timestamps start from
 * elapsedRealtime, so nowMs should come from that clock.
 */
package unnamed;

import android.os.Bundle;
import android.os.SystemClock;

public final class UserEngagementTracker {
    public long lastEventMs;
    public long lastStartMs;
    public final EngagementController owner;
    public final DelayedTask timer;

    public UserEngagementTracker(EngagementController controller) {
        this.owner = controller;
        this.timer = new EngagementTimeoutTask(this, controller.host);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.lastStartMs = elapsedRealtime;
        this.lastEventMs = elapsedRealtime;
    }

    public final boolean recordEngagement(boolean force, boolean firstRun, long nowMs) {
        this.owner.checkThread();
        this.owner.checkState();
        FlagRegistry.ensureLoaded();
        // With this flag on, the engagement time is stored only when the host is enabled; with it
        // off, it is always stored.
        if (this.owner.host.config.isFlagEnabled(null, ConfigKeys.ENGAGEMENT_TIME_NEEDS_ENABLED)) {
            if (this.owner.host.isEnabled()) {
                this.owner.host.prefs().lastEngagementTime.set(System.currentTimeMillis());
            }
        } else {
            this.owner.host.prefs().lastEngagementTime.set(System.currentTimeMillis());
        }
        // Example: lastStartMs 5000 and nowMs 5600 give 600, under 1000, so nothing is sent unless
        // force is set.
        long elapsedMs = nowMs - this.lastStartMs;
        if (force || elapsedMs >= 1000) {
            // A first run reports time since lastStartMs and leaves lastEventMs unchanged.
            if (!firstRun) {
                elapsedMs = nowMs - this.lastEventMs;
                this.lastEventMs = nowMs;
            }
            this.owner.host.log().verbose.write("Recording user engagement, ms", Long.valueOf(elapsedMs));
            Bundle bundle = new Bundle();
            bundle.putLong("_et", elapsedMs);
            boolean flag = this.owner.host.config.readFlag();
            SessionController.addToBundle(this.owner.host.screenTracker().getScreen(!flag), bundle, true);
            // If DROP_FIRST_RUN_EVENT is on during a first run, no event is sent, yet lastStartMs
            // and the timer still reset.
            if (!this.owner.host.config.isFlagEnabled(null, ConfigKeys.DROP_FIRST_RUN_EVENT) && firstRun) {
                bundle.putLong("_fr", 1);
            }
            if (!this.owner.host.config.isFlagEnabled(null, ConfigKeys.DROP_FIRST_RUN_EVENT) || !firstRun) {
                this.owner.host.events().logEvent("auto", "_e", bundle);
            }
            this.lastStartMs = nowMs;
            // Cancelling first leaves only one pending timeout; 3600000 ms is one hour.
            this.timer.cancel();
            this.timer.schedule(3600000);
            return true;
        }
        this.owner.host.log().verbose.write("Screen exposed for less than 1000 ms. Event not sent. time", Long.valueOf(elapsedMs));
        return false;
    }
}
