// Stand-in for a Play-services measurement call (obfuscated name): sets a conditional user property.
package unnamed;

import android.os.Bundle;

/** Sets a conditional user property. */
public final class ie0 implements Runnable {
  public final mf0 m;
  public final Bundle property;

  public ie0(mf0 m, Bundle property) {
    this.m = m;
    this.property = property;
  }

  @Override
  public void run() {
    m.conditionalProperties.add(new Bundle(property));
  }
}
