/*
 * Checked exception whose String constructor passes the message to Checks.require after calling
 * super.
 */
package unnamed;

public class NonEmptyMessageException extends Exception {
    @Deprecated
    public NonEmptyMessageException() {
    }

    public NonEmptyMessageException(String message) {
        super(message);
        Checks.require(message, "Detail message must not be empty");
    }
}
