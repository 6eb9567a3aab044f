package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Track lines of metered trips kept while they could not be sent live (table "trek": _id,
 * id_order, date, point, data); TrekUploader posts them as columns 1-4 and clears those it sent.
 */
public class TrekDatabase extends SQLiteOpenHelper {

    public TrekDatabase(Context context) {
        this(context, "trek.db");
    }

    public TrekDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE trek (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_order TEXT, date TEXT, point TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertTrek(String orderId, String date, String point, String data) {
        ContentValues values = new ContentValues();
        values.put("id_order", orderId);
        values.put("date", date);
        values.put("point", point);
        values.put("data", data);
        return getWritableDatabase().insert("trek", null, values);
    }

    public Cursor queryTreks() {
        return getReadableDatabase().query("trek", null, null, null, null, null, "_id");
    }

    /** The rows up to lastId go; rows stored after them stay. */
    public void clearTreks(long lastId) {
        getWritableDatabase().delete("trek", "_id <= ?", new String[]{String.valueOf(lastId)});
    }

    /** The meter was reset: the lines of its store go; false when the table could not be cleared. */
    public boolean deleteAll() {
        try {
            clearTreks(Long.MAX_VALUE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
