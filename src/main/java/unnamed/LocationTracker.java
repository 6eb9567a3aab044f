/*
 * setStatus drives setActive, which registers this listener with the system LocationManager on the
 * main looper or removes it. Each fix updates lastLocation and the lat/lon texts. The getters fall
 * back to the app's own last location until this provider's first fix arrives.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import telsanix.driver.OsmandApplication;

/**
 * A position source of the screens: the last fix of one provider, as a Location, as "lon,lat"
 * (the form the server's commands take) and as lat/lon texts. Status 3 means the location
 * permissions were granted: updates start then; setActive(false) stops them.
 */
public class LocationTracker implements LocationListener {
    public final OsmandApplication app;
    public final String provider;
    public Location lastLocation;
    /**
     * Empty until the first fix, and not cleared when updates stop.
     */
    public String lat = "";
    public String lon = "";
    /**
     * The last value given to setStatus; any value other than 3 removes the updates.
     */
    public int status;

    public LocationTracker(OsmandApplication app, String provider) {
        this.app = app;
        this.provider = provider;
    }

    public void setStatus(int status) {
        this.status = status;
        setActive(status == 3);
    }

    public void setActive(boolean active) {
        try {
            LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
            if (active) {
                // At most one update per 1000 ms with no minimum distance; callbacks come on the
                // main thread, so the fields are written there.
                manager.requestLocationUpdates(provider, 1000L, 0.0F, this, Looper.getMainLooper());
            } else {
                manager.removeUpdates(this);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public Location getLastLocation() {
        // The app-wide fallback may also be null, which getCoordinates turns into "0,0".
        return lastLocation != null ? lastLocation : app.getLastLocation();
    }

    /** "lon,lat" of the last fix, "0,0" before the first one. */
    public String getCoordinates() {
        Location location = getLastLocation();
        // Longitude comes first: lat 55.75 and lon 37.62 give "37.62,55.75".
        return location == null ? "0,0" : location.getLongitude() + "," + location.getLatitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        lat = String.valueOf(location.getLatitude());
        lon = String.valueOf(location.getLongitude());
    }

    /**
     * The provider-state callbacks are left empty; only fixes are used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
