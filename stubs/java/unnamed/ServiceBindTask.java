// Stand-in for firebase-iid's MessengerIpcClient connection runnable.
package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

/** Sends the connector's queued requests to the service while it stays connected. */
public final class ServiceBindTask implements Runnable {
  public final ServiceConnector connector;

  public ServiceBindTask(ServiceConnector connector) {
    this.connector = connector;
  }

  @Override
  public void run() {
    while (true) {
      Request2<?> request;
      synchronized (connector) {
        if (connector.state != 2 || (request = connector.queue.poll()) == null) {
          return;
        }
      }
      // Unlike firebase-iid, the request is not kept for its reply, and no timeout or replyTo is
      // set.
      Message message = Message.obtain();
      message.what = request.what;
      message.arg1 = request.id;
      Bundle data = new Bundle();
      data.putBoolean("oneWay", request.isOneWay());
      data.putBundle("data", request.extras);
      message.setData(data);
      try {
        connector.service.send(message);
      } catch (RemoteException e) {
        connector.fail(2, e.getMessage());
      }
    }
  }
}
