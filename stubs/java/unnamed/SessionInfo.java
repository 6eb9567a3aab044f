// Stand-in for Play-services measurement's screen and app pairs (name and id).
package unnamed;

/** A name and an id: a screen (name, class) for measurement, an app (app id, instance id) for sessions. */
public final class SessionInfo {
  public final String name;
  public final String id;
  public long screenId;

  public SessionInfo(String name, String id) {
    this.name = name;
    this.id = id;
  }
}
