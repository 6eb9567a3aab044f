// Stand-in for Play-services measurement's service connection with its queue of waiting work.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The connection to the measurement service: work waits in a queue until a service is connected. */
public class ScreenSession extends BaseComponent {
  public RemoteService service;
  private final List<Runnable> pending = new ArrayList<>();

  public ScreenSession(MeasurementHost host) {
    super(host);
  }

  /** A service is connected: runs the waiting work. */
  public void connect(RemoteService connected) {
    service = connected;
    List<Runnable> queued;
    synchronized (pending) {
      queued = new ArrayList<>(pending);
      pending.clear();
    }
    for (Runnable task : queued) {
      task.run();
    }
  }

  /** Asks for a (new) connection; work keeps waiting until connect() is called. */
  public void reconnect() {
    host.log().verbose.write("Connecting to remote service");
  }

  public void runOrQueue(Runnable task) {
    if (service != null) {
      task.run();
      return;
    }
    synchronized (pending) {
      pending.add(task);
    }
    reconnect();
  }
}
