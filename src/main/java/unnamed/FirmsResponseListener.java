/*
 * Volley success callback of the login form's firm request. It hides the form's progress bar,
 * passes the JSON to the static applyServerSettings, then fills the phone field from the stored
 * "kod_strani" setting.
 */
package unnamed;

import android.view.View;

import com.android.volley.Response;

import org.json.JSONObject;

import telsanix.stepper.LoginFormActivity;

/** The firm named by the launching intent has answered: its settings are applied to the form. */
public class FirmsResponseListener implements Response.Listener<JSONObject> {

    public final LoginFormActivity activity;

    public FirmsResponseListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The bar is hidden before the settings are applied, so it is already gone even if
        // applying them throws.
        activity.progressBar2.setVisibility(View.GONE);
        LoginFormActivity.applyServerSettings(activity, response);
        activity.fillPhoneField(activity.app.getSetting("kod_strani"));
    }
}
