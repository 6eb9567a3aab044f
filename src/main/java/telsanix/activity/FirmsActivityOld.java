/*
 * Lists the firms held in parallel arrays on the application and lets the user switch the active
 * firm. loadFirms builds one row per entry of app.firmNames, storing the array index with each
 * row. A tap copies the values at that index from each array into the application's current-firm
 * fields and saves the firm number and dispatcher phone as settings. It then reconfigures the
 * service and connection before closing. The activity registers itself both as a static instance
 * and on the application.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.CostParser;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class FirmsActivityOld extends Activity {
    
    public OsmandApplication app;

    Handler handler = new Handler();
    public static FirmsActivityOld instance;
    public TextView emptyView;

    /**
     * One map per firm, holding the display "name" and its array "index" as a string; the click
     * handler resolves rows through it.
     */
    public ArrayList<HashMap<String, String>> items;
    
    @Override
    public void attachBaseContext(Context msg) {
        super.attachBaseContext(((OsmandApplication)msg.getApplicationContext()).wrapContext(msg));
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (OsmandApplication)getApplication();
        
        setContentView(R.layout.predzakazlayout);        
        instance = this;
        // Lets the application reach this screen while it is open.
        app.firmsActivity = this;
                        
        emptyView = (TextView)findViewById(R.id.emptyPredz);
        
        loadFirms();        
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void loadFirms() {
        try {
            HashMap<String, String> item;
            items = new ArrayList<HashMap<String, String>>(); 
            
            // Every other firm array is indexed with the same i, so each must be at least as long
            // as firmNames.
            for(int i = 0; i < app.firmNames.length; i++) {
                item = new HashMap<String, String>();

                // Full firm names appear only for the "telsanix.isq" package or when showFirmNames
                // is set, and firm "411" also shows its company name. In every other case only the
                // firm number is shown.
                if (app.getAppPackageName().equals("telsanix.isq") || (app.showFirmNames == true)) {
                	if (app.firmNumbers[i].equals("411")) {
                		item.put("name", app.firmNames[i] + " " + app.companyNames[i]);
                	} else
                		item.put("name", app.firmNames[i]);
                } else
                	item.put("name", app.firmNumbers[i]);            		            
                
                // Row order matches array order, and this stored index is what maps a tapped row
                // back to the arrays.
                item.put("index", String.valueOf(i));
                items.add(item);    
            }
            
            String[] from = {"name"};
            int[] to = {R.id.firmname};
            SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.firmsitem, from, to);
            
            ListView firmsList = (ListView)findViewById(R.id.listPredz);
            
            firmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    try {  
                    	String firm = items.get(position).get("name");
                    	
                        // Recovered from the row rather than taken from position, so the lookup
                        // follows the stored index.
                        int index = Integer.parseInt(items.get(position).get("index"));
                        
                        app.firmId = app.firmNumbers[index];
                        app.dispatcherPhone = app.callBasePhones[index];
                        app.saveSetting("phoneNumberCallBase", app.dispatcherPhone);
                        app.firmHost=app.firmHosts[index];
                        app.firmCode=app.firmCodes[index];
                        app.firmUrl=app.firmUrls[index];
                        // A non-numeric port throws here, and the exception is only logged. The
                        // fields assigned above remain changed, while those below keep their
                        // previous values.
                        app.firmPort = Integer.parseInt(app.firmPorts[index]);
                        app.firmKey=app.firmKeys[index];  
                        app.firmName = app.companyNames[index];
                        
                        app.firmId = app.firmNumbers[index];
                        
        	    	    app.saveSetting("numfirm", app.firmId);

                        // Receives the fields assigned just above, so those assignments must come
                        // first.
                        app.configureService(app.firmHost, app.firmId, app.firmCode, app.connectionMode, app.firmUrl, app.firmPort, app.firmKey, app.firmName);

                        if (driverActivity.instance != null) driverActivity.instance.setCityName(app.firmNames[index]);

                        // The connection is reset and updated only after the service is configured
                        // for the new firm. Location tracking is then turned off if a tracker
                        // exists.
                        app.resetConnection();

                        app.updateConnection(false);
                        
                        if (app.locationTracker != null)
                        	app.locationTracker.setActive(false);
                        
                        new CostParser(app, true);
                                                
                        finish();
                    } catch (Exception e) {
                    	app.logError(e);
                    }
                }
            });
            
            // The empty-state text is cleared only when firms exist; otherwise the layout's text
            // stays visible.
            if (!adapter.isEmpty()) {
                if (emptyView != null) emptyView.setText("");
            }

            firmsList.setAdapter(adapter);
            registerForContextMenu(firmsList);
        } catch(Exception e) {
        	app.logError(e);        	
        }
    }
}
