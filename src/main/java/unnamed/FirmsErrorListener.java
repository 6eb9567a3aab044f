/*
 * Hides progressBar2 and shows a fixed error text, leaving the form's other controls as they are.
 * The error detail goes only to the log.
 */
package unnamed;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

/** The firm's settings could not be loaded: the form stays usable and says so. */
public class FirmsErrorListener implements Response.ErrorListener {

    public final LoginFormActivity activity;

    public FirmsErrorListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.app.logError(error);
        activity.progressBar2.setVisibility(View.GONE);
        activity.showErrorDialog(activity.app.getStr(R.string.server_response_error));
    }
}
