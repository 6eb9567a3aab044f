// Stand-in for the Facebook SDK piece that builds app-event requests; EventRunnable only receives
// an EventRequest and does not read it.
package unnamed;

public final class EventFactory {

    private EventFactory() {
    }

    public static final class EventRequest {
    }
}
