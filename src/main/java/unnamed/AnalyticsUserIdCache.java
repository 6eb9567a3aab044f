/*
 * Reads a user id once from the app's default shared preferences into a static field. A volatile
 * flag is checked before and after taking the write lock, so after a successful load later calls
 * return without locking.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AnalyticsUserIdCache {
    public static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static volatile boolean loaded = false;

    public static String userId;

    public static void loadUserId() {
        if (loaded) {
            return;
        }

        Lock lock = AnalyticsUserIdCache.lock.writeLock();
        lock.lock();
        try {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (loaded) {
                return;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    AppContext.getApplicationContext());

            AnalyticsUserIdCache.userId = preferences.getString(
                    "com.facebook.appevents.AnalyticsUserIDStore.userID",
                    null);
            // Set even when the key is absent and userId is null, so a missing value is not read
            // again.
            loaded = true;
        } finally {
            lock.unlock();
        }
    }
}
