/*
 * A bottom sheet inflated from R.layout.fix_dialog. The text field starts with the "price"
 * argument, and plus and minus rewrite it through app.parseInt. OK sends the field's final text
 * with the order's id and firm and closes the sheet; Cancel only closes it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Offer your own price for a free order (arguments price, id_order, firmaOrder): the price can be
 * typed or moved by 5 with plus and minus; OK sends "05:set_price;<id>;<firm>;<price>".
 */
public class PassBottomDialogFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity's application must be the OsmandApplication, or this cast throws.
        final OsmandApplication app = (OsmandApplication) requireActivity().getApplication();
        // requireArguments throws when the fragment has no arguments; the price falls back to an
        // empty text.
        final Bundle args = requireArguments();
        View view = inflater.inflate(R.layout.fix_dialog, container, false);
        final EditText input = (EditText) view.findViewById(R.id.nakrutka);
        input.setText(args.getString("price", ""));
        view.findViewById(R.id.imagePlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is parsed again on every tap, so a typed value is the new base; 120
                // becomes 125, with no upper limit.
                input.setText(String.valueOf(app.parseInt(input.getText().toString()) + 5));
            }
        });
        view.findViewById(R.id.imageMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int price = app.parseInt(input.getText().toString()) - 5;
                // Stops at zero: 5 goes to 0, but 3 would give -2, so the text stays 3.
                if (price >= 0) {
                    input.setText(String.valueOf(price));
                }
            }
        });
        view.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is sent as typed, not through parseInt, so what is sent may
                // differ from what plus and minus would read.
                String price = input.getText().toString().trim();
                // An empty field sends nothing, but the sheet still closes.
                if (price.length() > 0) {
                    // Fields are joined with ";": id 1001, firm 7 and price 250 give
                    // "05:set_price;1001;7;250"; a missing argument appears as "null".
                    app.sendCommand("05:set_price;" + args.getString("id_order") + ";" + args.getString("firmaOrder") + ";" + price);
                }
                dismiss();
            }
        });
        view.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
