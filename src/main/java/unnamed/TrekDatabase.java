package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The GPS track kept on the phone until TrekUploader sends it: one row per point with the order
 * id, the time, the point "lon,lat" and the track line; columns 1 to 4 make the uploaded
 * "id;time;point;line" rows.
 */
public class TrekDatabase extends SQLiteOpenHelper {

	public TrekDatabase(Context context) {
		super(context, "trek.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table trek (_id integer primary key autoincrement, id_order text, date text, point text, line text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addTrek(String orderId, String date, String point, String line) {
		ContentValues values = new ContentValues();
		values.put("id_order", orderId);
		values.put("date", date);
		values.put("point", point);
		values.put("line", line);
		getWritableDatabase().insert("trek", null, values);
	}

	/** Oldest point first. */
	public Cursor queryTreks() {
		return getReadableDatabase().query("trek", new String[] { "_id", "id_order", "date", "point", "line" }, null, null, null, null, "_id ASC");
	}

	public void clearTreks() {
		getWritableDatabase().delete("trek", null, null);
	}
}
