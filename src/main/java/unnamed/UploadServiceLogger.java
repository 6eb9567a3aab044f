/*
 * Log sink that sends info and error messages to Android Log under the fixed tag UploadService,
 * with the caller's tag as a prefix. Debug messages are dropped.
 */
package unnamed;

import android.util.Log;

public class UploadServiceLogger implements unnamed.Log.Sink {
    @Override
    public void debug(String tag, String message) {
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        Log.e("UploadService", tag + " - " + message, exception);
    }

    @Override
    public void error(String tag, String message) {
        Log.e("UploadService", tag + " - " + message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i("UploadService", tag + " - " + message);
    }
}
