/*
 * Lets the user choose a firm from a list fetched from the server, and narrows the list by name
 * prefix as the user types in the search box. onCreate builds the request URL from the
 * application's server host and starts FetchFirmsTask. That task posts the package name off the UI
 * thread, parses the reply as a JSON array and hands the distinct country values to
 * FirmsRefreshTask. applyFirmNames sorts names into row maps and starts ItemsUpdateTask, whose
 * runnables update the list on the UI thread; typing runs firmAdapter's filter, and each result
 * from FirmsFilter starts a fresh ItemsUpdateTask. selectFirmBySlug copies the chosen firm into
 * the shared application object and saved settings, notifies other screens and returns the choice
 * as the activity result.
 */
package com.example.listviewfilter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.NameValuePair;
import unnamed.FirmsRefreshTask;
import unnamed.UpdateItemsRunnable;
import unnamed.FinishUpdateRunnable;
import unnamed.CostParser;

import telsanix.activity.driverActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

public class FirmsActivity extends Activity {

    public MaterialEditText searchView;
    public ListView listView;
    public ProgressBar loadingView;
    public TextView emptyView, headerTextView;
    public SimpleAdapter firmAdapter;
    /**
     * Unfiltered names that FirmsFilter matches against; applyFirmNames replaces the whole list
     * object, and fillItems sorts that same object in place.
     */
    public ArrayList<String> firmNames;
    public ArrayList<Integer> firmIds;
    /**
     * Row data, one map per name under the key "name"; fillItems appends to it.
     */
    public ArrayList<HashMap<String, String>> firmItems;
    /**
     * Set in onCreate so code inside anonymous classes can pass the activity, such as the Thread
     * in selectFirmBySlug, where this names the thread.
     */
    public FirmsActivity activityRef;
    public OsmandApplication app;
    public static final String[] EMPTY_ARRAY = new String[0];
    public JSONArray firmsJson;

    public String searchText = "";
    public String selectedText = "";
    public String pendingText = "";

    /**
     * Parsed firm objects that selectFirmBySlug reads by index; while it is empty, get(0) throws
     * and the catch abandons the whole selection.
     */
    public ArrayList<JSONObject> firmJsonObjects = new ArrayList<JSONObject>();

    public FirmsActivity() {
        new Handler();
    }

    /**
     * Hides the list and shows the progress bar, leaving emptyTextView's visibility as it was.
     * Exceptions, such as one from a view that is still null, are swallowed, so changes made
     * before the failing line stay.
     */
    public static void showLoading(FirmsActivity parent, View listView, View progressBar, View emptyTextView) {
        try {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (final Exception e) {
        }
    }

    /**
     * Shows only the empty message. A null view throws at its line and the catch keeps any earlier
     * changes, so the views can end up partly switched.
     */
    public final void showEmpty(View listView, View progressBar, View emptyTextView) {
        try {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        } catch (final Exception e) {
        }
    }

    /**
     * Shows only the list, with the same handling of null views as showEmpty.
     */
    public final void showList(View listView, View progressBar, View emptyTextView) {
        try {
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.GONE);
        } catch (final Exception e) {
        }
    }

    public static void validateQuery(FirmsActivity instance, String searchText) {
        if (searchText != null) {
            searchText.length();
        }
    }

