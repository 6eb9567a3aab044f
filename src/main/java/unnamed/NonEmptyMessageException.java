package unnamed;

public class NonEmptyMessageException extends Exception {
    @Deprecated
    public NonEmptyMessageException() {
    }

    public NonEmptyMessageException(String message) {
        super(message);
        AppConfigProvider.require(message, "Detail message must not be empty");
    }
}
