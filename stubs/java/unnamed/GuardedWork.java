// Stand-in for a Play-services executor helper: runs deferred work so that a failure is only logged.
package unnamed;

import android.util.Log;

/** Runs deferred work so that a failure is logged instead of ending the thread. */
public final class GuardedWork implements Runnable {
  public final DeferredWork owner;

  public GuardedWork(DeferredWork owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      owner.work.run();
    } catch (RuntimeException e) {
      Log.e("DeferredWork", "Deferred work failed", e);
    }
  }
}
