// Stand-in for the Facebook SDK exception that only carries a cause (base of WrapperException).
package unnamed;

public class NestedException extends RuntimeException {

    public NestedException(Throwable cause) {
        super(cause);
    }
}
