/*
 * Walks the user from typed text to a saved address point. Each text change of three or more
 * characters starts a worker thread that posts the text to the server's street search, and the
 * parsed rows come back through the handler to fill the list. Tapping a street either saves it at
 * once, when its entry is flagged as an object, or loads that street's houses; tapping a house in
 * mode "1" loads entrances, otherwise it saves. The chosen parts build up in the city, street and
 * house fields, are written as one JSON preference under "tochka" plus the mode, and the activity
 * finishes.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NameValuePair;
import unnamed.HouseListUpdate;

import telsanix.activity.CreateMostActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Lets the user pick an address: a street, then a house and, for the
 * pickup point, an entrance.
 */
public class OrderAdressActivity extends Activity implements TextWatcher {
    /**
     * Set in onCreate; showSuggestions uses it as the context that starts the next activity.
     */
    public static OrderAdressActivity activeInstance;
    
    
    /**
     * Created with the activity, so posted Runnables run on the thread that built it; worker
     * threads go through it to touch views.
     */
    public Handler handler = new Handler();
    
    public OsmandApplication app;
    
    public MultiAutoCompleteTextView searchField;
    public SimpleAdapter adapter; 
	public ListView listView;
    
    public String defaultCity;
    
    /**
     * Each array is the parsed server reply behind the list shown at that level; a click position
     * is used directly as an index into it, so rows and array must keep the same order.
     */
    public JSONArray streetResults;
    public JSONArray houseResults;
    public JSONArray podezdResults;
    
    /**
     * city and street are set when a plain street row is tapped, house when a house row is tapped,
     * and all three are read back when the final JSON is written; mode holds the "hu" extra.
     */
    public String city,street,house,mode;
    /**
     * Field length at the previous onTextChanged call, compared with the new length to tell typing
     * from deleting.
     */
    public int previousLength=0;
    
    public String pendingText="";
    public String lastText="";
    public String currentText="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.most_city_activity);
        activeInstance=this;
        
