// Stand-in for kotlinx-coroutines' Dispatchers object.
package unnamed;

/** The standard dispatchers (kotlinx-coroutines' Dispatchers object). */
public final class DispatchersHolder {
    public static final DispatchersHolder instance = new DispatchersHolder();

    public DispatcherBase getDefault() {
        return IoDispatcher.INSTANCE;
    }

    public TaskDispatcher getIO() {
        return IoDispatcher.ioDispatcher;
    }

    public MainDispatcherBase getMain() {
        return MainDispatcherHolder.mainDispatcher;
    }
}
