/*
 * The constructor starts the thread itself, so creating the object sends the command. run builds
 * the line and sends it through app.sendCommand. On success it can replace app.orders with a copy
 * that leaves out the order, then has the open list screen reload on its UI thread.
 */
package unnamed;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;
import telsanix.spectehnika.ListOrderActivity;

/**
 * A command on one of the client's orders, sent to the dispatch server off the UI thread as
 * "<command>:<order id>[;<reason>]", e.g. "Cancel:1001;Долго ждать". With removeFromList the order
 * leaves app.orders at once and the open orders list shows the rest.
 */
public class OrderCommand extends Thread {

	public final OsmandApplication app;
	public final String command;
	public final int idOrder;
	public final boolean removeFromList;
	public final String reason;

	public OrderCommand(OsmandApplication app, String command, int idOrder, boolean removeFromList) {
		// Uses an empty reason, so no ";" part is added to the line.
		this(app, command, idOrder, removeFromList, "");
	}

	public OrderCommand(OsmandApplication app, String command, int idOrder, boolean removeFromList, String reason) {
		this.app = app;
		this.command = command;
		this.idOrder = idOrder;
		this.removeFromList = removeFromList;
		this.reason = reason;
		// start() is the last step of the constructor, after every field is set, so run sees all
		// of them filled.
		start();
	}

	@Override
	public void run() {
		// When the send fails, nothing is removed; the message names the command and is given the
		// list screen's instance, which may be null.
		if (!app.sendCommand(command + ":" + idOrder + (reason.equals("") ? "" : ";" + reason))) {
			app.showMessage(command, app.getStr(R.string.first_establish_a_connection_with_the_server), ListOrderActivity.instance);
			return;
		}
		if (removeFromList && app.orders != null) {
			ArrayList<String[]> rest = new ArrayList<String[]>();
			for (String[] order : app.orders) {
				// Each order is a string array with its id in slot 0, compared after trimming, so
				// " 1001" matches 1001; every row with that id is dropped.
				if (!order[0].trim().equals(String.valueOf(idOrder))) {
					rest.add(order);
				}
			}
			// A new array replaces the field instead of changing the old one, so code still
			// holding the old array sees it unchanged.
			app.orders = rest.toArray(new String[0][]);
			final ListOrderActivity list = ListOrderActivity.instance;
			if (list != null) {
				list.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Posted to the list's UI thread, since this code runs on the command's
						// own thread.
						list.loadOrders();
					}
				});
			}
		}
	}
}
