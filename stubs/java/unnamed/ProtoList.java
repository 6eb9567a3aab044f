// Stand-in for protobuf-lite's Internal.ProtobufList.
package unnamed;

import java.util.List;
import java.util.RandomAccess;

/** The list of a repeated field; it can be frozen (protobuf's Internal.ProtobufList). */
public interface ProtoList<E> extends List<E>, RandomAccess {
    void makeImmutable();

    boolean isModifiable();

    /** A modifiable copy with the given capacity. */
    ProtoList<E> mutableCopyWithCapacity(int capacity);
}
