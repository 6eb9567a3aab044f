// Stand-in for protobuf-lite's UnmodifiableLazyStringList.
package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/** A read-only view of a list of strings (protobuf's UnmodifiableLazyStringList). */
public final class StringList extends AbstractList<String> implements RandomAccess {
    public final List<String> strings;

    public StringList(List<String> strings) {
        this.strings = strings;
    }

    @Override
    public String get(int index) {
        return strings.get(index);
    }

    @Override
    public int size() {
        return strings.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<String> iterator() {
        return new StringIterator(this);
    }
}