    /**
     * Only afterTextChanged acts, so each edit, including programmatic setText calls, filters once
     * with the complete text.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String query = s.toString();

                // Before firmAdapter is assigned, edits are ignored rather than queued.
                // Filter.filter runs the matching on a worker thread and delivers results on the
                // UI thread.
                if (firmAdapter != null && query != null) {
                    Filter filter = firmAdapter.getFilter();
                    filter.filter(query);
                }
            } catch (final Exception e) {
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate, so searchView has already been looked up when the watcher is attached;
     * if that lookup failed, this line throws.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        searchView.addTextChangedListener(searchWatcher);

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activityRef = this;
        setContentView(R.layout.main_act);

        // Get Controls

        try {
            // A missing view or a wrong type ends this block early and leaves the remaining view
            // fields null; later methods catch the resulting exceptions.
            searchView = (MaterialEditText) findViewById(R.id.search_view);
            loadingView = (ProgressBar) findViewById(R.id.loading_view);
            listView = (ListView) findViewById(R.id.list_view);
            emptyView = (TextView) findViewById(R.id.empty_view);
            headerTextView = (TextView) findViewById(R.id.headerTextView);
        } catch (final Exception e) {
        }

        app = (OsmandApplication) getApplication();

        // Get new List and set arrays

        firmNames = new ArrayList<String>();
        firmIds = new ArrayList<Integer>();
        firmItems = new ArrayList<HashMap<String, String>>();

        // Plain HTTP address built from the host the application reports at this moment; a later
        // change of host does not affect this request.
        final String url = "http://" + app.getServerHost() + "/driverService2/getFirmsJSON.php";

        FetchFirmsTask async = new FetchFirmsTask();
        // The URL arrives as params[0] in doInBackground.
        async.execute(url);
    }

// Firms loader ---------------------------------------------------------------------------

    public class FetchFirmsTask extends AsyncTask<String, Void, JSONArray> {
        /**
         * Lets code that holds only the task reach the activity; FirmsRefreshTask is given the
         * task, not the activity.
         */
        public FirmsActivity getActivity() {
            return FirmsActivity.this;
        }

        @Override
        public JSONArray doInBackground(String... params) {

            // Starting from an empty array means every failure yields zero firms rather than null,
            // whether a thrown exception, a null reply or a reply that is not an array.
            // onPostExecute's loop then just runs no iterations.
            JSONArray result = new JSONArray();
            try {
                final ArrayList<NameValuePair> rp = new ArrayList<NameValuePair>() ;
                // The package name is the only parameter posted with the request.
                rp.add(new NameValuePair("package_name", app.getAppPackageName()));

                JSONObject json = new JSONObject();
                json.put("package_name", app.getAppPackageName());

                String json_string = app.postRequest(params[0], rp, 0);

                // The reply is parsed only when it starts with "["; for example "connectionerror",
                // "" or "{...}" all leave the empty result. A null reply throws on equals and is
                // caught the same way.
                if (json_string.equals("connectionerror") == false && json_string.equals("") == false && json_string.startsWith("[")) {
                    result = new JSONArray(json_string);
                }
            } catch (final Exception e) {
            }

            return result;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // onPreExecute already runs on the UI thread, where runOnUiThread executes the
            // runnable at once, so the loading state is shown before doInBackground starts.
            runOnUiThread(new Runnable() {
                public void run() {
                    showLoading(FirmsActivity.this, listView, loadingView, emptyView);
                }
            });
        }

