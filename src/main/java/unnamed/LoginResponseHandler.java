/*
 * Routes each JSON server reply to the login activity according to its "method_name" field. Phone
 * and password checks go to static handlers on LoginFormActivity. The init reply fills the phone
 * field from "kod_strani". Registration replies either open the stepper or show an error. The four
 * password-recovery replies (SMS or call) turn the "body" string into a dialog message. The
 * handler keeps no state beyond the activity reference, and a reply with an unknown method name is
 * ignored.
 */
package unnamed;

import android.view.View;

import org.json.JSONObject;

import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

public class LoginResponseHandler implements ApiClient.ResponseListener {

    public final LoginFormActivity loginActivity;

    public LoginResponseHandler(LoginFormActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onResponse(Object response) {
        // The cast sits outside the try, so a response of another type throws to the caller
        // instead of being printed, while a null response passes the cast and is skipped.
        JSONObject result = (JSONObject) response;
        if (result != null) {
            try {
                String methodName = result.getString("method_name");
                if (methodName.equals("get_driver")) {
                    LoginFormActivity.onPhoneCheckResponse(loginActivity, result);
                } else if (methodName.equals("init_service")) {
                    String kodStrani = result.getJSONObject("body").getString("kod_strani");
                    loginActivity.fillPhoneField(kodStrani);
                    // Hiding the progress bar happens only after the phone field is filled, so a
                    // reply without "body" or "kod_strani" leaves the bar visible.
                    loginActivity.progressBar.setVisibility(View.GONE);
                } else if (methodName.equals("get_driver_pass")) {
                    LoginFormActivity.onPasswordCheckResponse(loginActivity, result);
                } else if (methodName.equals("get_driver_registration")) {
                    String body = result.getString("body");
                    String status = result.getString("status");
                    // The body is tested before the status, so a body of "fail" or "fail_pass"
                    // shows the invalid-password dialog even when status is "OK". Both keys are
                    // read first, so a reply missing either one throws before any dialog appears.
                    if (body.equals("fail_pass")||body.equals("fail")) {
                        loginActivity.showErrorDialog(loginActivity.app.getStr(R.string.invalid_password));
                        // Each error path resets the loading button so the user can submit again;
                        // the success path leaves the button to openStepper.
                        loginActivity.loadingButton.reset();
                    } else if (status.equals("OK")){
                        LoginFormActivity.openStepper(loginActivity, result);
                    } else {
                        loginActivity.showErrorDialog(loginActivity.app.getStr(R.string.error) + " " + status);
                        loginActivity.loadingButton.reset();
                    }
                } else if (methodName.equals("forgot_pass_sms")) {
                    String statusCode = result.getString("body");
                    String message;
                    // Only the exact body "fail" is treated as an error; any other body, such as a
                    // number, is appended to the expect-an-SMS text.
                    if (statusCode.equals("fail")) {
                        message = loginActivity.app.getStr(R.string.error) + " " + statusCode;
                    } else {
                        message = loginActivity.app.getStr(R.string.expect_an_sms_to_the_number) + " " + statusCode;
                    }
                    loginActivity.showErrorDialog(message);
                } else if (methodName.equals("forgot_pass_call")) {
                    String statusCode = result.getString("body");
                    String message;
                    if (statusCode.equals("fail")) {
                        message = loginActivity.app.getStr(R.string.error) + " " + statusCode;
                    } else {
                        message = loginActivity.app.getStr(R.string.expect_an_incoming_call_to_the_number) + " " + statusCode;
                    }
                    loginActivity.showErrorDialog(message);
                } else if (methodName.equals("request_pass_sms")) {
                    String statusCode = result.getString("body");
                    String message;
                    // The prefix test runs first, and the message then shows the number entered on
                    // screen rather than the body. For example, with the number 12345 and a body
                    // of "12345:sent", the SMS notice for 12345 is shown.
                    if (statusCode.startsWith(loginActivity.getPhoneNumber())) {
                        message = loginActivity.app.getStr(R.string.expect_an_sms_to_the_number) + " " + loginActivity.getPhoneNumber();
                        loginActivity.showErrorDialog(message);
                    } else if (statusCode.equals("0")) {
                        message = loginActivity.app.getStr(R.string.number_is_already_in_the_database);
                        loginActivity.showErrorDialog(message);
                    } else if (statusCode.equals("03")) {
                        message = loginActivity.app.getStr(R.string.more_than_three_sms_messages_were_requested);
                        loginActivity.showErrorDialog(message);
                    } else {
                        message = loginActivity.app.getStr(R.string.error) + " " + statusCode;
                        loginActivity.showErrorDialog(message);
                    }
                } else if (methodName.equals("request_pass_call")) {
                    String statusCode = result.getString("body");
                    String message;
                    // This branch follows the same order as the SMS request: a match on the phone
                    // prefix first, then "0", then "03", then the generic error with the raw body
                    // appended.
                    if (statusCode.startsWith(loginActivity.getPhoneNumber())) {
                        message = loginActivity.app.getStr(R.string.expect_an_incoming_call_to_the_number) + " " + loginActivity.getPhoneNumber();
                        loginActivity.showErrorDialog(message);
                    } else if (statusCode.equals("0")) {
                        message = loginActivity.app.getStr(R.string.number_is_already_in_the_database);
                        loginActivity.showErrorDialog(message);
                    } else if (statusCode.equals("03")) {
                        message = loginActivity.app.getStr(R.string.more_than_three_calls_requested);
                        loginActivity.showErrorDialog(message);
                    } else {
                        message = loginActivity.app.getStr(R.string.error) + " " + statusCode;
                        loginActivity.showErrorDialog(message);
                    }
                }
            } catch (Exception e) {
                // Failures are printed to standard output and not rethrown, so a malformed reply
                // stops handling of that reply without telling the user.
                e.printStackTrace(System.out);
            }
        }
    }

}
