// Stand-in for the scope that CurlResponseHandler (a lambda of an unidentified Kotlin HTTP client)
// captured: the client, whose logger sends named log events with their arguments.
package unnamed;

import java.util.List;

public final class CurlRequestHolder {
    public final Client outer;

    public CurlRequestHolder(Client outer) {
        this.outer = outer;
    }

    public static final class Client {
        public final EventLogger logger;

        public Client(EventLogger logger) {
            this.logger = logger;
        }
    }

    public interface EventLogger {
        /** Logs event with its arguments; persist and the callback (may be null) are the logger's. */
        void send(String event, List<String> args, boolean persist, Runnable callback);
    }
}
