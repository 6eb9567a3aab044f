package unnamed;

import android.os.RemoteException;

/** Sends an app's consent settings to the measurement service. */
public interface MeasurementServiceApi {
  void sendConsentSettings(AnalyticsEvent app) throws RemoteException;
}
