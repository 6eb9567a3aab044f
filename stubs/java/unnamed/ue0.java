// Stand-in for a Play-services measurement call (obfuscated name): answers user properties by prefix.
package unnamed;

import android.os.Bundle;

/** Answers the user properties whose name starts with the prefix; internal ("_") ones only if asked. */
public final class ue0 implements Runnable {
  public final mf0 m;
  public final String origin;
  public final String prefix;
  public final boolean includeInternal;
  public final ep0 receiver;

  public ue0(mf0 m, String origin, String prefix, boolean includeInternal, ep0 receiver) {
    this.m = m;
    this.origin = origin;
    this.prefix = prefix;
    this.includeInternal = includeInternal;
    this.receiver = receiver;
  }

  @Override
  public void run() {
    Bundle found = new Bundle(m.userProperties);
    for (String name : m.userProperties.keySet()) {
      if ((prefix != null && !name.startsWith(prefix)) || (!includeInternal && name.startsWith("_"))) {
        found.remove(name);
      }
    }
    receiver.receive(found);
  }
}
