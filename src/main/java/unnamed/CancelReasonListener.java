/*
 * Turns a tap on one entry of a reason list into a cancel command for one order. The reasons array
 * and the order id are fixed when the listener is built and read on each click.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import telsanix.spectehnika.ListOrderActivity;

/**
 * A cancel reason picked from the list: the order is cancelled with that reason (buttonNoShow and
 * context are not used).
 */
public class CancelReasonListener implements DialogInterface.OnClickListener {

	public final ListOrderActivity activity;
	public final String[] reasons;
	public final int idOrder;

	public CancelReasonListener(ListOrderActivity activity, String[] reasons, int idOrder, boolean buttonNoShow, Activity context) {
		this.activity = activity;
		this.reasons = reasons;
		this.idOrder = idOrder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's index, so reasons must hold the dialog's items in the same
		// order; an index past its end throws.
		new OrderCommand(activity.app, "Cancel", idOrder, true, reasons[which]);
		dialog.dismiss();
	}
}
