// Stand-in for Play-services measurement's log (tag "FA").
package unnamed;

import android.util.Log;

import java.util.Arrays;

/** Measurement log (tag "FA"), one channel per level; errorLog, warningLog and f are other names of error/warning. */
public final class MeasurementLog {
  public final Channel error = new Channel(Log.ERROR);
  public final Channel warning = new Channel(Log.WARN);
  public final Channel verbose = new Channel(Log.VERBOSE);
  public final Channel errorLog = error;
  public final Channel warningLog = warning;
  public final Channel f = error;

  /** Writes a message and its arguments at one level. */
  public static final class Channel {
    public final int priority;

    public Channel(int priority) {
      this.priority = priority;
    }

    public void write(String message, Object... args) {
      if (Log.isLoggable("FA", priority)) {
        Log.println(priority, "FA", args.length == 0 ? message : message + ": " + Arrays.toString(args));
      }
    }

    public void log(String message, Object... args) {
      write(message, args);
    }

    public void a(String message, Object... args) {
      write(message, args);
    }
  }
}
