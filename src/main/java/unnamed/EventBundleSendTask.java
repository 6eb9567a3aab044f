/*
 * Sends one event and its name to the service held in host.d, then passes the returned bytes, or
 * null, to the listener through host.a.p(). Because the handoff sits in finally, the listener is
 * notified whether the send succeeds, the service is absent, or a RemoteException occurs.
 */
package unnamed;

import android.os.RemoteException;

public final class EventBundleSendTask implements Runnable {
    public final p11 host;
    public final gt0 event;
    public final String eventName;
    public final gr0 listener;

    public EventBundleSendTask(p11 _host,
                        gt0 _event,
                        String _eventName,
                        gr0 _listener){
        host = _host;
        event = _event;
        eventName = _eventName;
        listener = _listener;
    }

    @Override
    final public void run() {
        byte[] nullBytes = null;
        try {
            ow0 service = host.d;
            if (service == null) {
                host.a.a().f.a("Discarding data. Failed to send event to service to bundle");
                // Returning here still runs the finally block, so the listener receives null.
                return;
            }

            nullBytes = service.a(event, eventName);
            // Reached only when the service call did not throw.
            host.r();
        }
        catch (RemoteException e) {
            // After this failure the bytes passed on in finally stay null.
            host.a.a().f.a("Failed to send event to the service to bundle",e);
        }
        finally {
            host.a.p().a(listener, nullBytes);
        }
    }
}
