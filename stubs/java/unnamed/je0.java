// Stand-in for a Play-services measurement call (obfuscated name): clears conditional user properties.
package unnamed;

import android.os.Bundle;

/** Clears the conditional user properties with a name. */
public final class je0 implements Runnable {
  public final mf0 m;
  public final String name;
  public final String origin;
  public final Bundle params;

  public je0(mf0 m, String name, String origin, Bundle params) {
    this.m = m;
    this.name = name;
    this.origin = origin;
    this.params = params;
  }

  @Override
  public void run() {
    m.conditionalProperties.removeIf(property -> name.equals(property.getString("name")));
  }
}
