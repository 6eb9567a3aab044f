/*
 * Dialog button listener that only dismisses the dialog it is attached to, leaving the owning
 * activity open and unchanged.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/** OK of an address search's message: the message closes and the screen stays for a new search. */
public class AlertOkListener implements DialogInterface.OnClickListener {

	public final Activity owner;

	public AlertOkListener(Activity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
