// Stand-in for Play-services measurement's network fetch callback.
package unnamed;

import java.util.List;
import java.util.Map;

/** Receives the result of a fetch: status, error, body and headers. */
public interface FetchCallback {
  void onFetched(String name, int status, Throwable error, byte[] body, Map<String, List<String>> headers);
}
