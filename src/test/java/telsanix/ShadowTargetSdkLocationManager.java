/*
 * Replaces Robolectric's LocationManager shadow so that addGpsStatusListener follows the app's own
 * targetSdkVersion. Above 30 the parent's handling runs unchanged. Otherwise the listener goes
 * straight into the parent's private gpsStatusListeners set and true is returned.
 */
package telsanix;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The location manager as a device has it for the app's target SDK: an app targeting 30 or lower
 * may add a GpsStatus listener, which Robolectric refuses at any API level above 30.
 */
@Implements(LocationManager.class)
public class ShadowTargetSdkLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            return super.addGpsStatusListener(listener);
        }
        // The set is reached by reflection under its field name and changed under its own lock.
        // Because it is a HashSet, a listener added twice is kept only once.
        HashSet<GpsStatus.Listener> listeners = ReflectionHelpers.getField(this, "gpsStatusListeners");
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }
}
