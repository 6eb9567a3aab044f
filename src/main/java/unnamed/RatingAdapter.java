/*
 * A SimpleAdapter for the rating list that binds each row's map as usual and then hides the
 * autotext4 line when that row's map has no "ost" key.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import telsanix.activity.RatingActivity;
import telsanix.isq.R;

/**
 * Rows of the rating screen; a row without "ost" (remaining orders) leaves that line out.
 */
public class RatingAdapter extends SimpleAdapter {
    public final RatingActivity activity;
    /**
     * This is the same list handed to super, so position lookups in getView match the rows the
     * adapter binds.
     */
    public final ArrayList<HashMap<String, String>> items;

    public RatingAdapter(Context context, RatingActivity activity, ArrayList<HashMap<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Visibility is set both ways every time because a recycled convertView may still be GONE
        // from an earlier row.
        view.findViewById(R.id.autotext4).setVisibility(items.get(position).containsKey("ost") ? View.VISIBLE : View.GONE);
        return view;
    }
}
