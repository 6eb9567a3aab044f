// Stand-in for Play-services measurement's event parcel (obfuscated name).
package unnamed;

import android.os.Bundle;

/** An event parcel (obfuscated name): name and parameters. */
public final class gt0 {
  public final String name;
  public final Bundle params;

  public gt0(String name, Bundle params) {
    this.name = name;
    this.params = params;
  }
}
