/*
 * Helper for mypredz.db at version 1. onUpgrade drops the table and builds it again, so raising
 * the version deletes every stored pre-order.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the driver's own pre-orders (PredzDao): table mypredz, one row per pre-order.
 * mtime is the pickup time in ms, so that queryAll can sort by it as a number.
 */
public class PredzDbHelper extends SQLiteOpenHelper {

    public PredzDbHelper(Context context) {
        super(context, "mypredz.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is an integer primary key without autoincrement, so SQLite may reuse the id of a
        // deleted highest row; an explicit _id is stored as given.
        db.execSQL("create table mypredz (_id integer primary key, messanger text, date text, description text,"
                + " firma text, mtime integer, most text, dostavka text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists mypredz");
        onCreate(db);
    }
}
