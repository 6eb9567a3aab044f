/*
 * Volley calls this on the main thread, so it can hide the progress bar and show the dialog
 * directly. The error detail is only logged, and the user sees a fixed text.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

/** A failed login API call: the form shows the server error and its button comes back. */
public class ErrorResponseListener implements Response.ErrorListener {

    public final LoginFormActivity activity;

    public ErrorResponseListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.app.logError(error);
        activity.progressBar.setVisibility(android.view.View.GONE);
        activity.loadingButton.b();
        activity.showErrorDialog(activity.app.getStr(R.string.server_response_error));
    }
}
