package unnamed;

import java.util.concurrent.Callable;

/**
 * Writes the event to the log store only when there is no active state holder; call always returns
 * null.
 */
public class EventDispatchTask implements Callable {

  public final ServiceHost owner;
  public final long timestamp;
  public final String eventName;

  public EventDispatchTask(ServiceHost owner, long timestamp, String eventName) {
    this.owner = owner;
    this.timestamp = timestamp;
    this.eventName = eventName;
  }

  @Override
  public Object call() {
    StateHolder mStateHolder = owner.stateHolder;
    // A missing state holder counts the same as an inactive one.
    boolean isValid = mStateHolder != null && mStateHolder.active.get();
    if (!isValid) {
      owner.logManager.store.write(timestamp, eventName);
    }

    return null;
  }
}
