// Stand-in for Play services' handler bound to a Looper.
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Handler bound to the given Looper. */
public class BaseHandler extends Handler {
  public BaseHandler(Looper looper) {
    super(looper);
  }
}
