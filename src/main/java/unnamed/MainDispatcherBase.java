/*
 * Base for main-thread coroutine dispatchers whose toString names them. The installed main
 * dispatcher prints as Dispatchers.Main and its immediate variant as Dispatchers.Main.immediate.
 * Any other instance prints as its class name plus a hex address.
 */
package unnamed;

public abstract class MainDispatcherBase extends CoroutineDispatcherBase {
    // Name of the main dispatcher or its immediate variant, or null for any other instance
    public final String dispatcherName() {
        DispatchersHolder dispatchers = DispatchersHolder.instance;
        MainDispatcherBase main = MainDispatcherHolder.mainDispatcher;
        if (this == main) {
            return "Dispatchers.Main";
        }
        MainDispatcherBase immediate = null;
        // A main dispatcher without an immediate variant throws UnsupportedOperationException
        // here, and that is treated as no match.
        try {
            immediate = main.immediate();
        } catch (UnsupportedOperationException unused) {
        }
        if (this == immediate) {
            return "Dispatchers.Main.immediate";
        }
        return null;
    }

    public abstract MainDispatcherBase immediate();

    @Override
    public String toString() {
        String dispatcherName = dispatcherName();
        if (dispatcherName != null) {
            return dispatcherName;
        }
        return getClass().getSimpleName() + "@" + DebugStrings.hexAddress(this);
    }
}
