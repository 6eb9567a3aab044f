// Stand-in for a part of Play-services measurement: asks the service for an app's instance id.
package unnamed;

import android.os.RemoteException;

/** Asks the measurement service for an app's instance id. */
public interface InstanceIdClient {
  String fetch(AnalyticsEvent app) throws RemoteException;
}
