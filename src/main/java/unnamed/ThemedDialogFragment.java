package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

public class ThemedDialogFragment extends BaseDialogFragment {

	@Override
	public void setupDialog(Dialog dialog, int style) {
		if (dialog instanceof ThemedDialog) {
			ThemedDialog themedDialog = (ThemedDialog) dialog;

			switch (style) {
				case 3:
					dialog.getWindow().addFlags(
							LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL);
					// fall through
				case 2:
				case 1:
					themedDialog.setThemeMode(1);
			}

		} else {
			super.setupDialog(dialog, style);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new ThemedDialog(getActivity(), getTheme());
	}
}
