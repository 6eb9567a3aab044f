package unnamed;

import android.content.Context;
import android.location.LocationManager;

/**
 * Holds a context and a location manager together with cached location state.
 */
public class LocationHelper {

    public final Context context;
    public final LocationManager locationManager;

    // Internal state for location-based operations
    public static LocationHelper instance;
    /**
     * The reference is final but the contents are mutable, so callers update enabled and
     * lastUpdateTime in place. They start as false and 0.
     */
    public final LocationState state = new LocationState();

    public LocationHelper(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    public static class LocationState {
        public boolean enabled = false;
        public long lastUpdateTime = 0;
    }
}
