/*
 * Opens a one-table SQLite database, version 1, whose rows hold a firm name, a date and a zones
 * text; any version change drops the table and creates it again empty, so every kept row is lost.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The price zones kept per firm and date ("md5zone:"), so a known set is not downloaded again. */
public class ZoneDbHelper extends SQLiteOpenHelper {

    public ZoneDbHelper(Context context) {
        super(context, "zones.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table zones (_id integer primary key autoincrement, namefirm text, date text, zones text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists zones");
        onCreate(db);
    }
}
