// Stand-in for Play-services measurement's screen tracking.
package unnamed;

import android.os.Bundle;

/** Tracks the current and previous screen. */
public class SessionController {
  public final MeasurementHost host;
  public SessionInfo pendingInfo;
  public SessionInfo current;
  public SessionInfo previous;
  public long changedAt;

  public SessionController(MeasurementHost host) {
    this.host = host;
  }

  /** Makes info the current screen (unless it already is and force is false). */
  public synchronized void applyInfo(SessionInfo info, boolean force, long timestamp) {
    if (info == current && !force) {
      return;
    }
    previous = current;
    current = info;
    changedAt = timestamp;
  }

  public synchronized SessionInfo getScreen(boolean useCurrent) {
    return useCurrent || previous == null ? current : previous;
  }

  /** Puts the screen into an event's parameters as _sn, _sc and _si; with overwrite, also replaces or clears them. */
  public static void addToBundle(SessionInfo info, Bundle bundle, boolean overwrite) {
    if (info != null && (overwrite || !bundle.containsKey("_sc"))) {
      bundle.putString("_sn", info.name);
      bundle.putString("_sc", info.id);
      bundle.putLong("_si", info.screenId);
    } else if (info == null && overwrite) {
      bundle.remove("_sn");
      bundle.remove("_sc");
      bundle.remove("_si");
    }
  }
}
