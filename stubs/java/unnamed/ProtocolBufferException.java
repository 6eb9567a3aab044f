// Stand-in for protobuf-lite's InvalidProtocolBufferException.
package unnamed;

import java.io.IOException;

/** Input that is no valid protocol message (protobuf's InvalidProtocolBufferException). */
public class ProtocolBufferException extends IOException {
    public ProtocolBufferException(String message) {
        super(message);
    }

    public static ProtocolBufferException invalidEndTag() {
        return new ProtocolBufferException("Protocol message end-group tag did not match expected tag.");
    }

    public static ProtocolBufferException truncated() {
        return new ProtocolBufferException("While parsing a protocol message, the input ended unexpectedly "
                + "in the middle of a field.  This could mean either that the input has been truncated "
                + "or that an embedded message misreported its own length.");
    }
}
