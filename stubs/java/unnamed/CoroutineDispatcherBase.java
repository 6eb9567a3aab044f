// Stand-in for kotlinx-coroutines' CoroutineDispatcher.
package unnamed;

/**
 * Base of the coroutine dispatchers (kotlinx-coroutines' CoroutineDispatcher): a dispatcher decides
 * on which thread a block runs.
 */
public abstract class CoroutineDispatcherBase {
    /** Runs the block on this dispatcher's thread or threads, later or right away. */
    public abstract void dispatch(Runnable block);
}
