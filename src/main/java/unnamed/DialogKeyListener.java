/*
 * Key listener that closes the dialog on the back key and consumes it; every other key returns
 * false so default handling continues.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import telsanix.spectehnika.CreateOrderActivity;

public class DialogKeyListener implements DialogInterface.OnKeyListener {

	public final CreateOrderActivity activity;

	public DialogKeyListener(CreateOrderActivity activity){ 
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			return true;
		}
		return false;
	}
}
