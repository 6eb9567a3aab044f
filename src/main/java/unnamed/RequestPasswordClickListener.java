/*
 * Click handler that shows the login activity's smsHelper dialog under the tag
 * request_password_dialog_fragment.
 */
package unnamed;

import android.view.View;

import telsanix.stepper.LoginFormActivity;

public class RequestPasswordClickListener implements View.OnClickListener {

	public final LoginFormActivity activity;
	public RequestPasswordClickListener(LoginFormActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.smsHelper.show(activity.getSupportFragmentManager(), "request_password_dialog_fragment");
	}
}
