/*
 * Holds a singleton dispatcher and, in ioDispatcher, a limited dispatcher named Dispatchers.IO
 * built on top of it. Its parallelism comes from the kotlinx.coroutines.io.parallelism system
 * property, with a computed default. close always throws.
 */
package unnamed;

public final class IoDispatcher extends DispatcherBase {
    public static final TaskDispatcher ioDispatcher;
    /**
     * Declared before the static block, so it is already set when the block passes it to
     * LimitedDispatcherImpl.
     */
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    static {
        // IO parallelism defaults to the processor count, but never below 64
        int processors = Processors.AVAILABLE_PROCESSORS;
        int parallelism;
        // For example, 8 processors give 64 and 128 processors give 128.
        if(0x40 < processors) {
            parallelism = processors;
        }
        else {
            parallelism = 0x40;
        }

        ioDispatcher = new LimitedDispatcherImpl(IoDispatcher.INSTANCE, SystemProps.systemProp$default("kotlinx.coroutines.io.parallelism", parallelism, 0, 0, 12, null), "Dispatchers.IO", 1);
    }

    public IoDispatcher() {
        super(0, 0, null, 7);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
