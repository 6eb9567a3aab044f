/*
 * Lists PredzDao records in a ListView through OrderCursorAdapter, showing an empty-state text
 * until the adapter has rows. Tapping a row builds an ActionMenu2 dialog whose entries depend on
 * columns 4 and 6 of that record. The context menu's delete entry sends a delete command to the
 * server. Each menu gets a new dialog id, so showDialog builds a new dialog instead of reusing a
 * cached one, and onCreateDialog builds only the latest id.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

import unnamed.ActionMenu2;
import unnamed.ActionMenuListener;
import unnamed.OrderCursorAdapter;
import unnamed.PredzDao;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class myPredzakazActivity extends Activity {

	public OsmandApplication app;
	public PredzDao orderStore;
	public TextView emptyView;
	public ActionMenu2 actionMenu = null;
	public Cursor cursor = null;
	public ListView listView;
	/**
	 * Raised before each menu, so the first menu uses 101.
	 */
	public int dialogId = 100;
	public static myPredzakazActivity instance;

	/**
	 * Rebuilt for each menu; maps each button action id, written as a string from "114" up, to its
	 * button key.
	 */
	public JSONObject menuActions   			= new JSONObject();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (OsmandApplication) getApplication();
		this.setContentView(R.layout.basket_layout);
		listView = (ListView) this.findViewById(R.id.listPredz);
		listView.setVisibility(View.GONE);
		myPredzakazActivity.instance = this;
		try {
			this.orderStore = this.app.getPredzDao();

			emptyView = (TextView) this.findViewById(R.id.emptyPredz);
			emptyView.setVisibility(View.VISIBLE);
			refreshList();
		} catch (Exception e) {
			 app.logError(e);
		
		}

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
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The activity manages the cursor across its lifecycle. The columns messanger, date and
	 * description fill the three text views of each row. The empty view is hidden only when rows
	 * exist.
	 */
	public void refreshList() {
		try {
			if (this.orderStore != null) {
				this.cursor = this.orderStore.queryAll();
				this.startManagingCursor(cursor);
				String[] column = new String[] { "messanger", "date", "description" };
			
				int[] to = new int[] { R.id.hystorytext1, R.id.hystorytext2,R.id.hystorytext3};
				SimpleCursorAdapter adapter = new OrderCursorAdapter( this, R.layout.my_predz_item, this.cursor, column, to,this.app,myPredzakazActivity.instance);

				if (!adapter.isEmpty()) {
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent,
							View view,
							int position,
							long id) {
						showOrderMenu(myPredzakazActivity.this, position, id);
					}

				});
				listView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);

				// Saving and restoring the list state around setAdapter keeps the scroll position
				// across a refresh.
				Parcelable state = listView.onSaveInstanceState();
				listView.setAdapter(adapter);
				listView.onRestoreInstanceState(state);
				
			}
		} catch (Exception e) {
			 app.logError(e);

		}
	}

	public static void showOrderMenu(final myPredzakazActivity actionClass, final int position, final long id) {

        OsmandApplication app = actionClass.app;

    	try {
            Resources resources = actionClass.getResources();

            actionClass.menuActions = new JSONObject();
            actionClass.dialogId = actionClass.dialogId + 1;
			
			actionClass.actionMenu = new ActionMenu2(myPredzakazActivity.instance,actionClass.dialogId);
			
			String lGorodText="";
			String lSostavStr="";
			
			Cursor cur;
			try {
				// Missing or unreadable data leaves both strings empty, so the menu falls back to
				// the delete entry.
				cur = actionClass.app.getPredzDao().queryById(id);
				if (cur != null) {
					lGorodText=cur.getString(4);				
					lSostavStr=cur.getString(6);
					cur.close();
				}
			} catch (Exception e) {
				app.logError(e);
			}
            
			
            // The delete entry is offered only when column 6 is empty.
            if( lSostavStr.equals("")) {
                String item     = app.getStr(R.string.menu_delcurrent);
                int icon        = R.drawable.ic_delete_forever_white_36dp;
                int actionId    = 200;

                actionClass.actionMenu.addAction( resources, item, icon, actionId );
            }

        	// The map entry appears only when column 4 equals "self".
        	if(  lGorodText.equals( "self" )) {
                String item     = app.getStr( R.string.menu_see_on_map );
                int    icon     = R.drawable.ic_streetview_white_36dp;
                int    actionId = 110;
        		
                actionClass.actionMenu.addAction( resources, item, icon, actionId );
        		
        	}

            // For a JSON object in column 6, a navigation entry is added only when "p_kuda_ehat"
            // contains a comma, and a contents entry is always added. Then each key of "button"
            // gets an entry with an id from 114 upward, so keys a and b give 114→a and 115→b, in
            // the order the keys iterate.
            if( !lSostavStr.equals( "" ))
                if( lSostavStr.startsWith( "{" )) {

                    JSONObject  jsonObj         = new JSONObject( lSostavStr );
                    // "button" holds a JSON string that is parsed again; if it is missing, the
                    // exception is logged and no dialog is shown.
                    JSONObject  jsonObjButton   = new JSONObject( jsonObj.getString( "button" ));
                    int 		commandNumber	= 114;

                    if( app.getJsonString( jsonObj, "p_kuda_ehat" ).contains( "," ))
                    {	
                            String item     = app.getStr( R.string.navigation );
                            int    icon     = R.drawable.navigation;
                            int    actionId = 112;

                            actionClass.actionMenu.addAction( resources, item, icon, actionId );
                    }    

                        {
                            String item     = app.getStr( R.string.sostav );
                            int    icon     = R.drawable.list;
                            int    actionId = 113;
                            
                            actionClass.actionMenu.addAction( resources, item, icon, actionId );
                        }

                    for (Iterator iter = jsonObjButton.keys(); iter.hasNext();) {
                        String content = (String) iter.next();

                        actionClass.menuActions.put( String.valueOf(commandNumber), content );

                        {
                            String item     = content;
                            int    icon     = R.drawable.command;

                            actionClass.actionMenu.addAction( resources, item, icon, commandNumber );

                        }
                        commandNumber = commandNumber + 1;

                    }
                }

            // The listener gets the row position and record id; showDialog with the new id leads
            // to onCreateDialog.
            actionClass.actionMenu.actionListener = new ActionMenuListener(actionClass,position,id);
			actionClass.showDialog(actionClass.dialogId);
            
    	}catch(Exception e){
	    	app.logError(e);		
       }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.app.handleMenuItem(item);
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item 101 reads columns 4 and 5 of the record. If column 5 equals the literal below, the
		// semicolon form of the delete command is sent; otherwise the colon form is used, so id 7
		// with column 4 "42" gives "05:del:7:42".
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Switch on the ID of the item, to get what the user selected.
		
		switch (item.getItemId()) {
		case 101:
			try {
				Cursor cur=this.app.getPredzDao().queryById(info.id);
				String str_id=cur.getString(4);
				String lGorodText=cur.getString(5);
				cur.close();
				if (lGorodText.equals("Мост"))
				 this.app.sendCommand("05:_del_mejgorod;"+ info.id+";"+str_id);
				else 
				 this.app.sendCommand("05:del:"+info.id+":"+str_id);							
				
				app.handleMenuItem(item);
			} catch (Exception e) {
				app.logError( e);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 101, 0,    R.string.menu_delcurrent);

	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication)newBase.getApplicationContext()).wrapContext(newBase));
	}

    @Override
    public void onBackPressed() {
        // Back navigation is handed to the application instead of only finishing this activity.
        this.app.goBack();
    }
		
   @Override
   public Dialog onCreateDialog( int id ) {

       if( id == dialogId )
           return( actionMenu.createDialog() );

       return( super.onCreateDialog( id ));
   }

}
