// Stand-in for a Play-services measurement call (obfuscated name): answers the current screen's class.
package unnamed;

/** Answers the class of the current screen. */
public final class qe0 extends mf0.Call {
  public qe0(mf0 m, ep0 receiver) {
    super(m, receiver);
  }

  @Override
  public void run() {
    SessionInfo screen = screen();
    reply(screen == null ? null : screen.id);
  }
}
