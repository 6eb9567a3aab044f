// Stand-in for a part of Play-services measurement: work run once after a delay unless canceled.
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Work that runs once after a delay, unless canceled first. */
public abstract class DelayedTask implements Runnable {
  public final MeasurementHost host;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public DelayedTask(MeasurementHost host) {
    this.host = host;
  }

  public void schedule(long delayMillis) {
    handler.postDelayed(this, delayMillis);
  }

  public void cancel() {
    handler.removeCallbacks(this);
  }
}
