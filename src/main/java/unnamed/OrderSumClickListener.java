/*
 * Copies the sum typed into a dialog's text field to the order screen's sum view, stores it in the
 * app settings under "summa_zakaza", and then closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;

public class OrderSumClickListener implements View.OnClickListener {

    public final CreateOrderActivity activity;
    public final EditText sumEditText;
    public final Dialog dialog;

    public OrderSumClickListener(CreateOrderActivity activity, EditText sumEditText, Dialog dialog) {
        this.activity = activity;
        this.sumEditText = sumEditText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The text is taken exactly as typed, with no parsing or validation, so whatever is
        // entered is displayed and saved unchanged.
        String sum = sumEditText.getText().toString();
        TextView summaZakazaView = (TextView) activity.findViewById(R.id.summaZakazaEditText);
        summaZakazaView.setText(sum);
        activity.app.saveSetting("summa_zakaza", sum);
        dialog.dismiss();
    }
}
