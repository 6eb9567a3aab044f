/*
 * Runnable that forwards consent settings to the owning session manager's measurement service,
 * logging an error instead when no service is held or the remote call fails.
 */
package unnamed;

import android.os.RemoteException;

public final class ConsentSettingsUploader implements Runnable {

    public final AnalyticsEvent consentSettings;
    public final SessionManager owner;

    public ConsentSettingsUploader(SessionManager sessionManager, AnalyticsEvent analyticsEvent) {
        this.owner = sessionManager;
        this.consentSettings = analyticsEvent;
    }

    @Override
    public final void run() {
        // Read once into a local so the null check and the call use the same reference.
        MeasurementServiceApi service = this.owner.service;
        if (service == null) {
            this.owner.host.log().error.write("Failed to send consent settings to service");
            return;
        }
        try {
            Utils.checkNotNull(this.consentSettings);
            service.sendConsentSettings(this.consentSettings);
            // Reached only when the send returned without a RemoteException.
            this.owner.markServiceUsed();
        } catch (RemoteException e) {
            this.owner.host.log().error.write("Failed to send consent settings to the service", e);
        }
    }
}
