/*
 * Shows the message as a short toast when run, with driverActivity.instance as the context.
 */
package unnamed;

import android.widget.Toast;

import telsanix.activity.driverActivity;

public class ToastRunnable implements Runnable {
	public final driverActivity activity;
	public final String message;

	public ToastRunnable(driverActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {
		// Toast needs a thread with a Looper, so post this to the main thread.
		Toast.makeText(driverActivity.instance, message, Toast.LENGTH_SHORT).show();
	}
}
