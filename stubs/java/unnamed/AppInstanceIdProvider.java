// Stand-in for a part of Play-services measurement: the app instance id of each app.
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Keeps the app instance id of each app and gives the parts of the runtime that id work uses. */
public class AppInstanceIdProvider {
  public final MeasurementHost host;
  public final MeasurementHost runtime;
  private final Map<String, AppInfo> apps = new HashMap<>();

  public AppInstanceIdProvider(MeasurementHost host) {
    this.host = host;
    this.runtime = host;
  }

  public MeasurementScheduler getScheduler() {
    return host.getScheduler();
  }

  public MeasurementLog getLog() {
    return host.getLogger();
  }

  public ConsentChecker getConsent(String appId) {
    return host.getSettings().getPolicy();
  }

  /** The app's record; a new app gets a random 32-hex-digit instance id. */
  public synchronized AppInfo getAppInfo(AnalyticsEvent event) {
    AppInfo info = apps.get(event.appId);
    if (info == null) {
      info = new AppInfo(event.appId);
      info.appInstanceId = UUID.randomUUID().toString().replace("-", "");
      apps.put(event.appId, info);
    }
    return info;
  }
}
