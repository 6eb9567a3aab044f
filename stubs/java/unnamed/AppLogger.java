// Stand-in for Firebase Crashlytics' Logger (tag "FirebaseCrashlytics").
package unnamed;

import android.util.Log;

/** The SDK's logger (tag "FirebaseCrashlytics"). */
public final class AppLogger {
  public static final AppLogger instance = new AppLogger("FirebaseCrashlytics");

  public final String tag;

  public AppLogger(String tag) {
    this.tag = tag;
  }

  /** Writes a record line at the given priority (3 = debug). */
  public void log(int priority) {
    Log.println(priority, tag, "Log record received");
  }

  public void log(String message) {
    if (Log.isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, message);
    }
  }
}
