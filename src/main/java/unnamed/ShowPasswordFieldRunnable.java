/*
 * Resets the login form's loading button, relabels it with the registration text and moves focus
 * to the password field. It touches views, so it is meant for the UI thread.
 */
package unnamed;

import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

/** The phone is new: the button turns into "registration" for the password step. */
public class ShowPasswordFieldRunnable implements Runnable {

    public final LoginFormActivity form;

    public ShowPasswordFieldRunnable(LoginFormActivity form) {
        this.form = form;
    }

    @Override
    public void run() {
        form.loadingButton.reset();
        form.loadingButton.setText(form.app.getStr(R.string.registration));
        form.passField.requestFocus();
    }
}
