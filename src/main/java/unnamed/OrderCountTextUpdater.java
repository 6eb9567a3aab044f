/*
 * When run, sets the activity's decline button text to its action label followed by the count in
 * parentheses; for example, a count of 3 appends " (3)".
 */
package unnamed;

import telsanix.activity.ViewOrderActivity;

public class OrderCountTextUpdater implements Runnable {
	public final ViewOrderActivity activity;
	public final int count;

	public OrderCountTextUpdater(ViewOrderActivity activity, int count) {
		this.activity = activity;
		this.count = count;
	}

	@Override
	public void run() {
		this.activity.declineButton.setText(this.activity.declineAction
				+ " (" + String.valueOf(this.count) + ")");
	}
}
