/*
 * Resets the login form's loading button, labels it with the log-in text and focuses the password
 * field, ready for the password step.
 */
package unnamed;

import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

/** The phone is known: the button turns into "log in" for the password step. */
public class ShowPhoneRetryRunnable implements Runnable {

    public final LoginFormActivity form;

    public ShowPhoneRetryRunnable(LoginFormActivity form) {
        this.form = form;
    }

    @Override
    public void run() {
        form.loadingButton.reset();
        form.loadingButton.setText(form.app.getStr(R.string.vhod));
        form.passField.requestFocus();
    }
}
