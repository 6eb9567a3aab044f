// Stand-in for the Facebook SDK's application-context holder (FacebookSdk.getApplicationContext).
// Like the SDK, it must be initialised once with set(...) before it is read.
package unnamed;

import android.content.Context;

public final class AppContext {
    private static volatile Context context;

    private AppContext() {
    }

    public static void set(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static Context getApplicationContext() {
        Context c = context;
        if (c == null) {
            // The SDK throws FacebookSdkNotInitializedException here; this stub throws
            // IllegalStateException.
            throw new IllegalStateException("AppContext.set(context) has not been called");
        }
        return c;
    }

    public static Context get() {
        return getApplicationContext();
    }
}
