package telsanix.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import unnamed.GeoPoint2;
import unnamed.MapController2;
import unnamed.ActivityCallbacks;
import unnamed.CompassOverlay;
import unnamed.BaseActivity;
import unnamed.LocationOverlay;
import unnamed.MapOverlayManager;
import unnamed.MapController3;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity
		implements DatePickerDialog.OnDateSetListener,
				   TimePickerDialog.OnTimeSetListener,
				   LocationListener, ActivityCallbacks {

	public MapView mapView;
	public MapOverlayManager clientMarker;
	public SharedPreferences preferences;
	public OsmandApplication app;
	public TimerTask refreshTask;
	public Timer timer;
	public Handler handler = new Handler();
	public TextView titleView;

	public TextView addressText;
	public Button[] buttons;
	public int buttonCount;
	public TextView logView;

	public int bottomMarginPx;
	public LinearLayout actionLayout;

	public TimerTask countdownTask;
	public Timer clockTimer;
	public TimerTask driverTask;

	public LocationOverlay locationOverlay;

	public String lastStatus = "";
	public int selectedIndex = 0;
	public volatile boolean controllerLocked = false;
	public String statusText;

	public long lastLocationTime = 0;
	public boolean compassEnabled;
	public float latitude = 0;
	public float longitude = 0;
	public float altitude = 0;
	public long fixTime = 0;
	public int orientationOffset = 0;
	public Float azimuth = 0f;
	public float speed;

	public void lockOrientation() {
		try {
			int orientation = getResources().getConfiguration().orientation;
			app.currentActivity.setRequestedOrientation(orientation);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Returns the saved start time only when a "prinyat" message carries the same order id (the
	 * text after the first '=') as the saved "beru_na_gorb" JSON. Otherwise it returns the given
	 * time.
	 */
	public long getOrderStartTime(String string, long time) {
		long startTime = time;
		try {
			String e = app.getSavedValue("beru_na_gorb");
			if (string.contains("prinyat") && !e.equals("")) {
				try {
					String orderid = string.split("=")[1];
					JSONObject jo = new JSONObject(e);
					if (jo.getString("id_order").equals(orderid)) {
						startTime = jo.getLong("timestart");
					}
				} catch (Exception exception) {
					app.logError(exception);
				}

				// The saved value is used once: it is cleared after any "prinyat" message, even
				// when the id doesn't match.
				app.saveValue("beru_na_gorb", "");
			}
		} catch (Exception exception) {
			app.logError(exception);
		}

		return startTime;
	}

	/**
	 * Returns the part after ':' of the last list item whose text matches the choice or contains
	 * "otkaz". Returns "" when nothing matches or an item has no ':'.
	 */
	public String matchChoice(String choice, String[] listitems) {
		String msg = "";

		try {

			String[] split = choice.split(":");
			String str = split.length == 2 ? split[1] : "";

			for (int i = 0; i < listitems.length; i++) {
				if (listitems[i].split(":")[1].equals(str) || listitems[i].split(":")[1].contains("otkaz")) {
					msg = listitems[i].split(":")[1];
				}
			}

		} catch (Exception e2) {
			app.logError(e2);
		}

		return msg;
	}

	/**
	 * A latitude of exactly 0 is taken as "no fix" and ignored.
	 */
	synchronized public void updateMapPosition(double lat, double lon) {
		try {

			if (lat == 0) {
				return;
			}
			if (mapView == null) {
				return;
			}

			if (clientMarker == null) {
				updateMarkers();
			} else {
				GeoPoint2 mapPoint = new GeoPoint2(lat, lon);
				String mapCoord = app.getOrderValue("client_coord");
				if (lat != 0) {
					clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
					clientMarker.setTitle("Address");
				}

				// In order state 4 the marker always shows the address point, never the client
				// coordinate.
				if (app.orderState == 4) {
					clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
					clientMarker.setTitle("Address");
				} else if (!mapCoord.equals("") && !mapCoord.equals("null") && mapCoord.contains(",")) {
					mapCoord = mapCoord.replace("(", "").replace(")", "");
					String[] fromGeoCoord = mapCoord.split(",");

					double lat_ = Double.parseDouble(fromGeoCoord[1]);
					double log_ = Double.parseDouble(fromGeoCoord[0]);
					if (lat_ != 0 && log_ != 0) {
						mapPoint = new GeoPoint2(lat_, log_);
						clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
						clientMarker.setTitle("Client");
					}
				}
				clientMarker.setPosition(mapPoint);
				// While the controller is locked, the user's own panning is kept and the map is
				// not re-centred.
				if (!controllerLocked) {
					MapController3 mapController = mapView.getController();
					((MapController2) mapController).setCenter(mapPoint);
					((MapController2) (mapView.getController())).scrollBy(
							mapView.getScrollX(),
							mapView.getScrollY());
				}

				refreshLayout();
				mapView.postInvalidate();

			}
		} catch (Exception e) {
			app.logError(e);
		}
	}



	/**
	 * Runs only while the device is nearly still (speed below 0.01), when there is no GPS bearing
	 * to follow and the compass sets the map heading instead.
	 */
	@Override
	public void onAzimuthChanged(float azimuth, CompassOverlay compassOverlay) {
		if (speed < 0.01) {
			float geo_azimuth;
			GeomagneticField geomagneticField = new GeomagneticField(
					latitude,
					longitude,
					altitude,
					fixTime);
			// Adding the declination at the last fix turns the magnetic reading into a true-north
			// heading.
			geo_azimuth = (float) (geomagneticField.getDeclination() + azimuth);
			this.azimuth = geo_azimuth;

			synchronized (this.azimuth) {
				if (this.azimuth > 360) {
					this.azimuth = this.azimuth - 360;
				}
				// The map turns the opposite way to the device, so the heading is inverted and
				// then shifted by the screen orientation offset.
				azimuth = 360 - this.azimuth;
				azimuth = azimuth - orientationOffset;
				if (azimuth < 0) {
					azimuth = azimuth + 360;
				}
				if (azimuth > 360) {
					azimuth = azimuth - 360;
				}
				// The heading is snapped down to a 5-degree step so the map doesn't jitter, e.g.
				// 47.8 becomes 45.
				int azInt = (int) azimuth;
				azInt = azInt / 5;
				azimuth = azInt * 5;
				if (compassEnabled == true) {
					mapView.setMapOrientation(azimuth);
				}

			}
		}
	}


	public void startElapsedTimer(final long startTime) {
		try {
			readScreenMetrics();
			initTimeViews();

			// The older timer and task are cancelled before the new ones start, so only one
			// countdown ticks at a time.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();

			if (countdownTask != null) {
				countdownTask.cancel();
			}
			if (clockTimer != null) {
				clockTimer.cancel();
			}
			clockTimer = new Timer();
			if (driverTask != null) {
				driverTask.cancel();
			}
			driverTask = new TimerTask() {
				public void run() {
					try {
						// Elapsed time in whole seconds and minutes, e.g. 125000 ms gives mins 2,
						// secs 125, shown as 02:05.
						final int before = (int) (System.currentTimeMillis() - startTime);
						int secs = (before / 1000);
						final int mins = (before / 60000);
						String min = String.valueOf(Math.abs(mins));
						String sec = String.valueOf(secs - mins * 60);
						final String msg;
						if (min.length() == 0) {
							min = "00";
						} else if (min.length() == 1) {
							min = "0" + min;
						}
						if (sec.length() == 0) {
							sec = "00";
						} else if (sec.length() == 1) {
							sec = "0" + sec;
						}
						msg = min + ":" + sec;

						if (app.orderId.length() > 0) {
							handler.post(new Runnable() {
								public void run() {
									try {
										if (app.orderId.length() > 0 && app.orderState == 2) {
											titleView.setText(msg);
											// Past 15 minutes the timer turns red.
											if (mins > 15) {
												titleView.setTextColor(Color.RED);
											} else {
												titleView.setTextColor(Color.parseColor("#b0b0ff"));
											}
											String delivery_time = app.getLocalizedString(R.string.time_delivery);
											addressText.setText(delivery_time + ":");

											actionLayout.setVisibility(View.VISIBLE);
										} else {
											titleView.setText("");
											addressText.setText("");

											actionLayout.setVisibility(View.GONE);
										}
									} catch (Exception e) {
										app.logError(e);
									}
								}
							});
						}

					} catch (Exception e) {
						app.logError(e);
					}
				}
			};
			// Ticks every second. Each tick posts its view changes to the handler, because
			// TimerTask runs off the UI thread.
			clockTimer.schedule(driverTask, 0, 1000);
		} catch (Exception e) {
			app.logError(e);
		}
	}




	public void startCountdown(final long startTime, final int interval) {
		try {
			initTimeViews();
			updateLayoutVisibility();

			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();

			if (countdownTask != null) {
				countdownTask.cancel();
			}
			countdownTask = new TimerTask() {
				public void run() {
					try {

						final int before = (int) (System.currentTimeMillis() - startTime);
						final int secs = (before / 1000);
						final int mins = (before / 60000);
						final int seconds = secs - mins * 60;
						// Minutes left, where the running minute is counted apart. With a 300000
						// ms interval and 30 s gone this is 4, shown as 04:30.
						final int minutes = interval / 60000 - 1 - mins;
						String min;
						String sec;
						// With 6 min 10 s gone on a 5-minute wait, minutes is -2, shown as 01:10
						// in red.
						if (minutes < 0) {
							// Overdue: count up past the end of the waiting time
							min = String.valueOf(Math.abs(minutes) - 1);
							sec = String.valueOf(seconds);
						} else {
							min = String.valueOf(Math.abs(minutes));
							sec = String.valueOf(60 - seconds);
						}
						if (min.length() == 0) {
							min = "00";
						} else if (min.length() == 1) {
							min = "0" + min;
						}
						if (sec.length() == 0) {
							sec = "00";
						} else if (sec.length() == 1) {
							sec = "0" + sec;
						}
						final String msg = min + ":" + sec;

						app.getLocalizedString(R.string.pre_order);
						if (app.timersEnabled && app.waitingClient && app.isConnected()) {
							if (app.orderId.length() > 0) {
								handler.post(new Runnable() {
									public void run() {
										try {
											if (app.waitingClient && !app.orderId.equals("")) {
												titleView.setText(msg);
												if (minutes < 0) {
													titleView.setTextColor(Color.RED);
												} else {
													titleView.setTextColor(Color.parseColor("#b0b0ff"));
												}
												actionLayout.setVisibility(View.VISIBLE);
												String s = app.getLocalizedString(R.string.time_waiting);
												addressText.setText(s);
											} else {
												titleView.setText("");
												addressText.setText("");
												actionLayout.setVisibility(View.GONE);
											}
										} catch (Exception e) {
											app.logError(e);
										}
									}
								});
							}
						}

					} catch (Exception e) {
						app.logError(e);
					}
				}
			};
			timer.schedule(countdownTask, 0, 1000);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void sendChoice(final DialogInterface dialog, String which, String[] listitems) {
		try {
			String msg = matchChoice(which, listitems);
			// Refusal choices return here and send nothing, so the dialog stays open.
			if (msg.contains("otkaz") || msg.contains("ne_beru") || msg.contains("ne beru")) {
				return;
			}
			// A three-item list always sends close_dialog, even when no item matched.
			if (msg.length() > 0 || listitems.length == 3) {
				try {
					showPendingMessage();

					if (listitems.length == 3) {
						app.sendCommand("02:close_dialog");
					} else {
						app.sendCommand("02:" + msg);
					}
				} catch (Exception ee) {
					logView.append("encrypt" + ee.getMessage());
					app.logError(ee);
				}

				// Clears the pending message and wakes the message thread so it doesn't wait on
				// the old dialog.
				if (app.messageThread != null) {
					synchronized (app.messageThread) {
						app.messageThread.pendingMessage = "";
						app.messageThread.interrupt();
						app.messageThread.notify();
					}
				}

				dialog.dismiss();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	synchronized public void onLocationChanged2(Location location) {
		try {
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			if (mapView == null) {
				return;
			}

			if (locationOverlay == null) {
				addMapOverlay(mapView);
			}

			long currentTime = System.currentTimeMillis();
			// Map updates are throttled to one every 10 seconds, and the first fix always passes.
			if (lastLocationTime == 0 || currentTime - lastLocationTime >= 10000) {
				GeoPoint2 mapPoint = new GeoPoint2(lat, lon);

				if (mapView != null) {
					if (!controllerLocked) {
						if (compassEnabled == true) {
							float x = location.getBearing();
							mapView.setMapOrientation(location.getBearing());
						} else {
							mapView.setMapOrientation(0);
						}

					}
					mapView.postInvalidate();
				}

				lastLocationTime = currentTime;
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * The schema is "AxB": A is the row count and B the column count in portrait. Landscape
	 * doubles the columns and halves the rows, e.g. "4x2" becomes 2 rows of 4.
	 */
	public final void buildButtonGrid(String buttonSchema, int width, int height) {
		try {
			if (buttonSchema.contains("x")) {
				LinearLayout buttonLayout = (LinearLayout) app.orderDialog.findViewById(R.id.buttonLayout);
				buttonLayout.setOrientation(LinearLayout.VERTICAL);

				int numButtons = buttons.length;
				int darx, daky;

				String[] split = buttonSchema.split("x");
				if (width < height) {
					darx = Integer.parseInt(split[1]);
					daky = Integer.parseInt(split[0]);
				} else {
					darx = Integer.parseInt(split[1]) * 2;
					daky = Integer.parseInt(split[0]) / 2;
				}

				// Convert 60sp to pixels
				float textSize = 60;
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());

				// Set layout params
				LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsLinear.gravity = Gravity.CENTER;

				for (int i = 0; i < daky; i++) {
					LinearLayout.LayoutParams params = null;
					LinearLayout linear = new LinearLayout(this);
					linear.setOrientation(LinearLayout.HORIZONTAL);
					linear.setLayoutParams(paramsLinear);
					linear.setWeightSum(darx);

					// A row stops early once the buttons run out. Every button gets weight 1, so
					// the buttons in a row share its width equally.
					for (int j = 0; j < darx; j++) {
						int index = i * darx + j;
						if (numButtons > index) {
							params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							params.weight = 1.0f;
							params.gravity = Gravity.CENTER;

							buttons[index].setLayoutParams(params);
							buttons[index].setGravity(Gravity.CENTER);
							linear.addView(buttons[index]);
						} else {
							break;
						}
					}
					buttonLayout.addView(linear);
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Text without commas is dialled directly. Text with commas is split into numbers for the user
	 * to pick.
	 */
	public void callPhone(String message2, Activity activity) {
		String replace = app.getLocalizedString(R.string.call_manager);
		if (!message2.contains(",")) {
			if (app.hasPermission(activity, Manifest.permission.CALL_PHONE)) {

				if (app.isConnected()) {
					app.sendCommand("05:" + "ring_to_disp");
				}

				message2 = message2.replace(replace, "").trim();

				String numText = "";
				Pattern patternUri = Pattern.compile("\\+[0-9]+");
				Matcher matcherUri = patternUri.matcher(message2);
				// The last "+digits" sequence found is dialled. If there is none, the whole
				// remaining text is used.
				while (matcherUri.find()) {
					numText = matcherUri.group();
					message2 = numText;
				}

				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + message2));
				startActivity(intent);
			}
		} else {
			message2 = message2.replace(replace, "").trim();
			String[] items = message2.split(",");
			app.showPhoneChoice(replace, items, activity);
		}
	}

	// Segments written as {<params,text=...>} are shown as separately styled TextViews
	public final void setFormattedText(String message, TextView txtView) {
		int font = 0;
		try {
			// The font size comes from preferences and defaults to 20 sp.
			font = Integer.valueOf(preferences.getString
					(getString(R.string.pref_fontOrderDialog), "20"));
			int formatTagCount;
			ArrayList<String> formatTags = new ArrayList<String>();

			Pattern patternUri = Pattern.compile("\\{<(.*?)>\\}");
			Matcher matcherUri = patternUri.matcher(message);

			while (matcherUri.find()) {
				formatTags.add(matcherUri.group(1));
				message = message.replace(matcherUri.group(), "[tv]");
			}
			formatTagCount = formatTags.size();

			// Without tags, the message is shown as-is in the given view.
			if (formatTagCount == 0) {
				txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
				txtView.setText(message);
				return;
			}

			String[] split;
			List<String> rows;
			boolean tagsProcessed;
			boolean otherMessage;
			int f = 0;
			int m = 0;

			split = message.split("\\[tv\\]");
			rows = new ArrayList<String>();

			tagsProcessed = false;
			otherMessage = false;
			// Interleave plain text parts with the tagged parts
			do {
				if (m < split.length) {
					String part = split[m];
					if (null != part && !part.trim().equals("")) {
						rows.add(part.trim());
					}
					m++;
				} else {
					otherMessage = true;
				}

				if (f < formatTagCount) {
					rows.add(formatTags.get(f).trim());
					f++;
				} else {
					tagsProcessed = true;
				}
			} while (!otherMessage || !tagsProcessed);


			LinearLayout multyTextView = (LinearLayout) app.orderDialog.findViewById(R.id.contentPanelMultyTextView);
			txtView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			rowParams.bottomMargin = 0;
			rowParams.topMargin = 0;
			rowParams.leftMargin = 0;
			rowParams.rightMargin = 0;

			for (int k = 0; k < rows.size(); k++) {
				TextView tv1 = new TextView(Worksheet.this);

				String row = rows.get(k);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
				tv1.setTextColor(Color.parseColor("#000000"));
				// Tag format: comma-separated parameters, then ",text=" and the text. s= sets the
				// size, cf= and ct= set the background and text colour as hex without '#', and b
				// or i set bold or italic.
				if (!row.contains(",text=")) {
					tv1.setText(row);

				} else {
					try {
						String[] par = row.split(",text=");
						String[] param = par[0].split(",");
						String text = par[1];
						int numParams = param.length;
						int tempFont = font;
						for (int p = 0; p < numParams; p++) {
							tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
							tv1.setTextColor(Color.parseColor("#000000"));
							if (param[p].contains("s=")) {
								tempFont = Integer.valueOf(param[p].split("=")[1]);

							} else if (param[p].contains("cf=")) {
								tv1.setBackgroundColor(Color.parseColor("#" + param[p].split("=")[1]));
							} else if (param[p].contains("ct=")) {
								tv1.setTextColor(Color.parseColor("#" + param[p].split("=")[1]));
							} else if (param[p].contains("b")) {
								tv1.setTypeface(null, Typeface.BOLD);
							} else if (param[p].contains("i")) {
								tv1.setTypeface(null, Typeface.ITALIC);
							}
						}
						// The size is applied after the loop, so an s= parameter wins over the
						// default font.
						tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, tempFont);
						tv1.setText(text);
					} catch (Exception e) {
						app.logError(e);
					}
				}
				multyTextView.addView(tv1);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void showAlert(String title, String message) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(Worksheet.this);
		final String yesLabel = app.getLocalizedString(R.string.yes);

		String errorLabel = app.getLocalizedString(R.string.error);
		// Only alerts titled with the localized error label are logged.
		if (title.equals(errorLabel)) {
			app.logEvent(errorLabel, message);
		}

		alert_box.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final String label = app.getLocalizedString(R.string.pressed_button);
						app.logEvent(label, yesLabel);
					}
				});
		alert_box.setInverseBackgroundForced(true);
		AlertDialog alert = alert_box.create();
		alert.show();
	}

}
