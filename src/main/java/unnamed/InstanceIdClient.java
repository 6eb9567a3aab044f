package unnamed;

import android.os.RemoteException;

/** Asks the measurement service for an app's instance id. */
public interface InstanceIdClient {
  String fetch(AnalyticsEvent app) throws RemoteException;
}
