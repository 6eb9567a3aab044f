/*
 * Keeps per-state tile counts and a set of callbacks; toString gives the count breakdown only when
 * detailed is set.
 */
package unnamed;

import java.util.Collection;
import java.util.LinkedHashSet;

public class TileStateHolder {
    public int unknownCount;
    public int enabledCount;
    public int suspendedCount;
    public int total;
    public int noneCount;
    public boolean detailed;
    /**
     * A LinkedHashSet drops duplicate callbacks and keeps the rest in the order they were added.
     */
    public Collection<Runnable> callbacks = new LinkedHashSet<Runnable>();

    @Override
    public String toString() {
        if (detailed) {
            return StringBuilderHelper.appendAndBuild(StringBuilderHelper.newBuilder("TileStates: ").append(total).append(" = ").append(unknownCount).append("(U) + ").append(enabledCount).append("(E) + ").append(suspendedCount).append("(S) + "), noneCount, "(N)");
        }
        return "TileStates";
    }
}
