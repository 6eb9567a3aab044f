/*
 * Base for runnables that carry a long time and a task state; the no-argument form uses time 0 and
 * DefaultTaskState.INSTANCE.
 */
package unnamed;

public abstract class TimedRunnable implements Runnable {
    public long time;

    public TaskState state;

    public TimedRunnable() {
        DefaultTaskState defaultState = DefaultTaskState.INSTANCE;
        this.time = 0L;
        this.state = defaultState;
    }

    public TimedRunnable(long time, TaskState state) {
        this.time = time;
        this.state = state;
    }

}
