package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class HistoryActivity extends Activity {

    public OsmandApplication app;
    /**
     * Filled by loadHistory and requeried after each deletion; it stays null if the store is
     * absent.
     */
    public Cursor cursor = null;
    public HistoryStore store;

    public Handler handler = new Handler();
    public static HistoryActivity instance;
    public TextView emptyView;

    @Override
    public void attachBaseContext(Context msg) {
        super.attachBaseContext(((OsmandApplication)msg.getApplicationContext()).wrapContext(msg));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historylayout);

        instance = this;
        app = (OsmandApplication)getApplication();

        try {
            store = app.getHistoryStore();
            
            String hmessage = getResources().getString(R.string.history_message);
            TextView headerTextView = (TextView)findViewById(R.id.headerTextView);
            headerTextView.setText(hmessage);
            
            emptyView = (TextView)findViewById(R.id.empty);
            
            loadHistory();
        } catch (Exception e) {
        	app.logError(e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public void loadHistory() {
        try {
            if(store != null) {
                // The activity manages the cursor's lifecycle through startManagingCursor.
                // SimpleCursorAdapter needs an "_id" column in the result.
                cursor = store.fetchAll();
                startManagingCursor(cursor);
            
                String[] from = {"messanger", "date", "description"};
                // The messanger, date and description columns map in order to the three text views
                // of each row.
                int[] to = {R.id.hystorytext1, R.id.hystorytext2, R.id.hystorytext3};
                
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.historyitem, cursor, from, to);  
                
                ListView dlist = (ListView)findViewById(R.id.list);
                
                // keep the scroll position across the adapter change
                Parcelable state = dlist.onSaveInstanceState();
                
                if (!adapter.isEmpty()) {
                    if (emptyView != null) emptyView.setText("");
                }

                dlist.setAdapter(adapter);
                registerForContextMenu(dlist);
                // The state was captured before setAdapter, so restoring it here returns the list
                // to its earlier scroll position.
                dlist.onRestoreInstanceState(state);
            }
        } catch (Exception e) {
        	app.logError(e);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every long-press menu offers only "delete all" with id -1.
        menu.add(0, -1, 0, R.string.menu_deleteAll);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Id 2 deletes the single row whose _id is the pressed item's id. Id -1 empties the whole
        // table, and any other id goes to the superclass.
        if (item.getItemId() == 2) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            store.database.delete("todo", "_id=" + info.id, null);
        }
        else if (item.getItemId() == -1) {
            store.database.delete("todo", null, null);
        } else {
            return super.onContextItemSelected(item);
        }
        
        // Refreshes the managed cursor so the adapter shows the deletion.
        cursor.requery();
        return true;
    } 

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling has finished this activity.
        app.returnToMain();
    }
 
    public void backOnClick(View v) {
        super.onBackPressed();
        app.returnToMain();

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		app.handleMenuItem(item);
		// Returns false after delegating, so the platform continues its normal handling of the
		// item.
		return false;
	}
}
