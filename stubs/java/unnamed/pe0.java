// Stand-in for a Play-services measurement call (obfuscated name): answers the GMP app id.
package unnamed;

/** Answers the GMP app id. */
public final class pe0 extends mf0.Call {
  public pe0(mf0 m, ep0 receiver) {
    super(m, receiver);
  }

  @Override
  public void run() {
    reply(m.gmpAppId);
  }
}
