package unnamed;

/**
 * Runnable that hands a {@link ScheduleTask} on to the owner's scheduler.
 */
public final class TimedTaskRunner implements Runnable {
	//<editor-fold desc="Members.">

	/** Owner through which the task is scheduled. */
	public final AppComponent owner;

	/** Task start time. */
	public final long startTime;

	/** Task duration. */
	public final long duration;

	//</editor-fold>
	//<editor-fold desc="Public API.">

	/**
	 * Initializes a scheduled task.
	 *
	 * @param owner Owner through which the task is scheduled.
	 * @param startTime Task start time.
	 * @param duration Task duration.
	 */

	public TimedTaskRunner(AppComponent owner, long startTime, long duration) {
		this.owner = owner;
		this.startTime = startTime;
		this.duration = duration;
	}

	@Override
	public final void run() {
		// Each run wraps this runner in a new ScheduleTask, so every invocation schedules again
		// with the same start time and duration.
		owner.owner.service.getScheduler().schedule(new ScheduleTask(this));
	}
	//</editor-fold>
}
