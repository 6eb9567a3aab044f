package unnamed;

/**
 * Runtime exception that wraps another throwable as its cause.
 */
public class WrappedRuntimeException extends RuntimeException {

    /**
     * @param cause The wrapped exception.
     */
    public WrappedRuntimeException(Throwable cause) {
        // The cause's toString() becomes this exception's message.
        super(cause);
    }
}
