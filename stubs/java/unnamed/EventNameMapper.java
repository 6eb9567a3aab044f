// Stand-in for Play-services measurement's event name map: public names to short internal ones.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Maps public event names to the short internal ones; other names stay as they are. */
public final class EventNameMapper {
  private static final Map<String, String> SHORT = new HashMap<>();

  static {
    SHORT.put("app_background", "_ab");
    SHORT.put("app_exception", "_ae");
    SHORT.put("first_open", "_f");
    SHORT.put("screen_view", "_vs");
    SHORT.put("session_start", "_s");
    SHORT.put("user_engagement", "_e");
  }

  private EventNameMapper() {}

  /**
   * Only these six names are shortened here; the measurement SDK's own map holds many more.
   */
  public static String toShortName(String name) {
    String shortName = SHORT.get(name);
    return shortName != null ? shortName : name;
  }
}
