package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Sets up only AppCompatDialog instances itself and passes any other dialog to the base class.
 * Styles 1, 2 and 3 request window feature 1 through the support call; style 3 also makes the
 * window non-focusable and non-touch-modal. onCreateDialog always builds an AppCompatDialog with
 * the fragment's theme.
 */
public class ThemedDialogFragment extends DialogFragment {

	@Override
	public void setupDialog(Dialog dialog, int style) {
		if (dialog instanceof AppCompatDialog) {
			AppCompatDialog themedDialog = (AppCompatDialog) dialog;

			// Style 3 falls through, so it gets the window flags and the feature request; any
			// other style changes nothing.
			switch (style) {
				case 3:
					dialog.getWindow().addFlags(
							LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL);
					// fall through
				case 2:
				case 1:
					themedDialog.supportRequestWindowFeature(1);
			}

		} else {
			super.setupDialog(dialog, style);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AppCompatDialog(getActivity(), getTheme());
	}
}
