// Stand-in for a Play-services measurement call (obfuscated name): ends timing an ad unit's exposure.
package unnamed;

import android.os.SystemClock;

/** Ends timing the exposure of an ad unit and logs how long it was. */
public final class oe0 implements Runnable {
  public final mf0 m;
  public final String adUnitId;

  public oe0(mf0 m, String adUnitId) {
    this.m = m;
    this.adUnitId = adUnitId;
  }

  @Override
  public void run() {
    Long start = m.adExposures.remove(adUnitId);
    if (start != null) {
      m.h.log().verbose.write("Ad unit exposure, ms", adUnitId, SystemClock.elapsedRealtime() - start);
    }
  }
}
