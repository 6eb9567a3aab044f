package unnamed;

/** Owner of a service session. */
public class SessionHolder {
  public final ScreenSession session;

  public SessionHolder(ScreenSession session) {
    this.session = session;
  }
}
