// Stand-in for a Play-services measurement call (obfuscated name): answers the app instance id.
package unnamed;

/** Answers the app instance id. */
public final class te0 extends mf0.Call {
  public te0(mf0 m, ep0 receiver) {
    super(m, receiver);
  }

  @Override
  public void run() {
    reply(m.h.currentValue());
  }
}
