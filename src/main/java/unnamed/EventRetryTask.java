/*
 * Handles the outcome of one upload of a batch of events for a context. It either schedules a
 * retry with the next attempt number or records the outcome and possibly reschedules starting from
 * attempt 1.
 */
package unnamed;

public final class EventRetryTask implements b10.a {
    public final b00 uploader;
    public final xy response;
    public final Iterable events;
    public final jy context;
    public final int attempt;

    public EventRetryTask(b00 uploader, xy response, Iterable events, jy context, int attempt) {
        this.uploader = uploader;
        this.response = response;
        this.events = events;
        this.context = context;
        this.attempt = attempt;
    }

    @Override
    public Object a() {
        // Throws ClassCastException if the response is not an sy.
        sy result = (sy) response;
        // a transient error schedules the next attempt
        if (result.a == xy.a.TRANSIENT_ERROR) {
            uploader.c.b(events);
            // The attempt count grows by one per retry, so a failed attempt 2 schedules attempt 3.
            uploader.d.a(context, attempt + 1);
        } else {
            uploader.c.a(events);
            if (result.a == xy.a.OK) {
                // Stores g.a() plus result.b, so 1000 and 500 give 1500.
                uploader.c.a(context, uploader.g.a() + result.b);
            }
            if (uploader.c.c(context)) {
                // Scheduling restarts the count at attempt 1, not attempt + 1.
                uploader.d.a(context, 1);
            }
        }
        return null;
    }
}
