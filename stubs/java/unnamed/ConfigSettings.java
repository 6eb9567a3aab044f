// Stand-in for Play-services measurement's settings: per app, else for all, else the default.
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Measurement settings: a value set for one app ("appId:name"), else for all ("name"), else the default. */
public final class ConfigSettings {
  public final Map<String, String> values = new ConcurrentHashMap<>();

  private String lookup(String appId, ConfigKey<?> key) {
    String value = appId == null ? null : values.get(appId + ":" + key.name);
    return value != null ? value : values.get(key.name);
  }

  public boolean getBoolean(String appId, ConfigKey<Boolean> key) {
    String value = lookup(appId, key);
    return value == null ? key.defaultValue : "1".equals(value) || Boolean.parseBoolean(value);
  }

  public long getLong(String appId, ConfigKey<Long> key) {
    String value = lookup(appId, key);
    try {
      return value == null ? key.defaultValue : Long.parseLong(value);
    } catch (NumberFormatException e) {
      return key.defaultValue;
    }
  }

  public boolean isEnabled(String appId, ConfigKey<Boolean> key) {
    return getBoolean(appId, key);
  }

  public boolean isFlagEnabled(String appId, ConfigKey<Boolean> key) {
    return getBoolean(appId, key);
  }

  /** Whether screen data comes from the previous screen rather than the current one. */
  public boolean readFlag() {
    return getBoolean(null, ConfigKeys.screenFlag);
  }
}
