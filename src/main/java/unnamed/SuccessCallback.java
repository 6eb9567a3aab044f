/*
 * Handles one registration API answer for the stepper screen. It drops answers once the screen is
 * finishing and treats a non-object answer as unexpected. It decides acceptance from status and
 * body before branching on method_name. driver_form starts the photo chain at index 0, and each
 * driver_form_photo answer moves it on by one using ErrorCallback.currentPhoto. The private
 * helpers let the body be a JSONObject or a string holding one, and pick the first non-empty of
 * several key spellings.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.isq.R;
import telsanix.stepper.StepperActivity;

/**
 * An answer of the registration API {"method_name", "status", "body"} for the stepper screen.
 * driver_form accepted: the body gives the new driver's bort id and the text of the final dialog
 * (either an object {"id_bort", "message"} or a plain string: digits = the bort id, anything else
 * = the message); the form counts one on the progress and the photos are sent one by one.
 * driver_form_photo accepted: the next photo is sent, and after the last one the progress closes
 * and the final dialog opens. A refused answer (status other than "OK", or body "fail") is shown
 * as ErrorCallback shows failures.
 */
public class SuccessCallback implements ApiClient.ResponseListener {

    public final StepperActivity activity;

    public SuccessCallback(StepperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        // A closing screen gets no further dialogs or uploads.
        if (activity.isFinishing()) {
            return;
        }
        if (!(response instanceof JSONObject)) {
            ErrorCallback.showFailure(activity, activity.getString(R.string.unexpected_response_from_the_server));
            return;
        }
        JSONObject result = (JSONObject) response;
        String methodName = result.optString("method_name");
        String status = result.optString("status");
        Object body = result.opt("body");
        // A missing body or JSON null becomes "", so the later string tests never see null.
        String bodyText = body == null || body == JSONObject.NULL ? "" : body.toString();
        // Status is compared ignoring case, so "ok" passes; only a body of exactly "fail" refuses,
        // so "FAIL" still counts as accepted.
        boolean accepted = status.equalsIgnoreCase("OK") && !bodyText.equals("fail");

        if (!accepted) {
            // For example, status "ERR" with body {"msg":"bad phone"} gives the error text, a
            // space, then "ERR: bad phone".
            String message = activity.getString(R.string.error) + " " + status;
            String reason = bodyText;
            JSONObject bodyJson = asJson(body);
            if (bodyJson != null) {
                // Once the body is JSON, its raw text is no longer used; a JSON body without these
                // keys leaves only the status.
                reason = firstOf(bodyJson, "message", "msg", "text");
            }
            if (reason.length() > 0) {
                message = message + ": " + reason;
            }
            ErrorCallback.showFailure(activity, message);
            return;
        }

        if (methodName.equals("driver_form")) {
            JSONObject bodyJson = asJson(body);
            if (bodyJson != null) {
                // Keys are tried in order, so id_bort wins over idbort and id; if all are absent,
                // bort_id becomes "".
                activity.bort_id = firstOf(bodyJson, "id_bort", "idbort", "id");
                activity.dialogue_message = firstOf(bodyJson, "message", "msg", "text");
            } else if (bodyText.trim().matches("\\d+")) {
                activity.bort_id = bodyText.trim();
            } else {
                activity.dialogue_message = bodyText;
            }
            // The progress dialog may be absent; the form step adds one unit to it.
            if (activity.progressDialog != null) {
                activity.progressDialog.incrementProgressBy(1);
            }
            activity.sendPhoto(0, false);
        } else if (methodName.equals("driver_form_photo")) {
            int sent = ErrorCallback.currentPhoto(activity);
            // A negative index from currentPhoto passes the count of selected photos instead of a
            // next index.
            activity.sendPhoto(sent < 0 ? activity.countSelectedPhoto() : sent + 1, false);
        } else {
            ErrorCallback.showFailure(activity, activity.getString(R.string.unexpected_response_from_the_server));
        }
    }

    private static JSONObject asJson(Object body) {
        if (body instanceof JSONObject) {
            return (JSONObject) body;
        }
        // A string body is parsed only when it starts with "{" after trimming; a failed parse
        // gives null, so the caller falls back to the plain text.
        if (body instanceof String && ((String) body).trim().startsWith("{")) {
            try {
                return new JSONObject((String) body);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns "" when every key is missing or empty.
     */
    private static String firstOf(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "");
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }
}