        app = (OsmandApplication) getApplication();
        try {
        	searchField=(MultiAutoCompleteTextView)findViewById(R.id.autoCompleteTextViewSearch);
            searchField.addTextChangedListener(this);
        	OrderAdressActivity.this.getIntent().getBooleanExtra("first",false);
        	searchField.setHint("Введите улицу...");                        	
        	
        	defaultCity = app.getSetting("default_city");
        	Bundle extras = OrderAdressActivity.this.getIntent().getExtras();
        	// With no extras or no "hu" value the exception goes to the catch below and is logged.
        	mode=extras.getString("hu");
        	TextView textViewHeader=(TextView)findViewById(R.id.headerTextView);
        	// Mode "1" and "2" set different header texts; any other value leaves the header as
        	// the layout has it.
        	if(mode.equals("1")) {
        		textViewHeader.setText("Откуда");
        	} else if(mode.equals("2")) {
        		textViewHeader.setText("Куда");
        	} else {
        		return;
        	}
        } catch(Exception e) {
        	app.logError(e);
        }
    }

    @Override
    public void onDestroy() { super.onDestroy(); }
    
    public void backOnClick(View view) { super.onBackPressed(); }
    
    @Override
    public void onBackPressed() { super.onBackPressed(); }
    
    /**
     * Runs on a worker thread; the list and streetResults are only touched through the handler
     * post, on the thread that created the handler, and only for the text still in the field.
     */
    private void searchStreets(final String text) {
    	try {
    		String url="http://" + app.getServerHost() + "/driverService2/search.php";
	    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    // The text is URL-encoded before it goes into the request pairs.
	    nameValuePairs.add(new NameValuePair("text",URLEncoder.encode(text)));
	    String items=app.postRequest(url,nameValuePairs);
	    // A reply is used only when it is non-empty, starts with "[" and contains no "error"
	    // anywhere; otherwise nothing is posted and the list keeps its old rows. loadPodezds and
	    // searchHouses apply the same check.
	    if(!items.contains("error")&&!items.equals("")&&items.startsWith("[")) {
        	final JSONArray results=new JSONArray(items);
            JSONObject info;
            // Each row has the keys "object" and "street", matching the from array in showResults;
            // the server's "name" becomes the "street" text.
            final ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
            for(int i=0;i<results.length();i++) {
          	  info = results.getJSONObject(i);
          	  String street=app.getJsonString(info,"name");
          	  String object=app.getJsonString(info,"object");
          	  app.getJsonIntAsString(info,"id");
          	  HashMap<String, String> map = new HashMap<String, String>();
          	  map.put("object",object);
          	  map.put("street",street);
          	  mylist.add(map);
            }
            handler.post(new Runnable() { public void run() {
            	// a reply to an older text comes too late: its rows would replace the newer ones
            	if(text.equals(searchField.getText().toString())) {
            		streetResults=results;
            		showResults(mylist,0);
            	}
            } });
        }
    	} catch (Exception e) {
			app.logError(e);
		}
    }
    
    private void loadPodezds() {
    	try {
    		String url="http://" + app.getServerHost() + "/driverService2/getPodezd.php";
	    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    // Only the device language code, such as "ru" for a Russian locale, is sent, so the
	    // entrance list does not depend on the chosen street or house.
	    String locale=Locale.getDefault().getLanguage();
	    nameValuePairs.add(new NameValuePair("locale",locale));
	    String items=app.postRequest(url,nameValuePairs);
	    if(!items.contains("error")&&!items.equals("")&&items.startsWith("[")) {
        	// podezdResults is replaced on the worker thread before the post, so the type 2 click
        	// handler indexes into this reply.
        	podezdResults=new JSONArray(items);
            JSONObject info;
            ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
            for(int i=0;i<podezdResults.length();i++) {
          	  info = podezdResults.getJSONObject(i);
          	  String street=app.getJsonString(info,"name");
          	  app.getJsonIntAsString(info,"key");
          	  HashMap<String, String> map = new HashMap<String, String>();
          	  map.put("object","");
          	  map.put("street",street);
          	  mylist.add(map);
            }
            // The rows and type 2 are handed to HouseListUpdate through the handler, so that work
            // runs on the handler's thread.
            handler.post(new HouseListUpdate(OrderAdressActivity.this,mylist,2));
        }
    	} catch (Exception e) {
			app.logError(e);
		}
    }

    /** type: 0 streets, 1 houses, 2 entrances. */
    public void showResults(ArrayList<HashMap<String, String>> results,int type) {
        try {
		    	String[] from={"object","street"};
	            int[] to={R.id.hystorytext1,R.id.hystorytext3};
	            // A new adapter and click listener replace the old ones on every call, so the
	            // listener always matches the rows and type of this call.
	            adapter = new SimpleAdapter(OrderAdressActivity.this,results,R.layout.adress_item,from,to);
				listView = (ListView) findViewById(R.id.AdresslistView);
				   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            @Override
			            public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
			            	// The listener reads "hu" again from the intent extras instead of the
			            	// mode field; both come from the same extra.
			            	Bundle extras = OrderAdressActivity.this.getIntent().getExtras();
			            	final String mode=extras.getString("hu");
				            	try {
				            		if(type==0) {
						            		JSONObject jsonObject=streetResults.getJSONObject(pos);
						            		boolean bobject=app.getBoolean(jsonObject,"bobject");
						            		// A street entry flagged "bobject" is a complete
						            		// point: it is saved with its server id and the
						            		// activity finishes, with no house step.
						            		if(bobject==true) {
						            			String city=app.getJsonString(jsonObject,"city");
							            		String name=app.getJsonString(jsonObject,"name");
							            		app.getJsonString(jsonObject,"dom");
							            		final String id_org=app.getJsonIntAsString(jsonObject,"id");
							            		JSONObject jobj = new JSONObject();
												jobj.put("city", app.encodeValue(city));
												jobj.put("street", app.encodeValue(name));
												jobj.put("id_org", app.encodeValue(id_org));
												// Example: in mode "2" this writes the key
												// "tochka2", holding the encoded city, street and
												// id_org.
												app.putJsonPref("tochka"+mode, jobj);
						            		} else {
						            		// A plain street only stores city and street for the
						            		// later steps; returning skips finish() so the house
						            		// list can replace the street list.
						            		city=app.getJsonString(jsonObject,"city");
							            		street=app.getJsonString(jsonObject,"street");
							            		// The thread reads the street and city fields when
							            		// it runs, not when it is created.
							            		Thread thread=new Thread() { public void run() { searchHouses(street,city); } }; 
							            		thread.start();
							            		return;
							            	} 
					            		} else if(type==1) {
					            			JSONObject jsonObject=houseResults.getJSONObject(pos);
					            			house=app.getJsonString(jsonObject,"dom");
						            		// Only mode "1" goes on to an entrance; the other mode
						            		// saves city, street and house right away.
						            		if(mode.equals("1")) {
						            			Thread thread=new Thread() { public void run() { loadPodezds(); } }; 
							            		thread.start();
							            		return;
						            		} else {
						            			JSONObject jobj = new JSONObject();
												jobj.put("city", app.encodeValue(city));
												jobj.put("street", app.encodeValue(street));
												jobj.put("dom", app.encodeValue(house));
												app.putJsonPref("tochka"+mode, jobj);
						            		}
					            		} else if(type==2) {
					            			// The entrance's "name" is stored as "podezd" together
					            			// with the city, street and house kept from the
					            			// earlier taps.
					            			JSONObject jsonObject=podezdResults.getJSONObject(pos);
						            		String name=app.getJsonString(jsonObject,"name");
											JSONObject jobj = new JSONObject();
											jobj.put("city", app.encodeValue(city));
											jobj.put("street", app.encodeValue(street));
											jobj.put("dom", app.encodeValue(house));
											jobj.put("podezd", app.encodeValue(name));
											app.putJsonPref("tochka"+mode, jobj);
					            		} else {
					            			// Any other type returns without saving or finishing.
					            			return;
					            		}
				            		// Reached only after one of the branches above has written the
				            		// preference.
				            		finish();
								} catch (JSONException e) { 
									e.printStackTrace(); 
								} catch (Exception e) {
									app.logError(e);
								}
			            }
			        });
				   adapter.isEmpty();
					listView.setAdapter(adapter);
			        registerForContextMenu(listView);
  
	} catch(Exception e) {
		app.logError(e);
	}
	}

    /**
     * Sends the chosen city and street, keeps the reply in houseResults and shows each "dom" value
     * as a row, handed with type 1 to HouseListUpdate through the handler; unlike searchStreets it
     * does not compare against the field text.
     */
    private void searchHouses(String street,String city) {
    	try {
    		String url="http://" + app.getServerHost() + "/driverService2/searchDom.php";
	    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new NameValuePair("city",URLEncoder.encode(city)));
	    nameValuePairs.add(new NameValuePair("street",URLEncoder.encode(street)));
	    String items=app.postRequest(url,nameValuePairs);
	    if(!items.contains("error")&&!items.equals("")&&items.startsWith("[")) {
        	houseResults=new JSONArray(items);
            JSONObject info;
            ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
            for(int i=0;i<houseResults.length();i++) {
          	  info = houseResults.getJSONObject(i);
          	  String dom=app.getJsonString(info,"dom");
          	  HashMap<String, String> map = new HashMap<String, String>();
          	  map.put("object","");
          	  map.put("street",dom);
          	  mylist.add(map);
            }
            handler.post(new HouseListUpdate(OrderAdressActivity.this,mylist,1));
        }
    	} catch (Exception e) {
			app.logError(e);
		}
    }
    
    /**
     * Builds rows from array, each entry holding a name at index 0 and an id at index 1; with a
     * null array or empty text the list gets no rows, which is how onTextChanged clears it.
     */
    @SuppressLint("DefaultLocale")
    public void showSuggestions(String array[][],CharSequence cs) {
    	try {
        ArrayList<HashMap<String,String>> suggestions= new ArrayList<HashMap<String,String>>();
	    if(cs.length()!=0&&array!=null)  {
			for(int i=0;i<array.length;i++) {           	  
				  HashMap<String, String> map = new HashMap<String, String>();
				  map.put("object","");
				  map.put("street",array[i][0]);
				  map.put("id",array[i][1]);
		      	  suggestions.add(map);
			}
		}  
        
        String[] from={"object","street"};
        int[] to={R.id.hystorytext1,R.id.hystorytext3};
        adapter = new SimpleAdapter(OrderAdressActivity.this,suggestions,R.layout.adress_item,from,to);
		listView = (ListView) findViewById(R.id.AdresslistView);
		   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
 		        	  try {
	   		        	    TextView textView = (TextView) v.findViewById(R.id.hystorytext3);
	   		        	    String description=textView.getText().toString();
		            		// The tapped row's visible text and its stored id go to
		            		// CreateMostActivity under keys suffixed with the mode, e.g.
		            		// "description1" and "id1" for mode "1".
		            		Intent mainActivity = new Intent(activeInstance,CreateMostActivity.class);
		            		mainActivity.putExtra("description"+OrderAdressActivity.this.mode, description);
		            		mainActivity.putExtra("id"+OrderAdressActivity.this.mode, (String)suggestions.get(pos).get("id"));
		            		activeInstance.startActivity(mainActivity);
	            		OrderAdressActivity.this.finish();
						  } catch(Exception e) {
							  app.logError(e);
						  }
	            }
	        });
		   adapter.isEmpty();
			   listView.setAdapter(adapter);
		    registerForContextMenu(listView);
    	} catch(Exception e) {
    		app.logError(e);
    	}
	}
        
    public void mapOnClick(View view) {
    	// Without write access to external storage, as reported by app.hasPermission, the map is
    	// not opened.
    	if(!app.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return;
		}
    	Intent intent = new Intent(this, MapMyLocationChangeActivityOSM.class);
    	// The mode is passed on under the same "hu" key, and this activity finishes.
    	intent.putExtra("hu", mode);
		startActivity(intent);
		finish();
    }

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count) {
		try {
		int length=cs.length();
		// Example: typing "Le" then "Len" runs no search at length 2 and one at length 3, since 3
		// > 2; each further added character starts another search.
		if((length>=3)&&(length>previousLength)) {
			// The thread reads the field when it runs, which may already be newer than cs;
			// searchStreets then drops a reply whose text no longer matches.
			Thread thread=new Thread() { public void run() { searchStreets(searchField.getText().toString()); } }; 
    		thread.start();
		} else if((length>=3)&&(previousLength==0)) {
			Thread thread=new Thread() { public void run() { searchStreets(searchField.getText().toString()); } }; 
    		thread.start();
		} else if((length<3)||(previousLength!=0)) {
			if(adapter!=null&&!adapter.isEmpty()) showSuggestions(null,cs);
		}
		// Updated on every call, including those that start no search.
		previousLength=length;
		} catch(Exception e) {
			app.logError(e);
		}
	}
}
