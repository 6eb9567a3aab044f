/*
 * onErrorResponse logs the error, adds the HTTP status or the error message to a fixed text, and
 * hands it to showFailure, which can also be called directly. showFailure reads the shared
 * progressDialog through currentPhoto to tell whether the form or a photo failed. It then either
 * ends the sending or offers a resend through sendPhoto.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import telsanix.isq.R;
import telsanix.stepper.StepperActivity;

/**
 * A failed registration API call (network error, HTTP error or an answer that is not JSON).
 * While the form itself is being sent the progress closes and the error is shown, so the form can
 * be sent again from the last page. While the photos are being sent the user is asked whether to
 * send the failed photo again (marked "repite") or to stop.
 */
public class ErrorCallback implements Response.ErrorListener {

    public final StepperActivity activity;

    public ErrorCallback(StepperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (activity.app != null) {
            activity.app.logError(error);
        }
        String message = activity.getString(R.string.server_response_error);
        // The status code takes precedence: when there is a network response the message is never
        // added, and when there is neither, the base text stands alone.
        if (error != null && error.networkResponse != null) {
            message = message + " (HTTP " + error.networkResponse.statusCode + ")";
        } else if (error != null && error.getMessage() != null) {
            message = message + " " + error.getMessage();
        }
        showFailure(activity, message);
    }

    /**
     * The photo being sent, counted among the visible photos as sendPhoto counts them, or -1 while
     * the form is being sent. The progress dialog counts one for the accepted form and one for each
     * photo sent for the first time (resends do not count), so it tells where the sending stands.
     */
    public static int currentPhoto(StepperActivity activity) {
        ProgressDialog progress = activity.progressDialog;
        // For example, progress 0 or 1 gives -1, progress 2 gives photo 0 and progress 4 gives
        // photo 2.
        if (progress == null || progress.getProgress() < 2) {
            return -1;
        }
        return progress.getProgress() - 2;
    }

    /** Shows a failure of the form or of a photo, as described on the class. */
    public static void showFailure(final StepperActivity activity, String message) {
        // A finishing activity can no longer show dialogs, so the failure is dropped.
        if (activity.isFinishing()) {
            return;
        }
        final int photo = currentPhoto(activity);
        // An index at or past countSelectedPhoto is handled as a form failure: the progress closes
        // and the check dialog shows the text.
        if (photo < 0 || photo >= activity.countSelectedPhoto()) {
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
            activity.showCheckDialog("error", message);
            return;
        }
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity, R.style
                .Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog);
        builder.setMessage(message);
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // photo is captured before the dialog shows, so the retry targets the photo that
                // failed even if the progress changes meanwhile.
                activity.sendPhoto(photo, true);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stopping only closes the progress; no further photo is sent from here.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
            }
        });
        builder.show();
    }
}
