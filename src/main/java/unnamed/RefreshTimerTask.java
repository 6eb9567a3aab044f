/*
 * A TimerTask serving one of two screens, fixed by the constructor that built it. For the map
 * screen, run builds a fresh point array and item list on the timer thread. It hands both to the
 * UI thread through the screen's handler, where they replace the screen's points and items before
 * refreshOverlay redraws.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import telsanix.activity.MapInfoOrderActivity;
import telsanix.activity.OrdersSquareActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The 10 s refresh of two screens. For the Yandex map screen it rebuilds the items: the car at the
 * driver's last position and a passenger at the first address of each order on the map
 * (app.mapOrders; pre-orders with their own icon), keeps those addresses in the screen's points,
 * and redraws on the screen's handler. For a square's order list it reloads the orders.
 */
public class RefreshTimerTask extends TimerTask {
    /**
     * Exactly one of mapActivity and squareActivity is non-null; run checks squareActivity first.
     */
    public final MapInfoOrderActivity mapActivity;
    public final OrdersSquareActivity squareActivity;

    public RefreshTimerTask(MapInfoOrderActivity activity) {
        this.mapActivity = activity;
        this.squareActivity = null;
    }

    public RefreshTimerTask(OrdersSquareActivity activity) {
        this.mapActivity = null;
        this.squareActivity = activity;
    }

    @Override
    public void run() {
        if (squareActivity != null) {
            // refreshOrders is called directly on the timer thread, not posted to a handler.
            squareActivity.refreshOrders();
            return;
        }
        final MapInfoOrderActivity activity = mapActivity;
        OsmandApplication app = activity.osmandApp;
        try {
            final JSONArray points = new JSONArray();
            // Both collections are built locally, so the screen's own list is changed only inside
            // the posted Runnable.
            final ArrayList<OverlayItem> items = new ArrayList<>();
            Location l = app.getLastLocation();
            // With no last fix the car is left out and only the orders are drawn.
            if (l != null) {
                items.add(new OverlayItem(new GeoPoint(l.getLatitude(), l.getLongitude()),
                        activity.getResources().getDrawable(R.drawable.car)));
            }
            // The loop walks a copy of mapOrders' values, so orders added or removed meanwhile do
            // not disturb it.
            for (JSONObject order : new ArrayList<>(app.mapOrders.values())) {
                try {
                    // An order is placed at its first address; one without usable coordinates is left off.
                    JSONObject address = new JSONArray(order.getString("addresses")).getJSONObject(0);
                    // coord_y is read as the latitude and coord_x as the longitude, matching
                    // GeoPoint's latitude-then-longitude order.
                    double lat = Double.parseDouble(address.getString("coord_y"));
                    double lon = Double.parseDouble(address.getString("coord_x"));
                    Drawable icon = activity.getResources().getDrawable(
                            order.optString("dt_pre_order").equals("") ? R.drawable.pass : R.drawable.pass_pre);
                    items.add(new OverlayItem(new GeoPoint(lat, lon), icon));
                    // An address is kept only after its item was added, so points and the order
                    // items stay in the same order.
                    points.put(address);
                } catch (Exception e) {
                    app.log("map order without coordinates: " + order.optString("id_order"));
                }
            }
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.points = points;
                    // The list is cleared and refilled in place rather than replaced by a new
                    // object.
                    activity.items.clear();
                    activity.items.addAll(items);
                    activity.refreshOverlay();
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
