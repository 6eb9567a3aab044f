// Stand-in for Play services' DefaultClock: the device clocks.
package unnamed;

import android.os.SystemClock;

/** The device clocks. */
public class DeviceClock {
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public long elapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }
}
