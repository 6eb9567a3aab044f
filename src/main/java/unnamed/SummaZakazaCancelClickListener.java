/*
 * Click listener that closes the dialog it was built with when the clicked view is tapped, leaving
 * the activity it also holds untouched.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import telsanix.spectehnika.CreateOrderActivity;

public class SummaZakazaCancelClickListener implements View.OnClickListener
{
    public final CreateOrderActivity activity;
    public final Dialog dialog;

    public SummaZakazaCancelClickListener(CreateOrderActivity activity, Dialog dialog)
    {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
    }

}
