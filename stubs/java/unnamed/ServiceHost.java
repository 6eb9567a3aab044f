// Stand-in for Firebase Crashlytics' core.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The crash-reporting core: its log, its queue of reports and the task done when startup reports are sent. */
public class ServiceHost {
  public StateHolder stateHolder;
  public final LogManager logManager = new LogManager();
  public final ReportQueue reportQueue = new ReportQueue();
  public final Subscription<Void> startupTask = new Subscription<>();

  /** Makes the host ready to send reports. */
  public static void prepare(ServiceHost host) {
    if (host.stateHolder == null) {
      host.stateHolder = new StateHolder();
    }
  }

  public static final class LogManager {
    public final LogStore store = new LogStore();
  }

  /** Keeps the last 64 log lines. */
  public static final class LogStore {
    public final List<String> lines = new ArrayList<>();

    public synchronized void write(long timestamp, String message) {
      if (lines.size() == 64) {
        lines.remove(0);
      }
      lines.add(timestamp + " " + message);
    }
  }

  /** Reports waiting to be sent. */
  public static final class ReportQueue {
    public final List<Runnable> reports = new ArrayList<>();

    public synchronized void process(Executor executor) {
      for (Runnable report : reports) {
        executor.execute(report);
      }
      reports.clear();
    }
  }
}
