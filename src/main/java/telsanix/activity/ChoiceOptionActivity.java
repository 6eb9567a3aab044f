/*
 * Shows the options held in the application's parallel arrays optionIds, optionNames, optionPrices
 * and optionStates as a list of rows. Each row has a checkbox, a name line and a price line.
 * Tapping a row or its checkbox flips the matching optionStates entry between "t" and "f", so the
 * application object, not the views, holds the selection. Saving sends the ids whose state is "t"
 * to the server from a background thread and closes the screen without waiting for the reply.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.NameValuePair;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class ChoiceOptionActivity extends Activity implements View.OnClickListener {

	/**
	 * Points at the most recently created screen and is assigned in onCreate.
	 */
	public static ChoiceOptionActivity instance = null;
	public OsmandApplication app;
	/**
	 * Column that addOptionRow appends rows to, so it must be looked up in onCreate before the
	 * first row is added.
	 */
	public LinearLayout tariffContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chose_tarifs_activity);
		instance = this;
		String tariffsText = getResources().getString(R.string.selection_options);
			
		TextView tariffHeaderNameTextView = (TextView) findViewById(R.id.headerTextView);
		tariffContainer = (LinearLayout) findViewById(R.id.LinearLayoutTarif);
	 
		tariffHeaderNameTextView.setText(tariffsText);

	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		app = (OsmandApplication) getApplication();

		// All four arrays are read with the same index i, so optionPrices and optionIds must be at
		// least as long as optionNames; a slot with a null name gets no row.
		if (app.optionNames != null) {
			int optionCount = app.optionNames.length;
			for (int i = 0; i < optionCount; ++i) {
				if (app.optionNames[i] != null) {
					// A null or empty price shows the besplatno string as the second line instead
					// of a price.
					if (app.optionPrices[i] == null || app.optionPrices[i].equals("")) {
						String priceHelpText = getResources().getString(R.string.besplatno);
						// Integer.parseInt throws NumberFormatException for a non-numeric id,
						// which ends onCreate before the remaining rows are added.
						addOptionRow(Integer.parseInt(app.optionIds[i]), app.optionNames[i], priceHelpText);
					} else {					
						addOptionRow(Integer.parseInt(app.optionIds[i]), app.optionNames[i], app.optionPrices[i]);
					}
				}
			}
		}
	}

	/**
	 * Gives the row view the option id and its checkbox the option id plus 100, and onClick relies
	 * on that offset to map either view back to the option. The box starts checked only when the
	 * option's state is exactly "t".
	 */
	public void addOptionRow(int id, String firstLine, String secondLine) {
		app.wrapContext(this);
		LinearLayout querySpaceContainer = new LinearLayout(this);
		querySpaceContainer.setOrientation(LinearLayout.HORIZONTAL);
		querySpaceContainer.setWeightSum(1);
		ViewGroup.LayoutParams querySpaceContainerLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams wrapLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams fullWidthLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		querySpaceContainer.setLayoutParams(querySpaceContainerLayout);
		querySpaceContainer.setOnClickListener(this);
		querySpaceContainer.setId(id);

		// create option checkbox
		CheckBox choseCheckBox = new CheckBox(this);
		choseCheckBox.setLayoutParams(wrapLayout);
		choseCheckBox.setOnClickListener(this);
		choseCheckBox.setId(id + 100);
		int i;
		// Searches linearly for the slot whose id string equals the numeric id; if nothing
		// matches, i ends at optionStates.length, the state stays "", and the box is left
		// unchecked.
		for(i = 0; i<app.optionStates.length; i++){
			if(app.optionIds[i].equals(String.valueOf(id))){
				break;
			}
		}
		String state="";
		if(i < app.optionStates.length){
			state = app.optionStates[i];
		}
		if (state.equals("t")){
			choseCheckBox.setChecked(true);
		}else{
			choseCheckBox.setChecked(false);
		}
		querySpaceContainer.addView(choseCheckBox);

		// add name and price lines to table
		TableLayout locationTable = new TableLayout(this);
		locationTable.setLayoutParams(fullWidthLayout);

		TableRow firstAddressRow = new TableRow(this);
		TextView firstLineTextView = new TextView(this);
		firstLineTextView.setText(firstLine);
		firstLineTextView.setTextSize(20);
		firstAddressRow.addView(firstLineTextView);

		TableRow secondAddressRow = new TableRow(this);
		secondAddressRow.setLayoutParams(wrapLayout);
		TextView secondLineTextView = new TextView(this);
		secondLineTextView.setText(secondLine);
		secondLineTextView.setTextSize(14);
		// Colours the price line differently from the name line.
		int opaque = this.getResources().getColor(R.color.textViewColor);
		secondLineTextView.setTextColor(opaque);
		secondAddressRow.addView(secondLineTextView);

		locationTable.addView(firstAddressRow);
		locationTable.addView(secondAddressRow);

		querySpaceContainer.addView(locationTable, fullWidthLayout);
		tariffContainer.addView(querySpaceContainer);
	}

	/**
	 * Runs the default back handling and then asks the application to exit.
	 */
	public void backOnClick(View v) {
		super.onBackPressed();
		app.exitApp();
	}

	/**
	 * Closes without sending anything, while the toggled states stay in the application arrays.
	 */
	public void buttonReadyOnClick(View v) {
		this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void SaveOnClick(View v) {		
		// Runs the request on its own thread to keep it off the UI thread. The activity finishes
		// right after start(), so nothing here reports the outcome to the user.
		new Thread() {
			@Override
			public void run() {
				String updateurl;
				try {
					ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
					String option_id="";
					// Builds a comma-terminated list. For example, ids {"3","7","9"} with states
					// {"t","f","t"} give "3,9,", and with nothing checked the value is an empty
					// string.
					for (int i = 0; i < app.optionIds.length; i++) {
						if(app.optionStates[i].equals("t")){
							option_id += String.valueOf(app.optionIds[i])+",";	
						}
							
					}								
					param.add(new NameValuePair("id_option",option_id));
					param.add(new NameValuePair("id_bort", app.boardId));
					
					String url = "http://" + app.getServerHost() +"/driverService2/updateOptions2.php";
					updateurl = app.postRequest(url, param);
				} catch (Exception error) {
					error.printStackTrace();
					return;
				}
				if (!updateurl.equals("error")) {
					if (updateurl.equals("error2")) {
					} else {
					}
				} else {
				}
			}
		}.start();
		this.finish();
	}
	
	/**
	 * Flips every slot whose id matches; a state other than "t" or "f" is left unchanged.
	 */
	public void toggleOption(int id){
		for(int i = 0; i<app.optionStates.length; i++){
			if(app.optionIds[i].equals(String.valueOf(id))){
				if(app.optionStates[i].equals("t")){
					app.optionStates[i]="f";
				} else if(app.optionStates[i].equals("f")){
					app.optionStates[i]="t";
				}
			}
		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		// Swaps in the context the application wraps before onCreate reads any resources through
		// it.
		OsmandApplication application = (OsmandApplication) newBase.getApplicationContext();
		Context wr = application.wrapContext(newBase);
		super.attachBaseContext(wr);
	}

	@Override
	public void onClick(View v) {

		int id;
		// Tells a checkbox from a row by its class name and subtracts 100 to recover the option
		// id. A checkbox flips its own checked state on click, so only the row branch sets it by
		// hand.
		if (v.getClass().getName().contains("CheckBox")) {
			id = v.getId() - 100;
		} else {
			id = v.getId();
			// Finds the row's own checkbox by option id plus 100 and inverts it, so the box agrees
			// with the state toggled below.
			CheckBox box = (CheckBox) v.findViewById(id + 100);
			if (box != null && box.isChecked()) {
				box.setChecked(false);
			} else {
				box.setChecked(true);
			}
		}
		
		toggleOption(id);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
