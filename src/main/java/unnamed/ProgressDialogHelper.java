/*
 * A DialogFragment whose view is just the inflated request_password_sheet layout; it keeps no
 * state and wires no listeners itself.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import telsanix.isq.R;

/** The sheet that asks how the password is to come: by SMS or by a call. Its rows call the login form. */
public class ProgressDialogHelper extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_password_sheet, container, false);
    }
}
