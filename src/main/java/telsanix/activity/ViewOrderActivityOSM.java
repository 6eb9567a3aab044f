/*
 * Shows an incoming order as a full-screen dialog with the order text, price, distance, a map of
 * the route and a set of reply buttons or a two-way slider. onCreate reads everything from the
 * launching Intent and app settings, fills the text views, builds the buttons or slider, then
 * draws the route polyline and markers through showRouteToPassenger. Map framing is not done at
 * once: the drawing methods store a zoomTask Runnable, and onResume posts it to the map after a
 * short delay. Any reply sends a command through the application object, clears and wakes
 * app.commandThread under its monitor, clears app.orderDialogActive and finishes the activity. The
 * optional countdown and timeout timers are started by createOrderButtons when the order carries a
 * positive time.
 */
package telsanix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

import phasedseekbar.PhasedSeekBar;

import unnamed.CountdownTask;
import unnamed.TimeoutTask;
import unnamed.CommandThread;
import unnamed.MarkerOverlay;
import unnamed.SliderInteractionListener;
import unnamed.SliderAdapter;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class ViewOrderActivityOSM extends Activity {
	/**
	 * Application object that owns settings, string lookup, logging, connection state and the
	 * command sending used by every handler below.
	 */
	public OsmandApplication app;
	/**
	 * Passenger coordinates from the Intent extras; they stay 0.0 when the gotoLat extra is an
	 * empty string.
	 */
	public double gotoLat, gotoLon;
	public MapView mapView;
    public Handler handler = new Handler();
    /**
     * Static handle set in onCreate so click and slider handlers can pass this activity to
     * app.showMessage and app.showProgress.
     */
    public static ViewOrderActivityOSM instance=null;
    /**
     * Button whose command key is found in the order time string; it is handed to CountdownTask
     * together with selectedButtonText, and stays null if no button matches.
     */
    public Button selectedButton;
    public Button[] optionButtons;
    public String selectedButtonText="";
    /**
     * Overlay holding the car, passenger and route markers; onCreate inserts it at overlay index
     * 0, which the later set(0, …) calls rely on to replace it in place.
     */
    public MarkerOverlay<OverlayItem> markerOverlay;
    public ArrayList<OverlayItem> markerItems = new ArrayList<OverlayItem>();
    /**
     * Markers placed in the order they are added: car first when its latitude is non-zero, then
     * passenger and route points; the fit methods read this list to frame the map.
     */
    public ArrayList<OverlayItem> routeMarkers = new ArrayList<OverlayItem>();//массив для отображения маркеров на маршруте

	/**
	 * Toggled by arrowOnClick; true while the info panel, scroll view and footer are visible.
	 */
	public boolean panelExpanded=true;

	public Runnable zoomTask; //позиционирование карты, запускается в onResume
    public Timer countdownTimer,timeoutTimer;
    /**
     * remainingSeconds is the countdown length in seconds; state becomes STATE_FIRST once the
     * timers are scheduled.
     */
    public int remainingSeconds,state;
    public ScrollView scrollLayout;
    /**
     * finished is set before finish() so a later slider event in the same gesture returns without
     * sending a second command.
     */
    public boolean sliderUsed,finished=false;
    public TextView headerView;
    /**
     * Taken from the countPlaySound extra; when it is 0 a right swipe on the slider closes the
     * dialog without sending its command.
     */
    public int playSoundCount=0;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Orientation picks the layout; both layouts must contain every view id looked up below,
        // since only llmain in arrowOnClick is null-checked.
        int vrs = getResources().getConfiguration().orientation;
        if (vrs == Configuration.ORIENTATION_LANDSCAPE)//горизонт
            this.setContentView(R.layout.view_order_activity_osm_horizontal);
        else //вертикаль
            this.setContentView(R.layout.view_order_activity_osm_scrool2);

        app = (OsmandApplication) getApplication();
        instance=this;
        state=0;

        try {
            // снятие ограничений StrictMode для VM
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // Replaces the VM policy with one built with no checks enabled.
            StrictMode.setVmPolicy(builder.build());

            String orderText = getIntent().getStringExtra("text");
            String[] buttons = getIntent().getStringArrayExtra("textbutton");
            String cena = getIntent().getStringExtra("cena");
            String distance = getIntent().getStringExtra("distance");
			String razmer = getIntent().getStringExtra("razmer");
			playSoundCount = getIntent().getIntExtra("countPlaySound", 0);

            int width, height;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;


			scrollLayout=(ScrollView)findViewById(R.id.ScrolLayout);

            if (countdownTimer!=null)
                countdownTimer.cancel();
            if (timeoutTimer!=null)
                timeoutTimer.cancel();

            // Scans the order text for a plus sign followed by digits; the loop keeps overwriting
            // tel, so the last match wins, e.g. "call +111 or +222" leaves "+222".
            String tel=""; //телефон для звонка в экстренном вызове
            Pattern p = Pattern.compile("\\+[0-9]+");
            Matcher m = p.matcher(orderText);
            while (m.find()) {
                tel = m.group();
            }

            //задание времени таймера
            String time = getIntent().getStringExtra("time");
            // A non-empty commandTime is taken directly as seconds; otherwise the part of time
            // before the first colon is milliseconds and is divided by 1000, e.g. "15000:…" gives
            // 15.
            String commandTime = getIntent().getStringExtra("commandTime"); //время таймера из команды
            // если в команде есть время, то используем его
            if (commandTime!=null && !commandTime.equals("")) {
                remainingSeconds= Integer.parseInt(commandTime);
            }else{
                String[] parseTime = time.split(":");
                remainingSeconds=Integer.parseInt(parseTime[0].toString()); //время мс
                remainingSeconds=remainingSeconds/1000; //время с
            }

            TextView address = (TextView) findViewById(R.id.tochka1);
            final TextView price = (TextView) findViewById(R.id.price);
            final TextView distTV = (TextView) findViewById(R.id.distance);

            // With no price the price view is removed and the distance view is left-aligned to
            // take its place.
            if (!cena.equals("")) {
                price.setText("\uD83D\uDCB0" + cena+" "+app.currency);
                price.setTextColor(Color.WHITE);

            } else {
                price.setText("");
                price.setVisibility(View.GONE);
                distTV.setGravity(Gravity.LEFT); //левое выравнивание дистанции
            }

            String positiveText = app.formatInfo(orderText);
            String marker = app.getStr(R.string.podacha);
            // split treats marker as a regular expression; exactly two parts means the formatted
            // text holds a separate distance-to-pickup section, which goes to the distance view
            // while the first part becomes the address text.
            String text[] = positiveText.split(marker);
            distTV.setTextColor(Color.WHITE);
            if (text.length == 2) { //в случае если определяется отдельно дистанция до пассажира
                distTV.setText("\uD83D\uDCCF" + marker + " " +  text[1].trim());
                // An empty string leaves the distance view at the preferred font size, since
                // applyTextSizeByLength shrinks only texts of 150 characters or more.
                applyTextSizeByLength("", distTV); //установка размера шрифта в зависимости от длинны текста
                applyTextSizeByLength(text[0].trim(), address); //установка размера шрифта в зависимости от длинны текста
                positiveText=text[0];
            }else {
                if (!distance.equals("")) { //если дистанция есть
                    distTV.setText("\uD83D\uDCCF" + distance);
                    applyTextSizeByLength("", distTV); //установка размера шрифта в зависимости от длинны текста
                }
                applyTextSizeByLength(positiveText.trim(), address); //установка размера шрифта в зависимости от длинны текста
            }

            // Runs after the size was set above; if the text holds format tags, the address view
            // is hidden and replaced by generated views.
            showFormattedText(positiveText, address); //отображение отформатированного текста заказа

			headerView = (TextView) this.findViewById(R.id.headerTextView);
			// The call panel replaces the price panel only when the text contains "SOS" and a
			// phone number was found above.
			if (orderText.contains("SOS") && (tel.length()>0)) {
				//отображение кнопки для звонка в экстренных вызовах
				((LinearLayout) findViewById(R.id.LinearLayoutCall)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.LinearLayoutPrice)).setVisibility(View.GONE);
				final String phoneNumber=tel;

				final Button callButton = (Button) findViewById(R.id.dialogButtonCall); //кнопка позвонить при вызове СОС
				callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							boolean granted = false;
							// Without CALL_PHONE permission the tap does nothing; no request is
							// made from here.
							granted = app.hasPermission(app.currentActivity,
									Manifest.permission.CALL_PHONE);
							if (granted) {
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"
										+ phoneNumber));
								startActivity(callIntent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

            try {
				int countButton = buttons.length;
				SharedPreferences shared = PreferenceManager
						.getDefaultSharedPreferences(this);
				String beru = app.getStr(R.string.buttons);
				String slider = app.getStr(R.string.slider);
				// The slider is used only when the pref_beru preference equals the slider string
				// and there are exactly two buttons; every other case, including the default
				// preference value, builds ordinary buttons.
				if (shared.getString("pref_beru", beru).equals(slider) && (countButton==2)) {
					setupSlider(buttons);
				} else
					createOrderButtons(buttons, time, width, height, razmer);
			} catch (Exception e) {
					e.printStackTrace();
			}


            mapView = (MapView) findViewById(R.id.mapview);
            mapView.setUseDataConnection(true);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);

			// Tile source comes from the application so this map matches the map type chosen
			// elsewhere; the same mapType setting later picks the white or black marker and line
			// colours.
			mapView.setTileSource(app.tileSourceProvider.getTileSource());

			//инициализация настроек карты
            Location loc = app.getLastLocation();
            MapController mapController = (MapController) mapView.getController();
            // Starting zoom before the stored zoomTask reframes the map in onResume.
            mapController.setZoom(17.0);
            //определение координат пассажира
            String latitude = getIntent().getStringExtra("gotoLat");
            String longitude = getIntent().getStringExtra("gotoLon");
            if (!latitude.equals("")) {
                gotoLat = Double.valueOf(latitude);
                gotoLon = Double.valueOf(longitude);
            }

            //слушатель нажатий на маркеры
			ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markersReaction = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemSingleTapUp(int index, OverlayItem item) {
					return true;
				}
				@Override
				public boolean onItemLongPress(int index, OverlayItem item) {
					return false;
				}
			};
			markerOverlay = new MarkerOverlay<OverlayItem>(getApplicationContext(), markerItems, markersReaction);
			// Inserted at index 0 so showRouteToPassenger and showCarAndPassengerMarkers can swap
			// it with set(0, …) without shifting the polyline added later.
			mapView.getOverlays().add(0, markerOverlay);

			// With no known location the car marker is skipped, because both drawing methods add
			// it only when the latitude is non-zero.
			if (loc != null) {
				//определение текущих кординат и отображение координат на карте
				showRouteToPassenger(loc.getLatitude(), loc.getLongitude());
			} else
				showRouteToPassenger(0, 0); //чтобы хоть что-то отобразить на карте
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countdownTimer!=null) {
            countdownTimer.cancel();
        }
        if (countdownTimer!=null) {
            timeoutTimer.cancel();
        }
    }

	/**
	 * Отображение маршрута на карте
	 * @param x широта авто
	 * @param y долгота авто
	 */
	public void showRouteToPassenger(double x,double y){
		try {

			//рисует по имеющемуся массиву line-полилинию
			final Polyline line=buildRouteOverlay(app.getSetting("points"), mapView);
			try {
				String addressOrder= app.getSetting("address_points");

				// Both the empty string and an empty JSON array mean no route points, so only car
				// and passenger are drawn and framed by fitRouteMarkers.
				if (addressOrder.equals("") || addressOrder.equals("[]")){
					//address_points - нет данных, отображение точек только авто и пассажира
					showCarAndPassengerMarkers(x,y,gotoLat, gotoLon);
				}else {

					ArrayList<IGeoPoint> routePoints = new ArrayList<IGeoPoint>(); //очередность точек ожидания
					JSONArray jsonArray = new JSONArray(addressOrder);
					int jsonLenght = jsonArray.length();
					for (int i = 0; i < jsonLenght; i++) {
						try {
							//преобразование координат вида (x,y) в массив координат
							String coordString = jsonArray.getJSONObject(i).getString("coords");
							// Each coords value looks like "(lon,lat)": brackets are stripped and
							// the first number is the longitude, e.g. "(37.6,55.7)" gives latitude
							// 55.7, longitude 37.6.
							coordString = coordString.replace("(", "").replace(")","");
							String coords[] = coordString.split(",");
							if(coords.length==2){
								double latCoords = Double.parseDouble(coords[1]);
								double lonCoords = Double.parseDouble(coords[0]);
								// нумерация точек начинается с единицы
								int pos = Integer.parseInt(jsonArray.getJSONObject(i).getString("num"));
								GeoPoint pn = new GeoPoint(latCoords, lonCoords);
								// Points are placed at index num-1, so entries may arrive out of
								// order as long as each index is at most the current list size;
								// otherwise add throws and the catch drops only that entry.
								routePoints.add(pos - 1, pn);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					float defaultMarkerSize = getResources().getDisplayMetrics().density;
					//отображение текущих координат в начале массива
					if (x !=0) {
						GeoPoint gp = new GeoPoint(x, y);
						OverlayItem mm = new OverlayItem("", "", gp);
						mm.setMarker(getResources().getDrawable(R.drawable.car));
						routeMarkers.add(mm);
					}
					//отображение точек
					String matype = app.getSetting("mapType").toUpperCase();
					for (int i = 0; i < routePoints.size(); i++) {
						OverlayItem mm=null;
						mm =  new OverlayItem("", "", routePoints.get(i));

						// Index 0 is always the passenger pickup icon; the last point, when there
						// is more than one, gets a finish flag, and the middle points get plain
						// markers, white on satellite or hybrid tiles and black otherwise.
						if (i == 0) //первая точка
							mm.setMarker(getResources().getDrawable(R.drawable.pass));
						else if (matype.toUpperCase().toUpperCase().equals("GOOGLE-SAT") || matype.toUpperCase().equals("GOOGLE-HYBRID")){
							mm.setMarker(getResources().getDrawable(R.drawable.marker_white));
						} else
							mm.setMarker(getResources().getDrawable(R.drawable.marker_black));
						if (i != 0 && (i == routePoints.size() - 1)) {
							if (matype.toUpperCase().toUpperCase().equals("GOOGLE-SAT") || matype.toUpperCase().equals("GOOGLE-HYBRID"))
								mm.setMarker(getResources().getDrawable(R.drawable.finish_flag_white));
							else
								mm.setMarker(getResources().getDrawable(R.drawable.finish_flag));  //флаг маркера под конечной точкой
						}
						routeMarkers.add(mm);
					}
					markerOverlay.addItems(routeMarkers); //установка после отрисовки полилинии
					mapView.getOverlays().set(0, markerOverlay);

					//позиционирование карты
					zoomTask=new Runnable() {
						@Override
						public void run() {
							fitMapToPoints(line);
						}
					};

					mapView.invalidate();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * отображение маркеров авто и пассажира на карте, в случае отсутствия точек маршрута
	 * @param lat1 широта авто
	 * @param lon1 долгота авто
	 * @param lat2 широта пассажира
	 * @param lon2 долгота пассажира
	 */
	public void showCarAndPassengerMarkers(double lat1, double lon1, double lat2, double lon2){
		try {
			//очистка перед добавлением новых данных
			markerOverlay.items.clear();
			markerOverlay.update();

			routeMarkers.clear();
			OverlayItem mm;
			float defaultMarkerSize = getResources().getDisplayMetrics().density;
			//отображение текущих координат в начале массива
			if (lat1 !=0) {
				GeoPoint gp = new GeoPoint(lat1, lon1);
				mm = new OverlayItem("", "", gp);
				mm.setMarker(getResources().getDrawable(R.drawable.car));
				routeMarkers.add(mm);
			}
			//отображение точки пассажира
			GeoPoint gp = new GeoPoint(lat2, lon2);
			mm = new OverlayItem("", "", gp);
			mm.setMarker(getResources().getDrawable(R.drawable.pass));
			routeMarkers.add(mm);

			markerOverlay.addItems(routeMarkers);
			mapView.getOverlays().set(0, markerOverlay);

			//позиционирование карты
			zoomTask=new Runnable() {
				@Override
				public void run() {
					fitRouteMarkers(); //позиционирование данных на карте
				}
			};

			mapView.invalidate();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Builds one button per "caption:command" string, attaches a sending handler to each, lays
     * them out either in a single column or an R x C grid, then starts the countdown and timeout
     * timers if remainingSeconds is positive.
     */
    public final void createOrderButtons(String[] buttons, String time, int width, int height, String razmer) {
        String[] tsSplit;
        int count_button = buttons.length;
		selectedButton = null;

		optionButtons = new Button[count_button];

        for (int i = 0; i < count_button; i++ ) {
            String buttonText = buttons[i];
            tsSplit = buttonText.split(":");
            // Each entry must contain a colon; text before it is the caption and text after it the
            // command sent on tap, e.g. "Accept:prinyat=5" gives caption "Accept" and command
            // "prinyat=5".
            final String t = tsSplit[0];
            final String value = tsSplit[1];

            Button button = new Button(this);
			button.setText(t);
            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(Color.WHITE);
            float wi =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            int px =  (int) wi;
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1.0f);
            button.setLayoutParams(params);

            button.setMinHeight(px);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics());

			//кнопка, команда которой содержится во времени, запоминается для таймера
			if (time.contains(value.split("=")[0])) {
				selectedButton = button;
				selectedButtonText = t;
			}

            float textSize= 20;
			// Long captions shrink from 20sp to 13sp only when there is more than one button,
			// since a single button has the full row.
			if (count_button > 1 && t.length() > 20){
				textSize= 13;
			}
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pressedButton) {
					try{
						System.out.println(value);
						{
							String pushedButtonCap = app.getStr(R.string.pressed_button);
							app.logAction(pushedButtonCap, t);

							//если нет связи с сервером, то выходим с сообщением об ошибке
							if (!app.isConnected() && !value.equals("ok")) {
								String errorCap = app.getStr(R.string.error);
								String strLast_action_failed = (String) app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
								app.showMessage(errorCap, strLast_action_failed, ViewOrderActivityOSM.instance);
								return;
							}
								app.sendOrderAction(value);
								// Accept-type commands record a start time in timeStartDriver;
								// when pingTimer exists it may adjust the current time for the
								// given command before it is stored.
								if (value.contains("prinyat=") || 	value.contains("beru predv") || value.contains("dau=")) {
									long ts = System.currentTimeMillis();
									if (app.pingTimer != null) {
										ts = app.pingTimer.computeStartTime(value, ts);
										app.pingTimer.setStartTime(ts);
									}
									app.saveSetting("timeStartDriver", String.valueOf(ts)); //заносим начальное время
								}
						}
					}catch(Exception e){
						app.logError(e);
					}

					//прерывание потока и выход из диалога
					CommandThread at = app.commandThread;
					if (at != null) {
						// notify needs the thread's monitor, so the command is cleared, the thread
						// interrupted and woken inside this synchronized block before the dialog
						// closes.
						synchronized (at) {
							app.commandThread.command="";
							app.commandThread.interrupt();
							app.commandThread.notify();
						}
					}
					app.orderDialogActive=false;
					finished=true;
					finish();
				}
			});
			optionButtons[i] = button;
            // With no size string buttons go straight into the column; with one, they are added
            // only later as grid rows.
            if (razmer.equals("")) { //добавляется только если не задана размерность массива кнопок RxC
                LinearLayout myLayout = (LinearLayout) findViewById(R.id.buttonLayout); //получаем LinearLayout
                myLayout.addView(button);
                myLayout.invalidate();
            }
			RelativeLayout rl= (RelativeLayout)findViewById(R.id.relLayout2);
			rl.setVisibility(View.VISIBLE);
        }

        //размерность массива кнопок RxC
        Button[] buttSet =optionButtons;
        try {
            // Cells fill row by row: cell = row * cols + col. For "2x3" and 5 buttons row 0 holds
            // cells 0 to 2, row 1 holds 3 and 4, and cell 5 breaks the inner loop.
            if (razmer.contains("x")) { //задано количество строк и колонок
                LinearLayout myLayout = (LinearLayout) findViewById(R.id.buttonLayout); //получаем LinearLayout
                myLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout myTableLayout;
                int buttonsCount = buttSet.length;
                String[] parseRazmer = razmer.split("x");
                int cols = Integer.parseInt(parseRazmer[1]); //колонки
                int rows = Integer.parseInt(parseRazmer[0]); //ряды
                for (int rowNum=0; rowNum < rows; rowNum++) {
                    myTableLayout = new LinearLayout(this);
                    myTableLayout.setOrientation(LinearLayout.HORIZONTAL);
                    myTableLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    // Weight sum equals the column count and each button has weight 1, so every
                    // button in a full row gets an equal share of the width.
                    myTableLayout.setWeightSum(cols);

                    for (int col = 0; col < cols; col++) {
                        int cell = rowNum*cols+col;
                        if (buttonsCount > cell) {
                            buttSet[cell].setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1.0f));
                            myTableLayout.addView(buttSet[cell]);
                        }else
                            break;
                    }
                    myLayout.addView(myTableLayout);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        Button but=selectedButton;
        String butCap=selectedButtonText;

        //задание времени таймера
        try {
            if (remainingSeconds > 0) {
				countdownTimer = new Timer();
				timeoutTimer = new Timer();
                state=STATE_FIRST;
                CountdownTask countdownTask = new CountdownTask(this, but, butCap);
                // The countdown task fires every second starting one second from now, while the
                // timeout task fires once after remainingSeconds, e.g. 15 s gives 15000 ms.
                countdownTimer.schedule(countdownTask, 1000, 1000);

                TimeoutTask timeoutTask = new TimeoutTask(this);
                timeoutTimer.schedule(timeoutTask, remainingSeconds * 1000);
            }
        }catch(Exception e){
            app.logError(e);
        }
    }

    /**
	 * Отрисовка маршрута на карте OSM
	 * @param  inputJSON маршрут с координатами
	 * @param osmap карта
	 */
	public Polyline buildRouteOverlay (String inputJSON, final MapView osmap) {
		Polyline line=new Polyline();
		try{
			if (inputJSON.equals("[]") || inputJSON.equals("")) return line;
			float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, app.getResources().getDisplayMetrics());
			line.getPaint().setStrokeWidth(size);
			//в зависимости от цвета слоя карты - выбираем цвет линии маршрута
			String matype= app.getSetting("mapType");
			// Satellite and hybrid tiles switch the line to white; other map types keep the
			// polyline's default paint colour.
			if (matype.toUpperCase().equals("GOOGLE-SAT") || matype.toUpperCase().equals("GOOGLE-HYBRID")){
				line.getPaint().setColor(app.getResources().getColor(R.color.white_color));
			}
			JSONArray jsonArray = new JSONArray(inputJSON);
			int jsonLenght=jsonArray.length();

			ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
			for (int i=0;i<jsonLenght;i++){
				// Each element is a two-number array whose JSON text is split on the comma with
				// brackets stripped, longitude first, e.g. [37.6,55.7] gives latitude 55.7,
				// longitude 37.6.
				String coord[] = jsonArray.getString(i).split(",");
				double lon = Double.parseDouble(coord[0].replace("[", ""));
				double lat = Double.parseDouble(coord[1].replace("]", ""));
				list.add(new GeoPoint(lat, lon));
			}
			line.setPoints(list);

			osmap.getOverlays().add(line);

			osmap.invalidate();

		} catch (JSONException e1)
			{e1.printStackTrace();}
		catch(Exception e){
			e.printStackTrace();
		}
		return line;
	}

	/**
	 * Renders order text that may contain {<…>} format tags: without tags it fills the given view,
	 * with tags it hides that view and adds one TextView per plain or tagged piece to
	 * tochkaLayout.
	 */
	public final void showFormattedText(String positiveText,final TextView address){
		try {
			int fsize = 20; //размер шрифта
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String customFont=sp.getString(getString(R.string.pref_fontOrderDialog), "20");
			// The order font preference is stored as a string and parsed here; a non-numeric value
			// throws and is logged by the outer catch.
			fsize= Integer.valueOf(customFont);
			ArrayList al = new ArrayList();
			String positive = positiveText;
			Pattern pattern = Pattern.compile("\\{<(.*?)>\\}");
			Matcher match = pattern.matcher(positiveText);

			// Each tag body is saved in order and its tag is replaced by the [tv] marker, so the
			// plain text can be split around the tags afterwards.
			while (match.find()) { //форматные теги заменяются меткой [tv]
				al.add(match.group(1));
				positive = positive.replace(match.group(), "[tv]"); //тег текствью
			}

			//без форматных тегов текст выводится целиком
			int numImages = al.size();
			if (numImages == 0) {
				address.setTextSize(TypedValue.COMPLEX_UNIT_SP, fsize);
				address.setText(OsmandApplication.formatHtml(positive));
				return;
			}

			String[] parts = positive.split("\\[tv\\]");
			ArrayList mList = new ArrayList();

			//поочередно добавляем обычный текст и содержимое форматных тегов
			boolean doneTextViews = false;
			boolean doneImages = false;
			// Plain pieces and tag bodies alternate, starting with plain text: "A {<b,text=Hi>} B"
			// becomes "A", "b,text=Hi", "B"; blank plain pieces are skipped, and the loop ends
			// when both lists are used up.
			for(int x = 0, y = 0; !doneTextViews|| !doneImages;){
				if (x<parts.length) {
					if (parts[x] != null && !parts[x].trim().equals("")) {
						mList.add(parts[x].trim());
					}
					++x;
				} else {
					doneTextViews=true;
				}

				if(y<numImages){
					mList.add(((String)al.get(y)).trim());
					++y;
				} else {
					doneImages = true;
				}
			}

			mList.toString();
			LinearLayout tl = (LinearLayout)findViewById(R.id.tochkaLayout);
			address.setVisibility(View.GONE);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = 0;
			lp.topMargin = 0;
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			for (int n = 0; n < mList.size(); n++) {
				String thisBit = (String)mList.get(n);
				TextView textView = new TextView(this);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fsize);
				textView.setTextColor(Color.parseColor("#FFFFFF"));
				textView.setLayoutParams(lp);

				// A tag body is "options,text=content"; options are s=size, cf=background hex,
				// ct=text hex, b for bold and i for italic, checked in that order so each option
				// applies only its first matching rule.
				if (thisBit.contains(",text=")) { //парсим размер и цвет текста
					try {
						String[] cc = thisBit.split(",text=");
						String mal = cc[0];
						String[] props = mal.split(",");
						String actualText = cc[1];
						int tSize=fsize;
						for (int xx = 0; xx < props.length; ++xx) {

							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fsize);
							textView.setTextColor(Color.parseColor("#FFFFFF") );
							if (props[xx].contains("s=")) { //размер шрифта
								// The size is kept in tSize and applied after the loop, so it
								// holds whichever option the loop met last.
								tSize = Integer.valueOf(props[xx].split("=")[1]); //размер шрифта
							}  else if (props[xx].contains("cf=")) //цвет фона
								textView.setBackgroundColor(Color.parseColor("#"+props[xx].split("=")[1]));
							else if (props[xx].contains("ct=")) //цвет текста
								textView.setTextColor(Color.parseColor("#"+props[xx].split("=")[1]));
							else if (props[xx].contains("b")) //жирность
								textView.setTypeface(null, Typeface.BOLD);
							else if (props[xx].contains("i")) //наклон
								textView.setTypeface(null, Typeface.ITALIC);
						}
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tSize);
						textView.setText(OsmandApplication.formatHtml(actualText));
					} catch (Exception e) {
						app.logError(e);
					}
				} else { //не парсим, пояснительный текст
					// убираем переводы строк в начале и в конце
					if (thisBit.startsWith("<br><br>"))
						thisBit = thisBit.replaceFirst("<br><br>", "");
					else if (thisBit.startsWith("<br>"))
						thisBit = thisBit.replaceFirst("<br>", "");
					// One leading and one trailing line break, single or double, are dropped so
					// stacked views do not show extra empty lines.
					if (thisBit.endsWith("<br><br>"))
						thisBit = thisBit.substring (0, thisBit.length()-8);
					else if (thisBit.endsWith("<br>"))
						thisBit = thisBit.substring (0, thisBit.length()-4);

					// A piece that is empty after trimming line breaks is hidden so it takes no
					// space between the tag views.
					if (thisBit.equals("")) {
						textView.setVisibility(View.GONE);
					}
					textView.setText(OsmandApplication.formatHtml(thisBit));
					textView.setGravity(Gravity.LEFT); //левое выравнивание
				}

				tl.addView(textView);
			}
		}catch (Exception e){
			app.logError(e);
		}
	}

	//установка кнопки по типу слайдер
	public void setupSlider(final String[] buttSet) {
		try {
			int width;

			{
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				width = metrics.widthPixels;
			}
			Resources r = getResources();
			LinearLayout scroller = (LinearLayout)findViewById(R.id.sliderLayout);
			LinearLayout buttonsLayout = (LinearLayout)findViewById(R.id.buttonLayout);
			scroller.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.GONE);

			RelativeLayout rl= (RelativeLayout)findViewById(R.id.relLayout2);
			rl.setVisibility(View.VISIBLE);
			final PhasedSeekBar seekbar =(PhasedSeekBar)findViewById(R.id.psb_hor);
			SliderAdapter adapter = new SliderAdapter(r, new int[]{R.drawable.btn_like_selector, R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector});
			seekbar.setAdapter(adapter);

			// Both entries must have the "caption:command" form; the first is the left side and
			// the second the right side.
			String[]tsSplit0 = buttSet[0].split(":");
			String leftText = tsSplit0[0];
			final String leftZakazValue = tsSplit0[1];

			String[]tsSplit1 = buttSet[1].split(":");
			String rightText = tsSplit1[0];
			final String rightZakazValue = tsSplit1[1];

			seekbar.setInteractionListener(new SliderInteractionListener() {
				public int temp = 0;
				public int mStart = 0;
				public int mEnd = 0;

				@Override
				public void onInteraction(int progress, int index, int direction, MotionEvent event) {
					// mStart is the progress at touch-down and mEnd the latest progress while
					// moving; temp counts move events since touch-down.
					if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
						temp = 0;
						mStart = progress;
					} else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
						temp++;
						mEnd = progress;
					}
					int delta = Math.abs(mEnd - mStart);
					String t;

					{   //для подтверждения команды ползунок нужно сдвинуть более чем на четверть экрана
						// A command fires only toward an end (direction 0 or 2), after more than 4
						// move events and a drag longer than a quarter of the screen width, e.g.
						// beyond 270 px on a 1080 px screen.
						if (((direction == 0) || (direction == 2)) && (temp > 4) && (delta > width / 4)) {
							if (finished) {
								return;
							}
							String u; //команда выбранной стороны
							String command = "";
							if (direction == 0) {
								t = leftText;
								u = leftZakazValue;
								command = u;
								{
									long ts3 = System.currentTimeMillis();
									// A left swipe records the start time through pingTimer and
									// marks sliderUsed, matching what the button handler does for
									// accept commands.
									ts3 = app.pingTimer.computeStartTime(command, ts3);
									app.pingTimer.setStartTime(ts3);
									app.saveSetting("timeStartDriver", String.valueOf(ts3)); //заносим начальное время
									sliderUsed=true;
								}
							} else if (direction == 2) {
								t = rightText;
								u = rightZakazValue; //вправо
								command = u;
							} else {
								u = "";
								t = "";
							}

							{
								String pushedButtonCap = app.getStr(R.string.pressed_button);
								app.logAction(pushedButtonCap, t);

								// Unlike the buttons, the slider has no exception for "ok": any
								// swipe while disconnected shows the error and leaves the dialog
								// open.
								if (!app.isConnected()) {
									String errorCap = app.getStr(R.string.error);
									String strLast_action_failed = (String) app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
									app.showMessage(errorCap, strLast_action_failed, instance);
									return;
								}
								try {

									//команда правой стороны отправляется только при ненулевом countPlaySound
									if ((direction != 2) || (playSoundCount != 0)) {
										String strExpectAnResponse = (String) app.getStr(R.string.expect_a_response_from_the_server);
										app.showProgress(strExpectAnResponse, instance);
										// Commands go through sendCommand with a "02:" prefix and
										// a progress message, rather than through sendOrderAction
										// as with the buttons.
										app.sendCommand("02:" + command);
									}
								} catch (Exception e) {
									app.logError(e);
								}
							}

							{
								//прерывание потока и выход из диалога
								CommandThread at = app.commandThread;
								if (at != null) {
									synchronized (at) {
										app.commandThread.command="";
										app.commandThread.interrupt();
										app.commandThread.notify();
									}
								}
								app.orderDialogActive=false;
								finished = true;
								finish();
							}
						} else { //ползунок сдвинут недостаточно - возвращаем в центр
							// A short or wrong-way drag snaps back to the middle position when the
							// finger is lifted.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								seekbar.setPosition(1);
							}
						}
					}
				}
			});
		}catch (Exception e){
			app.logError(e);
		}
	}
	/**
	 * Collapses the info panel, scroll view and footer and shows the arrow strip, or restores
	 * them; only llmain is null-checked, the other three views must exist in whichever layout
	 * onCreate inflated.
	 */
	public void arrowOnClick (View v) {
		LinearLayout ll= (LinearLayout) findViewById(R.id.llmain);
		RelativeLayout rl= (RelativeLayout) findViewById(R.id.relLayoutFooter);
		ScrollView sv = (ScrollView) findViewById(R.id.ScrolLayout);
		RelativeLayout r = (RelativeLayout) findViewById(R.id.arrowLayout);
		if (panelExpanded){
			if (ll!=null) ll.setVisibility(View.GONE);
			r.setVisibility(View.VISIBLE);
			sv.setVisibility(View.GONE);
			rl.setVisibility(View.GONE);
			panelExpanded=false;
		}else{
			panelExpanded=true;
			if (ll!=null) ll.setVisibility(View.VISIBLE);
			r.setVisibility(View.GONE);
			rl.setVisibility(View.VISIBLE);
			sv.setVisibility(View.VISIBLE);
		}

	}

	// оборачиваем контекст для локализации
	@Override
	public void attachBaseContext(Context ba) {
		// The base context is replaced by the application's wrapped context before super, so
		// resources resolved by this activity follow the application's locale setup.
		Context ctx =((OsmandApplication) ba.getApplicationContext()).wrapContext(ba);
		super.attachBaseContext(ctx);
	}

	/**
	 * Регулирование размера шрифта в зависимости от длинны передаваемой строки
	 * @param _text переменная хранящая строку регулируемого текста
	 * @param tv  текствью в которое выводится текст
	 */
	public void applyTextSizeByLength(String _text,TextView tv) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String customFont=sp.getString(getString(R.string.pref_fontOrderDialog), "20");
		int fontSize = Integer.valueOf(customFont);
		int length= _text.length();
		if (length >=150)
		{
			if (length < 255)
				fontSize -= 2;
			else if (  length < 500)
				fontSize -= 4;
			else
				fontSize -= 6;
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	}

	public void backOnClick(View v) {
		// Calls the superclass directly, because the override below ignores the hardware back key;
		// this on-screen control is therefore the way to leave without answering.
		super.onBackPressed();

	}
	@Override
	public void onBackPressed() {
		return;
	}



	/** вписывает в карту точки маршрута и маркеры **/
	private void fitMapToPoints(Polyline line) {
			// The marker positions are appended to the list returned by the line, so the box below
			// covers both the route and the markers.
			List<GeoPoint> points = line.getPoints(); //массив с гео данными полилинии
			for (int i=0;i<routeMarkers.size(); i++){
				IGeoPoint gp = routeMarkers.get(i).getPoint();
				double lat =gp.getLatitude();
				double lon = gp.getLongitude();
				GeoPoint myPoint = new GeoPoint(lat, lon);
				points.add(myPoint);
			}

			int len = points.size();

			if (len == 1) {
				//позиция текущая
				mapView.getZoomLevelDouble();
				((MapController) mapView.getController()).setZoom(15d);

				IMapController mc2 = mapView.getController();
				IGeoPoint c0 = points.get(0);
				((MapController) mc2).setCenter(c0);

			} else if (len != 0) {
				// The maxima start at -Double.MAX_VALUE, so points with a negative latitude or
				// longitude are framed too.
				double topLat = -Double.MAX_VALUE;
				double lowLat = Double.MAX_VALUE;
				double rightLon = -Double.MAX_VALUE;
				double leftLon = Double.MAX_VALUE;
				double lon;
				double lat;
				for (int p = 0; p < len; p++) {
					lon = points.get(p).getLongitude();
					lat = points.get(p).getLatitude();

					rightLon = Math.max(lon, rightLon);
					leftLon = Math.min(lon, leftLon);
					topLat = Math.max(lat, topLat);
					lowLat = Math.min(lat, lowLat);
				}

				// Example: latitudes 55.70 to 55.80 and longitudes 37.50 to 37.70 give spans 0.10
				// and 0.20, and the centre (55.75, 37.60).
				double longitudeP1 = Math.abs(rightLon - leftLon);
				double latitudeP1 = Math.abs(topLat - lowLat);

				// When every point shares one latitude or one longitude a span is zero, so
				// zoomToSpan is skipped and the map only zooms out one level and recentres.
				if (longitudeP1 != 0 && latitudeP1 != 0) {
					mapView.getZoomLevelDouble();
					((MapController) mapView.getController()).zoomToSpan(latitudeP1, longitudeP1);
					IMapController mc2 = mapView.getController();
					// Here the first argument is the latitude midpoint and the second the
					// longitude midpoint, the same order as in fitRouteMarkers.
					GeoPoint gp = new  GeoPoint((topLat + lowLat) / 2, (rightLon + leftLon) / 2);
					((MapController) mc2).setCenter(gp);

					mapView.getZoomLevelDouble();

					double zoom = mapView.getZoomLevelDouble();
					zoom = zoom - 1;
					// The one-level zoom-out leaves margin around the box; the cap at 18 keeps
					// close points from zooming in too far.
					if (zoom > 18) //масштаб не больше 18
						zoom = 18;
					((MapController) mapView.getController()).setZoom(zoom);
					mapView.getZoomLevelDouble();
				} else {
					//позиция текущая
					mapView.getZoomLevelDouble();
					IMapController mc2 = mapView.getController();
					double zoom = mapView.getZoomLevelDouble();
					zoom = zoom - 1;
					((MapController) mc2).setZoom(zoom);
					IMapController mc3 = mapView.getController();
					GeoPoint gp = new  GeoPoint((rightLon + leftLon) / 2, (topLat + lowLat) / 2);
					((MapController) mc3).setCenter(gp);
				}
				mapView.postInvalidate();
			}
		}

	/** вписывает в карту маркеры авто и пассажира **/
	private void fitRouteMarkers() {
		ArrayList<OverlayItem> routePoints=routeMarkers;
		int len = routePoints.size();

		if (len == 1) {
			//позиция текущая
			mapView.getZoomLevelDouble();
			((MapController) mapView.getController()).setZoom(15d);

			IMapController mc2 = mapView.getController();
			IGeoPoint c0 = routePoints.get(0).getPoint();
			((MapController) mc2).setCenter(c0);

		} else if (len != 0) {
			double topLat = -Double.MAX_VALUE;
			double lowLat = Double.MAX_VALUE;
			double rightLon = -Double.MAX_VALUE;
			double leftLon = Double.MAX_VALUE;
			double lon;
			double lat;
			for (int p = 0; p < routePoints.size(); p++) {
				IGeoPoint gp = routePoints.get(p).getPoint();
				lat =  gp.getLatitude();
				lon = gp.getLongitude();

				rightLon = Math.max(lon, rightLon);
				leftLon = Math.min(lon, leftLon);
				topLat = Math.max(lat, topLat);
				lowLat = Math.min(lat, lowLat);
			}

			double longitudeP1 = Math.abs(rightLon - leftLon);
			double latitudeP1 = Math.abs(topLat - lowLat);

			if (longitudeP1 != 0 && latitudeP1 != 0) {
				mapView.getZoomLevelDouble();
				((MapController) mapView.getController()).zoomToSpan(latitudeP1, longitudeP1);
				IMapController mc2 = mapView.getController();
				GeoPoint gp = new  GeoPoint((topLat + lowLat) / 2, (rightLon + leftLon) / 2);
				((MapController) mc2).setCenter(gp);

				mapView.getZoomLevelDouble();

				double zoom = mapView.getZoomLevelDouble();
				zoom = zoom - 2;
				if (zoom > 18) //масштаб не больше 18
					zoom = 18;
				((MapController) mapView.getController()).setZoom(zoom);
				mapView.getZoomLevelDouble();
			} else {
				//позиция текущая
				IMapController mc2 = mapView.getController();
				double zoom = mapView.getZoomLevelDouble();
				zoom = zoom - 1;
				((MapController) mc2).setZoom(zoom);
				IMapController mc3 = mapView.getController();
				GeoPoint gp = new  GeoPoint((topLat + lowLat) / 2, (rightLon + leftLon) / 2);
				((MapController) mc3).setCenter(gp);
			}
			mapView.postInvalidate();
		}
	}

		@Override
	    public void onPause() {
			super.onPause();
		}

	    @Override
		public void onResume() {
			super.onResume();
			
			// zoomTask exists only once a drawing method has run; the 100 ms delay lets the map
			// get its size before zoomToSpan and setCenter are applied.
			if ((mapView != null) && (zoomTask != null)) {
				// позиционирование карты с небольшой задержкой
				mapView.postDelayed(zoomTask, 100);
			}
			
		}
		
		/**
		 * Value given to state when createOrderButtons schedules the countdown and timeout timers.
		 */
		final static private int STATE_FIRST = 1;
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        SubMenu submenu = menu.addSubMenu(app.getStr(R.string.selecting_map));

			// Needs at least three names in app.mapNames; the entries get item ids 111, 222 and
			// 333 in that order.
			String[] googlemapse = app.mapNames;
			submenu.add(0, 111, 0, googlemapse[0]);
			submenu.add(0, 222, 0, googlemapse[1]);
			submenu.add(0, 333, 0, googlemapse[2]);
	        return true;
	    }

}
