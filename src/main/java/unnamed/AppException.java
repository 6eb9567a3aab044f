package unnamed;

/**
 * A general AppException of the application.
 */
public class AppException extends ChainedException {

    /**
     * Creates a new AppException instance.
     */
    public AppException() {
        // Wraps no cause; use the Throwable constructor to keep a chained origin.
        super();
    }

    /**
     * Creates a new AppException instance.
     *
     * @param cause the cause
     */
    public AppException(Throwable cause) {
        // The cause is kept by ChainedException so the original failure stays reachable.
        super(cause);
    }

}
