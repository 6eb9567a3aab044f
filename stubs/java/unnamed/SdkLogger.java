// Stand-in for a part of Firebase's SDK logging: a logger writing under one tag.
package unnamed;

import android.util.Log;

/** Logger of an SDK, writing under one tag. */
public class SdkLogger {
  public final String tag;

  public SdkLogger() {
    this("SDK");
  }

  public SdkLogger(String tag) {
    this.tag = tag;
  }

  public void log(int priority, String message) {
    Log.println(priority, tag, message);
  }
}
