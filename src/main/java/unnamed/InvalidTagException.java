/*
 * Protocol buffer parse error with a fixed message for a tag whose wire type is invalid.
 */
package unnamed;

public final class InvalidTagException extends ProtocolBufferException {
    public InvalidTagException() {
        super("Protocol message tag had invalid wire type.");
    }
}
