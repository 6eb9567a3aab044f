// Stand-in for a part of Firebase Crashlytics: whether a crash is being handled.
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Whether a crash is being handled right now. */
public final class StateHolder {
  public final AtomicBoolean active = new AtomicBoolean();
}
