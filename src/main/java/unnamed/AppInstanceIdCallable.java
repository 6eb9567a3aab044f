/*
 * Returns the app instance id for the event when called. It returns null instead when the consent
 * check setting is on and analytics storage is refused, either by the stored consent for the
 * event's app or by the event's own consent settings.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class AppInstanceIdCallable implements Callable {
    public AppInstanceIdCallable(AppInstanceIdProvider owner, AnalyticsEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final Object call() {
        ThreadAsserts.check();
        String result = null;
        ConfigSettings settings = this.owner.host.config;
        ConfigKey<Boolean> key = ConfigKeys.CONSENT_CHECK;
        // Both consent sources must grant storage, so a denial from either one is enough to return
        // null.
        if (settings.isEnabled(null, key) && (!this.owner.getConsent(this.event.appId).isAnalyticsStorageGranted() || !ConsentChecker.parse(this.event.consentSettings).isAnalyticsStorageGranted())) {
            this.owner.getLog().warning.log("Analytics storage consent denied. Returning null app instance id");
        } else {
            result = this.owner.getAppInfo(this.event).getAppInstanceId();
        }
        return result;
    }

    public final AppInstanceIdProvider owner;
    public final AnalyticsEvent event;
}
