/*
 * Lists the rows of the application's PredzDao in a ListView and lets the user long-press a row to
 * pass a "05:get:<row id>" command to the application. onCreate stores the activity in the static
 * instance, queries every row and binds three cursor columns to three text views through
 * OrderCursorAdapter. The activity manages that cursor, and the context menu handler requeries it
 * after each command. Back press switches the main activity's tab host to its first tab instead of
 * closing this screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import sidemenu.SidemenuSampleActivity;

import unnamed.OrderCursorAdapter;
import unnamed.PredzDao;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class PredzakazActivity extends Activity{

	/**
	 * Menu item id that onOptionsItemSelected compares against to open myPreferencesActivity.
	 */
	private static final int REQUEST_PREFERENCES =99;

	public OsmandApplication app;
	public PredzDao dataSource;
	public TextView emptyView;
	public Cursor cursor = null;
	public static PredzakazActivity instance = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.predzakazlayout);
	instance = this;
	app = (OsmandApplication) getApplication();
	dataSource=app.getPredzDao();
	emptyView = (TextView)findViewById(R.id.emptyPredz);
	emptyView.setVisibility(View.VISIBLE);
	// With no data source, the list gets no adapter and emptyView keeps its layout text.
	if (dataSource != null ){
		cursor = dataSource.queryAll();
		// Hands the cursor to the activity so it is deactivated, requeried and closed with the
		// activity lifecycle.
		startManagingCursor(cursor);
		// The two arrays pair by index: messanger goes to hystorytext1, date to hystorytext2 and
		// description to hystorytext3.
		String[] from = { "messanger","date","description"};
		int[] to = new int[] { R.id.hystorytext1,R.id.hystorytext2,R.id.hystorytext3 };
		SimpleCursorAdapter adapter = new OrderCursorAdapter(this, R.layout.historyitem, cursor, from, to,app,instance);
		ListView lv = (ListView)findViewById(R.id.listPredz);
		// The placeholder text is blanked only when rows exist; the view itself stays visible in
		// both cases.
		if (!adapter.isEmpty() && emptyView != null){
			emptyView.setText("");
		}
		emptyView.setVisibility(View.VISIBLE);
		lv.setAdapter(adapter);
	    registerForContextMenu(lv); 
	}
  }

  @Override
  public void attachBaseContext(Context newBase) {
    super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
  }

  @Override
  public void onBackPressed() {
	  // super is not called, so back never finishes this activity; it does nothing when the main
	  // activity or its tab host is null.
	  SidemenuSampleActivity smwa = app.mainActivity;
		if (smwa != null && smwa.tabHost != null) {	
			app.mainActivity.tabHost.setCurrentTab(0); 
		}
  }

  @Override
	public void onDestroy() {
		super.onDestroy();
	}
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	if (item.getItemId() == REQUEST_PREFERENCES) {
  		Intent intent = new Intent();
		intent.setClass(this, myPreferencesActivity.class);
		startActivity(intent);
		return false;
    }
  	return false;
  }
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
     if (aItem.getItemId() == 2)
     {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)aItem.getMenuInfo();
        // info.id is the adapter's row id for the pressed item, so row id 17 yields the command
        // "05:get:17".
        String id = Long.toString(info.id);

        String text = "05:get:"+ id;
		app.sendCommand(text);
		// Refreshes the list from the data source after the command is passed on.
		cursor.requery();
        return true;
     } 
     else 
     {
        return super.onContextItemSelected(aItem);
     }
   }

  @Override 
  public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) 
    {
        super.onCreateContextMenu(aMenu,aView,aMenuInfo);
        aMenu.add (0,2,0,R.string.menu_getcurrent);
    } 
	
}
