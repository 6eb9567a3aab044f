package ru.yandex.core.device.id;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.yandex.DeviceIdHelper;

/**
 * Stand-in for Yandex MapKit's device id provider: the "device_id" table of ru.yandex.DeviceIdHelper
 * shared between apps that use the kit.
 */
public class DeviceIdProvider extends ContentProvider {
    public static final String AUTHORITY = "ru.yandex.core.device.id";

    public static Uri getContentUri() {
        return Uri.parse("content://" + AUTHORITY + "/device_id");
    }

    @Override
    public boolean onCreate() {
        DeviceIdHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return DeviceIdHelper.getDatabase().query("device_id", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/device_id";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = DeviceIdHelper.getDatabase().insertWithOnConflict("device_id", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return Uri.withAppendedPath(getContentUri(), String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return DeviceIdHelper.getDatabase().delete("device_id", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return DeviceIdHelper.getDatabase().update("device_id", values, selection, selectionArgs);
    }
}
