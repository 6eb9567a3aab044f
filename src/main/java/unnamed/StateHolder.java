package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether a crash is being handled right now. */
public final class StateHolder {
  public final AtomicBoolean active = new AtomicBoolean();
}
