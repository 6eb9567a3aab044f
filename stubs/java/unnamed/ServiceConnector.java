// Stand-in for firebase-iid's MessengerIpcClient connection.
package unnamed;

import java.util.ArrayDeque;
import java.util.Queue;

/** One connection to the IPC service and the requests queued on it. */
public final class ServiceConnector {
  /** 0 idle, 1 connecting, 2 connected, 3 disconnecting, 4 failed. */
  public int state;
  public RemoteServiceStub service;
  public final TaskScheduler client;
  public final Queue<Request2<?>> queue = new ArrayDeque<>();

  public ServiceConnector(TaskScheduler client) {
    this.client = client;
  }

  /** Ends the connection and fails every queued request with the code and text. */
  public synchronized void fail(int code, String message) {
    // Unlike firebase-iid, this neither unbinds the service nor fails requests already sent.
    state = 4;
    RequestFailure failure = new RequestFailure(code, message);
    for (Request2<?> request : queue) {
      request.fail(failure);
    }
    queue.clear();
  }
}
