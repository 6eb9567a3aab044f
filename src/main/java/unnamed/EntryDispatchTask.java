/*
 * Runnable that delivers one PendingEvent to the listener stored as a map entry's key; the entry's
 * value is never read.
 */
package unnamed;

import java.util.Map;

public final class EntryDispatchTask implements Runnable {
    public final Map.Entry entry;
    public final PendingEvent event;

    @Override
    public void run() {
        ((PendingEventListener) this.entry.getKey()).onEvent(this.event);
    }

    public EntryDispatchTask(Map.Entry entry, PendingEvent event) {
        this.entry = entry;
        this.event = event;
    }
}
