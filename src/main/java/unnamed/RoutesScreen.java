package unnamed;

import android.content.Intent;

import org.json.JSONArray;

import telsanix.activity.OrdersSquareActivity;
import telsanix.driver.OsmandApplication;

/**
 * A district's orders arrived ("orders:" then a JSON array of order rows, ";#" and the district's
 * name): they replace app.squareOrders and the order list opens.
 */
public class RoutesScreen {
    public RoutesScreen(OsmandApplication app, String payload) {
        try {
            int end = payload.lastIndexOf(";#");
            JSONArray rows = new JSONArray(end >= 0 ? payload.substring(0, end) : payload);
            app.squareOrders = app.parseOrders(rows);
            if (rows.length() == 0 || app.mainActivity == null) {
                return;
            }
            Intent intent = new Intent(app.mainActivity, OrdersSquareActivity.class);
            intent.putExtra("square", end >= 0 ? payload.substring(end + 2) : "");
            app.mainActivity.startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
