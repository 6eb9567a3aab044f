/*
 * Checks the code typed into the debug prompt against the stored "debug_code" setting and, on a
 * match, flips app.debugMode and mirrors the new state on the host screen's debug preference. It
 * serves two hosts: one constructor takes myPreferencesActivity and the other SettingsFragment,
 * leaving the other field null, and onClick picks the preference and the message owner by
 * whichever is set.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import telsanix.activity.myPreferencesActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * OK of the debug-code prompt (dialogpromt) of both settings screens: only the code the firm's
 * settings give ("debug_code") switches debug mode, on when it was off and off when it was on; no
 * code is accepted while the firm gives none.
 */
public class PromptOkListener implements DialogInterface.OnClickListener {
    public final OsmandApplication app;
    public final EditText input;
    /**
     * Exactly one of activity and fragment is non-null; onClick tests fragment first.
     */
    public myPreferencesActivity activity;
    public SettingsFragment fragment;

    public PromptOkListener(myPreferencesActivity activity, EditText input) {
        this.app = activity.application;
        this.input = input;
        this.activity = activity;
    }

    public PromptOkListener(SettingsFragment fragment, EditText input) {
        this.app = fragment.app;
        this.input = input;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            String code = app.getSetting("debug_code");
            // An empty stored code rejects every entry, even an empty one, because the first test
            // alone fails it; the typed text is trimmed and the stored one is not.
            if (code.equals("") || !code.equals(input.getText().toString().trim())) {
                app.showMessage(app.getStr(R.string.error), app.getStr(R.string.wrong_debug_code), fragment != null ? fragment.activity : activity);
                return;
            }
            // The same matching code switches the mode both ways.
            app.debugMode = !app.debugMode;
            // The summary offers the next action: with debug mode now on, it shows the disable
            // text.
            String summary = app.getStr(app.debugMode ? R.string.disable_setting : R.string.enable_setting);
            if (fragment != null) {
                fragment.debugPref.setChecked(app.debugMode);
                fragment.debugPref.setSummary(summary);
            } else {
                activity.debugPref.setChecked(app.debugMode);
                activity.debugPref.setSummary(summary);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
