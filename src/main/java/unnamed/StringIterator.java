/*
 * Read-only iterator over a StringList's strings collection. It delegates hasNext and next to that
 * collection's own iterator and rejects removal.
 */
package unnamed;

import java.util.Iterator;

public final class StringIterator implements Iterator {
    /**
     * @return a String
     */
    @Override
    public final Object next() {
        return (String) iterator.next();
    }

    @Override
    public final boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();

    }

    public final Iterator<String> iterator;
    public final StringList owner;

    public StringIterator(StringList list) {
        owner = list;
        // A fresh iterator is taken per instance, so separate StringIterators walk the list
        // independently.
        iterator = owner.strings.iterator();
    }
}
