// Stand-in for a Play-services measurement call (obfuscated name): starts timing an ad unit's exposure.
package unnamed;

import android.os.SystemClock;

/** Starts timing the exposure of an ad unit. */
public final class ne0 implements Runnable {
  public final mf0 m;
  public final String adUnitId;

  public ne0(mf0 m, String adUnitId) {
    this.m = m;
    this.adUnitId = adUnitId;
  }

  @Override
  public void run() {
    m.adExposures.put(adUnitId, SystemClock.elapsedRealtime());
  }
}
