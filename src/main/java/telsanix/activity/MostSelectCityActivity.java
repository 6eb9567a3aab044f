/*
 * Reuses OrderAdressActivity's layout, fields and handler but replaces its text handling. From two
 * characters on, every keystroke starts a thread that queries the autocomplete service, and
 * results return to the main thread through handler. Shorter text clears the suggestions through
 * showSuggestions(null, ...).
 */
package telsanix.activity;

import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.isq.R;
import telsanix.spectehnika.OrderAdressActivity;

/**
 * The city picker of the intercity search ("hu" 1 = from, 2 = to): OrderAdressActivity's screen
 * with cities instead of streets. The typed text is looked up among the cities of Google's place
 * autocomplete (host app.getMapsApiHost(), key from the setting "api_key_google"); a chosen city goes back to
 * CreateMostActivity as description<hu> and id<hu>, the place id that CreateMostActivity geocodes.
 */
public class MostSelectCityActivity extends OrderAdressActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchField.setHint("Введите город...");
        // The map button is hidden, leaving only typed city search.
        findViewById(R.id.mapButton).setVisibility(View.GONE);
    }

    @Override
    public void onTextChanged(final CharSequence cs, int start, int before, int count) {
        // Zero or one character sends no request and clears the list.
        if (cs.length() < 2) {
            showSuggestions(null, cs);
            return;
        }
        // Each keystroke starts a new thread and none is cancelled, so answers can arrive out of
        // order; searchCities drops the stale ones.
        new Thread() {
            public void run() {
                searchCities(cs.toString());
            }
        }.start();
    }

    /** Rows of [description, place id]; an answer to older text than the field's is dropped. */
    public void searchCities(final String text) {
        try {
            String url = app.getMapsApiHost() + "/maps/api/place/autocomplete/json?types=(cities)&language=ru&input="
                    + app.encodeValue(text) + "&key=" + app.getSetting("api_key_google");
            JSONArray predictions = new JSONObject(app.httpGet(url)).optJSONArray("predictions");
            // A missing "predictions" array gives zero rows, shown as an empty list.
            final String[][] cities = new String[predictions == null ? 0 : predictions.length()][];
            for (int i = 0; i < cities.length; i++) {
                JSONObject city = predictions.getJSONObject(i);
                cities[i] = new String[]{app.getJsonString(city, "description"), app.getJsonString(city, "place_id")};
            }
            handler.post(new Runnable() {
                public void run() {
                    // For example, if "Mos" and then "Mosc" are typed and the answer for "Mos"
                    // arrives last, it no longer equals the field and is dropped.
                    if (searchField.getText().toString().equals(text)) {
                        showSuggestions(cities, text);
                    }
                }
            });
        } catch (Exception e) {
            // Any network or JSON failure is only logged, and the suggestions stay as they were.
            app.logError(e);
        }
    }
}
