/*
 * Rebuilds two parallel lists from activity.firmsJson: firmJsonObjects holds the objects and names
 * holds the display strings. Entry i in names matches object i in firmJsonObjects.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

import com.example.listviewfilter.ui.FirmsActivity;

/**
 * The firm list arrived: every firm of the answer is kept for the pick, and its name goes to the
 * list; with firms of more than one country the country stands before the name.
 */
public class FirmsRefreshTask implements Runnable {
    public final FirmsActivity activity;
    public final ArrayList<String> countryNames;

    public FirmsRefreshTask(FirmsActivity.FetchFirmsTask task, ArrayList<String> countryNames) {
        this.activity = task.getActivity();
        this.countryNames = countryNames;
    }

    @Override
    public void run() {
        ArrayList<String> names = new ArrayList<>();
        // Cleared first so that a repeated refresh does not keep firms from an earlier answer.
        activity.firmJsonObjects.clear();
        for (int i = 0; i < activity.firmsJson.length(); i++) {
            JSONObject firm = activity.firmsJson.optJSONObject(i);
            // Entries that are not objects are left out of both lists, which keeps the two
            // aligned.
            if (firm == null) {
                continue;
            }
            activity.firmJsonObjects.add(firm);
            names.add(FirmsRefreshTask.label(firm, countryNames.size() > 1));
        }
        activity.applyFirmNames(names);
    }

    /** The text a firm has in the list. */
    public static String label(JSONObject firm, boolean withCountry) {
        String name = firm.optString("name", "");
        // Missing fields become empty strings: {"name":"A","country":"B"} gives "B: A", and the
        // same firm without a country gives ": A".
        return withCountry ? firm.optString("country", "") + ": " + name : name;
    }
}
