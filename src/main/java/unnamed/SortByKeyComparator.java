/*
 * Compares SortableEntry objects by ascending bitCost.
 */
package unnamed;

import java.util.Comparator;

public class SortByKeyComparator implements Comparator {
    public SortByKeyComparator(SortableEntrySource source) {}

    @Override
    public int compare(Object eleA, Object eleB) {
        SortableEntry chA = (SortableEntry) eleA;
        SortableEntry chB = (SortableEntry) eleB;

        // Costs 3 and 7 give -4, which puts the first entry before the second.
        return chA.bitCost - chB.bitCost;
    }
}
