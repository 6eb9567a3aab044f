// Stand-in for the Facebook SDK's FacebookException, the base of the SDK exceptions copied into
// package unnamed (ChainedException, DataException, SerializableException, WebDialogException).
package unnamed;

/**
 * Lacks FacebookException's message-format and message-with-cause constructors.
 */
public class BaseException extends RuntimeException {

    public BaseException() {
        super();
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
