/*
 * Rebuilds the firm list on the UI thread. Each name becomes a one-key map row, and a new
 * SimpleAdapter binds it to firmname and uses FirmsFilter for filtering. A click listener maps the
 * picked row back to its JSON firm.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import com.example.listviewfilter.ui.FirmsActivity;

import telsanix.isq.R;

/**
 * Shows the given firm names (all of them, or what the search kept) in the list; picking one
 * selects that firm by its slug.
 */
public class UpdateItemsRunnable implements Runnable {
    public final FirmsActivity activity;
    public final ArrayList<String> names;

    public UpdateItemsRunnable(FirmsActivity.ItemsUpdateTask task, ArrayList<String>[] params) {
        this.activity = task.getActivity();
        // A missing or null first parameter gives an empty list, so the screen shows no rows
        // instead of failing.
        this.names = params.length > 0 && params[0] != null ? params[0] : new ArrayList<String>();
    }

    @Override
    public void run() {
        final FirmsActivity a = activity;
        // A new list object is made each time, so the click listener reads the same rows this
        // adapter shows.
        a.firmItems = new ArrayList<>();
        for (String name : names) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", name);
            a.firmItems.add(item);
        }
        a.firmAdapter = new SimpleAdapter(a, a.firmItems, R.layout.firmsitem, new String[]{"name"}, new int[]{R.id.firmname}) {
            @Override
            public Filter getFilter() {
                // FirmsFilter is an inner class of FirmsActivity, so it is created through the
                // activity instance a.
                return a.new FirmsFilter();
            }
        };
        a.listView.setAdapter(a.firmAdapter);
        a.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = a.firmItems.get(position).get("name");
                // A name containing ": " was built with the country, so the match uses the same
                // label form.
                boolean withCountry = name.contains(": ");
                for (JSONObject firm : a.firmJsonObjects) {
                    // The first firm whose label equals the row text wins; with no match the click
                    // does nothing.
                    if (FirmsRefreshTask.label(firm, withCountry).equals(name)) {
                        // A firm without slugba is selected with "".
                        a.selectFirmBySlug(firm.optString("slugba", ""));
                        return;
                    }
                }
            }
        });
    }
}
