// Stand-in for Play-services measurement's worker thread.
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs measurement work, in order, on one worker thread. */
public final class MeasurementScheduler {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  public void runOnWorker(Runnable task) {
    worker.execute(task);
  }

  public void post(Runnable task) {
    worker.execute(task);
  }

  public void schedule(Runnable task) {
    worker.execute(task);
  }
}
