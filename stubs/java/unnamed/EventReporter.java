// Stand-in for a part of Play-services measurement: reports that an analytics event was seen.
package unnamed;

import android.util.Log;

/** Reports that an analytics event was seen, at a log priority. */
public final class EventReporter {
  public static final EventReporter instance = new EventReporter();

  public void report(int priority) {
    Log.println(priority, "EventReporter", "Analytics event received");
  }
}
