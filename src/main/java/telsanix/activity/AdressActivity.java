/*
 * Runs the street search from the text field. onTextChanged decides on each keystroke whether to
 * clear the list, start a remote search, or filter cached streets, and showAddresses rebuilds the
 * list every time. The cached streets in addresses are reused until the text drops below three
 * characters. Picking a row forwards the street, the mode and the current order id to the house
 * list, then finishes this screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AddressSearchTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Street search for a point. From three typed letters the web server's street search runs
 * (AddressSearchTask, in the city of the setting "default_city"); more typing filters its streets.
 * A chosen street opens its house list (DomActivity) in the mode "hu" ("driver": the driver's new
 * address for the current order; "1"/"2": the order form's points) and this screen closes; the
 * house list's back opens it again, without extras, so a missing mode is "driver".
 */
public class AdressActivity extends Activity implements TextWatcher {

    /**
     * Set to the newest screen in onCreate and never cleared here.
     */
    public static AdressActivity instance;

    public Handler handler = new Handler();
    public OsmandApplication app;
    public String mode;

    /** The streets of the last search; null until one answers, and again below three letters. */
    public JSONArray addresses;
    public SimpleAdapter adapter;
    public ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(((OsmandApplication) base.getApplicationContext()).wrapContext(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dom_activity);
        instance = this;
        app = (OsmandApplication) getApplication();

        // The mode passes unchanged into every house list opened from here.
        mode = getIntent().getStringExtra("hu");
        if (mode == null) {
            mode = "driver";
        }
        ((TextView) findViewById(R.id.textStreet)).setText(app.getSetting("default_city"));
        ((EditText) findViewById(R.id.searchTextView)).addTextChangedListener(this);
    }

    /** Lists the streets whose name or object contains the typed text, ignoring case. */
    public void showAddresses(JSONArray streets, CharSequence text) {
        rows = new ArrayList<HashMap<String, String>>();
        // The query is lower-cased once and matched against the street and object joined by a
        // space, so it can span both. For example, street "Main" with object "12" becomes "main
        // 12", which contains "in 1".
        String query = text.toString().toLowerCase();
        for (int i = 0; i < streets.length(); i++) {
            JSONObject street = streets.optJSONObject(i);
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("object", app.getJsonString(street, "object"));
            row.put("street", app.getJsonString(street, "street"));
            row.put("city", app.getJsonString(street, "city"));
            row.put("region", app.getJsonString(street, "region"));
            if ((row.get("street") + " " + row.get("object")).toLowerCase().contains(query)) {
                rows.add(row);
            }
        }
        // rows and the adapter are replaced on each call, and the click handler reads rows, so a
        // position always matches the list on screen.
        adapter = new SimpleAdapter(this, rows, R.layout.adress_item, new String[]{"object", "street"},
                new int[]{R.id.hystorytext1, R.id.hystorytext3});
        ListView list = (ListView) findViewById(R.id.AdresslistView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openHouses(rows.get(position));
            }
        });
    }

    /** The house list of the street; the order is the driver's current one. */
    public void openHouses(HashMap<String, String> street) {
        Intent intent = new Intent(this, DomActivity.class);
        intent.putExtra("hu", mode);
        intent.putExtra("textregion", street.get("region"));
        intent.putExtra("textcity", street.get("city"));
        intent.putExtra("textstreet", street.get("street"));
        // The order id comes from the setting "id_order_tek", not from this screen's intent.
        intent.putExtra("idorder", app.getSetting("id_order_tek"));
        startActivity(intent);
        finish();
    }

    public void backOnClick(View v) {
        onBackPressed();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Below three characters the cache is dropped and the list emptied, so the next
        // three-letter text searches again.
        if (s.length() < 3) {
            addresses = null;
            showAddresses(new JSONArray(), s);
        } else if (addresses == null) {
            // With no cached streets, the search task runs with the typed text. As long as
            // addresses stays null, every keystroke from three letters on starts another search.
            new AddressSearchTask(app, s.toString(), adapter, s);
        } else {
            // With a cache, filtering is local and sends no request.
            showAddresses(addresses, s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
