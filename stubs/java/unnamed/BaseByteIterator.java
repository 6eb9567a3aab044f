// Stand-in for protobuf-lite's ByteString.AbstractByteIterator.
package unnamed;

import java.util.Iterator;

/** An iterator over bytes that can hand them out unboxed (protobuf's ByteString.AbstractByteIterator). */
public abstract class BaseByteIterator implements Iterator<Byte> {
    public abstract byte nextByte();

    @Override
    public final Byte next() {
        return nextByte();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
