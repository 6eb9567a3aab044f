// Stand-in for a Play-services measurement call (obfuscated name): answers the current screen's name.
package unnamed;

/** Answers the name of the current screen. */
public final class se0 extends mf0.Call {
  public se0(mf0 m, ep0 receiver) {
    super(m, receiver);
  }

  @Override
  public void run() {
    SessionInfo screen = screen();
    reply(screen == null ? null : screen.name);
  }
}
