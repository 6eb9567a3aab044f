/*
 * Applies the captured session info to the controller and clears its pending info. It then checks
 * that the host session is on its worker thread and initialized, and runs or queues a new
 * SessionTask with a null argument.
 */
package unnamed;

public final class SessionRestoreTask implements Runnable {
    public SessionRestoreTask(SessionController owner, SessionInfo info, long archivePointerId) {
        this.owner = owner;
        this.info = info;
        this.archivePointerId = archivePointerId;
    }

    @Override
    public final void run() {
        this.owner.applyInfo(this.info, false, this.archivePointerId);
        this.owner.pendingInfo = null;
        ScreenSession session = this.owner.host.getSession();
        session.checkOnWorkerThread();
        session.checkInitialized();
        session.runOrQueue(new SessionTask(session, null));
    }

    public final SessionController owner;
    public final SessionInfo info;
    public final long archivePointerId;
}
