package unnamed;

public class WebDialogException extends BaseException {
    public static final long serialVersionUID = 1L;

    /**
     * errorCode and url are kept alongside the message so toString can report the failing request.
     */
    public int errorCode;
    public String url;

    public WebDialogException(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.url = failingUrl;
    }

    @Override
    public final String toString() {
        // Output looks like "{FacebookDialogException: errorCode: -2, message: ..., url: ...}".
        return "{FacebookDialogException: " +
            "errorCode: " + this.errorCode + ", " +
            "message: " + this.getMessage() + ", " +
            "url: " + this.url +
            "}";
    }
}
