// Stand-in for the settings of Play-services measurement that its code reads.
package unnamed;

/** The measurement settings the fragments read. */
public final class ConfigKeys {
  private ConfigKeys() {}

  public static final ConfigKey<Boolean> consentFlag = new ConfigKey<>("measurement.ad_id.consent_check", true);
  public static final ConfigKey<Long> adIdCacheTime = new ConfigKey<>("measurement.ad_id_cache_time", 10000L);
  public static final ConfigKey<Boolean> clearStateOnCancel = new ConfigKey<>("measurement.background.clear_on_cancel", true);
  public static final ConfigKey<Boolean> CONSENT_CHECK = new ConfigKey<>("measurement.app_instance_id.consent_check", true);
  public static final ConfigKey<Boolean> STORAGE_CONSENT_CHECK = new ConfigKey<>("measurement.app_instance_id.storage_consent_check", true);
  public static final ConfigKey<Boolean> ENGAGEMENT_TIME_NEEDS_ENABLED = new ConfigKey<>("measurement.engagement_time.needs_enabled", true);
  public static final ConfigKey<Boolean> DROP_FIRST_RUN_EVENT = new ConfigKey<>("measurement.engagement.drop_first_run", false);
  public static final ConfigKey<Boolean> screenFlag = new ConfigKey<>("measurement.screen.use_previous", false);
}
