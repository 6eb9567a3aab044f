/*
 * Walks an ItemEntry byte by byte through byteAt, with a cursor that starts at zero and stops at
 * the size read when the iterator is built.
 */
package unnamed;

import java.util.NoSuchElementException;

/**
 * An [Iterator] over the bytes of a [Settings2].
 */
public final class ByteSequenceIterator extends BaseByteIterator {
    public final ItemEntry source;
    public int index = 0;
    public final int size;
  
    public ByteSequenceIterator(ItemEntry source) {
        super();
        this.source = source;
        // The size is read once here, so the iteration bound does not follow later changes to
        // source.
        this.size = source.size();
    }
    /**
     * Returns the next element in the iteration.
     */
    @Override
    public final byte nextByte() {
        if (index >= size) throw new NoSuchElementException();
        return source.byteAt(index++);
    }
    /**
     * Returns `true` if the iteration has more elements.
     */
    @Override
    public final boolean hasNext() {
        return index < size;
    }
}
