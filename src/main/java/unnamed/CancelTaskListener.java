package unnamed;

import java.util.concurrent.ScheduledFuture;

/**
 * Called by the event source, this listener returns the key and future captured at scheduling to
 * the scheduler.
 */
public final class CancelTaskListener implements Listener2 {
	//<editor-fold desc="Members.">

	/** Tasks manager instance. */
	public final TaskScheduler scheduler;

	/** Task key. */
	public final String key;

	/** Future related to scheduled task. */
	public final ScheduledFuture future;

	//</editor-fold>
	//<editor-fold desc="Public API.">

	/**
	 * Initializes a new event listener for a task.
	 * @param scheduler Tasks manager instance.
	 * @param key Task key.
	 * @param future Future related to scheduled task.
	 */
	public CancelTaskListener(TaskScheduler scheduler, String key,
	                   ScheduledFuture future)
	{
		this.scheduler = scheduler;
		this.key = key;
		this.future = future;
	}

	/**
	 * Passes the task key and its future back to the scheduler.
	 * @param e Event argument.
	 */
	@Override
	public final void onEvent(GmsTask e) {
		// Every event repeats this call with the same key and future, so finishTask must tolerate
		// being called more than once.
		scheduler.finishTask(key, future);
	}
	//</editor-fold>
}
