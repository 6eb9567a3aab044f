// Stand-in for androidx.collection's ArraySet as IndexedMapView reads it (its array and size fields
// are package-private there): a set of objects kept in insertion order in a plain array.
package unnamed;

import java.util.Arrays;
import java.util.Objects;

public class ObjectList {
    public Object[] array = new Object[4];
    public int count;

    public int indexOf(Object value) {
        for (int i = 0; i < count; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /** Adds value unless it is already there; returns whether it was added. */
    public boolean add(Object value) {
        // Items are appended in insertion order here, unlike androidx ArraySet, which keeps them
        // sorted by hash code and finds them by binary search.
        if (indexOf(value) >= 0) {
            return false;
        }
        if (count == array.length) {
            array = Arrays.copyOf(array, count * 2);
        }
        array[count++] = value;
        return true;
    }

    public Object removeAt(int index) {
        Object old = array[index];
        System.arraycopy(array, index + 1, array, index, count - index - 1);
        array[--count] = null;
        return old;
    }

    public void clear() {
        Arrays.fill(array, 0, count, null);
        count = 0;
    }
}
