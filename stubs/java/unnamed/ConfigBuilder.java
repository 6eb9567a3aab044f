// Stand-in for the phenotype flag factory of Play-services measurement: the flags of one namespace.
package unnamed;

import android.net.Uri;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates the flags of one phenotype namespace and holds the values set for them. */
public final class ConfigBuilder {
  public final Uri uri;
  public final Map<String, String> values = new ConcurrentHashMap<>();

  public ConfigBuilder(Uri uri) {
    this.uri = uri;
  }

  public Flag<Boolean> createFlag(String key, boolean defaultValue) {
    return new BooleanFlag(this, key, defaultValue);
  }

  public Flag<Boolean> createBooleanFlag(String key, boolean defaultValue) {
    return createFlag(key, defaultValue);
  }

  public Flag<Long> createLongFlag(String key, long defaultValue) {
    return new Flag<Long>(this, key, defaultValue) {
      @Override
      public Long parseValue(Object raw) {
        try {
          return Long.parseLong((String) raw);
        } catch (NumberFormatException e) {
          Log.e("PhenotypeFlag", "Invalid long value for " + key + ": " + raw);
          return null;
        }
      }
    };
  }
}
