/*
 * Ignores the dialog it is given and asks the adapter's application to close whatever dialog it
 * tracks as active.
 */
package unnamed;

import android.content.DialogInterface;

/** The cancel button of the adapter's phone chooser: the app's active dialog closes. */
public class DialogCancelClickListener implements DialogInterface.OnClickListener {

    public final OrderCursorAdapter owner;

    public DialogCancelClickListener(OrderCursorAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.app.closeActiveDialog();
    }
}
