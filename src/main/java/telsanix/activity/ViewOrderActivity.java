/*
 * Shows an incoming order on a full screen: its text, price and distance, accept and decline
 * buttons, a map with pickup and car markers, and a countdown that ticks each second. onCreate
 * reads all values from intent extras and fills the views. It also wires both buttons to
 * sendAction, sets the map layer and markers, and calls startTimers. The countdown task runs on a
 * Timer thread, posts text updates through handlers and plays the order sound. When time runs out,
 * stopTimers cancels the timer and finishes the activity. sendAction sends the chosen command
 * through the application, wakes the command thread and closes the screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.OrderCountTextUpdater;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class ViewOrderActivity extends Activity {
	/**
	 * Set in onCreate; sendAction passes it as the owner of the lost-connection message.
	 */
	public static ViewOrderActivity instance;
	public OsmandApplication app;
	public Button acceptButton;
	public Button declineButton;
	/**
	 * Remaining seconds are timeLeft minus elapsedTime, which the timer task raises by one each
	 * tick.
	 */
	public int timeLeft;

	public Timer timer;

	public MapView mapView;
	public MapController mapController;
	public OverlayManager overlayManager;
	public Overlay overlay;
	public OverlayItem passItem;
	public OverlayItem carItem;

	public boolean isPaused;

	public int elapsedTime = 0;
	public double gotoLat;
	public double gotoLon;
	public TimerTask timerTask;
	public String mapType;
	public String declineAction = "";
	/**
	 * soundCount comes from the countPlaySound extra. soundsPlayed counts the plays so far, and
	 * soundTick spaces them apart.
	 */
	public int soundCount = 0;
	public int soundsPlayed = 0;
	public int soundTick = 0;

	public boolean searchVisible = true;

	public ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public ViewOrderActivity() {
		// the handler is created but not kept
		new Handler();
	}

	@Override
	public void attachBaseContext(Context newBase) {
		Context context = ((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase);
		super.attachBaseContext(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_order_activity);

		app = (OsmandApplication) getApplication();
		instance = this;
		this.timer = new Timer();

		try{
			String text = getIntent().getStringExtra("text");

			// The textbutton extra needs at least two entries. Otherwise this throws, the catch
			// below swallows it, and the screen is left without buttons or timers.
			String textButton1 = getIntent().getStringArrayExtra("textbutton")[0];
			String textButton2 = getIntent().getStringArrayExtra("textbutton")[1];
			String cena = getIntent().getStringExtra("cena");
			String distance = getIntent().getStringExtra("distance");
			soundCount = getIntent().getIntExtra("countPlaySound", 0);

			// the last phone number in the order text
			String regex = "\\+[0-9]+";
			Pattern p = Pattern.compile(regex);

			// The loop keeps the last match, so text holding "+12" and later "+345" yields "+345".
			Matcher m = p.matcher(text);
			String phone = "";
			while (m.find()) {
				phone = m.group();
			}

			String time = getIntent().getStringExtra("time");
			String timeLeftString = getIntent().getStringExtra("commandTime");
			// A non-empty commandTime is used as is. Otherwise the first ':' field of time is
			// divided by 1000 with integer division, so "30500:..." gives 30.
			if (timeLeftString != null && !timeLeftString.equals("")) {
				timeLeft = Integer.parseInt(timeLeftString);
			} else {
				String[] temp = time.split(":");
				timeLeft = Integer.parseInt(temp[0].toString());
				timeLeft = timeLeft / 1000;
			}

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			TextView tochka = (TextView) findViewById(R.id.tochka1);
			TextView priceLabel = (TextView) findViewById(R.id.price);


			priceLabel.setText(cena);
			priceLabel.setTextColor(Color.WHITE);

			String orderText = app.formatInfo(text);
			String search = app.getStr(R.string.podacha);
			// When the text splits into exactly two pieces around the podacha string, the part
			// after it goes to the distance line, prefixed by that string. Any other count shows
			// the whole text, plus the distance extra if it is non-empty.
			String[] pieces = orderText.split(search);

			TextView distanceTv = (TextView) findViewById(R.id.distance);
			distanceTv.setTextColor(Color.WHITE);
			if (pieces.length==2) {
				distanceTv.setText(search + " " +  pieces[1].trim());
				setOrderTextSize(pieces[0].trim(), tochka);
				tochka.setText(pieces[0].trim());
			} else {
				if (!distance.equals("")) {
					distanceTv.setText(distance);
				}
				setOrderTextSize(orderText.trim(), tochka);
				tochka.setText(orderText.trim());
			}




			// The call button is shown only for SOS orders in which a phone number was found, and
			// the price row is hidden in that case.
			if (text.contains("SOS") && phone.length() > 0){
				LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.LinearLayoutCall);
				phoneLayout.setVisibility(View.VISIBLE);

				LinearLayout priceLayout = (LinearLayout) findViewById(R.id.LinearLayoutPrice);
				priceLayout.setVisibility(View.GONE);

				final String callPhone = phone;
				Button callButton = (Button) findViewById(R.id.dialogButtonCall);
				callButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// ACTION_CALL needs the CALL_PHONE permission; any failure is only
							// printed.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + callPhone));
							startActivity(callIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}



			acceptButton = (Button) findViewById(R.id.buttonBeru);
			declineButton = (Button) findViewById(R.id.buttonNeBeru);



			// button extras have the form "label:command"
			String[] temp = textButton1.split(":");
			// Button extras read as label:command, so "Take:prinyat" shows "Take" and sends
			// "prinyat". A value without a colon throws at temp[1].
			final String acceptCommand = temp[0];
			final String acceptParam = temp[1];

			temp = textButton2.split(":");
			declineAction = temp[0];
			final String declineText = temp[1];

			acceptButton.setText(acceptCommand);
			declineButton.setText(declineAction);

			Resources r = getResources();
			// A 10sp margin and a 60sp height; each button gets half the screen width minus the
			// margin.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, r.getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, r.getDisplayMetrics());

			acceptButton.setHeight(height);
			declineButton.setHeight(height);

			acceptButton.setWidth(width / 2 - px);
			declineButton.setWidth(width / 2 - px);

			acceptButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendAction(acceptCommand, acceptParam);
				}
			});

			declineButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendAction(declineAction, declineText);
				}
			});

			mapView =  (MapView) findViewById(R.id.map);
			mapView.showBuiltInScreenButtons(true);


			mapController = mapView.getMapController();
			overlayManager = mapController.getOverlayManager();
			mapController.setZoomCurrent(15.0f);

			Location location = app.getLastLocation();

			String gotoLatString = getIntent().getStringExtra("gotoLat");
			String gotoLonString = getIntent().getStringExtra("gotoLon");

			// An empty gotoLat centres the map on the last known location. If that is null too,
			// the position is left unchanged and gotoLat and gotoLon stay 0.
			if (!gotoLatString.equals("")) {
				gotoLat = Double.valueOf(gotoLatString);
				gotoLon = Double.valueOf(gotoLonString);
				mapController.setPositionNoAnimationTo(new GeoPoint(gotoLat, gotoLon));
			} else if (location!=null) {
				mapController.setPositionNoAnimationTo(new GeoPoint(
						location.getLatitude(),
						location.getLongitude()));
			}

			mapView.getMapController().showJamsButton(false);
			mapView.getMapController().showScaleView(false);

			styleSearchLayout();

			updateMapLayer();
			addOverlays();

			isPaused = false;

			startTimers();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * With the default size of 20, texts of 150–254 characters get 18, 255–499 get 16, and 500 or
	 * more get 14.
	 */
	public void setOrderTextSize(String text, TextView tochka) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String sizeOrder = settings.getString(getString(R.string.pref_fontOrderDialog), "20");

		// longer texts get a smaller font
		int fontSize = Integer.valueOf(sizeOrder);
		if (text.length() >= 150) {
			if (text.length() < 255) {
				fontSize = fontSize - 2;
			} else if (text.length() < 500) {
				fontSize = fontSize - 4;
			} else {
				fontSize = fontSize - 6;
			}
		}

		tochka.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	}

	/**
	 * Toggles the search panel and swaps the arrow icon; searchVisible starts true to match the
	 * panel being shown.
	 */
	public void arrowOnClick (View v) {
		ImageView arrow = (ImageView) findViewById(R.id.imageViewArrow);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);

		if (searchVisible) {
			arrow.setImageResource(R.drawable.arrow_down2);
			searchLayout.setVisibility(View.GONE);
			searchVisible = false;
		} else {
			arrow.setImageResource(R.drawable.arrow_up2);
			searchVisible = true;
			searchLayout.setVisibility(View.VISIBLE);

		}
	}

	public void styleSearchLayout() {
		TextView destination = (TextView) findViewById(R.id.tochka1);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);

		destination.setTextColor(Color.WHITE);
		searchLayout.setBackgroundColor(Color.parseColor("#99000000"));
	}

	/**
	 * par1 is the button label that gets logged and par2 the command. The timers are stopped
	 * first, and stopTimers also finishes the activity.
	 */
	public void sendAction(String par1, String par2) {
		try{
			isPaused = false;
			stopTimers();
			String PRESSED_BUTTON = app.getStr(R.string.pressed_button);
			app.logAction(PRESSED_BUTTON, par1);

			if (app.isConnected()) {
				// A "get&" command goes out as "05:" with '&' replaced by ';', and only so.
				if (par2.startsWith("get&")) {
					par2 = par2.replace("&",";");
					app.sendCommand("05:"+par2);
					finish();
					if (OrdersSquareActivity.instance !=null){
						OrdersSquareActivity.instance.finish();
					}
				}
				else if (par2.equals("navigate")) {
					if (app.mainActivity != null) {
						app.mainActivity.navigateWithYandex(app.orderLat, app.orderLon);
					}
					app.sendCommand("02:" + par2);
				} else {
					app.sendCommand("02:" + par2);
				}

			} else {
				// When the app is not connected nothing is sent, but the start-time step below
				// still runs.
				app.showMessage(app.getStr(R.string.error), app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost), instance);
			}

			// Accept-type commands set the driver start time computed by pingTimer and persist it
			// under timeStartDriver.
			if (par2.contains("prinyat") || par2.contains("beru predv") || par2.contains("dau=")){
				long timeCnnDf = System.currentTimeMillis();
				long resultTimertemp = app.pingTimer.computeStartTime(par2, timeCnnDf);
				app.pingTimer.setStartTime(resultTimertemp);
				app.saveSetting("timeStartDriver", String.valueOf(resultTimertemp));
			}

		}catch(Exception e){
			e.printStackTrace();
		}

		// wake the command thread with an empty command
		if (app.commandThread != null) {
			// notify requires holding the thread's monitor, hence the synchronized block. The
			// thread gets an empty command and is both interrupted and notified.
			synchronized (app.commandThread) {
				app.commandThread.command = "";
				app.commandThread.interrupt();
				app.commandThread.notify();
			}
		}

		// Cleared on every exit through sendAction, whichever command was sent.
		app.orderDialogVisible = false;
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu chType = menu.addSubMenu(app.getStr(R.string.selecting_map));
		// Ids 111, 222 and 333 match onOptionsItemSelected, which maps them to the layers "map",
		// "sat" and "pmap" and to mapTypeTitles[0..2].
		chType.add(0, 111, 0, app.mapTypeTitles[0]);
		chType.add(0, 222, 0, app.mapTypeTitles[1]);
		chType.add(0, 333, 0, app.mapTypeTitles[2]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MapLayer newLayer;
		switch (item.getItemId()) {
			case 111:
				newLayer = mapController.getMapLayerByLayerRequestName("map");
				mapController.setCurrentMapLayer(newLayer);
				mapType = app.mapTypeTitles[0];
				app.saveSetting("mapType", mapType);
				break;
			case 222:
				newLayer = mapController.getMapLayerByLayerRequestName("sat");
				mapController.setCurrentMapLayer(newLayer);
				mapType = app.mapTypeTitles[1];
				app.saveSetting("mapType",mapType);
				break;
			case 333:
				newLayer = mapController.getMapLayerByLayerRequestName("pmap");
				mapController.setCurrentMapLayer(newLayer);
				mapType = app.mapTypeTitles[2];
				app.saveSetting("mapType", mapType);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		styleSearchLayout();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Read by the countdown task on the Timer thread.
		isPaused = true;

	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
	}

	public void updateMapLayer() {
		// Any value other than satellite or people falls back to the scheme map and saves it.
		mapType = app.getSetting("mapType");

		String SATELLITE = app.getStr(R.string.satellite);
		String PEOPLE_MAP = app.getStr(R.string.people);

		if (mapType.equals(SATELLITE)) {
			MapLayer map = mapController.getMapLayerByLayerRequestName("sat");
			mapController.setCurrentMapLayer(map);
		} else if (mapType.equals(PEOPLE_MAP)) {
			MapLayer map = mapController.getMapLayerByLayerRequestName("pmap");
			mapController.setCurrentMapLayer(map);
		} else {
			mapType = app.getStr(R.string.scheme);
			app.saveSetting("mapType", mapType);
			MapLayer map = mapController.getMapLayerByLayerRequestName("map");
			mapController.setCurrentMapLayer(map);
		}

	}

	public void addOverlays() {
		try {
			float scale = getResources().getDisplayMetrics().density;

			// The list is rebuilt from scratch; the car marker is added only when a last location
			// is known.
			overlayItems.clear();
			GeoPoint geo = new GeoPoint(gotoLat, gotoLon);
			Drawable d = getResources().getDrawable(R.drawable.pass);

			// The offsets are dp values scaled by density; at a density of 2 they become -14 and
			// 40 pixels.
			int x=(int)(-7.0f* scale);
			int y=(int)(20.0f* scale);

			passItem = new OverlayItem(geo, d);
			passItem.setOffsetX(x);
			passItem.setOffsetY(y);

			overlayItems.add(passItem);

			Location l = app.getLastLocation();
			if (l!=null) {
				GeoPoint geo1 = new GeoPoint(l.getLatitude(), l.getLongitude());
				Drawable d1 = getResources().getDrawable(R.drawable.car);

				carItem = new OverlayItem(geo1, d1);
				overlayItems.add(carItem);
			}

			overlay = new Overlay(mapController);

			for (int i = 0; i < overlayItems.size(); i++) {
				overlay.addOverlayItem(overlayItems.get(i));
				overlayManager.addOverlay(overlay);
			}
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}

	public final void startTimers() {

			app.viewOrderTimerStarted = true;
			app.log("startViewOrderActivity schedule");

			// A new Timer on each call; the first tick comes after 1 s and then one every second.
			this.timer = new Timer();
			// counts the order time down once a second
			this.timerTask = new TimerTask() {
				@Override
				public void run() {
					int timeLeftTemp = timeLeft - elapsedTime;
					// With timeLeft 30 the ticks show 30 down to 1. At elapsedTime 30 the
					// remaining time is 0, and stopTimers ends the screen.
					if (timeLeftTemp > 0) {
						try {
							if (isPaused) {
								// While paused, the update is posted to the application's main
								// handler. It also goes to the main activity's handler whenever
								// one is registered.
								app.mainHandler.post(new OrderCountTextUpdater(ViewOrderActivity.this, timeLeftTemp));
							}
						} catch (Exception e) {
							app.logError(e);
						}
						if (app.mainActivity != null) {
							app.mainActivity.handler.post(new OrderCountTextUpdater(ViewOrderActivity.this, timeLeftTemp));
						}
						elapsedTime++;

						// the order sound repeats every few seconds
						if (soundsPlayed < soundCount) {
							// The first tick plays at once because soundTick is 0, then soundTick
							// becomes 2. It reaches 5 four ticks later, so sounds repeat every
							// four seconds until soundCount is reached.
							if (soundTick > 4 || soundTick == 0) {
								soundsPlayed++;
								app.playSound(app.getOrderSound());
								soundTick = 1;
							}
						}

						soundTick++;
					} else if (timeLeftTemp != -1) {
						stopTimers();
					}
				}
			};
		this.timer.schedule(this.timerTask, 1000L, 1000L);

		// fits all overlay items into the visible map area
		int CENTER_DELAY = 2000;
		// A one-shot timer after 2 s computes the latitude and longitude bounding box of the
		// markers. It zooms to that span, centres on its middle, then steps one zoom level further
		// out.
		Timer zoomTimer = new Timer();
		zoomTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (overlay != null) {
					int numberOfOverlays = overlay.getOverlayItems().size();
					try{
						List<OverlayItem> osdf = overlay.getOverlayItems();

						double maxX=-Double.MAX_VALUE,minX=Double.MAX_VALUE,maxY=-Double.MAX_VALUE,minY=Double.MAX_VALUE,x,y;

						for(int i=0; i <numberOfOverlays; i++) {
							GeoPoint geo = osdf.get(i).getGeoPoint();
							x = geo.getLat();
							y = geo.getLon();
							maxX = Math.max(x,maxX);
							minX = Math.min(x,minX);
							maxY = Math.max(y,maxY);
							minY = Math.min(y,minY);
						}
						if (mapController!=null){
							mapController.setZoomToSpan(maxX-minX,maxY-minY);
						}
						mapController.setPositionAnimationTo(new GeoPoint((maxX+minX)/2, (maxY+minY)/2));
						mapController.setZoomCurrent(mapController.getZoomCurrent()-1);
						mapView.getMapController().notifyRepaint();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, CENTER_DELAY);
	}

	/**
	 * Called when time runs out, from sendAction and from onDestroy. It resets the counters and
	 * finishes the activity; the timer is cancelled only if a task was created.
	 */
	public void stopTimers() {
		if (timerTask != null) {
			timerTask.cancel();
			timer.cancel();
		}
		elapsedTime = 0;
		soundsPlayed = 0;
		soundCount = 0;
		soundTick = 0;
		finish();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before stopTimers so the last state of this instance reads as not paused.
		isPaused = false;
		stopTimers();
	}


}
