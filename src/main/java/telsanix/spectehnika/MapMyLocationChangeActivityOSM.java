/*
 * Lets the user pick a point on an osmdroid map, starting from the last known device location or a
 * network location estimate, and marks the chosen point with a coloured marker while looking up
 * its address. The overlay list has a fixed layout: index 0 receives tap and long-press events,
 * index 1 holds the cars overlay and index 2 holds the single chosen-point marker. The "hu" intent
 * extra is read in onCreate and then selects the header text, the marker colour and the preference
 * key the result is stored under. A timer runs a refresh task only between onResume and onPause.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import unnamed.AddressLookupThread;
import unnamed.MapRefreshTask;
import unnamed.NameValuePair;
import unnamed.StringUtils;
import unnamed.TileSourceDialog;

import telsanix.activity.AdressActivity;
import telsanix.activity.HistoryActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class MapMyLocationChangeActivityOSM extends Activity implements MapEventsReceiver {
	public AlertDialog active;
	/**
	 * Set in onCreate and cleared in onDestroy, so background code in locateByNetwork can check
	 * whether a live instance is still there to update.
	 */
	public static MapMyLocationChangeActivityOSM activeInstance = null;

	public Handler h = new Handler();
	public MapView map;
	public int defaultZoom = 17;
	public ArrayList<OverlayItem> cars = new ArrayList<OverlayItem>();
	public JSONArray bortArray;
	public EditText tochkaEditText;
	public Button zakazatButton;
	public Timer timer;
	public TimerTask timerTask;
	public OsmandApplication app;
	public String hu;

	/**
	 * Builds a one-item overlay for the point. It assumes slots 0 and 1 were filled in onCreate,
	 * so inserting at index 2 is valid. Later calls replace slot 2 rather than stacking markers,
	 * so only one marker is ever shown.
	 */
	public void addMarker(final GeoPoint point, final int res) {
		try {
			ArrayList<OverlayItem> ma = new ArrayList<OverlayItem>();
			OverlayItem m1 = new OverlayItem("", "", point);
			m1.setMarker(getResources().getDrawable(res));
			ma.add(m1);
			ItemizedIconOverlay<OverlayItem> mit = new ItemizedIconOverlay<OverlayItem>(ma,
					getResources().getDrawable(res),
					new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						@Override
						public boolean onItemSingleTapUp(int index, OverlayItem item) {
							return false;
						}

						@Override
						public boolean onItemLongPress(int index, OverlayItem item) {
							return false;
						}
					}, this);
			
			if (map.getOverlays().size() > 2) {
				map.getOverlays().set(2, mit);
			} else {
				map.getOverlays().add(2, mit);
			}
			map.invalidate();
			
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	/**
	 * The marker is drawn through map.post so the overlay change runs on the UI thread. The
	 * address lookup is started right away with the same point and hu. With hu "1" the marker is
	 * red; any other value gives green.
	 */
	public void showLocation(final GeoPoint point) {
		try {
			map.post(new Runnable() {

				@Override
				public void run() {
					
						try { 	if (hu.equals("1")) {
							addMarker(point, R.drawable.marker_red);
						} else  {
							addMarker(point, R.drawable.marker_green);
						}
						} catch (Exception e) {
							app.logError(e);
						}
							
					
				}
			});

			try {
				new AddressLookupThread(app, point.getLatitude(), point.getLongitude(), hu);
			} catch (Exception e) {
				app.logError(e);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	public void layerOnClick(View v){
		String[] sl = {"OSM", "Google", "Google-Hybrid", "Google-Sat", "2Gis"};
		try {
		h.post(new TileSourceDialog(this, "Выбор карты", sl));
		} catch (Exception e) {
			app.logError(e);
		}
	}

	

	public void onClickFindMe(View view) {
		try {

			Location loc = null;

			// Without coarse location permission loc stays null and the network lookup is used
			// instead.
			if (app.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				loc = app.getLastLocation();
			}

			if (loc != null) {

				try {

				double lat = loc.getLatitude();
				double lon = loc.getLongitude();
					app.centerMap(lat, lon, true, 0d, map, defaultZoom);
					showLocation(new GeoPoint(lat, lon));
				} catch (Exception ex) {
					app.logError(ex);
				}

			} else {

				// Passing true makes the callback also place a marker, as a tap on this button
				// does in the GPS branch.
				locateByNetwork(true);

			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.otkuda_activity3);
			activeInstance = this;

			app =(OsmandApplication) getApplication();

			map = (MapView) findViewById(R.id.mapview);
			map.setBuiltInZoomControls(false);
			map.setMultiTouchControls(true);
			map.setTilesScaledToDpi(true);
			map.setTileSource(app.tileSourceProvider.getTileSource());

			Intent intent = getIntent();

			Bundle extras = intent.getExtras();

			// The extra must be present, since hu is later compared with equals and a missing
			// value would throw.
			hu = extras.getString("hu");

			MapController mc = (MapController) map.getController();
			mc.setZoom(defaultZoom);

			Location loc = null;

			if (app.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				loc = app.getLastLocation();
			}

			if (loc != null) {
				// Centres without placing a marker on first open; the false flag is also what
				// locateByNetwork(false) passes on.
				app.centerMap(loc.getLatitude(), loc.getLongitude(), false, 0d, map, defaultZoom);
			} else {
				locateByNetwork(false);
			}

			tochkaEditText = (EditText) findViewById(R.id.searchTextView);

			zakazatButton = (Button) findViewById(R.id.buttonMakeOrder);

			// Starts disabled; nothing in this class enables it.
			zakazatButton.setEnabled(false);

			MapEventsOverlay tp = new MapEventsOverlay(this,this);

			// Inserted at index 0 so the event overlay sits below the cars overlay and the marker,
			// which addMarker expects at index 2.
			map.getOverlays().add(0, tp);

			TextView header = (TextView) findViewById(R.id.headerTextView);

			// Only "2" selects the kuda header; every other value, "1" included, shows otkuda.
			if (hu.equals("2")) {
				header.setText(getResources().getString(R.string.kuda));
			} else {
				header.setText(getResources().getString(R.string.otkuda));
			}

			// Backed by the shared cars list, so items added to that list appear on this overlay.
			// Single taps on a car are consumed; long presses are not.
			ItemizedIconOverlay mo2 = new ItemizedIconOverlay<OverlayItem>(
					getApplicationContext(), cars,
					new ItemizedIconOverlay.OnItemGestureListener() {

						@Override
						public boolean onItemSingleTapUp(int i, Object marker) {

							OverlayItem si = (OverlayItem) marker;

							return true;
						}

						@Override
						public boolean onItemLongPress(int i, Object marker) {

							OverlayItem si = (OverlayItem) marker;

							return false;
						}

					});

			map.getOverlays().add(1, mo2);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both fields are set together in onResume, so checking timerTask also covers timer.
		if (timerTask != null) {
			timerTask.cancel();
			timer.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {

			timer = new Timer();
			timerTask = new MapRefreshTask(this);
			// First run is immediate, then repeats every 10000 ms until onPause cancels it.
			timer.schedule(timerTask, 0, 10000);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void loadBorts() {
		try {
			// Обновляем данные для карты водителей
			String js = app.httpGet("http://"+app.getServerHost()+"/clientService/getBortJSON.php");
			// The three sentinel replies leave an empty array rather than a stale one. If parsing
			// throws, bortArray keeps its previous value.
			if (!js.equals("connectionerror") && !js.equals("error")
					&& !js.equals("norecord")) {

				bortArray = new JSONArray(js);

			} else {

				bortArray = new JSONArray();

			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void locateByNetwork(final boolean load) {

		
		// The request body is built on the calling thread; only the HTTP post and parsing run on
		// the worker thread.
		JSONObject jobj = app.buildGeolocationRequest(app);
			final String json1 = jobj.toString();

			final ArrayList<NameValuePair> params1 = new ArrayList<NameValuePair>();
			params1.add(new NameValuePair("json", json1));

		Thread t = new Thread() {
			public void run() {
				try {

				String response = app.postRequest("http://api.lbs.yandex.net/geolocation",
						params1);


							// A reply that does not start with "{" is treated as an error text and
							// ignored, so the map stays where it was.
							if (response != null
									&& response
											.startsWith("{")) {

								JSONObject object = new JSONObject(
										response);

								JSONObject position = object
										.getJSONObject("position");

								final double latitude = position
										.getDouble("latitude");
								final double lontitude = position
										.getDouble("longitude");
								final double accuracy = position
										.getDouble("precision");



									// Skips the UI update when the activity has been destroyed or
									// is finishing while the request was in flight.
									if (activeInstance != null
											&& !activeInstance.isFinishing()) {

										// Posted to the main activity's handler because views may
										// only be changed on the UI thread.
										app.mainActivity.handler.post(new Runnable() {
											
											@Override
											public void run() {
												try {
													// Re-reads the static instance at run time rather
													// than capturing it earlier.
													MapMyLocationChangeActivityOSM activity = MapMyLocationChangeActivityOSM.activeInstance;
										app.centerMap(latitude, lontitude, load, accuracy, activity.map, activity.defaultZoom);
													if (load) {
														activeInstance.showLocation(new GeoPoint(latitude, lontitude));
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
		t.start();

	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint point) {
		return false;
	}

	@Override
	public boolean longPressHelper(final GeoPoint point) {
			map.post(new Runnable() {

				@Override
				public void run() {
					showLocation(point);
					
				}
			});
		return true;
	}

	public void backOnClick(View v) {
		super.onBackPressed();
		this.finish();
	}

	public void buttonReadyOnClick(View v) {
		// Rebuilds the stored address as the non-empty parts joined by ", ", for example city "A",
		// street "" and dom "5" give "A, 5". If the text field matches it, the stored point is
		// kept as is.
		JSONObject jobject = app.getJsonPref(StringUtils.newBuilder("tochka").append(hu).toString());
		try {
			String city = URLDecoder.decode(app.getJsonString(jobject, "city"));
			if (city.equals(""))
				city = "";
			String street = URLDecoder.decode(app.getJsonString(jobject, "street"));
			if (!street.equals("")) {
				if (!city.equals("")) {
					city += ", ";
				}
				city +=street;

			}
			String dom = URLDecoder.decode(app.getJsonString(jobject, "dom"));
			if (!dom.equals("")) {
				if (!city.equals("")) {
					city += ", ";
				}
				city +=dom;
			}
			String tochka = tochkaEditText.getText().toString();
			
			// Edited text is kept only if a map point was already saved: it is stored as the
			// street together with the old textpoint. Without one, a message is shown and the
			// activity stays open.
			if (!tochka.equals(city)) {
				String textpoint = URLDecoder.decode(app.getJsonString(jobject, "textpoint"));
				if (!textpoint.equals("")) {
					JSONObject j = new JSONObject();
					j.put("city", "");
					j.put("street", tochka);
					j.put("dom", "");
					j.put("textpoint", textpoint);
					app.putJsonPref("tochka" + hu, j);
				} else {
					app.showMessage("Внимание",
							  "Укажите точку на карте", this);
							  return;
				}
				  
			}
			this.finish();
		} catch (Exception e) {
			StringUtils.reportError(e, StringUtils.newBuilder(" "), "toast");
		}
	}

	public void editOnClick(View v) {
		try {
			Intent intent = new Intent(this, AdressActivity.class);
			intent.putExtra("hu", hu);
			startActivity(intent);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void historyOnClick(View v) {
		try {
			Intent intent = new Intent(this, HistoryActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			app.logError(e);
		}
		this.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Cleared only when it still refers to this instance, so a newer instance that has
		// replaced it is not lost.
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	}

	public void onClickButtonZoomIn(View v) {
		try {
			int zoom = map.getZoomLevel();
			if (zoom > 0) {
				zoom--;
				MapController mc = (MapController) map.getController();
				mc.setZoom(zoom);
			}
		} catch (Exception e) {
			app.logError(e);
	}
		
	}
	
	public void onClickButtonZoomOut(View v) {
		try {
			// The zoom level is truncated to a whole number, then raised by one step, but never
			// beyond the map's maximum.
			float zoom = (int)map.getZoomLevel();
			float max_zoom = (int) map.getMaxZoomLevel();
			if (zoom < max_zoom) {
				zoom++;
				MapController mc = (MapController) map.getController();
				mc.setZoom((int) zoom);
			}
	} catch (Exception e) {
		app.logError(e);
	}
	}
	
	
	
}
