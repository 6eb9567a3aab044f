/*
 * Shows a searchable list of model names that arrive as a JSON array in the "model" intent extra,
 * and returns the one the user picks. Each text change reruns filterModels, which rebuilds the
 * adapter with the names that contain the query, ignoring case. Tapping a row or pressing Next
 * sends the text to driverActivity's modelEdit when that activity exists, saves it as the
 * "editTextModel" driver setting when driver settings are loaded, and then finishes.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class modelActivity extends Activity implements TextWatcher {

	public static modelActivity instance;
	public OsmandApplication app;
	public MultiAutoCompleteTextView searchText;

	public JSONArray modelsJson;
	public ListView addressList;
	public ListView listView;
	public ArrayAdapter<String> adapter = null;

	public String modelName = "";
	public String modelCode = "";
	public String modelTitle = "";

	public modelActivity() {
		new Handler();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

		filterModels(s);

	}

	/**
	 * An empty query keeps every entry. Otherwise a name is kept when it contains the query in
	 * lowercase, so "FO" matches "Ford Focus". An entry without "name" becomes "" and appears only
	 * while the query is empty.
	 */
	public void filterModels(CharSequence string) {
		try {
			ArrayList<String> names = new ArrayList<String>();
			String name = "";
			for (int i = 0; i < modelsJson.length(); i++) {
				name = "";
				try {
					name = modelsJson.getJSONObject(i).getString("name");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (string.length() == 0
						|| name.toLowerCase().contains(
								string.toString().toLowerCase()))

					names.add(name);
			}
			// This finds the same view as listView, so the click listener and the adapter act on
			// one list; the listener is set again on every filter pass.
			addressList = (ListView) findViewById(R.id.AdresslistView);

			addressList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								TextView tv = (TextView) view;
								String model = tv.getText().toString();
								returnSelection(model);
							} catch (Exception e) {
								app.logError(e);
							}
						}
					});
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, names);
			listView.setAdapter(adapter);

		} catch (Exception e) {
			app.logError(e);

		}

	}

	public void returnSelection(String model) {

		// Writes to the other screen's field only when it exists; the setting is saved on both
		// branches whenever driver settings are loaded.
		driverActivity parent = driverActivity.instance;
		if (parent != null) {
			parent.modelEdit.setText(model);
			if (app.driverSettings != null)
				app.saveDriverSetting("editTextModel",model);

		} else if (app.driverSettings != null)
			app.saveDriverSetting("editTextModel",model);

		finish();

	}

	@Override
	public void onBackPressed() {
	    if (app.driverSettings==null) {
		    Intent intent = new Intent(this, SidemenuSampleActivity.class); 
		    startActivity(intent);
	    }
		finish();
	    
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modelactivity);
		instance = this;
		this.app = (OsmandApplication) getApplication();

		searchText = (MultiAutoCompleteTextView) findViewById(R.id.autoCompleteTextViewSearch);
		searchText.addTextChangedListener(this);

		Intent i = getIntent();
		String models = i.getStringExtra("model");

		// If parsing throws, an empty array is used and the list stays empty.
		try {
			modelsJson = new JSONArray(models);
		} catch (Exception e1) {
			modelsJson = new JSONArray();
			e1.printStackTrace();
		}

		// listView must be set before filterModels runs, because filterModels puts its adapter on
		// it.
		listView = (ListView) findViewById(R.id.AdresslistView);
		filterModels("");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	
	/**
	 * Returns the typed text as it is, even when it matches no listed model.
	 */
	public void ButtonNextOnClick(View view) {
		returnSelection(searchText.getText().toString());	
	}
	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication)newBase.getApplicationContext()).wrapContext(newBase));
	}
	
}
