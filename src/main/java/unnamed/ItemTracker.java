/*
 * Connects a listener to a measurement client by building an EventForwarder around this tracker
 * and adding it to the client's events; it also keeps an initially empty set of names.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ItemTracker {
    public final EventConnector.Listener listener;
    public final MeasurementClient bus;
    public final EventForwarder receiver;
    public final Set<String> names;

    public ItemTracker(MeasurementClient bus, EventConnector.Listener listener) {
        this.listener = listener;
        this.bus = bus;
        this.receiver = new EventForwarder(this);
        this.bus.events.addListener(this.receiver);
        this.names = new HashSet<>();
    }

}
