/*
 * Sends a user's feedback form to a PHP script on the app's server from a background thread and
 * reports the outcome in the feedback screen. The constructor stores its inputs and starts the
 * thread itself, so creating an instance sends at once. run builds a form body, posts it through
 * postRequest and hands the result to the UI thread through the activity's handler. There an empty
 * reply counts as success and any other text as a server error. In silent mode no dialogs appear
 * for success or server errors, and a successful send clears the application's pending-feedback
 * flag and triggers its follow-up object.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import telsanix.activity.FeedbackActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class FeedbackSender extends Thread {
    public OsmandApplication app;
    /**
     * Read once from the activity's static instance; when it is null no dialogs are shown, but the
     * request is still sent.
     */
    public FeedbackActivity activity = FeedbackActivity.instance;
    public String email;
    public String name;
    public String message;
    public String category;
    public ProgressDialog progressDialog;
    /**
     * Set on the sender thread and read later inside the UI runnable.
     */
    public boolean failed = false;
    /**
     * When true, the progress dialog and the success and server-error dialogs are skipped.
     */
    public boolean silent;
    public String scriptName;

    /**
     * Returns the response body, or null on any exception; the connection is disconnected in every
     * case.
     */
    public static String postRequest(String strURL, String params) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            urlConnection.setRequestProperty("Content-Language", "en-US");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                // Each line ending becomes '\r', so a body of "OK\n" returns "OK\r" and an empty
                // body returns "", the only value run treats as success.
                response.append('\r');
            }
            rd.close();
            return response.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public FeedbackSender(OsmandApplication app, String email, String name, String message, String category, boolean silent, String scriptName) {
        this.app = app;
        this.email = email;
        this.name = name;
        this.message = message;
        this.category = category;
        this.silent = silent;
        this.scriptName = scriptName;
        // All fields that run reads are assigned above this call.
        start();
    }

    /**
     * Logs the message through the application under this class's simple name and the thread's
     * name; a failure inside logError is printed and not propagated. A null exception is ignored.
     */
    public void reportError(Exception e) {
        if (e != null) {
            String errorMessage = e.getMessage();
            try {
                app.logError(getClass().getSimpleName(), getName(), errorMessage);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            if (activity != null) {
                if (!silent) {
                    // The dismiss runnable is posted later to the same handler, so it is queued
                    // after this one and finds progressDialog already set.
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String prompt = app.getStr(R.string.loading2);
                                ProgressDialog dialog = new ProgressDialog(activity);
                                dialog.setMessage(prompt + "...");
                                dialog.setCancelable(false);
                                dialog.onBackPressed();
                                dialog.setOnKeyListener(new FeedbackDialogKeyListener(activity));
                                dialog.show();
                                progressDialog = dialog;
                            } catch (Exception e) {
                                reportError(e);
                            }
                        }
                    });
                }
            }
            final String response;
            String strURLParams = "";
            String https = app.getServerHost();
            String strURL = "http://" + https + "/driverService2/" + this.scriptName + ".php";
            // Appended unencoded as the REMOTE_ADDR value, so its '&' pairs arrive as separate
            // DB_PORT and DBNAME form fields.
            String db_info = app.remoteAddr + "&DB_PORT=" + app.dbPort + "&DBNAME=" + app.dbName;
            String ver = app.getVersionName();
            String sign = app.getSignature();
            // Free-text fields are URL-encoded as UTF-8; imei, fbtoken, sign and firmId go in as
            // they are.
            strURLParams += "email=" + URLEncoder.encode(this.email, "UTF-8");
            strURLParams += "&imei=" + app.getImei();
            strURLParams += "&fbtoken=" + app.getFirebaseToken();
            strURLParams += "&sign=" + sign;
            strURLParams += "&firmId=" + app.firmId;
            strURLParams += "&id_bort=" + URLEncoder.encode(app.boardId, "UTF-8");
            strURLParams += "&ver=" + URLEncoder.encode(ver, "UTF-8");
            strURLParams += "&name=" + URLEncoder.encode(this.name, "UTF-8");
            strURLParams += "&msg=" + URLEncoder.encode(this.message, "UTF-8");
            strURLParams += "&cat=" + URLEncoder.encode(this.category, "UTF-8");
            strURLParams += "&phone=" + URLEncoder.encode(app.phone, "UTF-8");
            strURLParams += "&os=" + URLEncoder.encode(app.osInfo + " \u043f\u043e\u0437\u044b\u0432\u043d\u043e\u0439:" + app.callSign, "UTF-8");

            strURLParams += "&REMOTE_ADDR=" + db_info;
            response = postRequest(strURL, strURLParams);
            // no response means the request could not be completed
            if (response == null) {
                failed = true;
            }
            if (activity != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            String title;
                            String message;
                            // Order of cases: a connection failure (only when not silent), then an
                            // empty reply as success, then any other reply shown with its text.
                            if (failed && !silent) {
                                title = app.getStr(R.string.connection_error);
                                message = app.getStr(R.string.check_the_internet);
                            } else
                            if (response.equals("")) {
                                if (silent) {
                                    app.feedbackPending = false;
                                    return;
                                } else {
                                    title = app.getStr(R.string.message);
                                    message = app.getStr(R.string.posting);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    String ok = activity.getResources().getString(R.string.ok);
                                    builder.setTitle(title).setMessage(message).setCancelable(false)
                                            .setPositiveButton(ok, new FeedbackDialogOkListener(activity));
                                    builder.setInverseBackgroundForced(true);
                                    builder.create().show();
                                    // Returns so the generic showAlert below is skipped; success
                                    // uses its own dialog with an OK listener.
                                    return;
                                }
                            } else {
                                if (silent) return;
                                title = app.getStr(R.string.error);
                                message = app.getStr(R.string.when_sending_any_errors) + " " + response;
                            }
                            activity.showAlert(title, message);
                        } catch (Exception ex) {
                            reportError(ex);
                        }
                    }
                });
            }
            // The unbraced outer if governs the whole silent block, so both conditions must hold;
            // this runs on the sender thread even when there is no activity.
            if (response != null && response.equals(""))
            if (silent) {
                app.feedbackPending = false;
                try {
                    // followUp is created on first use and kept on the application for later
                    // sends.
                    if (app.followUp == null) {
                        app.followUp = app.createFollowUp();
                    }
                    app.followUp.trigger();
                } catch (Exception ex) {
                    reportError(ex);
                }
            }
        } catch (Exception e) {
            // Encoding errors, or a null field passed to URLEncoder, end up here.
            reportError(e);
        }

    }
}
