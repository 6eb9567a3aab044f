/*
 * Acts only when BACK is released. The dialog is dismissed before onBackPressed, so it does not
 * stay over the screen that the back action changes. The BACK press and all other keys return
 * false and get the dialog's usual handling.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * BACK on the waiting dialog of an address search: the dialog closes and the screen goes back as
 * its own back key would (the house list tells the server the address change is cancelled).
 */
public class ProgressKeyListener implements DialogInterface.OnKeyListener {

	public final Activity owner;

	public ProgressKeyListener(Activity owner) {
		this.owner = owner;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			dialog.dismiss();
			owner.onBackPressed();
			return true;
		}
		return false;
	}
}
