package telsanix.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import sidemenu.SidemenuSampleActivity;

import unnamed.ActivityCallbacks;
import unnamed.BaseActivity;
import unnamed.GeoPoint2;
import unnamed.ItemTapListener;
import unnamed.LocationOverlay;
import unnamed.MapMarker;
import unnamed.MapOverlayManager;
import unnamed.MarkerOverlay;
import unnamed.OkClickListener2;
import unnamed.PassBottomDialogFragment2;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity
		implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, ActivityCallbacks {

	public static Worksheet instance;
	public LocationOverlay myLocationOverlay;
	public float heading;
	public TextView logView;
	public TextView addressText;
	public OsmandApplication osmandApplication;
	public PassBottomDialogFragment2 addOrderFragment;
	public TimerTask timerTask;
	public Dialog dialog;
	public TextView titleView;
	public Timer myTimer;
	public TimerTask counterTimerTask;
	public TimerTask gpsTimerTask;
	public LinearLayout llInformationOrderLayout;
	public String statusText;
	public DatePickerDialog datePickerDialog;
	public TimePickerDialog timePickerDialog;
	public SharedPreferences prefs;
	public MapView mapView;
	public MapOverlayManager clientMarker;
	public Handler handler = new Handler();
	public boolean dialogShown = false;
	public int counter = 0;
	public AlertDialog alert = null;
	public int selectedIndex = 0;
	public String pathAppDefaultMain = "";
	public int KOD_START_KEMERA_FOTO_POSADKA_NEW = 1888;
	public float latitude = 0;
	public ArrayList<MapMarker> orderMarkers = new ArrayList<MapMarker>();
	public int overlayIndex = -1;


	public void showOrderConfirm(String title, String body, final String cost) {
		try {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yesString = osmandApplication.getResString(R.string.yes);
			String noString = osmandApplication.getResString(R.string.no);

			builder.setTitle(title)
					.setMessage(body)
					.setCancelable(false)
					.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {


								// A running waiting period is closed before pricing, so the free
								// waiting minutes from "prostoi_t_free" are counted in the totals
								// below.
								if (osmandApplication.taximeter.waitingStart != 0) {
									int time = osmandApplication.getIntSetting("prostoi_t_free");
									osmandApplication.taximeter.updateWaiting(true, time);
								}


								// Modes 0 and 1 build the same report. Only mode 0 passes cena
								// directly; mode 1 wraps it in String.valueOf, which has the same
								// result for a String. Any other mode sends nothing but still
								// clears the order panel.
								if (osmandApplication.taximeterMode == 0) {
									double sum = osmandApplication.calculatePrice(false, true);
									String cena = String.valueOf(osmandApplication.roundPrice(sum));
									String priceForDriver = "0";

									// The driver price stays "0" unless a separate driver
									// taximeter exists.
									if (osmandApplication.taximeter.driverTaximeter != null) {
										sum = osmandApplication.taximeter.driverTaximeter.computePrice(false, true);
										priceForDriver = String.valueOf(osmandApplication.roundPrice(sum));
									}

									// The report is "01:" followed by cost=cena, then ";key=value"
									// pairs. Most values are rounded to whole numbers. p_sms and
									// cena_s_uchetom_bespl are sent unrounded. time_t uses integer
									// division, so 59999 ms becomes 59.
									String s = "01:" + cost + "=" + cena;
									s += ";S_=" + Math.round(osmandApplication.distance);
									// The trip duration is kept in milliseconds. For example,
									// 90500 ms is sent as t_=91.
									s += ";t_=" + Math.round(osmandApplication.tripDurationMs / 1000d);
									s += ";ps=" + Math.round(osmandApplication.psValue);
									s += ";pt=" + Math.round(osmandApplication.ptValue);
									s += ";pp=" + Math.round(osmandApplication.ppValue);
									s += ";p_sms=" + (osmandApplication.pSmsValue);
									s += ";pn=" + Math.round(osmandApplication.pnValue);
									s += ";r=" + Math.round(osmandApplication.rValue);
									s += ";s_mg=" + Math.round(osmandApplication.taximeter.intercitySum);
									s += ";za_zonu=" + Math.round(osmandApplication.zoneSurcharge);
									s += ";id_order=" + osmandApplication.getSetting("id_order_tek");
									s += ";cena_s_uchetom_bespl=" + osmandApplication.calculatePrice(true,true);
									s += ";time_t=" + osmandApplication.taximeter.elapsedTime / 1000;
									s += ";price_for_driver=" + priceForDriver;
									s += ";promo_skidka=" + String.valueOf(osmandApplication.promoDiscount);
									s += ";" + osmandApplication.paramsSerializer.serialize();


									// The report is stored before the dialog is shown, so it
									// exists even if the dialog fails.
									osmandApplication.putSetting("command_buffer", s);

									// Split on "#", this gives three items: the total line, an OK
									// button entry with sound 0, and "60000:next zakaz".
									String s_="итого: " + cena + "#"
											+ "OK:next zakaz;sound:0#"
											+ "60000"
											+ ":next zakaz";


									osmandApplication.putSetting("taxometr_tochka", "true");
									osmandApplication.showCommandDialog(cena, s_.split("#"));



								} else if (osmandApplication.taximeterMode == 1) {
									double sum = osmandApplication.calculatePrice(false, true);
									String cena = String.valueOf(osmandApplication.roundPrice(sum));
									String priceForDriver = "0";

									if (osmandApplication.taximeter.driverTaximeter != null) {
										sum = osmandApplication.taximeter.driverTaximeter.computePrice(false, true);
										priceForDriver = String.valueOf(osmandApplication.roundPrice(sum));
									}

									String s = "01:" + cost + "=" + cena;
									s += ";S_=" + Math.round(osmandApplication.distance);
									s += ";t_=" + Math.round(osmandApplication.tripDurationMs / 1000d);
									s += ";ps=" + Math.round(osmandApplication.psValue);
									s += ";pt=" + Math.round(osmandApplication.ptValue);
									s += ";pp=" + Math.round(osmandApplication.ppValue);
									s += ";p_sms=" + (osmandApplication.pSmsValue);
									s += ";pn=" + Math.round(osmandApplication.pnValue);
									s += ";r=" + Math.round(osmandApplication.rValue);
									s += ";s_mg=" + Math.round(osmandApplication.taximeter.intercitySum);
									s += ";za_zonu=" + Math.round(osmandApplication.zoneSurcharge);
									s += ";id_order=" + osmandApplication.getSetting("id_order_tek");
									s += ";cena_s_uchetom_bespl=" + osmandApplication.calculatePrice(true,true);
									s += ";time_t=" + osmandApplication.taximeter.elapsedTime / 1000;
									s += ";price_for_driver=" + priceForDriver;
									s += ";promo_skidka=" + String.valueOf(osmandApplication.promoDiscount);
									s += ";" + osmandApplication.paramsSerializer.serialize();


									osmandApplication.putSetting("command_buffer", s);

									String s_="итого: " + cena + "#"
											+ "OK:next zakaz;sound:0#"
											+ "60000"
											+ ":next zakaz";


									osmandApplication.putSetting("taxometr_tochka", "true");
									osmandApplication.showCommandDialog(String.valueOf(cena), s_.split("#"));



								}
								// The order panel is cleared only after the report is stored. An
								// exception above skips this and leaves the panel as it was.
								addressText.setText("");
								titleView.setText("");
								titleView.setTextColor(-1);
								llInformationOrderLayout.setVisibility(View.GONE);
							} catch (Exception ex) {
								osmandApplication.logError(ex);
							}
						}
					})
					.setNegativeButton(noString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.setInverseBackgroundForced(true);
			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			osmandApplication.logError(ex);
		}
	}

	public void updateNavigationIcon(MapView view) {
		if (view != null) {
			Bitmap bitmap = ((BitmapDrawable) view.getContext().getResources()
					.getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();
			// The night map uses the white arrow. The same bitmap serves as both direction and
			// idle icon.
			if (osmandApplication.getSetting("map_view_mode").equals("night_map")) {
				bitmap = ((BitmapDrawable) view.getContext().getResources()
						.getDrawable(R.drawable.round_navigation_white_48)).getBitmap();
			}
			LocationOverlay overlay = myLocationOverlay;
			if (overlay != null) {
				overlay.setDirectionArrow(bitmap, bitmap);
				myLocationOverlay.setPersonIcon(bitmap);
			}
		}
	}

	public void bunnonOnMapClick(View view) {
		OsmandApplication application = osmandApplication;
		SidemenuSampleActivity activity = application.sidemenuActivity;
		if (activity != null) {
			activity.showOnMap(application.currentLatitude, application.currentLongitude);
		}
	}

	public void buttonOnOrderSoundClick(View view) {
		try {
			String soundUrl = osmandApplication.getStoredValue("sound_url");
			// The literal text "null" is treated as a missing value, like null and "".
			if (soundUrl != null && !soundUrl.equals("null") && !soundUrl.equals("")) {
				Uri uri = Uri.parse("http://" + soundUrl + ".mp3");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				String message = osmandApplication.getResString(R.string.audio_file_is_missing);
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			osmandApplication.logError(ex);
		}
	}

	public void buttonSetAdressOnClick(View view) {
		// A view must be registered for a context menu before openContextMenu can show one.
		registerForContextMenu(view);
		openContextMenu(view);
	}

	public void buttonfotoOnClick(View v) {
		takePhoto(KOD_START_KEMERA_FOTO_POSADKA_NEW);
	}

	public void setOrderText(String s) {
		try {
			logView.setText(s);
			// The font size preference is stored as text. The default is 20 sp. A non-numeric
			// value throws after the text is already set, so the old size is kept.
			int miliSec = Integer.valueOf(prefs.getString(getString(R.string.pref_fontOrderDialog), "20"));
			logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, miliSec);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, miliSec);
		} catch (Exception ex) {
			osmandApplication.logError(ex);
		}

	}

	public void showBlacklistDialog(String title, String body) {
		try {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yesString = osmandApplication.getResString(R.string.yes);
			String noString = osmandApplication.getResString(R.string.no);

			builder.setTitle(title)
					.setMessage(body)
					.setCancelable(false)
					.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The blacklist command is sent only when connected. Otherwise the
							// user just gets a notice and nothing is queued.
							if (osmandApplication.isConnected()) {
								osmandApplication.sendCommand("bort_black_list_for_driver:" + osmandApplication.getSetting("id_order_tek"));
							} else {
								String title = osmandApplication.getResString(R.string.attention);
								String body = osmandApplication.getResString(R.string.connection_to_the_server_check_your_internet_connection);
								try {
									AlertDialog.Builder builder = new AlertDialog.Builder(Worksheet.this);
									String yesString = osmandApplication.getResString(R.string.ok);

									builder.setTitle(title)
											.setMessage(body)
											.setCancelable(false)
											.setPositiveButton(yesString,
													new OkClickListener2(Worksheet.this));
									builder.setInverseBackgroundForced(true);
									AlertDialog alert = builder.create();
									alert.show();
								} catch (Exception ex) {
									osmandApplication.logError(ex);
								}
							}
						}
					})
					.setNegativeButton(noString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.setInverseBackgroundForced(true);
			alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			osmandApplication.logError(ex);
		}
	}

	public void sendSmsWithStatus(String addressSms, String body, String extra) {
		try {
			String SENT = "SMS_SENT";
			String DELIVERED = "SMS_DELIVERED";


			// Both PendingIntents use request code 0. They stay distinct because their actions
			// differ. FLAG_UPDATE_CURRENT puts the latest extra into an existing one with the same
			// action.
			Intent sentIntent = new Intent(SENT);
			sentIntent.putExtra("extra_key", extra);

			Intent deliveryIntent = new Intent(DELIVERED);
			deliveryIntent.putExtra("extra_key", extra);

			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
					sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
					deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			//---when the SMS has been sent---
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					try {
						String s = "";
						String data = "";

						switch (getResultCode()) {
							case Activity.RESULT_OK:
								s = arg1.getStringExtra("extra_key");
								data = osmandApplication.getResString(R.string.sent);

								logSmsEvent(data, s);

								unregisterReceiver(this);
								Toast.makeText(getBaseContext(), "SMS " + data + " " + s,
										Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								s = arg1.getStringExtra("extra_key");
								data = "Generic failure";

								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								s = arg1.getStringExtra("extra_key");
								data = "No service";
								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								s = arg1.getStringExtra("extra_key");
								data = "Null PDU";
								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								s = arg1.getStringExtra("extra_key");
								data = "Radio off";
								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
						}
					} catch (Exception ex) {
						StringWriter errors = new StringWriter();
						ex.printStackTrace(new PrintWriter(errors));
					}
				}
			}, new IntentFilter(SENT));

			//---when the SMS has been delivered---
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					try {
						String s = "";
						String data = "";

						// Only a delivered report unregisters this receiver. Any result code other
						// than OK or CANCELED is ignored without a toast.
						if (getResultCode() == Activity.RESULT_OK) {
							s = arg1.getStringExtra("extra_key");
							data = "DELIVRD";

							logSmsEvent(data, s);

							unregisterReceiver(this);
						} else if (getResultCode() == Activity.RESULT_CANCELED) {
							s = arg1.getStringExtra("extra_key");
							data = "UNDELIV";

							logSmsEvent(data, s);
						} else {
							return;
						}

						Toast.makeText(getBaseContext(), "SMS " + data + " " + s,
								Toast.LENGTH_SHORT).show();
					} catch (Exception ex) {
						StringWriter errors = new StringWriter();
						ex.printStackTrace(new PrintWriter(errors));
					}
				}
			}, new IntentFilter(DELIVERED));

			try {
				SmsManager sms = SmsManager.getDefault();
				if (sentPI == null) sms.sendTextMessage(addressSms, null, body, sentPI, deliveredPI);
				if (deliveredPI == null) sms.sendTextMessage(addressSms, null, body, sentPI, deliveredPI);
				if (sms == null) sms.sendTextMessage(addressSms, null, body, sentPI, deliveredPI);

				// The body is split into parts, but only one sent and one delivery intent are
				// supplied, in single-element lists.
				ArrayList<String> messages = sms.divideMessage(body);
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
				sentIntents.add(sentPI);

				ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
				deliveredIntents.add(deliveredPI);
				sms.sendMultipartTextMessage(addressSms, "", messages, sentIntents, deliveredIntents);

			} catch (Exception ex) {
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				// A send failure is reported to the server together with the caller's extra value.
				logSmsEvent("sendTextMsg " + errors.toString(), extra);
			}
		} catch (Exception ex) {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			logSmsEvent(errors.toString(), extra);
		}
	}

	public void chatSKlientomOnClick(View arg0) {//начать чат с клиентом
		Intent newActivity = new Intent(this, ChatClientActivity.class);
		startActivity(newActivity);
	}

	/**
	 * The camera flag and the orientation lock are set before any storage check. They stay set
	 * even when no camera is launched.
	 */
	public void takePhoto(int KOD_START_KEMERA_FOTO_POSADKA_NEW_) {
		try {
			osmandApplication.cameraStarted = true;
			lockOrientation();

			String photoName_ = buildPhotoFileName("foto");

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


			// The camera is started only if there is free storage. The target file URI is kept on
			// the application so the file location is still known when the result comes back.
			if (checkFreeStorage()) {
				File photo = new File(pathAppDefaultMain, photoName_);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				osmandApplication.photoUri = Uri.fromFile(photo);

				startActivityForResult(i, KOD_START_KEMERA_FOTO_POSADKA_NEW_);
			}
		} catch (Exception ex) {
			Toast toast = Toast.makeText(this, osmandApplication.getResString(R.string.your_device_does_not_support_shooting), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Rebuilds every order marker from osmandApplication.orders on each call. It is synchronized
	 * because the markers list and the overlay slot are shared between calls.
	 */
	public synchronized void refreshOrderMarkers(final String type, final String tekOrderId) {
		try {

			RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout1);
			RelativeLayout LayoutTextView2 = (RelativeLayout) findViewById(R.id.LayoutTextView2);

			ImageButton ic_menu_orient = (ImageButton) findViewById(R.id.ic_menu_orient);


			// If the bottom sheet is open for the order being changed, it is closed first. For a
			// deletion the map visibility is also recomputed, since that order may have been the
			// last one.
			if (addOrderFragment != null && addOrderFragment.B()) {
				if (tekOrderId.equals(addOrderFragment.k().getString("id_order"))) {
					if (type.equals("del")) {
						addOrderFragment.P();
						updateMapVisibility();
					} else if (type.equals("add")) {
						addOrderFragment.P();
					}
				}
			}

			// The map is only switched on here, never off. With zero orders, the earlier
			// visibility state is kept.
			if (osmandApplication.orders.size()!=0) {
				mapView.setVisibility(View.VISIBLE);
				arrowLayout.setVisibility(View.GONE);
				LayoutTextView2.setVisibility(View.GONE);
				ic_menu_orient.setVisibility(View.VISIBLE);
			}

				// The list is cleared rather than replaced because it is the same list object
				// handed to the new overlay below.
				orderMarkers.clear();

				for (Map.Entry<String, JSONObject> pair : osmandApplication.orders.entrySet()) {
					try {
						JSONObject jO = pair.getValue();
						String p_kuda_ehat = osmandApplication.getJsonString(jO, "p_kuda_ehat");

						// the destination is stored as "(lat,lon)"
						if (p_kuda_ehat.length() > 0 && p_kuda_ehat.startsWith("(")) {

							// Stripping the brackets turns "(55.1,37.2)" into ["55.1", "37.2"].
							// Any other comma count gives a length other than 2, and that order is
							// skipped.
							String[] parts = p_kuda_ehat.replace("(", "").replace(")", "").split(",");

							if (parts.length == 2) {
								String lat = parts[0];
								String lon = parts[1];
								String orderId = jO.getString("id_order");
								String firma = jO.getString("firma");

								// Orders with an empty or zero longitude get no marker.
								if (!lon.equals("") && !lon.equals("0") && !lon.equals("0.0")) {
									double d1 = Double.parseDouble(lon);
									double d2 = Double.parseDouble(lat);

									// The first argument is the value taken from after the comma
									// and the second the one before it, matching the GeoPoint2
									// argument order this code relies on.
									GeoPoint2 point = new GeoPoint2(d1, d2);
									Drawable contactIcon = getResources().getDrawable(R.drawable.delivery_box);

									MapMarker mapItem = new MapMarker(firma, orderId, point);
									mapItem.setMarker(contactIcon);
									orderMarkers.add(mapItem);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}



			// Add the markers overlay to the map
			MarkerOverlay markerOverlay = new MarkerOverlay<MapMarker>(getApplicationContext(), orderMarkers, new ItemTapListener.MarkerEventListener() {
				@Override
				public boolean onMarkerTap(int itemIndex, Object overlayItem) {

					MapMarker item = (MapMarker) overlayItem;

					try {

						String firma = item.firma;
						String id_order = item.id_order;

						firma.equals("");

						addOrderFragment = new PassBottomDialogFragment2();
						String infoOrder = osmandApplication.orders.get(id_order).getString("get_info_order");
						infoOrder = osmandApplication.formatInfo(infoOrder).trim();

						Bundle args = new Bundle();
						args.putString("get_info_order", infoOrder);
						args.putString("p_kuda_ehat", osmandApplication.orders.get(id_order).getString("p_kuda_ehat"));
						args.putString("id_order", osmandApplication.orders.get(id_order).getString("id_order"));
						args.putString("button", osmandApplication.orders.get(id_order).getString("button"));
						args.putString("firma", osmandApplication.orders.get(id_order).getString("firma"));

						addOrderFragment.f(args);
						addOrderFragment.a(Worksheet.instance.g(), "requestPassBottomDialogFragment");

					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					return true;
				}

				@Override
				public boolean onMarkerLongPress(int itemIndex, Object overlayItem) {
					MapMarker item = (MapMarker) overlayItem;
					return false;
				}
			});
			// The first call appends the overlay and remembers its position. Later calls replace
			// that same slot, so markers are never stacked twice. This relies on no overlay before
			// it being removed.
			if (overlayIndex == -1) {
				mapView.getOverlays().add(markerOverlay);
				overlayIndex = mapView.getOverlays().indexOf(markerOverlay);
			} else {
				mapView.getOverlays().set(overlayIndex, markerOverlay);
			}
			mapView.invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String escapeForJs(String str) {
		// Backslashes are doubled first. Otherwise the backslashes added by the later replacements
		// would be doubled again. For example, it's becomes it\'s, and a real newline becomes \n.
		str = Pattern.compile("\\\\").matcher(str).replaceAll("\\\\\\\\");
		str = Pattern.compile("\\n").matcher(str).replaceAll("\\\\n");
		str = Pattern.compile("\\r").matcher(str).replaceAll("\\\\r");
		str = Pattern.compile("\\t").matcher(str).replaceAll("\\\\t");
		// The pattern "\\00" is the octal escape for a NUL character, and it is written out as \0.
		str = Pattern.compile("\\00").matcher(str).replaceAll("\\\\0");
		str = Pattern.compile("'").matcher(str).replaceAll("\\\\'");
		str = Pattern.compile("\\\"").matcher(str).replaceAll("\\\\\"");
		return str;
	}

	public void logSmsEvent(String data, String s) {
		try {
			// SMS status reports use the "02:" prefix followed by sms=<status>;<extra>.
			osmandApplication.sendCommand("02:sms=" + data + ";" + s);
		} catch (Exception ex) {
			osmandApplication.logError(ex);
		}
	}

	public final String buildPhotoFileName(String name) {
		// The name is the prefix, then the local time to the second, then ".jpg". Two photos taken
		// in the same second get the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String photoName_ = name + formatter.format(new Date()) + ".jpg";
		return photoName_;
	}

	public String urlEncode(String s) {
		String result = "";
		try {
			// This uses the one-argument encode, which relies on the platform default charset. Any
			// failure returns "" instead of null.
			String tmp = URLEncoder.encode(s);
			if (tmp == null) {
				osmandApplication.logMessage("getValue=null");
			} else {
				result = tmp;
			}
		} catch (Exception ex) {
			osmandApplication.logError(ex);
		}

		return result;
	}
}
