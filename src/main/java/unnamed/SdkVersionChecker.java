/*
 * Reports whether the device runs Android API level 24 or higher.
 */
package unnamed;

import android.os.Build;

public final class SdkVersionChecker {
    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= 24 ? true : false;
    }
}
