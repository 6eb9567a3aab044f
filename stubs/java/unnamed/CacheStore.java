// Stand-in for a part of Firebase Analytics' components: cached values by key.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Cached values by key. */
public final class CacheStore {
  public final Map<String, Object> values = new HashMap<>();
}
