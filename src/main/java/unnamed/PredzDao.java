/*
 * Reads and writes the mypredz table: an _id key plus seven text columns. open() must run before
 * any other method, because it creates the helper and the writable database that every query and
 * change uses, and until then database is null. Deletes and updates report whether at least one
 * row was affected.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PredzDao {
    public PredzDbHelper helper;
    public SQLiteDatabase database;

    public Context context;

    public PredzDao(Context context) {
        this.context = context;
    }

    /**
     * The caller's id is written to _id, so insert sets the key explicitly and update rewrites _id
     * with the same rowId.
     */
    public final ContentValues toContentValues(long id, String messanger, String date, String description, String firma, String mtime, String most, String dostavka) {

        ContentValues values = new ContentValues();
        values.put("_id", id);

        values.put("messanger", messanger);
        values.put("date", date);
        values.put("description", description);
        values.put("firma", firma);
        values.put("mtime", mtime);
        values.put("most", most);
        values.put("dostavka", dostavka);

        return values;
    }

    public PredzDao open() {
        helper = new PredzDbHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public boolean deleteById(long rowId) {
        // The long id is placed in the clause text, so selectionArgs is null.
        String where = "_id=" + rowId;
        return database.delete("mypredz", where, null) > 0;
    }

    public long insert(long rowId, String messanger, String date, String description, String firma, String mtime, String most, String dostavka) {
        ContentValues values = toContentValues(rowId, messanger, date, description, firma, mtime, most, dostavka);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure such as a duplicate _id.
        return database.insert("mypredz", null, values);
    }

    public boolean deleteAll() {
        // A null WHERE clause removes every row; the result is false when the table was already
        // empty.
        return database.delete("mypredz", null, null) > 0;
    }


    public Cursor queryAll() {
        // Rows come back in ascending mtime order.
        Cursor c = database.query("mypredz",
                new String[]{"_id", "messanger", "date", "description", "firma", "mtime", "most", "dostavka"},
                null, null, null, null, "mtime ASC");

        return c;
    }

    public Cursor queryById(long rowId) {
        // A distinct query whose projection leaves out mtime, unlike queryAll.
        Cursor c = database.query(true, "mypredz", new String[]{"_id", "messanger", "date", "description", "firma", "most", "dostavka"},
                "_id=" + rowId, null, null, null,  null, null);
        if (c != null) {
            // Positions on the first row so callers can read columns at once; moveToFirst returns
            // false when no row matches.
            c.moveToFirst();
        }
        return c;
    }

    public boolean update(long rowId, String messanger, String date, String description, String firma, String mtime, String most, String dostavka) {
        ContentValues values = toContentValues(rowId, messanger, date, description, firma, mtime, most, dostavka);

        String where = "_id=" + rowId;
        // Compares the affected-row count with zero, so an unknown id gives false.
        return database.update("mypredz", values, where, null) > 0;
    }

}
