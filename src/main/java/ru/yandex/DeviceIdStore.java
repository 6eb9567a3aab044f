/*
 * Reads and writes a device id through content providers. readFromProvider queries another
 * provider's "/device_id" path built from its authority and takes the first non-empty value from
 * any row. readDeviceId queries DeviceIdProvider's URI and looks at the first row only.
 * saveDeviceId calls readDeviceId and inserts only when that returns null, so a stored id is never
 * replaced. Exceptions are caught in each method, giving null or no write.
 */
package ru.yandex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import ru.yandex.core.device.id.DeviceIdProvider;

public class DeviceIdStore {

	public static String readFromProvider(ContentResolver cr, ProviderInfo pi) {
		Cursor c = null;
		String result = null;
		try {
			Uri uri =  Uri.parse("content://" + pi.authority + "/device_id");
			String url = "pi.authority='" + pi.authority + "' uri='" + uri +"'";
			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				// first non-empty device id wins
				while (c.moveToNext()) {
					// Rows with a null or empty id are skipped, so a later row can still supply
					// the result.
					String deviceId = c.getString(c.getColumnIndex("device_id"));
					if (deviceId != null && deviceId.length() > 0) {
						result = deviceId;
						break;
					}
				}
			}
		} catch (Exception e) {
			String packageName = pi.packageName;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	public static String readDeviceId(Context context) {
		ContentResolver r = context.getContentResolver();
		String id = null;
		Cursor cursor = null;
		try {
			cursor = r.query(DeviceIdProvider.getContentUri(), null, null, null, null);
			if (cursor != null) {
				// only the first row is considered
				if (cursor.moveToNext()) {
					String value = cursor
							.getString(cursor.getColumnIndex("device_id"));
					if (value != null && value.length() > 0) {
						id = value;
					}
				}
			}
		} catch (Exception e) {
			String error = "fail to read device_id info from " + DeviceIdProvider.getContentUri();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}
	
	public static void saveDeviceId(Context context, String deviceId) {
		ContentResolver r = context.getContentResolver();
		try {
			String device_id = readDeviceId(context);
			// Null here covers both "nothing stored" and "read threw", so an insert is also
			// attempted after a failed read.
			if (device_id == null) {
				ContentValues values = new ContentValues();
				values.put("device_id", deviceId);
				r.insert(DeviceIdProvider.getContentUri(), values);
			}
		} catch (Exception e) {
			String error = "error while update " + DeviceIdProvider.getContentUri();
		}
	}
}
