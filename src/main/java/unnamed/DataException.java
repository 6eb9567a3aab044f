/*
 * BaseException subtype for data errors that carries only a message.
 */
package unnamed;

public class DataException extends BaseException {
    public static final long serialVersionUID = 1L;

    public DataException(String inParam) {
        super(inParam);
    }

}
