/*
 * Singleton SQLiteOpenHelper with the same file name, version and device_id table as
 * DeviceIdDatabase. Callers create the instance with getInstance before anything else, because
 * getDatabase returns null until then. From then on, getDatabase lazily opens one writable handle,
 * stores it in writableDb and returns that same handle each time.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceIdHelper extends SQLiteOpenHelper {

	public static DeviceIdHelper instance;
	
	public SQLiteDatabase writableDb;
	public SQLiteDatabase readableDb;

	public DeviceIdHelper(Context context) {
		super(context, "device_id.db", null, 1);
	}

	synchronized static public DeviceIdHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIdHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A repeated device_id value is rejected by the UNIQUE column.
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
			instance.writableDb = instance.getWritableDatabase();
			instance.writableDb.setLockingEnabled(false);
		}
		return instance.writableDb;
	}

}
