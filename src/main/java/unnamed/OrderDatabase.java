/*
 * Reads and updates rows of the SQLite table "phone", which has an _id column and fifteen columns
 * phone1 through phone15. open creates the helper and a writable database, and it must run before
 * queryAll or updatePhone, because db stays null until then and those calls would throw
 * NullPointerException. updatePhone uses buildValues to map its fifteen arguments onto the columns
 * in order.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 封装 phone 表的 SQLite 查询与更新操作。
 */
public class OrderDatabase {

    public Context context;
    public OrderDatabaseHelper dbHelper;
    public SQLiteDatabase db;

    /**
     * Only stores the context; no database work happens until open.
     */
    public OrderDatabase(Context context) {
        this.context = context;
    }

    /**
     * 打开数据库
     */
    public OrderDatabase open() {
        dbHelper = new OrderDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        // Returning this lets open be chained with a query, as in new
        // OrderDatabase(ctx).open().queryAll().
        return this;
    }

    /**
     * 构造ContentValues
     */
    public final ContentValues buildValues(String phone1, String phone2, String phone3,
            String phone4, String phone5, String phone6, String phone7, String phone8,
            String phone9, String phone10, String phone11, String phone12, String phone13,
            String phone14, String phone15) {
        // Keys must match the phone table's column names exactly.
        ContentValues values = new ContentValues();
        // A null argument goes in as a null value, so an update sets that column to SQL NULL
        // rather than leaving it unchanged.
        values.put("phone1", phone1);
        values.put("phone2", phone2);
        values.put("phone3", phone3);
        values.put("phone4", phone4);
        values.put("phone5", phone5);
        values.put("phone6", phone6);
        values.put("phone7", phone7);
        values.put("phone8", phone8);
        values.put("phone9", phone9);
        values.put("phone10", phone10);
        values.put("phone11", phone11);
        values.put("phone12", phone12);
        values.put("phone13", phone13);
        values.put("phone14", phone14);
        values.put("phone15", phone15);
        return values;
    }

    /**
     * 查询所有记录
     */
    public Cursor queryAll() {
        // The cursor lists rows from highest _id to lowest; the caller owns it and must close it.
        return db.query(
                "phone",
                new String[]{
                        "_id",
                        "phone1",
                        "phone2",
                        "phone3",
                        "phone4",
                        "phone5",
                        "phone6",
                        "phone7",
                        "phone8",
                        "phone9",
                        "phone10",
                        "phone11",
                        "phone12",
                        "phone13",
                        "phone14",
                        "phone15"
                },
                null, null, null, null,
                "_id DESC"
        );
    }

    /**
     * 更新指定id的记录
     */
    public boolean updatePhone(long id, String phone1, String phone2, String phone3,
            String phone4, String phone5, String phone6, String phone7, String phone8,
            String phone9, String phone10, String phone11, String phone12, String phone13,
            String phone14, String phone15) {
        ContentValues values = buildValues(phone1, phone2, phone3, phone4, phone5,
                phone6, phone7, phone8, phone9, phone10, phone11, phone12,
                phone13, phone14, phone15);
        // The selection joins "_id=" with the id and passes no bind arguments, so an id of 42
        // targets only the row whose _id is 42.
        int rowsAffected = db.update(
                "phone",
                values,
                StringUtils.concat("_id=", id),
                null
        );
        // Returns false when no row has the given id, since nothing was updated.
        return rowsAffected > 0;
    }
}
