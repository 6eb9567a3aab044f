// Stand-in for kotlinx-coroutines' ExecutorCoroutineDispatcher.
package unnamed;

import java.util.concurrent.Executor;

/** A dispatcher that is also an Executor and can be closed (kotlinx-coroutines' ExecutorCoroutineDispatcher). */
public abstract class TaskDispatcher extends CoroutineDispatcherBase implements Executor {
    @Override
    public void execute(Runnable command) {
        dispatch(command);
    }

    public abstract void close();
}
