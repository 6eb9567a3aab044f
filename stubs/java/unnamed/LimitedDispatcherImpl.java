// Stand-in for kotlinx-coroutines' LimitingDispatcher (used for Dispatchers.IO).
package unnamed;

import java.util.ArrayDeque;

/**
 * Runs at most parallelism blocks at a time on another dispatcher; the others wait in order
 * (kotlinx-coroutines' LimitingDispatcher, used for Dispatchers.IO).
 */
public final class LimitedDispatcherImpl extends TaskDispatcher implements TaskState {
    public final DispatcherBase dispatcher;
    public final int parallelism;
    public final String name;
    public final int taskMode;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private int running;

    public LimitedDispatcherImpl(DispatcherBase dispatcher, int parallelism, String name, int taskMode) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
        this.name = name;
        this.taskMode = taskMode;
    }

    @Override
    public void dispatch(Runnable block) {
        synchronized (queue) {
            if (running >= parallelism) {
                queue.add(block);
                return;
            }
            running++;
        }
        dispatcher.dispatch(() -> run(block));
    }

    private void run(Runnable block) {
        try {
            block.run();
        } finally {
            afterTask();
        }
    }

    @Override
    public int getTaskMode() {
        return taskMode;
    }

    /** A block finished: the next waiting one takes its place. */
    @Override
    public void afterTask() {
        Runnable next;
        synchronized (queue) {
            next = queue.poll();
            if (next == null) {
                running--;
                return;
            }
        }
        dispatcher.dispatch(() -> run(next));
    }

    @Override
    public void close() {
        throw new IllegalStateException("Close cannot be invoked on LimitingBlockingDispatcher");
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString() + "[dispatcher = " + dispatcher + "]";
    }
}
