// Stand-in for Firebase datatransport's SchemaManager (obfuscated name): the event database.
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Schema manager of datatransport (obfuscated name): the event database. */
public final class y00 extends SQLiteOpenHelper {
  public y00(Context context, String name, int version) {
    super(context, name, null, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL,"
        + " transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB NOT NULL,"
        + " num_attempts INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any upgrade drops the stored events here, whereas datatransport's SchemaManager migrates its
    // tables version by version.
    db.execSQL("DROP TABLE IF EXISTS events");
    onCreate(db);
  }
}
