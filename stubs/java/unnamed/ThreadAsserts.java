// Stand-in for a part of Play-services measurement: checks that blocking work is off the main thread.
package unnamed;

import android.os.Looper;

/** Checks that blocking measurement work is off the main thread. */
public final class ThreadAsserts {
  private ThreadAsserts() {}

  public static void check() {
    if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Must not be called on the main thread");
    }
  }
}
