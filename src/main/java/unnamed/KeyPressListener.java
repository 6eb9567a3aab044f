/*
 * Holds the dialog's spec and buttons and passes them to Worksheet.sendChoice on BACK. It then
 * checks whether the dialog is still showing, and clears the app-wide timer flag only if it has
 * closed.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import telsanix.activity.Worksheet;

/**
 * Back on a server dialog of the work screen answers it with its default answer: spec is the
 * dialog's "timeoutMs:answer", buttons its "label:command" entries
 * ({@link Worksheet#sendChoice(DialogInterface, String, String[])}). An answered dialog's
 * countdown stops.
 */
public class KeyPressListener implements DialogInterface.OnKeyListener {
    public final Worksheet worksheet;
    public final String spec;
    public final String[] buttons;

    public KeyPressListener(Worksheet worksheet, String spec, String[] buttons) {
        this.worksheet = worksheet;
        this.spec = spec;
        this.buttons = buttons;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Both the press and the release of BACK return true, so the dialog never handles BACK
        // itself, but only the release answers it; one press sends one choice.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            worksheet.sendChoice(dialog, spec, buttons);
            // sendChoice can leave the dialog open, and the flag stays set in that case; the cast
            // assumes the DialogInterface is an android.app.Dialog.
            if (!((android.app.Dialog) dialog).isShowing()) {
                worksheet.app.timerRunning = false;
            }
        }
        return true;
    }
}
