/*
 * Clears the owner session's service reference, then calls reconnect on that same session, in that
 * order.
 */
package unnamed;

public final class ClearSessionTask implements Runnable {
    public ClearSessionTask(SessionHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ScreenSession session = this.owner.session;
        session.service = null;
        session.reconnect();
    }

    public final SessionHolder owner;
}
