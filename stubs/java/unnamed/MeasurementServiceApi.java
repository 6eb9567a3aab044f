// Stand-in for a part of Play-services measurement: sends an app's consent settings to the service.
package unnamed;

import android.os.RemoteException;

/** Sends an app's consent settings to the measurement service. */
public interface MeasurementServiceApi {
  void sendConsentSettings(AnalyticsEvent app) throws RemoteException;
}
