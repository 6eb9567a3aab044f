// Stand-in for a part of Play-services measurement: records the engagement after an hour without one.
package unnamed;

import android.os.SystemClock;

/** After an hour without a recording, records the engagement so far on the worker. */
public final class EngagementTimeoutTask extends DelayedTask {
  public final UserEngagementTracker tracker;

  public EngagementTimeoutTask(UserEngagementTracker tracker, MeasurementHost host) {
    super(host);
    this.tracker = tracker;
  }

  @Override
  public void run() {
    host.getScheduler().post(() -> tracker.recordEngagement(false, false, SystemClock.elapsedRealtime()));
  }
}
