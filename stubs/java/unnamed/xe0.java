// Stand-in for a Play-services measurement call (obfuscated name): the user property limit of an origin.
package unnamed;

/** Answers how many user properties an origin may set (25). */
public final class xe0 extends mf0.Call {
  public final String origin;

  public xe0(mf0 m, String origin, ep0 receiver) {
    super(m, receiver);
    this.origin = origin;
  }

  @Override
  public void run() {
    reply(25);
  }
}
