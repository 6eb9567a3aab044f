/*
 * Parses its spec in the constructor and starts at once. run then waits on the thread's own
 * monitor, so a notify from the button handler ends the wait early. A timeout of 0 waits until
 * notified.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Watches a server dialog's time limit, given as "timeoutMs:answer": when the time is up and no
 * button has been pressed, the default answer goes to the server as "02:answer". A button press
 * empties {@link #command} and wakes the thread, which then ends without sending.
 */
public class CommandThread extends Thread {
    public final OsmandApplication app;
    public volatile String command;
    public final long timeoutMs;

    public CommandThread(String spec, OsmandApplication app) {
        this.app = app;
        // For example, "30000:ok" gives 30000 ms and the answer "ok". A spec without a colon
        // leaves the answer empty. A non-numeric timeout becomes -1, which makes run return
        // without waiting.
        String[] parts = spec.split(":", 2);
        long timeout;
        try {
            timeout = Long.parseLong(parts[0].trim());
        } catch (NumberFormatException e) {
            timeout = -1;
        }
        this.timeoutMs = timeout;
        this.command = parts.length > 1 ? parts[1] : "";
        start();
    }

    @Override
    public void run() {
        if (timeoutMs < 0) {
            return;
        }
        try {
            synchronized (this) {
                wait(timeoutMs);
            }
        } catch (InterruptedException e) {
            return;
        }
        String answer = command;
        if (answer != null && answer.length() > 0) {
            app.sendCommand("02:" + answer);
        }
    }
}
