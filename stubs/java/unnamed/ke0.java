// Stand-in for a Play-services measurement call (obfuscated name): answers conditional user properties.
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;

/** Answers the conditional user properties whose name starts with the prefix. */
public final class ke0 extends mf0.Call {
  public final String origin;
  public final String prefix;

  public ke0(mf0 m, String origin, String prefix, ep0 receiver) {
    super(m, receiver);
    this.origin = origin;
    this.prefix = prefix;
  }

  @Override
  public void run() {
    ArrayList<Bundle> found = new ArrayList<>();
    for (Bundle property : m.conditionalProperties) {
      String name = property.getString("name", "");
      if (prefix == null || name.startsWith(prefix)) {
        found.add(property);
      }
    }
    reply(found);
  }
}
