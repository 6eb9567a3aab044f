// Stand-in for a part of Play-services measurement: the app a call is for and its consent string.
package unnamed;

/** The app a measurement call is for: its id and its consent settings string. */
public final class AnalyticsEvent {
  public final String appId;
  public final String consentSettings;

  public AnalyticsEvent(String appId, String consentSettings) {
    this.appId = appId;
    this.consentSettings = consentSettings;
  }
}
