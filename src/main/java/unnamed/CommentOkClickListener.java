/*
 * Confirms the comment dialog: it reads the text typed into the dialog's editText1, saves it under
 * the "comentText" setting, copies it into the activity's comment field and then closes the
 * dialog.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;

public class CommentOkClickListener implements View.OnClickListener {
    public final CreateOrderActivity activity;

    public CommentOkClickListener(CreateOrderActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
        String comentText = ((EditText) this.activity.dialog.findViewById(R.id.editText1)).getText().toString();
        this.activity.app.saveSetting("comentText", comentText);
        ((TextView) this.activity.findViewById(R.id.commentEditText)).setText(comentText);
        // Runs last, so the dialog's field has already been read.
        this.activity.dialog.dismiss();
	}
}
