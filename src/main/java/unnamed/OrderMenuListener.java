/*
 * Links the dialog's item ids to the activity's context-menu handler. The clicked id becomes a
 * menu item through ActionMenu2.menuItem, and a context-menu info for this row takes the place of
 * a long press.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.AdapterView;

import telsanix.activity.OrdersSquareActivity;

/**
 * The action picked in the action menu of an order row (2 take, 110 see on the map, 120 listen,
 * 130 offer a price, 140 report an error, 200 delete a Мост request) runs as the same item of the
 * row's context menu.
 */
public class OrderMenuListener implements DialogInterface.OnClickListener {

    public final OrdersSquareActivity activity;
    public final int position;

    public OrderMenuListener(OrdersSquareActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int actionId) {
        // The info has no target view and uses the row position as both position and id, so the
        // handler can find the row only by those.
        activity.onContextItemSelected(ActionMenu2.menuItem(actionId, new AdapterView.AdapterContextMenuInfo(null, position, position)));
    }
}
