// Stand-in for Play-services measurement's consent settings ("G1" + ad_storage + analytics_storage).
package unnamed;

/** Consent settings "G1" + ad_storage + analytics_storage, each '1' granted, '0' denied, other unset (granted). */
public final class ConsentChecker {
  public final Boolean adStorage;
  public final Boolean analyticsStorage;

  public ConsentChecker(Boolean adStorage, Boolean analyticsStorage) {
    this.adStorage = adStorage;
    this.analyticsStorage = analyticsStorage;
  }

  public static ConsentChecker parse(String settings) {
    if (settings == null || settings.length() < 4 || !settings.startsWith("G1")) {
      return new ConsentChecker(null, null);
    }
    return new ConsentChecker(flag(settings.charAt(2)), flag(settings.charAt(3)));
  }

  private static Boolean flag(char c) {
    return c == '1' ? Boolean.TRUE : c == '0' ? Boolean.FALSE : null;
  }

  /** Whether storage is granted; measurement ids and data need analytics storage. */
  public boolean isGranted() {
    return isAnalyticsStorageGranted();
  }

  public boolean isAnalyticsStorageGranted() {
    return analyticsStorage == null || analyticsStorage;
  }
}
