// Stand-in for a part of Play-services measurement: the owner of a service session.
package unnamed;

/** Owner of a service session. */
public class SessionHolder {
  public final ScreenSession session;

  public SessionHolder(ScreenSession session) {
    this.session = session;
  }
}
