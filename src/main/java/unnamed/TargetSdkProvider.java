/*
 * Reports the app's target SDK version as a string, read from the ApplicationInfo of the Context
 * passed in.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Source of the Target SDK version used.
 */
public final class TargetSdkProvider implements ValueProvider2 {
    public static final TargetSdkProvider INSTANCE
        = new TargetSdkProvider();

    @Override
    public String get(Object context) {
        ApplicationInfo applicationInfo = ((Context) context).getApplicationInfo();
        // A null ApplicationInfo yields an empty string instead.
        return applicationInfo != null ? String.valueOf(applicationInfo.targetSdkVersion) : "";
    }
}
