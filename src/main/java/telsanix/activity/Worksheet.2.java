package telsanix.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import unnamed.ActivityCallbacks;
import unnamed.BaseActivity;
import unnamed.CountdownThread2;
import unnamed.DialerClickListener;
import unnamed.CommandThread;
import unnamed.DialogKeyListener3;
import unnamed.OptionClickListener;
import unnamed.PhoneCallClickListener;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, LocationListener, ActivityCallbacks {

	public OsmandApplication app;
	public int counter = 0;
	public RelativeLayout mainLayout;
	public RelativeLayout controlLayout;
	public int bottomMarginPx;
	public TextView timerView;
	public AppCompatButton priceButton;
	public AppCompatButton startButton;
	public AppCompatButton startButton2;
	public TextView logView;
	public int screenWidth = 0;
	public Timer prostoiTimer;
	public TimerTask timerTask;
	public boolean compassEnabled;

	public Handler handler = new Handler();

	public Calendar calendar;
	public String lastStatus = "";
	public String lastError = "";
	public String lastAddress = "";
	public String lastAddress2 = "";
	public boolean isConfirmed = false;
	public SharedPreferences preferences;
	public String currentStatus = "";
	public String lastText = "";
	public String[] buttonActions;
	public String statusText;
	public Button[] buttons;
	public static Worksheet instance;
	public int selectedIndex = 0;
	public boolean extraAddressEnabled = false;

	public String callUrl = "";

	public void showDialog22(String title, String[] name, String url, int dialogId, String warn_length_response, String user_response, String id_server) {

		try {
			// When the first entry holds "call_prinyat", the one "url:" entry is taken out as
			// callUrl and the rest keep their order. The new array is one shorter, so exactly one
			// "url:" entry is expected, and it must come last; any entry after it would index past
			// the end.
			if (name[0].contains("call_prinyat")) {
				String array_tmp[] = new String[(name.length - 1)];
				String call_url = "";
				for (int pk = 0; pk < name.length; pk++) {
					if (name[pk].startsWith("url:") == false) {
						array_tmp[pk] = name[pk];
					} else {
						call_url = name[pk].replaceFirst("url:", "");
					}
				}
				name = array_tmp;
				callUrl = call_url;

			}
			app.prepareDialog();

			String tmp = "";

			// Only the text after the first "=random" is kept as the title; whatever precedes it
			// is dropped.
			if (title.contains("=random")) {
				tmp = title.split("=random")[1];
				title = tmp;
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			int screenWidth = displaymetrics.widthPixels;
			int screenHeight = displaymetrics.heightPixels;

			String strInt = "";
			String strInt2 = "";
			// url has the form "first:second". With no colon both parts stay empty, which later
			// means no background thread and no countdown, so the dialog is shown at once.
			String[] split22 = url.split(":");
			if (split22.length > 1) {

				strInt = split22[0];
				strInt2 = split22[1];
			}

			// An empty first part or "-1" starts no CommandThread; a new one is created only when
			// none exists or the previous one has finished, so two never run side by side.
			if (!strInt.equals("") && !strInt.equals("-1")) {
				if (app.commandThread == null) {
					System.out.println("sl=null");
					app.commandThread = new CommandThread(url, app);
				} else if (!app.commandThread.isAlive()) {
					app.commandThread = new CommandThread(url, app);
				}
			}

			String title2 = app.getResString(R.string.message);

			app.currentDialog = new Dialog(this);
			statusText = "";

			// Title form "id_foto=X@rest": X is stored as id_foto and "rest" becomes the title. A
			// title lacking '@' throws here and the outer catch abandons the dialog.
			if (title.contains("id_foto=")) {
				String[] split2 = title.split("@");
				String id_foto = split2[0].split("=")[1];
				app.setVar("id_foto", id_foto);

				title = split2[1];
				RelativeLayout RelativeLayoutFoto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
				RelativeLayoutFoto.setVisibility(View.VISIBLE);
				app.tabsActivity.showTab("GPRS");
				startPhotoTimer(url);
			}

			if (title.contains("inputdigit=")) {
				title = title.replace("inputdigit=", "");
				app.currentDialog.setContentView(R.layout.customdialog3);
				statusText = "input";
			} else if (title.contains("inputchar=")) {
				title = title.replace("inputchar=", "");
				app.currentDialog.setContentView(R.layout.customdialog4);
				statusText = "input";
			} else if(title.contains("inputsms=")){
				String param = title.replace("inputsms=", "");
				String[] sms = param.split(";");
				if(sms != null && sms.length == 3){
					sendSmsWithStatus(sms[0], sms[1], sms[2]);
				}
				return;
			} else {
				app.currentDialog.setContentView(R.layout.customdialog2);
			}

			app.currentDialog.setTitle(title2);

			// splitDialogText must return at least two parts; the second feeds the detail panel
			// below.
			String[] responce = app.splitDialogText(title);
			String text = responce[0];
			String text2 = responce[1];

			LinearLayout LinearLayout04 = (LinearLayout) app.currentDialog.findViewById(R.id.contentPanel2);
			LinearLayout LinearLayout06 = (LinearLayout) app.currentDialog.findViewById(R.id.mainLayout);
			ViewGroup.LayoutParams layoutParams = LinearLayout06.getLayoutParams();


			int dialogWidth = 90;

			// The dialog takes a share of the screen width: 98% in landscape, 96% in portrait on
			// API 23 and newer, else 90%. For example a 1080 px portrait screen on API 23 gives
			// 1080 * 96 / 100 = 1036 px.
			if (screenWidth > screenHeight) {
				dialogWidth = 98;
			} else if (Build.VERSION.SDK_INT >= 23) {
				dialogWidth = 96;
			}

			int width = screenWidth * dialogWidth / 100;
			layoutParams.width = width;

			// The detail panel is touched only when there are two or more buttons; with one button
			// it keeps its layout default.
			if (name.length >= 2) {
				if (!text2.equals("")) {
					LinearLayout04.setVisibility(View.VISIBLE);
					TextView distance = (TextView) app.currentDialog.findViewById(R.id.distance);
					distance.setText(text2);
					// Longer detail text gets smaller type so it fits: under 150 chars 20sp, under
					// 255 17sp, under 500 12sp, otherwise 8sp.
					if (text2.length() < 150) {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					} else if (text2.length() < 255) {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					} else if (text2.length() < 500) {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					} else  {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					}
					distance.setWidth(width);
				} else {
					LinearLayout04.setVisibility(View.GONE);
				}
			}

			TextView textView = (TextView) app.currentDialog.findViewById(R.id.text);
			String text1 = app.getResString(R.string.key_pozvonite);
			// If several "+digits" numbers follow the call prompt, the loop keeps only the last
			// match, which is cut from the text and put on a call button. Any such prompt also
			// forces warn_length_response to "not_top", even when no number is found.
			if (text.contains(text1)) {
				String string = text1 + " (\\+[0-9]*)";
				Pattern pattern = Pattern.compile(string);
				Matcher matcher = pattern.matcher(text);
				String number = "";

				while (matcher.find()) {
					number = matcher.group(1);
				}

				warn_length_response = "not_top";
				if (number != null && !number.equals("")) {
					try {
						text = text.replace(number, "");
						LinearLayout TableLayouttelDialog = (LinearLayout) app.currentDialog.findViewById(R.id. TableLayoutTelButton);
						Button buttonTel = (Button) app.currentDialog.findViewById(R.id.buttonTel);
						TableLayouttelDialog.setVisibility(View.VISIBLE);
						buttonTel.setText(number);
						buttonTel.setOnClickListener(new PhoneCallClickListener(this, number));
					} catch (Exception e) {
						app.logError(e);
					}
				}
			}

			String phone = app.findMarker(text);

			// Text is split on the marker, which String.split reads as a regular expression. The
			// part after it becomes the dial button label; the part before stays as the message.
			if (text.contains(phone)) {
				try {
					String[] split3 = text.split(phone);
					String string;
					LinearLayout TableLayouttelDialog2 = (LinearLayout) app.currentDialog.findViewById(R.id.TableLayouttelDialog);
					Button buttontelDialog = (Button) app.currentDialog.findViewById(R.id.buttontelDialog);
					TableLayouttelDialog2.setVisibility(View.VISIBLE);
					string = split3[1];
					buttontelDialog.setText(split3[1]);
					buttontelDialog.setTextSize(22);
					buttontelDialog.setOnClickListener(new DialerClickListener(this, string));
					textView.setText(split3[0].replace(phone, "").trim());
				} catch (Exception e) {
					app.logError(e);
				}
			} else {
				setFormattedText(text, textView);
			}

			isConfirmed = false;
			int actionCount = name.length;
			buttons = new Button[actionCount];
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics());

			Button firstButton = null;

			// Every entry must be "label:value" and url must contain a colon; otherwise index 1
			// throws and the whole dialog is dropped. The button whose value equals the second
			// part of url becomes firstButton, which is handed to the countdown.
			for (int i = 0; i < actionCount; i++) {
				String[] buttonParams = name[i].split(":");
				String label = buttonParams[0];
				String value = buttonParams[1];
				String[] responseParams = url.split(":");
				String expectedValue = responseParams[1].toString();

				Button button = new Button(this);
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -1);
				buttonLayoutParams.weight = 1;
				buttonLayoutParams.gravity = Gravity.CENTER;
				button.setLayoutParams(buttonLayoutParams);
				button.setGravity(Gravity.CENTER);
				button.setBackgroundResource(R.drawable.button_background);
				button.setTextColor(Color.WHITE);
				button.setHeight(height);

				if (value.equals(expectedValue)) {
					firstButton = button;
				}

				int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

				// With several buttons each takes an equal share of the width less a 2dp margin;
				// labels over 20 chars drop to 13sp.
				if (actionCount > 1) {
					button.setWidth(width / actionCount - buttonMargin);
					if (label.length() > 20) {
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					} else {
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					}
				} else {
					button.setWidth(width);
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				}

				button.setOnClickListener(new OptionClickListener(this, value, label));
				buttons[i] = button;
				buttons[i].setText(label);

				// Buttons go straight into the dialog layout only when id_server is empty;
				// otherwise buildButtonGrid is expected to place them.
				if (id_server.equals("")) {
					LinearLayout buttonLayout = (LinearLayout) app.currentDialog.findViewById(R.id.buttonLayout);
					buttonLayout.addView(button);
					buttonLayout.invalidate();
				}
				app.currentDialog.setOnKeyListener(new DialogKeyListener3(this, strInt2, url, name));
			}

			buildButtonGrid(id_server,screenWidth,screenHeight);

			// The dialog cannot be dismissed with back; it is closed only through its buttons or
			// the key listener.
			app.currentDialog.setCancelable(false);
			// With a server id, or "-1", a CountdownThread2 is started instead of calling show()
			// here. The countdownRunning flag stops a second countdown from starting while one is
			// already running.
			if (!strInt.equals("") && !strInt.equals("-1")) {
				int id = Integer.parseInt(url.split(":")[0].toString());

				if (app.countdownRunning == false) {// проверяем запущен ли уже поток если не запущен
					if (app != null) {
						app.countdownRunning = true;
						app.countdownThread = new CountdownThread2(app, firstButton, id, title2, dialogId, warn_length_response, user_response, title);
					} else {
						throw null;
					}
				}
			} else if (strInt.equals("-1")) {
				if (app.countdownRunning == false) {
					if (app != null) {
						app.countdownRunning = true;
						app.countdownThread = new CountdownThread2(app, firstButton, -1, title2, dialogId, warn_length_response, user_response, title);
					} else {
						throw null;
					}
				}
			} else {
				app.currentDialog.show();
				if (isConfirmed) {
					app.onDialogShown();
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}


	public void buttonRecordOnClick(View view) {
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		startActivityForResult(intent, 3000);
		app.speechInputStarted = true;
	}



	/**
	 * Synchronized so messages arriving from several threads are not interleaved in the order text
	 * and log.
	 */
	public synchronized void appendMessages(String text) {
		try {
			checkPointChange(text);

			String log = "";

			if(!text.trim().equals("")){
				if(app.tabsActivity != null)
					app.tabsActivity.tabHost.setCurrentTabByTag("GPRS");
			}

			// Messages are '&'-separated. The first part is the order text and the middle parts go
			// to the log. If the last part holds a marker it becomes the call button; otherwise it
			// is logged without a trailing newline.
			String[] message = text.split("&");

			mainLayout.setVisibility(View.GONE);
			if (message.length > 1) {
				for (int k = 0; k < message.length; k++) {
					if (k == 0) {
						log = message[k] + "\n";
						setOrderText(log);
					} else if (k == message.length - 1) {
						String button_name = app.findMarker(message[k]);

						if (message[k].contains(button_name)) {
							ImageButton ordersound = (ImageButton) findViewById(R.id.ordersound2);
							
							String adres_file_sound = app.getVar("sound_url");
							if (adres_file_sound != null && !adres_file_sound.equals("null") && !adres_file_sound.equals("")) {
								ordersound.setVisibility(View.VISIBLE);
							} else {
								ordersound.setVisibility(View.GONE);
							}
							
							mainLayout.setVisibility(View.VISIBLE);
							button_name = message[k].replace(button_name, "");

							// The "show" label is matched in Russian, then English, then the
							// localized resource.
							String pokazat = "показать";
							if (button_name.contains(pokazat) != true) {
								pokazat = "show";
								if (button_name.contains(pokazat) != true) {
									pokazat = app.getResString(R.string.key_show);
								}
							}

							if (button_name.contains(pokazat)) {
								startButton.setText(button_name);

								app.clientPhone = button_name;

								startButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showPendingMessage();
										app.sendCommand("05:tel_klienta");
									}
								});

							} else {
								// A label shorter than 5 chars throws here, and the outer catch
								// ends processing of this message.
								startButton.setText(button_name.substring(0, 5) + "......");

								app.clientPhone = button_name;

								startButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {

										// The driver either dials the client directly, which needs
										// the CALL_PHONE permission and does nothing without it,
										// or asks the server to connect the call.
										if (!app.isDialViaServer()) {
											if (app.hasPermission(app.tabsActivity,android.Manifest.permission.CALL_PHONE)) {
												Intent i = new Intent(Intent.ACTION_CALL);
												i.setData(Uri.parse("tel:" +app.clientPhone));
												startActivity(i);
											}
										} else {
											showPendingMessage();
											app.sendCommand("05:dial_client");
										}
									}
								});
							}

						} else {
							if (message[k].length() > 0) {
								log = message[k];
								try {
									logView.append(log);
								} catch (Exception e) {
									app.logError(e);
								}
							}
						}
					} else {
						if (message[k].length() > 0) {
							log = message[k] + "\n";
							try {
								logView.append(log);
							} catch (Exception e) {
								app.logError(e);
							}
						}
					}

				}

			} else {
				setOrderText(text);
			}
			// On the taximeter key text, the counter-question setting is switched on once, and
			// only when second-point asking is enabled and it is still unset.
			if (text.contains(app.getResString(R.string.key_on_taximetr))) {
				if (app.getIntSetting("sprashivat_vtoruyou_tochku") == 1 && app.getSetting("sprashivat_pro_vstrechn").equals("")) {
					app.putSetting("sprashivat_pro_vstrechn", "1");
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void checkPointChange(String text){
		try {
			if(app.getTableFlag("routeTarif", "tax_data")) {
				String s1 = app.getSetting("tochka_text_na_ekrane");
				// A point press counts only once the on-screen text differs from the stored point
				// text. The flag is then cleared, so repeated messages do not apply it again.
				if (app.isVarTrue("tochka_najata") && !text.equals(s1)) {
					String click_point_ = app.getResString(R.string.clicked_point);
					app.pointClicked = true; //обработка нажатия на точку
					app.pointRoutePrice = app.routePrice; //значение МГ и за маршрут
					app.pointPodachaPrice = app.getPodachaPrice(); //значение за подачу
					app.pointZoneIds = app.currentZoneIds; //идентификаторы текущих зон
					app.putTableValue("tmp_id_cur_zones", app.pointZoneIds, "tax_data");
					app.putTableValue("tmp_price_podacha", String.valueOf(app.pointPodachaPrice), "tax_data"); //за подачу
					app.putTableValue("tmp_price_route", String.valueOf(app.pointRoutePrice), "tax_data"); //за МГ
					app.setVar("calcPriceTochka", "true");
					app.log(click_point_ + " " + text + " lat=" + app.getDoubleVar("tochka_lat") + " lon=" + app.getDoubleVar("tochka_lon"));
					app.setVar("tochka_najata", "false");
				}
			} else {
				String s1 = app.getSetting("tochka_text_na_ekrane");
				if (app.isVarTrue("tochka_najata") && !text.equals(s1)) {
					app.setVar("tochka_najata", "false");
					// The extra address price is added only when the driver is within the distance
					// limit, and the new total is saved so it survives a restart.
					if (!app.distanceChecker.isTooFar()) {
						app.log("прибавили " + app.extraAddressPrice + " за промежуточный адрес при нажатии завершить точку");
						app.pricePN = app.pricePN + app.extraAddressPrice;
						app.putSetting("pricePN", String.valueOf(app.pricePN));
					} else {
						Double distLimit = app.getDoubleVar("dist_no_dop_adres");
						String lon =  app.getVar("tochka_lon");
						String lat = app.getVar("tochka_lat");
						app.log("не прибавили " + app.extraAddressPrice + " за промежуточный адрес потому что более " + distLimit + "м от адреса tochka_lon=" + lon + " tochka_lat=" + lat);
					}
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		double if_tmp=0;
		try {
			app = (OsmandApplication) getApplication();

			if(app == null){
				throw null;
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// The layout is chosen by orientation: taller than wide uses the portrait sheet,
			// otherwise the landscape sheet with extra address enabled.
			if((counter = displaymetrics.heightPixels) > (screenWidth = displaymetrics.widthPixels)){
				setContentView(R.layout.worksheet);
			} else {
				extraAddressEnabled = true;
				setContentView(R.layout.worksheet_h);
			}

			app.worksheet = this;
			instance = this;

			// включаем или выключаем отображение компаса
			compassEnabled = Boolean.valueOf(app.getSetting("orient"));
			//инициализация и работа с картой
			initMap();

			//кнока управления компасом
			ImageButton buttonOrient = findViewById(R.id.ic_menu_orient);
			if(compassEnabled){
				buttonOrient.setImageResource(R.drawable.compass1);
			} else {
				buttonOrient.setImageResource(R.drawable.compass2);
			}

			currentStatus = app.getResString(R.string.expect_a_response_from_the_server); //здесь передаем в статус сообщение

			// This installs a VM policy built with no detections.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			startButton2 = (AppCompatButton) findViewById(R.id.start_taxometr);
			timerView = (TextView) findViewById(R.id.timeWorking);
			prostoiTimer = new Timer();
			logView = (TextView) findViewById(R.id.textViewid2);
			priceButton = (AppCompatButton) findViewById(R.id.taxometrPrice);

			startButton = (AppCompatButton) findViewById(R.id.buttontel2);
			mainLayout = (RelativeLayout) findViewById(R.id.TableLayouttel);
            initTimeViews();

			controlLayout = (RelativeLayout) findViewById(R.id.taxometrLayout);

			logView.setMovementMethod(new ScrollingMovementMethod());
			logView.setWidth(displaymetrics.widthPixels);
			logView.setVerticalScrollBarEnabled(true);

			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			lastStatus = preferences.getString(getString(R.string.pr_login), "");
			lastError = preferences.getString(getString(R.string.pr_password), "");
			lastAddress = preferences.getString(getString(R.string.pr_server), "");
			lastAddress2 = preferences.getString(getString(R.string.pr_gnomer), "");
			preferences.getBoolean(getString(R.string.pr_debug), false);
			calendar = Calendar.getInstance(TimeZone.getDefault());

			counter = displaymetrics.heightPixels;
			screenWidth = displaymetrics.widthPixels;

			// The bottom margin is 15% of the screen height; for example 1920 px gives 288 px.
			if_tmp = displaymetrics.heightPixels * 0.15 ;

			bottomMarginPx = (int) if_tmp;

			try {
				// Timers resume from stored start times, and a value of 0 means the timer was not
				// running.
				long timeStartSmena = app.getLongSetting("timeStartShift");
				if(timeStartSmena != 0){
					int smena_time_skolko = app.getIntSetting("timeShiftFree") ;
					app.log("onCreate timeShiftFree:" + smena_time_skolko + " timeStartShift:" + timeStartSmena);
					startCountdown(timeStartSmena,smena_time_skolko);
				}

				long workingStartTime = app.getLongSetting("timeStartWorking");
				if(workingStartTime != 0){
					startWorkTimer(workingStartTime);
				}

				long taximetrStartTime = app.getLongSetting("timeStartDriver");
				if(taximetrStartTime != 0){
					app.log("onCreate timeStartDriver:" + String.valueOf(taximetrStartTime));
					startElapsedTimer(taximetrStartTime);
				}

				String json_str = app.getSetting("zones");
				if(json_str.length() > 0){
					app.loadZones(json_str);//загрузить данные для райновк
				}

				//загрузка мг
				String zonesMg = app.getSetting("zonesMg");
				if(zonesMg.length() > 0){
					app.loadZonesMg(zonesMg);
				}
			} catch (Exception e){
				app.logError(e);
			}

			restoreSavedState();
		} catch (Exception e) {
			app.logError(e);
		}
	}
}
