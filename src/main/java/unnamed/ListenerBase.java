/*
 * Base that holds a copy-on-write listener list, so listeners can be iterated while others are
 * added or removed, plus an enabled flag set at construction.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerBase {

    public CopyOnWriteArrayList<Listener> listeners;
    public boolean enabled;

    public ListenerBase(boolean enabled) {
        this.listeners = new CopyOnWriteArrayList<>();
        this.enabled = enabled;
    }

}
