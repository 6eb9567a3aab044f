package unnamed;

import android.os.Looper;
import android.os.Message;

/**
 * Handler that passes every message on to its {@link TaskScheduler}.
 */
public final class ServiceHandler extends BaseHandler {
  public final TaskScheduler owner;

  @Override
  public final void handleMessage(Message message) {
    // Runs on the looper given to the constructor; every message goes to the owner.
    this.owner.onMessage(message);
  }

  public ServiceHandler(TaskScheduler taskScheduler, Looper looper) {
    super(looper);
    this.owner = taskScheduler;
  }
}
