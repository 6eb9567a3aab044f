/*
 * Builds the sheet in code: a vertical layout with 16 dp padding that holds the firm line, the
 * order text at 18 sp and an optional button. Only the firma, get_info_order and button arguments
 * are read.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import telsanix.driver.OsmandApplication;

/**
 * The bottom sheet of a free order tapped on the work screen's map. Arguments: get_info_order (the
 * order text), p_kuda_ehat (where to, "(lat,lon)"), id_order, firma and button ("label:command");
 * the button sends "02:&lt;command&gt;" and closes the sheet.
 */
public class PassBottomDialogFragment2 extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is cast to OsmandApplication; the button's click handler keeps
        // this reference.
        final OsmandApplication app = (OsmandApplication) requireContext().getApplicationContext();
        // With no arguments an empty Bundle is used, so every text falls back to "".
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // 16 dp in pixels: 48 px at density 3.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView firm = new TextView(requireContext());
        firm.setText(args.getString("firma", ""));
        layout.addView(firm);
        TextView info = new TextView(requireContext());
        info.setTextSize(18);
        info.setText(args.getString("get_info_order", ""));
        layout.addView(info);
        String button = args.getString("button", "");
        // With an empty button argument the sheet has no button.
        if (!button.equals("")) {
            // Split at the first colon only: "Take:accept:5" gives the label "Take" and sends
            // "02:accept:5". A value without a colon is used as both label and command.
            final String[] parts = button.split(":", 2);
            Button take = new Button(requireContext());
            take.setText(parts[0]);
            take.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.sendCommand("02:" + (parts.length > 1 ? parts[1] : parts[0]));
                    dismiss();
                }
            });
            layout.addView(take);
        }
        return layout;
    }
}
