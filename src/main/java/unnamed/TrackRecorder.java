/*
 * A LocationListener that the app turns on and off. start registers it with the GPS provider on
 * the main looper. Each fix is then saved through app.saveTrack with app.activeOrder, and stop
 * unregisters it and starts a TrekUploader.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import telsanix.driver.OsmandApplication;

/**
 * Records the GPS track while the server asks for it ("getlog:t" starts, "getlog:f" stops): each
 * fix goes into the track database with the current order; stopping uploads what was recorded.
 */
public class TrackRecorder implements LocationListener {

	public final OsmandApplication app;
	/**
	 * Guards start and stop so repeated calls do nothing; it is set only after the location
	 * request succeeds.
	 */
	public boolean recording;

	public TrackRecorder(OsmandApplication app) {
		this.app = app;
	}

	/** A fix every 5 s or 10 m; without the location permission nothing is recorded. */
	public void start() {
		if (recording) {
			return;
		}
		try {
			LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this, Looper.getMainLooper());
			recording = true;
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void stop() {
		if (!recording) {
			return;
		}
		// The flag is cleared before removeUpdates, so even if that call throws, the recorder
		// counts as stopped.
		recording = false;
		((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		new TrekUploader(app);
	}

	/** The line of a recorded point is its speed in km/h. */
	@Override
	public void onLocationChanged(Location location) {
		// The point is written as "lon,lat"; speed in m/s is multiplied by 3.6 and rounded, so
		// 12.5 m/s gives "45".
		app.saveTrack(app.activeOrder, location.getLongitude() + "," + location.getLatitude(), String.valueOf(Math.round(location.getSpeed() * 3.6)));
	}
}
