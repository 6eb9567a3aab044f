// Stand-in for a part of Play-services measurement: the background timer's runnable.
package unnamed;

import android.os.Bundle;

/** The background timer fired: the app counts as in the background and an _ab event is logged. */
public final class ScheduleTask implements Runnable {
  public final TimedTaskRunner runner;

  public ScheduleTask(TimedTaskRunner runner) {
    this.runner = runner;
  }

  @Override
  public void run() {
    MeasurementHost host = runner.owner.owner.host;
    runner.owner.pendingRunnable = null;
    host.log().verbose.write("Application going to the background");
    host.storage().activeFlag.set(true);
    host.events().logEvent("auto", "_ab", new Bundle());
  }
}
