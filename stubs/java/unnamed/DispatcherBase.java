// Stand-in for kotlinx-coroutines' scheduler dispatcher on a pool of worker threads.
package unnamed;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatcher on a pool of worker threads (kotlinx-coroutines' scheduler dispatcher). The core
 * threads stay; bursts get extra threads up to maxPoolSize, which end after a minute idle; past
 * that the dispatching thread runs the block itself.
 */
public class DispatcherBase extends TaskDispatcher {
    public final int corePoolSize;
    public final int maxPoolSize;
    public final String schedulerName;
    private ThreadPoolExecutor executor;

    /**
     * Kotlin default-arguments constructor: a set bit in defaults takes that parameter's default
     * (bit 0 the core pool size, bit 1 the max pool size, bit 2 the scheduler name).
     */
    public DispatcherBase(int corePoolSize, int maxPoolSize, String schedulerName, int defaults) {
        this.corePoolSize = (defaults & 1) != 0 ? SystemProps.systemProp("kotlinx.coroutines.scheduler.core.pool.size",
                Math.max(2, Processors.AVAILABLE_PROCESSORS), 1, Integer.MAX_VALUE) : corePoolSize;
        this.maxPoolSize = (defaults & 2) != 0 ? SystemProps.systemProp("kotlinx.coroutines.scheduler.max.pool.size",
                Math.max(this.corePoolSize, Processors.AVAILABLE_PROCESSORS * 128), 1, 2097150) : maxPoolSize;
        this.schedulerName = (defaults & 4) != 0 ? "DefaultDispatcher" : schedulerName;
    }

    public final synchronized ThreadPoolExecutor executor() {
        if (executor == null) {
            final AtomicInteger count = new AtomicInteger();
            ThreadFactory factory = r -> {
                Thread thread = new Thread(r, schedulerName + "-worker-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            };
            // When no thread is free, the caller runs the block here, while kotlinx's scheduler
            // would queue it for a worker.
            executor = new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maxPoolSize), 60, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), factory, new ThreadPoolExecutor.CallerRunsPolicy());
        }
        return executor;
    }

    @Override
    public void dispatch(Runnable block) {
        executor().execute(block);
    }

    @Override
    public void close() {
        // After this, later blocks are dropped silently, while a closed kotlinx scheduler throws
        // RejectedExecutionException on dispatch.
        executor().shutdown();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + DebugStrings.hexAddress(this) + "[scheduler = " + schedulerName + "]";
    }
}
