/*
 * Runs the action the driver picked for one pre-order, identified by its list position and row id.
 * The delete action is handed to the screen's own context-menu handler. The other actions read the
 * stored row and the JSON held in its dostavka column. Depending on the action, it then sends a
 * server command, opens a map app or shows a message. Any failure along the way is only logged.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AdapterView;

import org.json.JSONObject;

import telsanix.activity.myPredzakazActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The action picked in the action menu of one of the driver's pre-orders: 200 delete (as the
 * context menu's delete), 110 see it on the map, 112 navigate to its destination ("p_kuda_ehat"),
 * 113 show its contents, 114 and up the pre-order's own buttons (menuActions maps the id to the
 * button's name; the button's value is the command sent to the server).
 */
public class ActionMenuListener implements DialogInterface.OnClickListener {

    public final myPredzakazActivity activity;
    public final int position;
    public final long id;

    public ActionMenuListener(myPredzakazActivity activity, int position, long id) {
        this.activity = activity;
        this.position = position;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int actionId) {
        OsmandApplication app = activity.app;
        try {
            if (actionId == 200) {
                // The context-menu info carries no view, only the position and row id, which is
                // all the screen's delete uses from it.
                activity.onContextItemSelected(ActionMenu2.menuItem(101, new AdapterView.AdapterContextMenuInfo(null, position, id)));
                return;
            }
            // columns of queryById: 0 _id, 1 messanger, 2 date, 3 description, 4 firma, 5 most, 6 dostavka
            Cursor cur = app.getPredzDao().queryById(id);
            String description = cur.getString(3);
            String firma = cur.getString(4);
            String sostav = cur.getString(6);
            // The cursor is closed before any JSON parsing, so a parse failure below cannot leave
            // it open.
            cur.close();
            // A dostavka value that is not a JSON object gives an empty order, so the lookups
            // below run against no keys.
            JSONObject order = sostav.startsWith("{") ? new JSONObject(sostav) : new JSONObject();
            if (actionId == 110) {
                // For example, id 42 and firma "A" send "get_info_order3:42:A".
                app.sendCommand("get_info_order3:" + id + ":" + firma);
            } else if (actionId == 112) {
                // Uri.encode escapes the destination, so spaces and commas in it stay inside the
                // geo query.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(app.getJsonString(order, "p_kuda_ehat"))));
                activity.startActivity(intent);
            } else if (actionId == 113) {
                String contents = app.getJsonString(order, "sostav");
                // When the order has no contents, the row's description is shown instead.
                app.showMessage(app.getStr(R.string.sostav), app.formatInfo(contents.equals("") ? description : contents), activity);
            } else if (activity.menuActions.has(String.valueOf(actionId))) {
                String button = activity.menuActions.getString(String.valueOf(actionId));
                // The "button" field holds a JSON text of its own, parsed again; the button's name
                // picks the command. A missing key throws and ends in the catch.
                app.sendCommand(new JSONObject(order.getString("button")).getString(button));
            }
        } catch (Exception e) {
            // The menu dialog was already dismissed by ActionMenu2 before this listener ran, so
            // nothing is left open here.
            app.logError(e);
        }
    }
}
