/*
 * A TimerTask that runs on the timer's thread. It loads the cars through the activity and reduces
 * them to parallel lists of positions and titles, then posts a Runnable to the activity's handler
 * that swaps them into the map's second overlay. Both lists are made fresh on each run and only
 * read after posting, so no list is shared while it is being filled.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import telsanix.isq.R;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

/**
 * The 10-second refresh of the cars on the point-choice map: fetches the cars from the web server
 * (activity.loadBorts(), getBortJSON.php) on the timer's thread, then on the screen's handler puts
 * one car marker per car into the cars overlay (overlay index 1, built on activity.cars).
 * A car is an object with coord_y = latitude and coord_x = longitude, like the other server JSON;
 * cars without a position (missing or 0) are left out.
 */
public class MapRefreshTask extends TimerTask {

    public final MapMyLocationChangeActivityOSM activity;

    public MapRefreshTask(MapMyLocationChangeActivityOSM activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Once the screen is finishing, a run does nothing.
            if (activity.isFinishing()) {
                return;
            }
            // loadBorts runs on this timer thread; bortArray is read after it returns.
            activity.loadBorts();
            JSONArray borts = activity.bortArray;
            // With no loaded list nothing is posted, so the map keeps the previous cars.
            if (borts == null) {
                return;
            }
            final List<GeoPoint> positions = new ArrayList<GeoPoint>();
            final List<String> titles = new ArrayList<String>();
            for (int i = 0; i < borts.length(); i++) {
                JSONObject bort = borts.optJSONObject(i);
                // optJSONObject yields null for entries that are not objects, and these are
                // skipped.
                if (bort == null) {
                    continue;
                }
                double lat = bort.optDouble("coord_y", 0);
                double lon = bort.optDouble("coord_x", 0);
                // A missing key gives 0 here, and a non-numeric value gives NaN; both drop the
                // car. So does an exact 0 on either axis, so a car at lat 0 or lon 0 is never
                // shown.
                if (Double.isNaN(lat) || Double.isNaN(lon) || lat == 0 || lon == 0) {
                    continue;
                }
                positions.add(new GeoPoint(lat, lon));
                // Added right after its position, so titles stay index-aligned with positions; a
                // car without "id" gets an empty title.
                titles.add(bort.optString("id", ""));
            }
            activity.h.post(new Runnable() {
                @Override
                public void run() {
                    showCars(positions, titles);
                }
            });
        } catch (Exception e) {
            // Errors are caught and logged, because an uncaught exception in a TimerTask ends the
            // Timer's thread and with it all later refreshes.
            if (activity.app != null) {
                activity.app.logError(e);
            }
        }
    }

    /** On the main thread: replaces the cars overlay's items (activity.cars) with these cars. */
    @SuppressWarnings("unchecked")
    public void showCars(List<GeoPoint> positions, List<String> titles) {
        // The map or its overlays may not exist yet; with fewer than two overlays this refresh is
        // dropped.
        if (activity.map == null || activity.map.getOverlays().size() < 2) {
            return;
        }
        Overlay overlay = activity.map.getOverlays().get(1);
        // Index 1 must hold the cars overlay; anything else found there is left alone.
        if (!(overlay instanceof ItemizedIconOverlay)) {
            return;
        }
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        for (int i = 0; i < positions.size(); i++) {
            OverlayItem car = new OverlayItem(titles.get(i), "", positions.get(i));
            car.setMarker(activity.getResources().getDrawable(R.drawable.car));
            items.add(car);
        }
        ItemizedIconOverlay<OverlayItem> carsOverlay = (ItemizedIconOverlay<OverlayItem>) overlay;
        // removeAllItems(false) empties the overlay without a redraw, and the single invalidate
        // below repaints once with the new cars.
        carsOverlay.removeAllItems(false);
        carsOverlay.addItems(items);
        activity.map.invalidate();
    }
}
