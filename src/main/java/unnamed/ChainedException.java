/*
 * BaseException subclass with a no-argument constructor and one that passes a cause up to the
 * superclass.
 */
package unnamed;

public class ChainedException extends BaseException {
    public ChainedException() {
        super();
    }

    public ChainedException(Throwable cause) {
        super(cause);
    }
}
