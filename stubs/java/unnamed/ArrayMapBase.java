// Stand-in for androidx.collection's package-private MapCollections: the operations a collection
// view needs from its backing array map or set (IndexedMapView implements them over an ObjectList).
package unnamed;

import java.util.Map;

public abstract class ArrayMapBase {

    public abstract int size();

    /** Key (offset 0) or value (offset 1) at index. */
    public abstract Object getKey(int index, int offset);

    public abstract int indexOfKey(Object key);

    /** Index of a value. */
    public abstract int indexOf(Object value);

    public abstract Map asMap();

    public abstract void add(Object key, Object value);

    /** Replaces the value at index; returns the old one. */
    public abstract Object putUnsupported(int index, Object value);

    public abstract void removeAt(int index);

    public abstract void clear();
}
