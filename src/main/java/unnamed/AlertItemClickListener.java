/*
 * Passes a list-item click in an alert dialog to the configured click listener, with the dialog
 * and the clicked position. The dialog is then dismissed unless it is in single-choice mode, where
 * it stays open after the pick.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public class AlertItemClickListener implements AdapterView.OnItemClickListener {
	public final AlertController.AlertParams params;
	public final AlertController dialogController;

	public AlertItemClickListener(AlertController.AlertParams params,
			AlertController dialogController) {
		this.params = params;
		this.dialogController = dialogController;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		this.params.mOnClickListener.onClick(this.dialogController.mDialog, position);
		if (!this.params.mIsSingleChoice)
			this.dialogController.mDialog.dismiss();
	}
}
