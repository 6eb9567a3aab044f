/*
 * Collects a start and end date, two search radii and an origin and destination place, then sends
 * them to the server as a "most:" command carrying JSON. Every value is kept in the application's
 * shared jsonStore. That store outlives this screen, which finishes when the user goes to
 * MostSelectCityActivity to pick a place, and the store is read again when a new instance resumes
 * with the chosen id and description in its intent. On save, the place ids are geocoded to
 * coordinates and the distance between them is fetched. Radii above half that distance in whole
 * kilometres are cut down, and the user must press save again.
 */
package telsanix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DatePickerHelper;
import unnamed.DateSelectListener;
import unnamed.StringUtils;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class CreateMostActivity extends AppCompatActivity {

	public CreateMostActivity activity;

	public OsmandApplication app;

	/**
	 * Minute-precision format used for the text in both date fields, and therefore for date1 and
	 * date2 in the request.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Kept alongside the field text for the order check in buttonSaveOnClick and for the default
	 * date the end-date picker offers.
	 */
	public Date startDate;
	public Date endDate;

	/**
	 * Callback executed when the start date is set: shows it and fills the
	 * end date with the next day
	 */
	public DateSelectListener startDateListener = new DateSelectListener() {

		@Override
		public void onDateSelected(Date newDate) {

			EditText startDateEditText = (EditText) findViewById(R.id.editTextdatePicker1);
			startDateEditText.setText(dateFormat.format(newDate));


			//popuplate default date for end date
			Date endDate = new Date(newDate.getTime() + (24 * 60 * 60 * 1000 * 1));
			EditText endDateEditText = (EditText) findViewById(R.id.editTextdatePicker2);
			endDateEditText.setText(dateFormat.format(endDate));
			CreateMostActivity.this.endDate = endDate;
			CreateMostActivity.this.startDate = newDate;
		}

		@Override
		public void goBack() {
		}
	};

	/**
	 * Changes only the end date; the start date and its field stay as they are.
	 */
	public DateSelectListener endDateListener = new DateSelectListener() {

		@Override
		public void onDateSelected(Date newDate) {

			EditText endDateEditText = (EditText) findViewById(R.id.editTextdatePicker2);
			endDateEditText.setText(dateFormat.format(newDate));


			CreateMostActivity.this.endDate = newDate;
		}

		@Override
		public void goBack() {
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.most_activity);
		activity = this;

		app = (OsmandApplication) getApplication();

		// Fills both fields with now and now plus one day, so both Date fields are set even if no
		// picker is ever opened.
		Date currentDate = new Date();
		EditText startDateEditText = (EditText) findViewById(R.id.editTextdatePicker1);
		startDateEditText.setText(dateFormat.format(currentDate));
		startDate = currentDate;

		Date endDate = new Date(currentDate.getTime() + (24 * 60 * 60 * 1000 * 1));
		EditText endDateEditText = (EditText) findViewById(R.id.editTextdatePicker2);
		endDateEditText.setText(dateFormat.format(endDate));
		this.endDate = endDate;
	}

	public void backOnClick(View v) {
		getOnBackPressedDispatcher().onBackPressed();
	}

	/**
	 * Opens a date-and-time picker preset to now, with now as the earliest choice and no upper
	 * limit. The choice goes to startDateListener.
	 */
	public void buttonDatePicker1OnClick(View v) {
		final Date today = new Date();
		Date defaultDate = new Date();

		DatePickerHelper datePicker = new DatePickerHelper(this);
		datePicker.dateListener = startDateListener;
		datePicker.selectedDate = defaultDate;
		datePicker.minDate = today;
		datePicker.maxDate = null;
		datePicker.showTime = true;
		datePicker.showTime = true;
		datePicker.timeEnabled = true;
		datePicker.startHour = 0;
		datePicker.startMinute = 0;
		datePicker.show();

	}

	/**
	 * Defaults to one day after the current start date. The minimum is still now, not the start
	 * date, so only the check in buttonSaveOnClick stops an end before the start.
	 */
	public void buttonDatePicker2OnClick(View v) {
		Date today = new Date();
		Date defaultDate = new Date(startDate.getTime() + (24 * 60 * 60 * 1000 * 1));

		DatePickerHelper datePicker = new DatePickerHelper(this);
		datePicker.dateListener = endDateListener;
		datePicker.selectedDate = defaultDate;
		datePicker.minDate = today;
		datePicker.maxDate = null;
		datePicker.showTime = true;
		datePicker.showTime = true;
		datePicker.timeEnabled = true;
		datePicker.startHour = 0;
		datePicker.startMinute = 0;
		datePicker.show();
	}

	public void buttonSaveOnClick(View v) {		

		try {
			String radius1 = ((EditText) findViewById(R.id.editTextRadius)).getText().toString();
			String radius2 = ((EditText) findViewById(R.id.editTextRadius2)).getText().toString();

			String date1 = ((EditText) findViewById(R.id.editTextdatePicker1)).getText().toString();
			String date2 = ((EditText) findViewById(R.id.editTextdatePicker2)).getText().toString();

			// checkNotEmpty returns true after showing its message, so the save stops at the first
			// empty field.
			if(checkNotEmpty(radius1, "радиус поиска откуда")) return;
			if(checkNotEmpty(radius2, "радиус поиска куда")) return;

			if(checkNotEmpty(date1, "с даты ")) return;
			if(checkNotEmpty(date2, "по дату")) return;


			// Compares the Date fields rather than the text. Equal dates pass, and only a start
			// strictly after the end is refused.
			if(startDate.getTime() > endDate.getTime()){
				app.showMessage("Ошибка", "Поле по дату должно быть меньше поля с даты", activity);
				return;
			}


			// These values go into jsonStore, which becomes the command body; storeValue skips
			// empty ones.
			storeValue("radius1", radius1);
			storeValue("radius2", radius2);
			storeValue("date1", date1);
			storeValue("date2", date2);

			// The place id stored by onResume is geocoded first, and the emptiness check after the
			// lookup is what stops the save.
			String id1 = this.loadValue("id1");

			String coord1 = this.resolvePlaceCoordinates(id1);
			storeValue("coord1", coord1);
			if(checkNotEmpty(id1, "откуда")) return;

			String id2 = this.loadValue("id2");
			String coord2 = this.resolvePlaceCoordinates(id2);
			storeValue("coord2", coord2);
			if(checkNotEmpty(id2, "куда")) return;

			// True means a radius was just shrunk. In that case nothing is sent and the screen
			// stays open, so the user can save again with the new values.
			boolean distanceLimitHit = this.checkDistanceLimit(coord1, coord2, radius1, radius2);
			storeValue("id_firm", app.firmId);
			storeValue("id_bort", app.boardId);
			String json = app.jsonStore.toString();
			if(!distanceLimitHit){
				// The whole store, including descriptions and coordinates, follows the "most:"
				// prefix.
				app.sendCommand("most:" + json);				
				this.finish();
			}
		} catch (Exception e) {
			// Any exception, such as NumberFormatException from a non-numeric radius in
			// checkDistanceLimit, is logged and the screen stays open.
			app.logError(e);
		}


	}

	/**
	 * Returns the first geocoding result's location as "lon,lat"; for example, lat 10.5 and lng
	 * 20.25 give "20.25,10.5". A status other than OK shows that status and returns "", and a
	 * reply that fails to parse is logged and also yields "".
	 */
	public final String resolvePlaceCoordinates(String placeId) {
		String googleMapUrl = app.getMapsApiHost() + "/maps/api/geocode/json?place_id="+placeId+"&key=" +    app.getSetting("api_key_google");
		String googleMapHTML = app.httpGet(googleMapUrl);	

		try {
			JSONObject locationObj = (JSONObject) new JSONObject(googleMapHTML);
			String statusString = locationObj.get("status").toString();

			if(statusString.equals("OK")){
				JSONArray results = locationObj.getJSONArray("results");
				JSONObject firstResultObj = results.getJSONObject(0);
				JSONObject geometryObj= firstResultObj.getJSONObject("geometry");
				JSONObject locationCoordsObj = geometryObj.getJSONObject("location");
				String lat= locationCoordsObj.getString("lat");
				String lon = locationCoordsObj.getString("lng");
				if(!lat.equals("") && !lon.equals("")){
					String coords = lon + "," + lat;
					return coords;
				}
				return "";
			}
			else{
				app.showMessage("Ошибка", "geocode status" + statusString, activity);
				return "";
			}
		} catch (JSONException e) {
			app.logError(e);
		}	  
		return "";
	}



	/**
	 * Writes into the application-wide jsonStore and ignores null or empty values. An earlier
	 * non-empty value under the same key therefore stays in place.
	 */
	public final void storeValue(String key, String value) {
		if (value != null && ! value.equals("")){
			try {
				app.jsonStore.put(key, value);
			} catch (JSONException e) {
				app.logError(e);
			}
		}
	}

	/**
	 * Coordinates are stored as "lon,lat" and go through latLng so the request gets "lat,lng". The
	 * result tells the caller whether a radius was reduced and the user must confirm again.
	 */
	public final boolean checkDistanceLimit(String coord1, String coord2, String radius1, String radius2){	
		int value = 0;
		String googleMapUrl = app.getMapsApiHost() + "/maps/api/distancematrix/json?origins=";
		googleMapUrl = StringUtils.startBuilder(googleMapUrl).append(URLEncoder.encode(latLng(coord1))).append("&destinations=").append(URLEncoder.encode(latLng(coord2))).append("&language=en&key=").append(app.getSetting("api_key_google")).toString();
		String googleMapHTML = app.httpGet(googleMapUrl);	
		EditText radius1EditText = (EditText) findViewById(R.id.editTextRadius);		
		EditText radius2EditText = (EditText) findViewById(R.id.editTextRadius2);
		try {
			JSONObject locationObj=( JSONObject) new JSONObject(googleMapHTML);
			String statusString= locationObj.get("status").toString();

			if(statusString.equals("OK")){
				JSONArray arrayDistance = locationObj.getJSONArray("rows");
				JSONObject objdistance1 = arrayDistance.getJSONObject(0);
				JSONArray arraydistance2 = objdistance1.getJSONArray("elements");
				JSONObject objdistance3 = arraydistance2.getJSONObject(0);
				JSONObject objdistance4 = objdistance3.getJSONObject("distance");
				int distanceInMeters = objdistance4.getInt("value");

				int radius1IntValue = Integer.valueOf(radius1);
				int radius2IntValue = Integer.valueOf(radius2);

				// Integer division yields half the distance in whole km. For example, 25,999 m /
				// 2000 = 12, and radii 15 and 10 then cut only radius1 to 12 in the store and in
				// its field.
				int roundedHalfDistanceInKM = distanceInMeters / 2000;
				// When both radii exceed the cap, both are cut at once so one message covers them.
				// Otherwise only the one above is cut, and a radius equal to the cap passes.
				if(radius1IntValue > roundedHalfDistanceInKM && radius2IntValue > roundedHalfDistanceInKM){
					value = roundedHalfDistanceInKM;
					String stringValue = String.valueOf(value);
					storeValue("radius1", stringValue);
					storeValue("radius2", stringValue);
					radius1EditText.setText(stringValue);
					radius2EditText.setText(stringValue);					
					app.showMessage("Ошибка", "Радиусы поиска ограничены до " + stringValue + " Для продолжения нажмите сохранить", activity);
					return true;	
				} else if(radius1IntValue > roundedHalfDistanceInKM){
					value = roundedHalfDistanceInKM;
					String stringValue = String.valueOf(value);
					storeValue("radius1", stringValue);					
					radius1EditText.setText(stringValue);					
					app.showMessage("Ошибка", "Радиус поиска откуда ограничен до " + stringValue + " Для продолжения нажмите сохранить", activity);
					return true;	
				} else if(radius2IntValue > roundedHalfDistanceInKM){
					value = roundedHalfDistanceInKM;					
					String stringValue = String.valueOf(value);
					storeValue("radius2", stringValue);
					radius2EditText.setText(stringValue);					
					app.showMessage("Ошибка", "Радиус поиска куда ограничен до " + stringValue + " Для продолжения нажмите сохранить", activity);
					return true;	
				}
			}
			else{
				// has error
				app.showMessage("Ошибка", "distancematrix status" + statusString, activity);
			}
		} catch (JSONException e) {
			app.logError(e);
		}
		// Also reached when the radii are within limits, when the status is not OK, or when the
		// JSON fails to parse, so the save goes on in all three cases.
		return false;
	}

	/** "lat,lng", the order the distance matrix reads a point in, from a stored "lon,lat". */
	public static String latLng(String lonLat) {
		String[] p = lonLat.split(",");
		// Input without exactly one comma is returned unchanged.
		return p.length == 2 ? p[1] + "," + p[0] : lonLat;
	}

	/**
	 * A missing key gives "" instead of an exception, so callers can test the result with
	 * checkNotEmpty.
	 */
	public final String loadValue(String key){
		try {
			return app.jsonStore.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}			  
	}

	/**
	 * Returns true, after telling the user which field to fill, when the value is null or empty;
	 * returns false otherwise.
	 */
	public final boolean checkNotEmpty(String value, String errorPostfix) {

		if (value == null || value.equals("")) {
			app.showMessage("Ошибка", StringUtils.concatMessage("Заполните поле ", errorPostfix), activity);

			return true;
		}

		return false;
	}	

	/**
	 * Opens the place picker with "hu" set to "2", where otkudaOnClick passes "1", and finishes
	 * this screen. Entered values survive in jsonStore, and the next instance reads the pick from
	 * its intent.
	 */
	public void kudaOnClick(View v) {
		try {
			Intent name = new Intent();
			name.setClass(this, MostSelectCityActivity.class);
			name.putExtra("hu", "2");
			startActivity(name);

		} catch (Exception e) {
			app.logError(e);
		}
		this.finish();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();	

		Intent intent = getIntent();
		String description1 = intent.getStringExtra("description1");
		String description2 = intent.getStringExtra("description2");
		String id1 = intent.getStringExtra("id1");
		String id2 = intent.getStringExtra("id2");

		// Extras missing from the intent are null and skipped, so a place chosen on an earlier
		// visit is kept.
		storeValue("description1", description1);
		storeValue("description2", description2);

		storeValue("id1", id1); 
		storeValue("id2", id2);




		String loadedValue1 = this.loadValue("description1");
		String loadedValue2 = this.loadValue("description2");

		// The upper labels appear only for places that have a description. The lower labels always
		// receive the stored text, which is empty when there is none.
		if(loadedValue1 != null && !loadedValue1.equals("")){
			TextView otkudaVerh = (TextView) findViewById(R.id.textViewOtkudaVerh);

			otkudaVerh.setVisibility(View.VISIBLE);
		}

		if(loadedValue2 != null && !loadedValue2.equals("")){
			TextView textViewOtkudaVerh2 = (TextView) findViewById(R.id.textViewOtkudaVerh2);

			textViewOtkudaVerh2.setVisibility(View.VISIBLE);
		}

		TextView textViewOtkudaNiz = (TextView) findViewById(R.id.textViewOtkudaNiz);
		textViewOtkudaNiz.setText(loadedValue1);

		TextView textViewOtkudaNiz2 = (TextView) findViewById(R.id.textViewOtkudaNiz2);
		textViewOtkudaNiz2.setText(loadedValue2);
	}

	public void otkudaOnClick(View v) {
		try {
			Intent name = new Intent();
			name.setClass(this, MostSelectCityActivity.class);
			name.putExtra("hu", "1");
			startActivity(name);

		} catch (Exception e) {
			app.logError(e);
		}
		this.finish();
	}


	@Override
	public void onBackPressed() {
		getOnBackPressedDispatcher().onBackPressed();
	}



}
