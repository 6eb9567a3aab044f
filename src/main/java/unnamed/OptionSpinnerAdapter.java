/*
 * A LinearLayout holding one full-width Spinner. The constructor copies the items, puts the title
 * in front, and wires a standard Android adapter and the caller's selection listener.
 */
package unnamed;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import telsanix.isq.R;

/**
 * One choice of the order form: a Spinner (id "spinner") whose first row is the title and the
 * others the items, so that position n > 0 is item n - 1.
 */
public class OptionSpinnerAdapter extends LinearLayout {

    public final Spinner spinner;

    public OptionSpinnerAdapter(Context context, ArrayList<String> items, String title,
                                AdapterView.OnItemSelectedListener listener) {
        super(context);
        // A copy, so inserting the title leaves the caller's list unchanged.
        ArrayList<String> rows = new ArrayList<String>(items);
        // Items [A, B] give rows [title, A, B], so the listener sees position 2 for B.
        rows.add(0, title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = new Spinner(context);
        // Every instance gives its spinner this same id, so a lookup by id has to start from this
        // layout to find the right one.
        spinner.setId(R.id.spinner);
        spinner.setAdapter(adapter);
        // A Spinner also reports its first selection, position 0 (the title), once it is laid out,
        // so the listener must ignore position 0.
        spinner.setOnItemSelectedListener(listener);
        addView(spinner, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
