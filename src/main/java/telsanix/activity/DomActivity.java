/*
 * Shows the houses of one street so the user can pick one. The region, city, street and mode come
 * from the launching intent. showSuggestions fills the list from a JSON array whose entries each
 * carry a "dom" string, and onTextChanged refilters it as the search text changes. Picking a row
 * either sends a command through the application or saves the address as a JSON preference,
 * depending on mode. It then closes this screen and any open map screen. Going back outside modes
 * "1" and "2" sends a cancel command with the order id and reopens AdressActivity.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.AddressSearchTask2;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

public class DomActivity extends Activity implements TextWatcher {
    
    public OsmandApplication app;
    
    public Handler handler = new Handler();
    /**
     * Set in onCreate; the back handlers use it as the Context for starting AdressActivity.
     */
    public static DomActivity instance;
    
    public EditText searchField;
    public InputMethodManager inputMethodManager;
    public TextView streetTextView;
    public String region, city, street;
    /**
     * Read from the "hu" extra. The values "driver", "1" and "2" select different branches on
     * selection and on back, and every other value is treated alike.
     */
    public String mode;
    
    /**
     * Used as the source list by onTextChanged. It is only refiltered on shrinking text when it is
     * non-null.
     */
    public JSONArray domArray;
    public SimpleAdapter adapter;
    /**
     * Length of the search text seen by the previous onTextChanged call, used to detect deletions.
     */
    public int lastLength = 0;

    @SuppressLint("DefaultLocale")
    public void showSuggestions(JSONArray dom, CharSequence s) {
    	try {
            Map<String, String> item;
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            
            // Non-empty text keeps only entries whose "dom" contains it, ignoring case. For
            // example, "2" keeps "12" and "21" but drops "15".
            if (s.length() != 0) {    	            	
                for(int i = 0; i < dom.length(); i++) {
                    JSONObject jobject = dom.getJSONObject(i);
                    
                    String mainStr =  jobject.getString("dom");
                    
                    item = new HashMap<String, String>();
                    if (mainStr.toLowerCase().contains(String.valueOf(s).toLowerCase())) {
                    	item.put("object", "");
                    	item.put("street", mainStr);
                    	list.add(item);                        
                    }
                }
            } else {
            	// Empty text lists every entry unfiltered.
            	for(int i = 0; i < dom.length(); i++) {
            		JSONObject jobject = dom.getJSONObject(i);
                    
                    String mainStr =  jobject.getString("dom");
                    
                    item = new HashMap<String, String>();
                	item.put("object", "");
                	item.put("street", mainStr);
                	list.add(item);                        
                }
            }
            
            
            String[] from = {"object", "street"};
            // "object" is always the empty string, so the first text view stays blank and the
            // house text lands in hystorytext3, which the click handler reads back.
            int[] to = {R.id.hystorytext1, R.id.hystorytext3};
            
            adapter = new SimpleAdapter(this, list, R.layout.adress_item, from, to);
            
            ListView adresList = (ListView)findViewById(R.id.AdresslistView);            
            adresList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                    	// The chosen house is read from the clicked row's view, not from the list
                    	// data.
                    	TextView dom = (TextView)v.findViewById(R.id.hystorytext3);
                    	String dom_street = dom.getText().toString();
                                            	
                    	if (mode.equals("driver")) {
                    		// The four address parts are joined with semicolons in region, city,
                    		// street, house order.
                    		app.sendCommand("05:2adres=" + region + ";" + city + ";" + street + ";" + dom_street);
                    	} else {
                    		try {
                    			JSONObject pt = new JSONObject();
                    			pt.put("city", city);
                    			pt.put("street", street);
                    			pt.put("dom", dom_street);
                    			pt.put("textpoint", "");
	                	
                    			// The key is "tochka" plus the mode, so mode "1" writes "tochka1".
                    			// Each mode keeps its own saved point.
                    			app.putJsonPref("tochka" + mode, pt);
                    		} catch (Exception e) {
                    			Log.e("toast", " " + e.getMessage());
                    		}
                    	}	            	
                    	
	                    // Only modes other than "1", "2" and "driver" go on to the side menu
	                    // screen.
	                    if (!(mode.equals("1") || mode.equals("2") || mode.equals("driver"))) {
	    	            	app.openActivity(SidemenuSampleActivity.class);
	    	            }
	                    // Finishes the map screen as well when it is still open, so both screens
	                    // close together.
	                    if (MapMyLocationChangeActivityOSM.activeInstance != null) 
	                    	MapMyLocationChangeActivityOSM.activeInstance.finish();
	                    
	                    finish();
                    } catch (Exception e) {
                    	try {
                    		app.logError(e);
                    	} catch (Exception e1) {
                    		app.logError(e1);
                    	}
                    }
                }
            });
            adresList.setAdapter(adapter);
            registerForContextMenu(adresList);	
            
    	} catch (Exception e) {
        	app.logError(e);
        }    	
        
    }


	@Override
    public void attachBaseContext(Context msg) {
        // Wraps the base context through the application before the superclass stores it. The cast
        // requires the application to be an OsmandApplication.
        super.attachBaseContext(((OsmandApplication)msg.getApplicationContext()).wrapContext(msg));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dom_activity);
        
        instance = this;
        
        app = (OsmandApplication)getApplication();
        
        streetTextView = (TextView)findViewById(R.id.textStreet);
        
        searchField = (MultiAutoCompleteTextView)findViewById(R.id.searchTextView);
        searchField.addTextChangedListener(this);
        
	    // Keeps the keyboard hidden when the screen opens; the click listener below brings it up
	    // on demand.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    searchField.setOnClickListener(new View.OnClickListener() {

	    	public void onClick(View view) 
	    	{
	    		inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    		inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
	    	}
	    });
	    
	    Bundle extras = getIntent().getExtras();
	    
	    // The intent must carry extras and a "textcity" string. Otherwise the calls below throw a
	    // NullPointerException.
	    mode = extras.getString("hu");
	    
	    region = getIntent().getStringExtra("textregion");
	    city = getIntent().getStringExtra("textcity");
	    street = getIntent().getStringExtra("textstreet");
	    
	    // The city is shown only when it differs from the "default_city" setting.
	    if (city.equals(app.getSetting("default_city"))) {
	    	streetTextView.setText("ул. " + street);
	    } else {
	    	streetTextView.setText(city + " " + "ул. " + street);
	    }
	    
	    DisplayMetrics dm = app.getDisplayMetrics(this);
		int displayWidth = dm.widthPixels;	        
		int marginPixels = 120;
		// Leaves a fixed 120-pixel margin. For example, a 1080-pixel-wide display gives a
		// 960-pixel field.
		int newWidth = displayWidth - marginPixels;
	    
        searchField.setWidth(newWidth);
	    
	    // Started with the street and city but no house text.
	    new AddressSearchTask2(app, street, city, "");
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    public void backOnClick(View v) {
    	// Outside modes "1" and "2" this cancels through the server and returns to AdressActivity.
    	// In those two modes it falls back to the default back behaviour, bypassing this class's
    	// override.
    	if (!(mode.equals("1") || mode.equals("2"))) {
    		try {
    			String idorder = getIntent().getStringExtra("idorder");    			    			
    			// The order id comes from the "idorder" extra; any failure is logged and the
    			// navigation below still runs.
    			app.sendCommand("05:adres_cancel=" + idorder); 
    		} catch (Exception e) {
    			app.logError(e);
    		}

    		Intent adresIntent;
            adresIntent = new Intent(DomActivity.instance, AdressActivity.class);
            DomActivity.instance.startActivity(adresIntent);
            
            finish();    		
    	} else { 		
    		super.onBackPressed();
    	}    	
    }
        
    @Override
    public void onBackPressed() {
    	// Same branching as backOnClick, so the on-screen back button and the system back key act
    	// alike.
    	if (!(mode.equals("1") || mode.equals("2"))) {    		
    		try {
    			String idorder = getIntent().getStringExtra("idorder");    			
    			app.sendCommand("05:adres_cancel=" + idorder); 
    		} catch (Exception e) {
    			app.logError(e);
    		}

    		Intent adresIntent;
            adresIntent = new Intent(DomActivity.instance, AdressActivity.class);
            DomActivity.instance.startActivity(adresIntent);
            
            finish();
    		
    	} else 
    		super.onBackPressed(); 
    }
        
    @Override
    //обработка событий, связанных с вводом информации в строке поиска
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int length = s.length();
        
        // A deletion refilters when the source array exists. Any other change refilters only while
        // the current list has items. For example, going from "12" to "1" always refilters, while
        // typing into an empty result does nothing.
        if(length < lastLength && domArray != null)
            showSuggestions(domArray, s);
        else if(adapter != null && !adapter.isEmpty()) 
            showSuggestions(domArray, s);
        // Stored after filtering so the next call compares against this length.
        lastLength = length;
    }

	@Override	
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}   
   
}
