/*
 * Returns a new array holding length bytes of the input, starting at offset.
 */
package unnamed;

import java.util.Arrays;

public final class ByteArraySlicer implements ByteTransformer {
    @Override
    public final byte[] transform(byte[] bytes, int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, length + offset);
    }
}
