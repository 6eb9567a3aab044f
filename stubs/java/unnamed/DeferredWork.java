// Stand-in for a Play-services executor helper: work run later through a guard executor.
package unnamed;

import java.util.concurrent.Executor;

/** Work that is run later through the guard executor. */
public final class DeferredWork {
  public final Executor guard;
  public final Runnable work;

  public DeferredWork(Executor guard, Runnable work) {
    this.guard = guard;
    this.work = work;
  }
}
