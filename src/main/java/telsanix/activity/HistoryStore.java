package telsanix.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The history the history screen lists, the driver's messages and actions (OsmandApplication.logAction):
 * table "todo" (_id, messanger, date, description).
 */
public class HistoryStore extends SQLiteOpenHelper {
    public SQLiteDatabase database;

    public HistoryStore(Context context) {
        super(context, "history.db", null, 1);
        // On first use this call runs onCreate to make the table, and the handle then stays open
        // for the helper's lifetime.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT, messanger TEXT, date TEXT, description TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Newest records first. */
    public Cursor fetchAll() {
        return database.query("todo", new String[]{"_id", "messanger", "date", "description"}, null, null, null, null, "_id DESC");
    }
}
