/*
 * Stores byte arrays keyed by a long in a single SQLite table named cache, which is created on the
 * first open. save writes through the writable database, and load reads back one blob, or null.
 */
package ru.yandex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDatabaseHelper extends SQLiteOpenHelper {

    public CacheDatabaseHelper(Context context) {
        super(context, "cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder create = new StringBuilder()
                .append("CREATE TABLE cache (")
                .append(CacheColumn.ID).append(" LONG PRIMARY KEY,")
                .append(CacheColumn.CACHE).append(" BLOB")
                .append(");");
        db.execSQL(create.toString());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public void save(long key, byte[] value) {
        SQLiteDatabase db = getWritableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, "cache");        
        int size = value.length;
        if (!(numRows > 5000)) {
        } else {
            // Once the table holds more than 5000 rows, up to 1000 rows are removed before the
            // write to bound its size.
            db.execSQL("delete from cache where _id in (select _id from cache LIMIT 1000)");
        }
        ContentValues cv = new ContentValues();
        cv.put(CacheColumn.ID.toString(), key);
        cv.put(CacheColumn.CACHE.toString(), value);
        // Removing any row with this key first keeps the primary key unique, so the insert
        // replaces the old value instead of failing.
        db.delete("cache", CacheColumn.ID + " = ?", new String[]{ Long.toString(key)});
        db.insert("cache", null, cv);
    }

    public byte[] load(long key) {
        SQLiteDatabase db = getReadableDatabase();
        byte[] bytes = null;
        Cursor c = db.query("cache", new String[] { CacheColumn.CACHE.toString() }, CacheColumn.ID + " = ?", new String[]{Long.toString(key)}, null, null, null);
        try {
            // Only the first matching row is read, and no match leaves bytes null.
            if (c.moveToNext()) {
                bytes =  c.getBlob(c.getColumnIndex(CacheColumn.CACHE.toString()));
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path. A read failure is swallowed and the method
            // returns null.
            c.close();
        }
        String message = " read " + bytes;        
        return bytes;
    }
}
