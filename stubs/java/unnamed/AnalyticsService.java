// Stand-in for a part of Firebase Analytics' Dagger components: the analytics service and its parts.
package unnamed;

/** The analytics service with what it is built from. */
public final class AnalyticsService {
  public final AppInfo appInfo;
  public final AppInfo config;
  public final CacheStore cache;
  public final ConsentManager consent;

  public AnalyticsService(AppInfo appInfo, AppInfo config, CacheStore cache, ConsentManager consent) {
    this.appInfo = appInfo;
    this.config = config;
    this.cache = cache;
    this.consent = consent;
  }
}
