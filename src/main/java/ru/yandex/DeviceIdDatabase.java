/*
 * Singleton SQLiteOpenHelper for a version-1 database file "device_id.db" with one table of device
 * id strings. getInstance must run first: until then getDatabase returns null. After that,
 * getDatabase opens the writable database on its first call and hands the same handle to every
 * later caller.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceIdDatabase extends SQLiteOpenHelper {

	public static DeviceIdDatabase instance;
	
	public SQLiteDatabase writableDb;
	public SQLiteDatabase readableDb;

	public DeviceIdDatabase(Context context) {
		super(context, "device_id.db", null, 1);
	}

	synchronized static public DeviceIdDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIdDatabase(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE constraint makes inserting an id string that is already stored fail instead
		// of adding a second row.
		db.execSQL("CREATE TABLE device_id (_id INTEGER PRIMARY KEY,device_id TEXT UNIQUE);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	static public SQLiteDatabase getDatabase() {
		if (instance == null) {
			return null;
		}
		if (instance.writableDb == null) {
			// The handle is cached in writableDb, so getWritableDatabase runs once per instance.
			instance.writableDb = instance.getWritableDatabase();
			instance.writableDb.setLockingEnabled(false);
		}
		return instance.writableDb;
	}

}
