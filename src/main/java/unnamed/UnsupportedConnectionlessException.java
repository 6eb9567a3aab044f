/*
 * Exception for a method called on a connectionless client, carrying fixed text in its own message
 * field.
 */
package unnamed;

public class UnsupportedConnectionlessException extends ConnectionException {
    public final String message;

    public UnsupportedConnectionlessException() {
        super();
        message = "Method is not supported by connectionless client." +
            " APIs supporting connectionless client must not call this method.";
    }    
}
