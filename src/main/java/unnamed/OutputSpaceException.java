/*
 * IOException for a stream writing into a flat byte array that ran out of space, with a cause and
 * optional detail.
 */
package unnamed;

import java.io.IOException;

public final class OutputSpaceException extends IOException {
    public OutputSpaceException(String str, Throwable th) {
        // String.valueOf turns a null detail into "null", so only an empty detail reaches the
        // second branch, and the message then ends in ": ".
        super(String.valueOf(str).length() != 0 ? "CodedOutputStream was writing to a flat byte array and ran out of space.: ".concat(String.valueOf(str)) : new String("CodedOutputStream was writing to a flat byte array and ran out of space.: "), th);
    }

    public OutputSpaceException(Throwable th) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.", th);
    }
}
