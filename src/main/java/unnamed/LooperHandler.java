/*
 * Android Handler bound to the given Looper, so posted work runs on that Looper's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandler extends Handler {
  public LooperHandler(Looper looper) {
    super(looper);
  }
}
