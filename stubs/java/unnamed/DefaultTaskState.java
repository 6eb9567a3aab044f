// Stand-in for kotlinx-coroutines' NonBlockingContext task context.
package unnamed;

/** The state of a plain, non-blocking task. */
public final class DefaultTaskState implements TaskState {
    public static final DefaultTaskState INSTANCE = new DefaultTaskState();

    @Override
    public int getTaskMode() {
        return 0;
    }

    @Override
    public void afterTask() {
    }
}
