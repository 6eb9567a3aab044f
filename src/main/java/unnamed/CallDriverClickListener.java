/*
 * Dialog click handler that calls the phone number picked from a list and, only when call
 * permission is held, reports to the server which order the call was for.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class CallDriverClickListener implements DialogInterface.OnClickListener {

	public final OrderCursorAdapter owner;
	public final String[] phones;
	public final String ID_ZAKAZ;

	public CallDriverClickListener(OrderCursorAdapter owner, String[] phones, String ID_ZAKAZ) {
		this.owner = owner;
		this.phones = phones;
		this.ID_ZAKAZ = ID_ZAKAZ;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// which is the index of the tapped item, so phones must match the dialog's item order;
			// a bad index throws and is only logged.
			String t = phones[which];
			Intent phoneToCall = new Intent(Intent.ACTION_CALL);
			phoneToCall.setData(Uri.parse("tel:" + t));
			if (owner.app.hasPermission(owner.app.currentActivity, android.Manifest.permission.CALL_PHONE)) {
				owner.app.currentActivity.startActivity(phoneToCall);
				owner.app.sendCommand("05:id_order_dial_driver_to_client_from_base=" + ID_ZAKAZ);
			}
		}
		catch (Exception e) {
			owner.app.logError(e);
		}
		// Reached after success or failure, so the dialog always closes.
		dialog.dismiss();
	}
}
