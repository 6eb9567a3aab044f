// Stand-in for a part of Firebase Analytics' components: an app's id and its app instance id.
package unnamed;

/** An app known to analytics: its id and its app instance id. */
public final class AppInfo {
  public final String appId;
  public String appInstanceId;

  public AppInfo(String appId) {
    this.appId = appId;
  }

  public String getAppInstanceId() {
    return appInstanceId;
  }
}
