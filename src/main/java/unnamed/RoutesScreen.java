/*
 * Constructing it handles one district answer. The payload is split at the last ";#" into a JSON
 * array and a district name, which goes to app.selectedSquare. The first element decides the
 * format: a non-object means text rows parsed by app.parseOrders, while objects replace the whole
 * of app.mapOrders, keyed by id_order. An open OrdersSquareActivity3 is refreshed on its handler
 * with its current filter, and that list is brought forward only when orders came and a main
 * activity exists.
 */
package unnamed;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.activity.OrdersSquareActivity;
import telsanix.activity.OrdersSquareActivity3;
import telsanix.driver.OsmandApplication;

/**
 * A district's orders arrived ("orders:", then a JSON array of orders, ";#" and the district's
 * name). Each order is an object like those of "list_orders:" (id_order, firma, addresses, info,
 * descrition, dt_pre_order, price, comment, …): they become the free orders of app.mapOrders,
 * which the order list OrdersSquareActivity3 shows, and the list opens (or, when open, shows them).
 * Orders sent as rows of texts (the 28 columns of OrdersSquareActivity.fillOrderMap) go to
 * app.squareOrders and open the older list OrdersSquareActivity instead.
 */
public class RoutesScreen {
    public RoutesScreen(OsmandApplication app, String payload) {
        try {
            // The progress is hidden first, so it closes even if parsing then fails.
            app.hideProgress();
            // lastIndexOf means a ";#" inside the orders cannot cut the array; for example,
            // "[...];#North" gives the array "[...]" and the name "North".
            int end = payload.lastIndexOf(";#");
            JSONArray rows = new JSONArray(end >= 0 ? payload.substring(0, end) : payload);
            // A payload ending in ";#" leaves the previous selectedSquare in place.
            if (end >= 0 && payload.length() > end + 2) {
                app.selectedSquare = payload.substring(end + 2);
            }
            if (rows.length() > 0 && rows.optJSONObject(0) == null) {
                app.squareOrders = app.parseOrders(rows);
                if (app.mainActivity != null) {
                    app.mainActivity.startActivity(new Intent(app.mainActivity, OrdersSquareActivity.class));
                }
                return;
            }
            // The map is cleared before refilling, so an empty array empties it; if two orders
            // share an id_order, the later one wins.
            app.mapOrders.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject order = rows.getJSONObject(i);
                app.mapOrders.put(app.getJsonString(order, "id_order"), order);
            }
            final OrdersSquareActivity3 list = OrdersSquareActivity3.instance;
            if (list != null && !list.isFinishing()) {
                list.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        list.applyFilter(list.currentFilter);
                    }
                });
            }
            // An empty district still updates an open list but opens nothing.
            if (rows.length() == 0 || app.mainActivity == null) {
                return;
            }
            Intent intent = new Intent(app.mainActivity, OrdersSquareActivity3.class);
            // REORDER_TO_FRONT brings an existing list forward instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            app.mainActivity.startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
