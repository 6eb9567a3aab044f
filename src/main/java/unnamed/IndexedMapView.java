/*
 * Adapts an ObjectList to the ArrayMapBase contract by treating each list element as a key with no
 * value. Lookups, removal, clearing and size all forward to the list. add stores only its first
 * argument. The map-only operations putUnsupported and asMap throw UnsupportedOperationException.
 */
package unnamed;

import java.util.Map;

public class IndexedMapView extends ArrayMapBase {
    public final ObjectList list;
    public IndexedMapView(ObjectList list) {
        super();
        this.list = list;
    }

    @Override
    public int indexOf(Object key) {
        return list.indexOf(key);
    }

    @Override
    public Object getKey(int i, int index) {
        // Reads the list's backing array at i; the index argument plays no part.
        return list.array[i];
    }

    @Override
    public Object putUnsupported(int index,Object obj) {
        throw new UnsupportedOperationException("not a map");
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public void removeAt(int index) {
        list.removeAt(index);
    }

    @Override
    public void add(Object obj, Object obj1) {
        // The second argument is dropped, so only the key reaches the list.
        list.add(obj);
    }

    @Override
    public int indexOfKey(Object key) {
        return list.indexOf(key);
    }

    @Override
    public Map asMap() {
        throw new UnsupportedOperationException("not a map");
    }

    @Override
    public int size() {
        return list.count;
    }
}
