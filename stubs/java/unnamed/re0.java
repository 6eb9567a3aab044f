// Stand-in for a Play-services measurement call (obfuscated name): answers a new random event id.
package unnamed;

import java.security.SecureRandom;

/** Answers a new random event id. */
public final class re0 extends mf0.Call {
  public re0(mf0 m, ep0 receiver) {
    super(m, receiver);
  }

  @Override
  public void run() {
    reply(new SecureRandom().nextLong());
  }
}
