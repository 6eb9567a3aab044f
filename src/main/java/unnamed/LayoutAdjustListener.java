/*
 * Runs on every global layout of the login form and shows or hides the logo depending on how much
 * height the form has lost to the window.
 */
package unnamed;

import android.view.ViewTreeObserver;

import telsanix.stepper.LoginFormActivity;

/** Hides the logo while the soft keyboard takes the lower part of the screen. */
public class LayoutAdjustListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final LoginFormActivity activity;
    public final float density;

    public LayoutAdjustListener(LoginFormActivity activity, float density) {
        this.activity = activity;
        this.density = density;
    }

    @Override
    public void onGlobalLayout() {
        // The window's root height minus the form's own height: about the keyboard's height while
        // it is open, near zero otherwise.
        int hidden = activity.rootLayout.getRootView().getHeight() - activity.rootLayout.getHeight();
        // The 200 dp threshold scales by density: at density 2.0 the logo shows while less than
        // 400 px are hidden.
        activity.setLogoVisible(hidden < 200 * density);
    }
}
