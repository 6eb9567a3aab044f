/*
 * Lists the rows of the application's debug database in a ListView, showing the messanger, date
 * and description columns, and lets a long press delete the chosen row or every row. The cursor
 * from debugDatabase.query() is handed to the activity to manage and is requeried after each
 * deletion so the list shows the change.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import unnamed.DebugDatabase;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class DebugActivity extends Activity {
	public static DebugActivity instance = null;

	public OsmandApplication app;

	public DebugDatabase debugDatabase;

	/**
	 * Stays null unless onCreate gets a cursor; the context-menu actions call requery on it.
	 */
	public Cursor cursor = null;
	public TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.debuglayout);
		DebugActivity.instance = this;

		app = (OsmandApplication) getApplication();
		debugDatabase = app.getDebugDatabase();

		emptyView = (TextView) this.findViewById(R.id.emptyDebug);
		try {

			// With no database or no cursor, the list gets no adapter and the empty view keeps its
			// layout text.
			if (debugDatabase != null) {

				cursor = debugDatabase.query();
				if (cursor != null) {
					this.startManagingCursor(cursor);
					String[] from = new String[] { "messanger", "date", "description" };
					int[] to = new int[] { R.id.debugtext1, R.id.debugtext2, R.id.debugtext3 };

					SimpleCursorAdapter notes = new SimpleCursorAdapter(this, R.layout.debugitem, cursor, from, to);

					final ListView lv = (ListView) this.findViewById(R.id.listDebug);

					// The list's saved state is captured before the adapter is set and restored
					// after, so the view state it carries is reapplied.
					Parcelable state = lv.onSaveInstanceState();

					// The empty message is blanked only when the adapter has rows.
					if(!notes.isEmpty() && emptyView != null){
						emptyView.setText("");
					}

					lv.setAdapter(notes);
					this.registerForContextMenu(lv);
					lv.onRestoreInstanceState(state);
				}
			}
		} catch (Exception e) {
			String err = "Exception fillData " + e;
		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		OsmandApplication application = (OsmandApplication) newBase.getApplicationContext();
		Context wr = application.wrapContext(newBase);
		super.attachBaseContext(wr);
	}

	@Override
	public void onBackPressed() {
		// Back exits through the application instead of only closing this screen.
		app.exitApp();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item 2 deletes the long-pressed row by its _id, which the cursor adapter supplies as
		// info.id, and item -1 clears the whole table.
		if (item.getItemId() == 2) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			debugDatabase.db.delete("debug", "_id=?", new String[]{String.valueOf(info.id)});

		} else {
			if (item.getItemId() == -1) {

				debugDatabase.deleteAll();
			} else {
				return super.onContextItemSelected(item);
			}

		}

		cursor.requery();

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// These ids must match the ones checked in onContextItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_delcurrent);
		menu.add(Menu.NONE, -1, Menu.NONE, R.string.menu_deleteAll);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

}
