/*
 * Schema helper for phone.db at version 1. onCreate builds the table; onUpgrade drops it and
 * builds it again, so any version increase erases the stored numbers.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The phone table: the numbers of the phone buttons ("knopka_phone:") and the driver's card. */
public class OrderDatabaseHelper extends SQLiteOpenHelper {

    public OrderDatabaseHelper(Context context) {
        super(context, "phone.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder columns = new StringBuilder("_id integer primary key autoincrement");
        // Makes columns phone1 to phone15, all text, after the autoincrement _id.
        for (int i = 1; i <= 15; i++) {
            columns.append(", phone").append(i).append(" text");
        }
        db.execSQL("create table phone (" + columns + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists phone");
        onCreate(db);
    }
}
