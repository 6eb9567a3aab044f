// Stand-in for protobuf-lite's AbstractProtobufList: a list whose changes fail once it is frozen.
package unnamed;

import java.util.AbstractList;

/** A ProtoList whose changes fail once it is made immutable (protobuf's AbstractProtobufList). */
public abstract class AbstractMutableList<E> extends AbstractList<E> implements ProtoList<E> {
    public boolean isMutable = true;

    /**
     * Unlike protobuf's list, the inherited add, set and remove skip this check.
     */
    public final void ensureIsMutable() {
        if (!isMutable) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean isModifiable() {
        return isMutable;
    }

    @Override
    public final void makeImmutable() {
        isMutable = false;
    }
}
