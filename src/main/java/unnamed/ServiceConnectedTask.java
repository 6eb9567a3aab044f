/*
 * Handles a service connection result while holding the connector's lock. A binder is wrapped in a
 * RemoteServiceStub, the state is set to 2 and a ServiceBindTask is queued on the client's
 * executor. A null binder or a RemoteException makes the connector fail with code 0.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

public final class ServiceConnectedTask implements Runnable {
    public ServiceConnectedTask(ServiceConnector connector, IBinder binder) {
        this.connector = connector;
        this.binder = binder;
    }

    @Override
    public final void run() {
        ServiceConnector connector = this.connector;
        IBinder binder = this.binder;
        synchronized (connector) {
            if (binder != null) {
                try {
                    connector.service = new RemoteServiceStub(binder);
                } catch (RemoteException e) {
                    connector.fail(0, e.getMessage());
                    // Returning here skips setting state 2 and queuing the bind task.
                    return;
                }
                connector.state = 2;
                connector.client.executor.execute(new ServiceBindTask(connector));
            } else {
                connector.fail(0, "Null service connection");
            }
        }
    }

    public final ServiceConnector connector;
    public final IBinder binder;
}
