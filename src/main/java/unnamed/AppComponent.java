/*
 * Cancels a TaskService's pending timed work: after verifyThread, removes the stored runnable from
 * the owner's handler and, when clearStateOnCancel is enabled, sets storage's active flag false.
 */
package unnamed;

public final class AppComponent {
  public final TaskService owner;
  public TimedTaskRunner pendingRunnable;

  public final void cancel() {
      owner.verifyThread();
    TimedTaskRunner timedTaskRunner = this.pendingRunnable;
    if (timedTaskRunner != null) {
        owner.handler.removeCallbacks(timedTaskRunner);
    }
    if (owner.host.config.isEnabled(null, ConfigKeys.clearStateOnCancel)) {
        owner.host.storage().activeFlag.set(false);
    }
  }
  
  public AppComponent(TaskService owner) {
  	this.owner = owner;
  }
}
