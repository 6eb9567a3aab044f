package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ZoneDatabase {

	public SQLiteDatabase database;
	public ZoneDbHelper dbHelper;
	public Context context;


	/**
	 * Stores the context; the database is opened by open()
	 * 
	 * @param c - Context
	 */
	public ZoneDatabase(Context c) {
		context = c;
	}

	  /**
	   * open() must run first or database is null. Both firm and date must match, and rows come
	   * back oldest date first.
	   */
	  public Cursor queryByFirmAndDate(String firm,String date){
			Cursor c =	database.query("zones", new String[] { "_id", "namefirm", "date", "zones", "zones" }, "namefirm=? and date=?", new String[] { firm, date }, null, null, "date ASC");
			return c;
	  }

	/**
	 * Creates a new ZoneDbHelper and opens the database in writable mode
	 * 
	 * @return this object to perform Database operaions
	 */
	public ZoneDatabase open() {
		// Every call creates a new helper and reopens the database in writable mode.
		dbHelper = new ZoneDbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}


	/** 
	 * 
	 * @param firm - firm name whose rows are deleted
	 * @return boolean value 
	 * 	true if at least one row was deleted
	 * 	false if nothing was deleted
	 */
	public boolean deleteByFirm(String firm) {    	
		// delete returns the number of rows removed; zero means no row had that firm.
		int iii= database.delete("zones", "namefirm=?", new String[] { firm }) ;
		return iii > 0  ;
	}

}
