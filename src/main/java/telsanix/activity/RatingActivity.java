/*
 * Shows rating entries passed as a JSON array in the "ratingValues" intent extra. Each element's
 * price, descr, dt_end and optional ost fields become a map that RatingAdapter binds to four text
 * views. The header shows the sum of all prices, rounded.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RatingAdapter;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class RatingActivity extends Activity{


	public OsmandApplication app;
	public static RatingActivity instance = null;
  public TextView emptyView;
	public TextView headerView;
	public int screenWidth;
	public ArrayList<HashMap<String, String>> ratingItems;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.autolayout);
	instance = this;
	app = (OsmandApplication) getApplication();
	emptyView = (TextView)findViewById(R.id.empty);
	headerView = (TextView)findViewById(R.id.headerTextView);

	// The width comes from the application's display metrics for this activity and is kept in a
	// public field.
	DisplayMetrics realMetrics = app.getDisplayMetrics(this);
	screenWidth = realMetrics.widthPixels;
	try{
		ratingItems = new ArrayList<HashMap<String, String>>();
		
		// A missing extra makes the JSONArray constructor throw. The exception is caught, so the
		// header keeps its layout text and the list stays empty.
		String mScheduleJSON = getIntent().getStringExtra("ratingValues");
		double overRatingPrice = 0.0;
		try {
				JSONArray ratingArray = new JSONArray(mScheduleJSON);
				for(int i = 0; i < ratingArray.length(); i++) {
						JSONObject ratingObject = ratingArray.getJSONObject(i);
						// Prices are read as integers and summed, so prices 10, 25 and -5 give an
						// overall rating of 30.
						overRatingPrice +=  (double) ratingObject.getInt("price");
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("price", ratingObject.getString("price"));
						map.put("descr", ratingObject.getString("descr"));
						map.put("dt_end", ratingObject.getString("dt_end"));

						// getString returns "null" for a JSON null, and in that case the ost key
						// is left out of the map. A missing ost key throws instead, which ends the
						// loop: earlier items stay, but the header is not set.
						if (!ratingObject.getString("ost").equals("null")){
							map.put("ost", app.getStr(R.string.left_orders) + " "+ ratingObject.getString("ost"));
						}

						ratingItems.add(map);
					}

				//оформим заголовок в виде рейтинга по сумме баллов
				headerView.setText(app.getStr(R.string.overall_rating)+" "+String.valueOf(Math.round(overRatingPrice)));

			}catch (Exception e) { e.printStackTrace(); }

		//теперь разберем это и отобразим
		if (ratingItems.size()!=0){
			// Keys and view ids pair by index, descr to autotext1 through ost to autotext4. With
			// no items, no adapter is set and emptyView keeps its text.
			String[] from = { "descr","price","dt_end","ost"};
			int[] to = new int[] { R.id.autotext1,R.id.autotext2,R.id.autotext3,R.id.autotext4};
			SimpleAdapter adapter = new RatingAdapter(this,this, ratingItems, R.layout.autoitem, from, to);
			ListView lv = (ListView)findViewById(R.id.listRating);
			if (!adapter.isEmpty() && emptyView != null){
					emptyView.setText("");
			}
				lv.setAdapter(adapter); 
				registerForContextMenu(lv); 
				}
		}catch (Exception e) { e.printStackTrace(); }
  }

  @Override
  public void attachBaseContext(Context newBase) {
    super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Reports the menu as shown without adding any items; selections are never handled.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	return false;
  }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
