/*
 * Runs on its own thread, reading dialog state and sleeping. It posts each text change and the
 * final dismiss to the worksheet's handler, so views change only on the UI thread. It stops early
 * when the dialog is no longer showing or the thread is interrupted.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;

import telsanix.activity.Worksheet;

/**
 * Counts a server choice dialog down: every second the seconds left are shown after the label of
 * its button buttonId (the title when the dialog has no such button), and when the time is up the
 * dialog closes; the dialog's CommandThread sends the default answer. The thread starts itself.
 */
public class DialogCloseTimer extends Thread {
    public final Worksheet worksheet;
    public final AlertDialog dialog;
    public final int buttonId;
    public final int timeoutMs;
    public final String title;
    public final String message;
    /** How many reminders the server asked for ("sound:&lt;n&gt;"); sounds are not played here. */
    public final int loops;

    public DialogCloseTimer(Worksheet worksheet, AlertDialog dialog, int buttonId, int timeoutMs, String title, String message, int loops) {
        this.worksheet = worksheet;
        this.dialog = dialog;
        this.buttonId = buttonId;
        this.timeoutMs = timeoutMs;
        this.title = title;
        this.message = message;
        this.loops = loops;
        start();
    }

    @Override
    public void run() {
        Button button = dialog.getButton(buttonId);
        // The label is captured once before counting, so each tick writes the original text plus
        // the seconds instead of stacking suffixes.
        final String label = button != null ? button.getText().toString() : title;
        // timeoutMs is cut to whole seconds: 5500 counts 5, 4, 3, 2, 1. Below 1000 no tick is
        // shown and the dismiss is posted at once.
        for (int left = timeoutMs / 1000; left > 0 && dialog.isShowing(); left--) {
            final int seconds = left;
            worksheet.handler.post(new Runnable() {
                @Override
                public void run() {
                    Button button = dialog.getButton(buttonId);
                    if (button != null) {
                        button.setText(label + " (" + seconds + ")");
                    } else {
                        dialog.setTitle(label + " (" + seconds + ")");
                    }
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        worksheet.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the user may have closed the dialog while
                // the post was waiting.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
