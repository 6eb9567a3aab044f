/*
 * Fetches the Google Play Services advertising ID and its limit-ad-tracking flag, then caches both
 * until a deadline on the elapsed-realtime clock. The deadline is taken from a per-app config
 * value. getIdIfConsented checks a config consent flag and the consent checker, then hands off to
 * fetchAdvertisingId. getHashedId hashes whatever fetchAdvertisingId returns. All callers share
 * one cache: expiryTime, cachedId and cachedLimitAdTracking, which only fetchAdvertisingId writes.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Retrieves the Google Advertising ID and caches it for a configured time.
 */
public final class AdvertisingIdHelper extends BaseComponent {
  /**
   * Elapsed realtime at which the cached ID expires.
   */
  public long expiryTime;

  /**
   * Most recent advertising ID retrieved from Google Play Services.
   */
  public String cachedId;

  /**
   * Last known limit ad tracking status, if available.
   */
  public boolean cachedLimitAdTracking;

  public AdvertisingIdHelper(AppInstanceIdProvider helperManager) {
    super(helperManager);
  }

  @Override
  public final boolean needsInit() {
    return false;
  }

  /**
   * Returns an empty ID when the consent flag is enabled and consent is not granted,
   * otherwise the advertising ID.
   *
   * @param appId the ID of the app used for the config lookup.
   * @param consent the consent checker for the application
   * @return the advertising ID, along with the status of ad tracking limit.
   */
  public final Pair<String, Boolean> getIdIfConsented(String appId, ConsentChecker consent) {
    ThreadAsserts.check();

    // When the consent flag is off, consent is never consulted; ("", false) is returned only when
    // the flag is on and consent is not granted.
    if (!app.config.getBoolean(null, ConfigKeys.consentFlag)
            || consent.isGranted()) {
      return this.fetchAdvertisingId(appId);
    }
    return new Pair<>("", false);
  }

  /**
   * Gets the advertising ID, regardless of consent state. A cached value is returned
   * until it expires. On error the ID is empty.
   *
   * @param appId the ID of the app used for the config lookup.
   * @return the advertising ID, along with the status of ad tracking limit.
   */
  @Deprecated
  public final Pair<String, Boolean> fetchAdvertisingId(String appId) {

    checkInitialized();
    if ((DeviceClock) app.clock == null) {
      throw null;
    }
    long elapsedRealtime = SystemClock.elapsedRealtime();
    // A cache hit needs a non-null ID and a time strictly before the deadline. For example, with a
    // cache time of 300000 fetched at 1000, the cached pair is served while elapsedRealtime is
    // below 301000.
    if (this.cachedId != null && elapsedRealtime < expiryTime) {
      return new Pair<>(this.cachedId, this.cachedLimitAdTracking);
    }
    // The deadline is set before the fetch, so a failed fetch also caches the empty ID until it
    // expires.
    this.expiryTime = elapsedRealtime
            + this.app.config.getLong(appId, ConfigKeys.adIdCacheTime);
    AdvertisingIdClient.setShouldSkipGmsCoreVersionCheck(true);
    try {
      AdvertisingIdClient.Info advertisingInfo =
            AdvertisingIdClient.getAdvertisingIdInfo(this.app.context);
      if (advertisingInfo != null) {
        this.cachedId = advertisingInfo.getId();
        this.cachedLimitAdTracking = advertisingInfo.isLimitAdTrackingEnabled();
      }
      // A null Info or a null ID leaves an empty string, never null; with a null Info the limit
      // flag keeps its previous value.
      if (this.cachedId == null) {
        this.cachedId = "";
      }
    } catch (Exception e) {
      this.app.getLogger().warningLog.log("Unable to get advertising id", e);
      // The limit flag is not reset here, so a failure returns the last known flag.
      this.cachedId = "";
    }
    // The catch handles every Exception, so the version-check skip is switched back off after both
    // success and failure.
    AdvertisingIdClient.setShouldSkipGmsCoreVersionCheck(false);
    return new Pair<>(this.cachedId, this.cachedLimitAdTracking);

  }

  @Deprecated
  public final String getHashedId(String appId) {
    checkInitialized();
    Pair<String, Boolean> idAndStatus = fetchAdvertisingId(appId);
    String advertisingId = idAndStatus.first;
    MessageDigest messageDigest = HashHelper.getDigest();
    if (messageDigest == null) {
      return null;
    } else {
      // The signum 1 makes the digest read as non-negative; %032X gives uppercase hex, left-padded
      // with zeros to at least 32 digits.
      return String.format(Locale.US, "%032X",
              new BigInteger(1, messageDigest.digest(advertisingId.getBytes())));
    }
  }
}
