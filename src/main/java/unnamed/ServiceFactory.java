/*
 * Builds an AnalyticsService from four injected providers, one each for the app info, the config
 * (also typed AppInfo), the cache store and the consent manager.
 */
package unnamed;

import javax.inject.Provider;

public final class ServiceFactory implements ObjectFactory {

    public final Provider<AppInfo> appInfoProvider;
    public final Provider<AppInfo> configProvider;
    public final Provider<CacheStore> cacheProvider;
    public final Provider<ConsentManager> consentProvider;

    public ServiceFactory(
            Provider<AppInfo> appInfoProvider,
            Provider<AppInfo> configProvider,
            Provider<CacheStore> cacheProvider,
            Provider<ConsentManager> consentProvider)
    {
        this.appInfoProvider = appInfoProvider;
        this.configProvider = configProvider;
        this.cacheProvider = cacheProvider;
        this.consentProvider = consentProvider;
    }

    @Override
    public Object get() {
        // Each call asks every provider again, in constructor order, and returns a new instance;
        // the factory keeps no service of its own.
        return new AnalyticsService(
                appInfoProvider.get(),
                configProvider.get(),
                cacheProvider.get(),
                consentProvider.get()
        );
    }
}
