package unnamed;

/**
 * Exception with a fixed serialVersionUID so serialized forms stay compatible.
 */
public class SerializableException extends BaseException {
    public static final long serialVersionUID = 1L;

    /**
     * Class constructor with empty description
     */
    public SerializableException() {
        super();
    }

    /**
     * Class constructor with description
     *
     * @param detailMessage description of the exception to use
     */
    public SerializableException(String detailMessage) {
        super(detailMessage);
    }
}
