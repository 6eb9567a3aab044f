/*
 * Opens the writable database once in the constructor and keeps it in db for every query. Building
 * an instance can therefore touch the disk, and it creates the table on first use.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The debug log the debug screen lists: table "debug" (_id, messanger, date, description).
 */
public class DebugDatabase extends SQLiteOpenHelper {
    public SQLiteDatabase db;

    public DebugDatabase(Context context) {
        super(context, "debug.db", null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE debug (_id INTEGER PRIMARY KEY AUTOINCREMENT, messanger TEXT, date TEXT, description TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Newest rows first. */
    public Cursor query() {
        // Returns a live cursor, which the caller has to close.
        return db.query("debug", new String[]{"_id", "messanger", "date", "description"}, null, null, null, null, "_id DESC");
    }

    public boolean deleteAll() {
        // True only when at least one row was removed, so an empty table gives false.
        return db.delete("debug", null, null) > 0;
    }
}