        @Override
        public void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            if (isCancelled() == false) {

                try {
                    // Distinct country values in first-seen order; countries A, B, A give [A, B].
                    ArrayList<String> countryNames = new ArrayList<String>();

                    // Kept on the activity so the full firm array stays reachable after this task
                    // ends.
                    firmsJson = result;

                    for (int i = 0; i < firmsJson.length(); i++) {
                        // A try for each item skips an object that is not a JSON object or lacks
                        // "country", without losing the others.
                        try {
                            JSONObject level = firmsJson.getJSONObject(i);
                            String country = level.getString("country");

                            if (countryNames.contains(country) == false)
                                countryNames.add(country);
                        } catch (final Exception e) {
                        }
                    }

                    // Already on the UI thread, so FirmsRefreshTask runs immediately with this
                    // task and the country list.
                    runOnUiThread(new FirmsRefreshTask(this, countryNames));
                }
                catch (final Exception e) {
                }
            }
        }
    }

    /**
     * Replaces the displayed names and rebuilds the rows. Clearing searchView first fires the
     * watcher with "", so an existing adapter filter returns the unfiltered list instead of
     * keeping an old query.
     */
    public void applyFirmNames(ArrayList<String> firmNames) {
        try {

            String message = "6: " + firmNames;

            searchView.setText("");

            this.firmNames = firmNames;

            // fillItems tests the field firmNames for emptiness, not its argument, so the
            // assignment above must come first; with an empty old list the new names would
            // otherwise be skipped.
            fillItems(firmNames);

            if (firmItems.size() <= 0) {
                showEmpty(listView, loadingView, emptyView);
            } else {
                // execute calls onPreExecute synchronously, which shows the loading state, and
                // showList below switches back to the list right away; UpdateItemsRunnable and
                // FinishUpdateRunnable run later on the UI thread.
                ItemsUpdateTask upTask = new ItemsUpdateTask();
                upTask.execute(firmNames);

                showList(listView, loadingView, emptyView);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Applies the firm whose "slugba" equals slug. Every app field passed to applyFirmSettings is
     * assigned first. Then the connection client, other screens and the main activity are told,
     * and a CostParser is built on a new thread. Any exception silently stops the remaining steps
     * and keeps the settings already saved.
     */
    public void selectFirmBySlug(String slug) {

        int index = 0;

        try {
            // Falls back to the first firm when the slug is not found
            try {
                // An object without "slugba" throws and ends the scan; a match would already have
                // broken out, so index is still 0 and the first firm is used.
                for (int i = 0; i < firmJsonObjects.size(); i++) {
                    String slugba = firmJsonObjects.get(i).getString("slugba");
                    if (slugba.equals(slug) == true) {
                        index = i;
                        break;
                    }
                }
            } catch (final Exception e) {
            }

            JSONObject selectedFirmObject = firmJsonObjects.get(index);

            app.saveSetting("model", "");
            app.saveSetting("fotoButton", "");
            app.saveSetting("listColor", "");
            app.firmId = app.getJsonString(selectedFirmObject, "id");

            app.dispatcherPhone = app.getJsonString(selectedFirmObject, "phone_disp");
            app.saveSetting("phoneNumberCallBase", app.dispatcherPhone);

            app.saveSetting("slugba_id", app.getJsonString(selectedFirmObject, "id_slugbi"));

            // firmCode, firmVersion and firmExtra are not read from the firm object; they are
            // reset to "", 0 and "" for the applyFirmSettings call below.
            app.firmCode = "";

            app.serverJar = app.getJsonString(selectedFirmObject, "serverjar");
            app.saveSetting("serverjar", app.serverJar);

            app.webServer = app.getJsonString(selectedFirmObject, "web_server");
            app.firmVersion = 0;
            app.firmExtra = "";
            app.firmName = app.getJsonString(selectedFirmObject, "name");
            app.firmId = app.getJsonString(selectedFirmObject, "id");

            app.saveSetting("numfirm", app.firmId);

            // The arguments are read from the app fields set above, so those assignments must come
            // before this call; accountId keeps its current value.
            app.applyFirmSettings(app.firmCode, app.firmId, app.serverJar, app.accountId, app.webServer, app.firmVersion, app.firmExtra, app.firmName);

            if (app.connectionService != null && app.connectionService.client != null) {
                app.connectionService.client.changeFirm(app.getJsonString(selectedFirmObject, "id"));
            }

            if (driverActivity.instance != null)
                driverActivity.instance.setCityName(app.getJsonString(selectedFirmObject, "id"));

            // The result is set only when LoginFormActivity.instance exists, with the name under
            // "name_firm" and the id under "id_firm"; otherwise the activity's result stays unset.
            if (LoginFormActivity.instance != null) {
                Intent intent = new Intent();
                intent.putExtra("name_firm", app.firmName);
                intent.putExtra("id_firm", app.firmId);

                setResult(RESULT_OK, intent);

                LoginFormActivity.instance.setFirmName(app.firmName, app.firmId);
            }

            // Firm data is reset only after the new settings are applied; the application then
            // goes offline, and the main activity refreshes if it exists.
            app.resetFirmData();
            app.setOnlineMode(false);
            if (app.mainActivity != null) app.mainActivity.refresh(false);

            // Whatever CostParser's constructor does runs on this new thread instead of the UI
            // thread; activityRef is passed because this would name the thread here.
            new Thread() {
                @Override
                public void run() {
                    CostParser costParser = new CostParser(app, true, activityRef);
                }
            }.start();
        } catch (final  Exception e) {
        }
    }

    // ItemsUpdateTask ---------------------------------------------
    public class ItemsUpdateTask extends AsyncTask<ArrayList<String>, Void, Void> {
        public ItemsUpdateTask() { }

        public FirmsActivity getActivity() {
            return FirmsActivity.this;
        }

        /**
         * Does no background work: it posts UpdateItemsRunnable, with this task and the names
         * array, to the UI thread and returns at once.
         */
        @Override
        public Void doInBackground(ArrayList<String>... params) {

            try {
                runOnUiThread(new UpdateItemsRunnable(this, params));
            } catch (final Exception e) {
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // AsyncTask runs this on the thread that calls execute, so the task must be started
            // from the UI thread, as both callers do.
            showLoading(FirmsActivity.this, listView, loadingView, emptyView);

            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void v) {
            try {
                // onPostExecute runs on the UI thread, so FinishUpdateRunnable executes
                // immediately.
                runOnUiThread(new FinishUpdateRunnable(this));
            } catch (final Exception e) {
            }

            super.onPostExecute(v);
        }
    }

    /**
     * Sorts names in place, ignoring case, then appends one row map per name. applyFirmNames
     * stores the same list in firmNames first, so firmNames is reordered too; for example ["b",
     * "A", "c"] becomes ["A", "b", "c"].
     */
    public void fillItems(ArrayList<String> names) {

        try {
            boolean empty = firmNames.size() <= 0;
            if (empty == false) {
                Collections.sort(names, new CaseInsensitiveComparator());

                for (String item : names) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("name", item);
                    firmItems.add(map);
                }
            }
        } catch (final Exception e) {
        }
    }

    // Filter --------------------------------------------------------------------------------------------
    public class FirmsFilter extends Filter {
        /**
         * Runs on the filter's worker thread. The query and each name are lower-cased with the
         * default locale, and a name is kept when it starts with the query: "Ta" keeps "Tango" and
         * "taxi" but not "Star". An empty query returns firmNames itself rather than a copy.
         */
        @Override
        public FilterResults performFiltering(CharSequence text) {
            String seq = text.toString();

            seq = seq.toLowerCase(Locale.getDefault());

            FilterResults result = new FilterResults();

            if (text.toString().length() > 0) {
                ArrayList<String> filteredItems = new ArrayList<String>();
                synchronized (this) {
                    for (String item : firmNames) {
                        if (item.toLowerCase(Locale.getDefault()).startsWith(seq))
                            filteredItems.add(item);
                    }

                    result.count = filteredItems.size();
                    result.values = filteredItems;
                }
            } else {
                synchronized (this) {
                    result.count = firmNames.size();
                    result.values = firmNames;
                }
            }

            return result;
        }
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Unchecked cast; performFiltering always stores an ArrayList<String> here.
            final ArrayList<String> names = (ArrayList<String>) results.values;
            final String query = constraint.toString();

            validateQuery(FirmsActivity.this, query);

            // Each published result starts a fresh ItemsUpdateTask, so every query goes through
            // the same loading-to-list cycle.
            ItemsUpdateTask upTask = new ItemsUpdateTask();
            upTask.execute(names);
        }
    }

    /**
     * Sorts by String.compareToIgnoreCase, so "apple" comes before "Banana", where a
     * case-sensitive order would put the uppercase name first.
     */
    public class CaseInsensitiveComparator implements Comparator<String> {
        @Override
        public int compare(String str1, String str2) {
            return str1.compareToIgnoreCase(str2);
        }
    }

}
