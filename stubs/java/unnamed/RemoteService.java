// Stand-in for a part of Play-services measurement: the measurement service as the client calls it.
package unnamed;

import android.os.RemoteException;

import java.util.List;

/** The measurement service as the client calls it. */
public interface RemoteService extends MeasurementServiceApi, InstanceIdClient {
  List<UserProperty> fetchUserProperties(String origin, String name, boolean includeInternal, AnalyticsEvent app) throws RemoteException;

  void logEvent(EventDetails event, AnalyticsEvent app) throws RemoteException;

  void setCurrentScreen(long screenId, String name, String className, String packageName) throws RemoteException;
}
