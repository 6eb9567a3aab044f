// Stand-in for a part of Play-services measurement: the background timer on its handler's thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Runs the background timer of measurement on its handler's thread. */
public class TaskService {
  public final MeasurementHost host;
  public final MeasurementHost service;
  public final Handler handler;

  public TaskService(MeasurementHost host, Handler handler) {
    this.host = host;
    this.service = host;
    this.handler = handler;
  }

  public void verifyThread() {
    if (Looper.myLooper() != handler.getLooper()) {
      throw new IllegalStateException("Not called on the handler's thread");
    }
  }
}
