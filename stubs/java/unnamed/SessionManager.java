// Stand-in for a part of Play-services measurement: the service connection as measurement calls see it.
package unnamed;

import android.os.RemoteException;

/** The service connection as the measurement calls see it; remoteService and instanceIdClient are the service. */
public class SessionManager extends ScreenSession {
  public final MeasurementHost measurement;
  public RemoteService remoteService;
  public InstanceIdClient instanceIdClient;
  public long lastUsed;

  public SessionManager(MeasurementHost host) {
    super(host);
    this.measurement = host;
  }

  @Override
  public void connect(RemoteService connected) {
    remoteService = connected;
    instanceIdClient = connected;
    super.connect(connected);
  }

  @Override
  public void reconnect() {
    remoteService = service;
    instanceIdClient = service;
    super.reconnect();
  }

  /** Notes that the service was used, which keeps the connection from being dropped as idle. */
  public void markServiceUsed() {
    lastUsed = host.clock.elapsedRealtime();
  }

  public void reset() {
    markServiceUsed();
  }

  public void onEventSent() {
    markServiceUsed();
  }

  public void refresh() {
    markServiceUsed();
  }

  public void sendEvent(RemoteService remote, EventDetails event, AnalyticsEvent app) {
    try {
      remote.logEvent(event, app);
    } catch (RemoteException e) {
      host.getLogger().error.log("Failed to send event to the service", e);
    }
  }
}
