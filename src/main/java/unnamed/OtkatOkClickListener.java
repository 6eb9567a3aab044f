/*
 * OK handler of the kickback dialog. It reads the typed text once, writes it into the form's field
 * and the "summa_otkata" setting, then closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;

/**
 * Copies the kickback typed in a dialog into the order form, stores it under "summa_otkata" and
 * closes the dialog.
 */
public class OtkatOkClickListener implements View.OnClickListener {

    public final CreateOrderActivity activity;
    public final EditText otkatEditText;
    public final Dialog dialog;

    public OtkatOkClickListener(CreateOrderActivity activity, EditText otkatEditText, Dialog dialog) {
        this.activity = activity;
        this.otkatEditText = otkatEditText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Taken exactly as typed, untrimmed and possibly empty; an empty value also overwrites the
        // stored setting.
        String otkat = otkatEditText.getText().toString();
        ((TextView) activity.findViewById(R.id.otkatEditText)).setText(otkat);
        activity.app.saveSetting("summa_otkata", otkat);
        // Dismissed last, after the value has been read from its field.
        dialog.dismiss();
    }
}
