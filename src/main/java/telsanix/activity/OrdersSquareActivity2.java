/*
 * Shows orders held in the application's shared app.squareOrders array as a filtered list, and
 * lets the driver take, delete, price, hear or locate an order from a row's context menu. onCreate
 * sends a "getorders:" command and builds the first list, and onResume schedules an
 * OrdersRefreshTask built with this activity every 10 seconds. applyFilter rebuilds orderList row
 * by row through fillOrderMap and binds it to a SimpleAdapter whose getView recolours each row
 * from hex strings stored in the row map. Every menu action indexes orderList, not the source
 * array. One MediaPlayer, the handler and the updater runnable drive audio playback and the seek
 * bar in a popup window.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.OrdersRefreshTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * All state is in public fields, and the static instance field points to the most recently created
 * activity, so code outside the class can reach the running list.
 */
public class OrdersSquareActivity2 extends Activity {

	public ListView							listView;
	/**
	 * Player popup created by showPlayerPopup; the close button dismisses it, and so does any
	 * scroll of the list.
	 */
	public PopupWindow						popup;
	
	/**
	 * Source name appended to "getorders:". onCreate sets it once to "Все", and when it equals
	 * "Мост" applyFilter uses the mostitem row layout instead of ordersitem.
	 */
	public String							orderSource;
	
	/**
	 * Rows the adapter currently shows, one map per order. Rebuilt by applyFilter; the position in
	 * every context-menu action indexes this list.
	 */
	public ArrayList<HashMap<String, String>>	orderList;
	public SimpleAdapter						adapter;
	/**
	 * Its text is cleared only when a rebuilt adapter has rows; an empty result leaves whatever
	 * text it already had.
	 */
	public TextView							emptyView;
	
	/**
	 * Font size in sp, kept as a string. Read from preferences on each resume with "22" as the
	 * default, and parsed again for every row in getView.
	 */
	public String							fontSize;
	public SharedPreferences				prefs;
	
	/**
	 * Set in onCreate and not cleared by any code in this class, so it keeps pointing at the last
	 * activity created.
	 */
	public static OrdersSquareActivity2		instance;
	/**
	 * 0 shows the distance cell with a black background; any other value hides that cell in every
	 * row.
	 */
	public int								hideDirectPickup;
	
	/**
	 * Recreated on every resume and cancelled on pause and destroy, because a cancelled Timer
	 * cannot schedule again.
	 */
	public Timer							timer;
	public TimerTask						timerTask;
	
	/**
	 * Holds the last price dialog so that its own button listeners can dismiss it.
	 */
	public Dialog							dialog;
	public OsmandApplication					app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If a step here throws, the error is logged and the rest of onCreate still runs; a null
		// listView then fails inside applyFilter, whose own catch logs it.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.predzakazlayout);
			app = (OsmandApplication) this.getApplication();
			instance = this;
			new HashMap<String, String>();
			
			orderSource = "Все";
			
			// The request is only sent here and nothing waits for a reply, so the applyFilter call
			// at the end builds from whatever app.squareOrders already holds.
			app.sendCommand("getorders:" + orderSource);
			emptyView = (TextView) findViewById(R.id.emptyPredz);
			listView = (ListView) findViewById(R.id.listPredz);
			hideDirectPickup = app.getIntSetting("hide_podacha_po_pryamoj");			
		} catch (Exception e) {
			app.logError(e);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Type filters match text in column 19 of each source row; radio01 clears the filter.
		typeFilterListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check which radio button was clicked
				switch (((RadioButton) v).getId()) {
				case R.id.radio01:
					// Each click replaces the whole filter, so choosing a type filter discards any
					// time filter chosen before it, and the reverse.
					applyFilter(""); // bez filtratsii
					break;
				case R.id.radio11:
					applyFilter("Заказы");
					break;
				case R.id.radio12:
					applyFilter("Заявки");
					break;
				case R.id.radio13:
					applyFilter("Общие");
					break;
				}
				
			}
		};
		
		timeFilterListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both strings are looked up on each click, so the filter text always matches the
				// strings applyFilter compares against.
				String ценртек = app.getStr(R.string.current);
				String предзак = app.getStr(R.string.pre_order);
				
				// Check which radio button was clicked
				switch (((RadioButton) v).getId()) {
				case R.id.radio1:
					applyFilter(""); // bez filtratsii
					break;
				case R.id.radio2:
					applyFilter(ценртек);
					break;
					
				case R.id.radio3:
					// The trailing space is part of the filter value: applyFilter compares against
					// this exact string and searches column 3 for it.
					applyFilter(предзак + " ");
					break;
				}
				
			}
		};
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// fillOrderMap can later hide this group and show radioGroupMost instead; only this line
		// makes it visible again.
		radioGroup.setVisibility(View.VISIBLE);
		
		RadioButton radio1 = ((RadioButton) findViewById(R.id.radio1));
		// radio1 is checked so the selected button matches the empty filter applied below.
		radio1.setChecked(true);
		radio1.setOnClickListener(timeFilterListener);
		
		((RadioButton) findViewById(R.id.radio2)).setOnClickListener(timeFilterListener);
		((RadioButton) findViewById(R.id.radio3)).setOnClickListener(timeFilterListener);
		
		((RadioButton) findViewById(R.id.radio11)).setOnClickListener(typeFilterListener);
		((RadioButton) findViewById(R.id.radio12)).setOnClickListener(typeFilterListener);
		((RadioButton) findViewById(R.id.radio13)).setOnClickListener(typeFilterListener);
		
		((RadioButton) findViewById(R.id.radio01)).setOnClickListener(typeFilterListener);
		
		// First build with no filter, using whatever rows the application already holds.
		applyFilter("");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timerTask != null)
			timerTask.cancel();
		if (timer != null)
			timer.cancel();
		// The updater reposts itself every 100 ms, so without this removal it would keep running
		// after the activity is gone.
		handler.removeCallbacks(updater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Refresh stops while the activity is not in front; onResume creates a fresh timer and
		// task.
		if (timerTask != null)
			timerTask.cancel();
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Sends the same order request as onCreate, using the given activity's current orderSource.
	 */
	public static void requestOrders(OrdersSquareActivity2 activity) {
		
		activity.app.sendCommand("getorders:" + activity.orderSource);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Read on each resume so a changed font preference applies to rows drawn afterwards.
		fontSize = prefs.getString(getString(R.string.pref_fontSizeOrderList), "22");
		
		try {
			// The old task and timer are cancelled before new ones are made, so only one refresh
			// schedule runs at a time.
			if (timerTask != null)
				timerTask.cancel();
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timerTask = new OrdersRefreshTask(this);
			
			// Used both as the first delay and as the period, so the first refresh comes 10
			// seconds after resume, then every 10 seconds.
			int peryiodUpdaters = 10000;
			timer.schedule(timerTask, peryiodUpdaters, peryiodUpdaters);
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	/**
	 * Maps row pos of app.squareOrders onto adapter keys and appends the map to orderList. Columns 0 to 13
	 * are read without a length check; columns 14 and above are added only when the row is long
	 * enough, so keys such as "spisanie_fon" or "url" may be absent from a map.
	 */
	public void fillOrderMap(int pos, HashMap<String, String> map) {
		try {
			// applyFilter calls this only for rows with more than 13 columns, which is why columns
			// 0 to 13 need no length check.
			map.put("tarif", app.squareOrders[pos][13]);
			map.put("time_podachi", app.squareOrders[pos][1]);
			map.put("distance", app.squareOrders[pos][2]);
			// The "info" value may be replaced further down when column 27 marks the order as
			// edited.
			map.put("info", app.formatInfo(app.squareOrders[pos][3]).trim());
			map.put("reiting", app.squareOrders[pos][4]);
			map.put("id_order", app.squareOrders[pos][0]);
			
			String id_order = app.squareOrders[pos][0];
			
			///////// dlya rekvizitov////////////////
				
			map.put("firmaOrder", app.squareOrders[pos][5]);
			
			map.put("color_fon1", app.squareOrders[pos][6]);
			map.put("color_text1", app.squareOrders[pos][7]);
			map.put("color_fon2", app.squareOrders[pos][8]);
			map.put("color_text2", app.squareOrders[pos][9]);
			map.put("bukva", app.squareOrders[pos][10]);
				
			/////////////////////////////////////////
			if (app.squareOrders[pos].length > 14) {
				map.put("point", app.squareOrders[pos][14]);

			}
			
			// Sum of the lengths of columns 2, 13 and 4: for "5", "A 150" and "" it is 1 + 5 + 0,
			// stored as "6".
			map.put("len", String.valueOf(app.squareOrders[pos][2].length() + app.squareOrders[pos][13].length() + app.squareOrders[pos][4].length()));
			
			// getView puts "#" in front of these values before parsing them as colours, so a blank
			// column 11 becomes yellow "#FFFF00" and a blank column 12 black "#000000".
			if (app.squareOrders[pos][11].trim().length() == 0) {
				map.put("bukva_cvet", "FFFF00");
			} else {
				map.put("bukva_cvet", app.squareOrders[pos][11]);
			}
			if (app.squareOrders[pos][12].trim().length() == 0) {
				map.put("bukva_fon", "000000");
			} else {
				map.put("bukva_fon", app.squareOrders[pos][12]);
			}
			
			if (app.squareOrders[pos].length > 15) {
				map.put("spisanie", app.squareOrders[pos][15]);
			}
			
			if (app.squareOrders[pos].length > 16) {
				if (app.squareOrders[pos][16].trim().length() == 0) {
					map.put("spisanie_cvet", "FFFF00");
				} else {
					map.put("spisanie_cvet", app.squareOrders[pos][16]);
				}
			}
			
			// For rows with more than 18 columns a blank or all-space column 17 becomes "000000";
			// for rows of exactly 18 columns only an empty string is replaced, so " " is stored as
			// is.
			if (app.squareOrders[pos].length > 18) {
				if (app.squareOrders[pos][17].trim().length() == 0) {
					map.put("spisanie_fon", "000000");
				} else {
					
					String spisanie_fon = app.squareOrders[pos][17];
					if (spisanie_fon.equals(""))
						spisanie_fon = "000000";
					
					map.put("spisanie_fon", spisanie_fon);
				}
			} else if (app.squareOrders[pos].length > 17) {
				String spisanie_fon = app.squareOrders[pos][17];
				if (spisanie_fon.equals(""))
					spisanie_fon = "000000";
				
				map.put("spisanie_fon", spisanie_fon);
			}
			
			// Blank column 18 becomes "20"; the value is kept as text.
			if (app.squareOrders[pos].length > 18) {
				String spisanie_size = app.squareOrders[pos][18];
				if (spisanie_size.equals(""))
					spisanie_size = "20";
				
				map.put("spisanie_size", spisanie_size);
			}
			
			// kommentariyi
			if (app.squareOrders[pos].length > 19) {
				map.put("two_string", app.formatInfo(app.squareOrders[pos][19]).trim());
				// Any single row whose column 19 contains "Мост" switches the screen to
				// radioGroupMost, and the switch stays after later rebuilds.
				if (app.squareOrders[pos][19] != null && app.squareOrders[pos][19].contains("Мост")) {
					RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
					radioGroup.setVisibility(View.GONE);
					
					RadioGroup radioGroupMost = (RadioGroup) findViewById(R.id.radioGroupMost);
					radioGroupMost.setVisibility(View.VISIBLE);
					
				}
			}
			
			// The colour starts as "00FF00", changes to "fe852c" or "6ad1fe" when column 19
			// contains one of the two bridge phrases, and is overridden by any non-empty column
			// 20. Column 19 "Заказ по системе Мост" with column 20 "" gives "fe852c".
			if (app.squareOrders[pos].length > 20) {
				String comment_cvet = "00FF00";
				
				if (app.squareOrders[pos][19].contains("Заказ по системе Мост")) {
					comment_cvet = "fe852c";
				} else if (app.squareOrders[pos][19].contains("Общие заказы по системе Мост")) {
					comment_cvet = "6ad1fe";
				}
				
				String tempCvet = app.squareOrders[pos][20];
				if (!tempCvet.equals(""))
					comment_cvet = tempCvet;
				
				map.put("comment_cvet", comment_cvet);
			}
			
			if (app.squareOrders[pos].length > 21) {
				// A blank column 21 gives black, and a blank column 22 below gives size "20".
				String comment_fon = "000000";
				
				String tempCvet = app.squareOrders[pos][21];
				if (!tempCvet.equals(""))
					comment_fon = tempCvet;
				
				map.put("comment_fon", comment_fon);
			}
			
			if (app.squareOrders[pos].length > 22) {
				String comment_size = "20";
				
				String tempCvet = app.squareOrders[pos][22];
				if (!tempCvet.equals(""))
					comment_size = tempCvet;
				
				map.put("comment_size", comment_size);
			}
			
			if (app.squareOrders[pos].length > 23) {
				map.put("url", app.squareOrders[pos][23]);
			}
			
			// cena zakaza
			if (app.squareOrders[pos].length > 24) {
				map.put("price", app.squareOrders[pos][24]);
			}
			
			if (app.squareOrders[pos].length > 25) {
				map.put("show", app.squareOrders[pos][25]);
			}
			
			if (app.squareOrders[pos].length > 26) {
				map.put("car_opt", app.squareOrders[pos][26]);
			}
			
			// izmenennie zakazi
			if (app.squareOrders[pos].length > 27) {
				// An edited order puts column 27 in front of column 3, joined by "&", before the
				// text is passed to app.formatInfo; the literal text "null" counts as no change.
				if (app.squareOrders[pos][27].length() > 0 && !app.squareOrders[pos][27].equals("null")) {
					map.put("new_js", app.squareOrders[pos][27]);
					String temp = app.squareOrders[pos][27] + "&" + app.squareOrders[pos][3];
					map.put("info", app.formatInfo(temp).trim());
				}
			}
			
			// A map reaches the list only if every step above succeeded; an exception is printed
			// and that row is simply left out.
			orderList.add(map);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it, the updater
	 * and the popup dismissal, run on that thread.
	 */
	public Handler									handler				= new Handler();
	
	/**
	 * One player is reused for every order that is listened to; item 120 creates it on first use
	 * and onDestroy releases it.
	 */
	public MediaPlayer								mediaPlayer;
	public SeekBar									seekBar;
	
	public TextView									playView;
	
	/**
	 * Called from the player's onPrepared listener with the pause label, because playback has
	 * already started when the popup opens.
	 */
	public void showPlayerPopup(String urlLink, final AdapterContextMenuInfo info) {
		try {
			
			LayoutInflater inflater2 = getLayoutInflater();
			View layout = inflater2.inflate(R.layout.popup, null);
			
			// initSeekBar reads mediaPlayer.getDuration(), so this method needs a prepared player,
			// as it has when called from onPrepared.
			initSeekBar(layout);
			
			TextView beruView = (TextView) layout.findViewById(R.id.textViewBeru);
			playView = (TextView) layout.findViewById(R.id.url);
			TextView closeView = (TextView) layout.findViewById(R.id.TextViewClose);
			
			final int pWidth = LayoutParams.FILL_PARENT;
			final int pHeight = LayoutParams.WRAP_CONTENT;
			playView.setMovementMethod(LinkMovementMethod.getInstance());
			playView.setText(urlLink);
			playView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			// The final false makes the window not focusable.
			popup = new PopupWindow(layout, pWidth, pHeight, false);
			popup.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
			popup.setTouchable(true);
			popup.setOutsideTouchable(true);
			
			Handler handler2 = new Handler();
			
			closeView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					stopMediaPlayer();
					if (popup != null) {
						popup.dismiss();
					}
				}
			});
			
			// The take button stops and resets the player before taking the order, but leaves the
			// popup open.
			beruView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					takeOrder(info);
					
				}
			});
			
			playView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The toggle is driven by the label text: the play label means playback is
					// paused, so a click resumes it and switches to the pause label with the bars
					// icon.
					if (playView.getText().toString().equals(getString(R.string.play_str))) {
						playView.setText(getString(R.string.pause_str));
						Drawable currentDrawable = playView.getCompoundDrawables()[0];
						Drawable playDrawable = getResources().getDrawable(R.drawable.bars);
						playDrawable.setBounds(currentDrawable.getBounds());
						playView.setCompoundDrawables(playDrawable, null, null, null);
						
						try {
							// If start throws IllegalStateException the error is logged and the
							// label still shows the pause text.
							mediaPlayer.start();
						} catch (IllegalStateException e) {
							app.logError(e);
						}
						
					} else {
						playView.setText(getString(R.string.play_str));
						Drawable currentDrawable = playView.getCompoundDrawables()[0];
						Drawable playDrawable = getResources().getDrawable(R.drawable.arrows);
						playDrawable.setBounds(currentDrawable.getBounds());
						playView.setCompoundDrawables(playDrawable, null, null, null);
						try {
							mediaPlayer.pause();
						} catch (IllegalStateException e) {
							// a player that the take button reset can't pause
							app.logError(e);
						}
					}
					
				}
			});
			
			// Starts the seek-bar loop; the updater then reposts itself every 100 ms.
			handler.postDelayed(updater, 100);
			
		} catch (Exception e) {
			app.logError(e);
		}
		
	}
	
	/**
	 * Rebuilds app.squareOrders without row position2. If position2 is outside the array, copying overflows
	 * newArr and the exception goes to app.a, leaving app.squareOrders unchanged.
	 */
	public void removeOrder(int position2) {
		try {
			if (app.squareOrders != null)
				if (app.squareOrders.length > 0) {
					// The new array is one shorter, so the loop relies on exactly one index being
					// skipped.
					String[][] newArr = new String[app.squareOrders.length - 1][];
					int count = 0;
					for (int u = 0; u < app.squareOrders.length; u++) {
						if (!(u == position2)) {
							newArr[count] = app.squareOrders[u];
							count++;
						}
					}
					app.squareOrders = newArr;
				}
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	/**
	 * Returns the index of the first source row whose column 0 equals id_order, skipping empty
	 * rows, or -1 when the array or id is null or no row matches.
	 */
	private int findSourcePosition(String id_order) {
		if (app.squareOrders == null || id_order == null)
			return -1;
		for (int u = 0; u < app.squareOrders.length; u++) {
			if (app.squareOrders[u].length > 0 && id_order.equals(app.squareOrders[u][0]))
				return u;
		}
		return -1;
	}
	
	/** updater */
	public Runnable	updater			= new Runnable() {
										
										@Override
										public void run() {
											MediaPlayer mp;
											try {
												
												mp = mediaPlayer;
												// The seek bar moves only while audio plays, yet the
												// loop keeps polling when nothing plays.
												if (mp != null && mp.isPlaying() && seekBar != null) {
													int position = mp.getCurrentPosition();
													seekBar.setProgress(position);
												}
												// The repost is inside the try, so if any call above
												// throws, the error is logged and the loop stops.
												handler.postDelayed(this, 100);
											} catch (Exception e) {
												app.logError(e);
											}
											
										}
									};
	
	public void takeOrder(AdapterView.AdapterContextMenuInfo info) {
		try {
			// Without a connection a message is shown and nothing is sent.
			if (!app.connected) {
				String titleOfMessage = app.getStr(R.string.attention);
				String text = app.getStr(R.string.first_connect);
				app.showMessage(titleOfMessage, text, app.currentActivity);
				return;
			}
			
			// info.position indexes orderList, the filtered list the adapter shows, not app.squareOrders.
			String firmaNick = orderList.get(info.position).get("firmaOrder");
			String id_order = orderList.get(info.position).get("id_order");
			String tarif4 = orderList.get(info.position).get("tarif");
			
			// A cost is taken only when the tariff splits into exactly two space-separated parts;
			// the second part has the app.currency text removed, so "A 150" + currency becomes "150". Any
			// other shape sends an empty cost.
			String[] dannieDistanciej = tarif4.split(" ");
			
			String cost = "";
			if (dannieDistanciej.length == 2) {
				cost = dannieDistanciej[1].trim();
				cost = cost.replace(app.currency, "");
			}
			
			// The cost is computed before this network check, but nothing is sent while offline.
			if (!app.isNetworkAvailable()) {
				String title = app.getStr(R.string.connection_error);
				String message = app.getStr(R.string.check_connection);
				app.showMessage(title, message, app.currentActivity);
				
				return;
			}
			
			// Rows whose comment text contains "Мост" send "05 get_mejgorod;id;firm;price;options"
			// with the row's stored price. Other rows send "05:get;id;firm;cost": for id 77, firm
			// F and tariff "A 150", the command is "05:get;77;F;150".
			if (orderList.get(info.position).get("two_string") != null && orderList.get(info.position).get("two_string").contains("Мост")) {
				String carOptionsString = "";
				try {
					carOptionsString = orderList.get(info.position).get("car_opt");
				} catch (Exception e) {
					carOptionsString = "";
				}
				
				// Square brackets in the option text become braces, so "[1,2]" is sent as "{1,2}".
				if (!carOptionsString.equals(""))
					carOptionsString = carOptionsString.replace("[", "{");
				carOptionsString = carOptionsString.replace("]", "}");
				
				// For rows shorter than 25 columns there is no "price" key, and the string
				// concatenation then writes the text "null".
				String price = orderList.get(info.position).get("price");
				String filo = "05 get_mejgorod;" + id_order + ";" + firmaNick + ";" + price + ";" + carOptionsString;
				app.sendCommand(filo);
				String pressedButton = app.getStr(R.string.pressed_button);
				String takeTheOrder = app.getStr(R.string.take_the_order);
				app.showNotice(pressedButton, takeTheOrder);
				
			} else {
				String filo = "05:get;" + id_order + ";" + firmaNick + ";" + cost;
				String pressedButton = app.getStr(R.string.pressed_button);
				String takeTheOrder = app.getStr(R.string.take_the_order);
				app.showNotice(pressedButton, takeTheOrder);
				app.sendCommand(filo);
			}
			
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	public void applyFilter(String filterText) {
		try {
			// Stored in the filter field before the rebuild.
			filter = filterText;
			// Scroll state is saved here and restored after the new adapter is set, so the list
			// keeps its position across rebuilds.
			Parcelable instanceState = listView.onSaveInstanceState();
			
			if (app.squareOrders != null) {
				// The list is rebuilt from app.squareOrders on every call; if app.squareOrders is null the previous
				// list and adapter stay in place.
				orderList = new ArrayList<HashMap<String, String>>();
				
				int len = app.squareOrders.length;
				
				String предзак = app.getStr(R.string.pre_order);
				for (int i = 0; i < len; i++) {
					String ценртек = app.getStr(R.string.current);
					
					// Rows of 13 or fewer columns never reach fillOrderMap.
					if (app.squareOrders[i].length > 13) {
						HashMap<String, String> map = new HashMap<String, String>();
						
						// An empty filter accepts every row. The current filter keeps rows whose
						// column 3 lacks the pre-order text plus a space, and the pre-order filter
						// keeps rows that contain it. The three type filters need more than 19
						// columns and match by substring: "Заявки" keeps rows whose column 19
						// contains "Заявка".
						if (filterText.equals("") ||
								(filterText.equals(ценртек) && !app.squareOrders[i][3].contains(предзак + " ")) ||
								(filterText.equals(предзак + " ") && app.squareOrders[i][3].contains(предзак + " ")) ||
								(filterText.equals("Заказы")) && app.squareOrders[i].length > 19 && app.squareOrders[i][19].contains("Заказ") ||
								(filterText.equals("Заявки")) && app.squareOrders[i].length > 19 && app.squareOrders[i][19].contains("Заявка") ||
								(filterText.equals("Общие")) && app.squareOrders[i].length > 19 && app.squareOrders[i][19].contains("Общие")) {
							
							fillOrderMap(i, map);
						}
					}
				}
				
				// Only the pre-order filter hands the built list to app.sortOrders; the other filters show
				// rows in the order they appear in app.squareOrders.
				if (filterText.equals(предзак + " ")) {
					app.sortOrders(orderList);
				}
				
				// The six keys fill the six text views in order; SimpleAdapter shows an empty
				// string for a key that a row's map lacks.
				String[] from = new String[] { "tarif", "distance", "info", "reiting", "two_string", "spisanie" };
				int[] to = new int[] { R.id.hystorytext1, R.id.hystorytext3, R.id.hystorytext5, R.id.hystorytext2, R.id.hystorytext6, R.id.hystorytext7 };
				int itemLayout = R.layout.ordersitem;
				
				if (orderSource.equals("Мост")) {
					itemLayout = R.layout.mostitem;
				}
				
				// getView recolours each row from the map's hex strings and the preference font
				// size; any parse failure is passed to app.logError and the row keeps the base
				// SimpleAdapter look.
				adapter = new SimpleAdapter(this, orderList, itemLayout, from, to) {
					@Override
					public View getView(int pos, View inView, ViewGroup parent) {
						// The base adapter binds the six keys first, and the code below restyles
						// the same views.
						View v = super.getView(pos, inView, parent);
						
						try {
							// If the font size does not parse, the outer catch skips all styling
							// below for this row.
							float fontSizeFloat = Float.parseFloat(fontSize);
							
							TextView info = (TextView) v.findViewById(R.id.hystorytext5);
							
							// The plain text bound by the base adapter is replaced with the
							// HTML-formatted version of the same value.
							info.setText(OsmandApplication.formatHtml(orderList.get(pos).get("info")));
							
							TextView colourText = (TextView) v.findViewById(R.id.hystorytext1);
							TextView distans = (TextView) v.findViewById(R.id.hystorytext3);
							
							colourText.setTextColor(Color.parseColor("#" + orderList.get(pos).get("bukva_cvet")));
							colourText.setBackgroundColor(Color.parseColor("#" + orderList.get(pos).get("bukva_fon")));
							colourText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeFloat);
							
							TextView colour = (TextView) v.findViewById(R.id.hystorytext2);
							colour.setBackgroundColor(Color.parseColor("#000000"));
							
							colour.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeFloat);
							
							String re = orderList.get(pos).get("reiting").trim();
							
							// When the rating is blank its cell is hidden, and the letter and
							// distance cells get layout weights 1 and 2 to take its place.
							if (re.length() > 0) {
								colour.setText(OsmandApplication.formatHtml(re));
							} else {
								colour.setVisibility(View.GONE);
								colourText.setLayoutParams(new TableLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT, 1f));
								distans.setLayoutParams(new TableLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT, 2f));
								
							}
							
							String dopInfo = orderList.get(pos).get("info");
							if (dopInfo != null && dopInfo.length() > 0) {
								info.setVisibility(View.VISIBLE);
								int colorSve = Color.parseColor("#00000000");
								
								// A row whose info contains the pre-order text gets a "#337733"
								// green background on both the info and distance cells; other rows
								// get transparent.
								if (dopInfo.contains(предзак + " ")) {
									info.setBackgroundColor(Color.parseColor("#337733"));
									colorSve = Color.parseColor("#337733");
								} else {
									info.setBackgroundColor(Color.parseColor("#00000000"));
								}
								distans.setBackgroundColor(colorSve);
								
								info.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeFloat);
							} else {
								info.setVisibility(View.GONE);
							}
							
							if (hideDirectPickup == 0) {
								// When the distance cell is shown, this black background replaces
								// the green or transparent one set just above.
								distans.setBackgroundColor(Color.parseColor("#000000"));
								distans.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeFloat);
							} else {
								distans.setVisibility(View.GONE);
							}
							
							// Each of the two blocks below has its own try, so a bad comment
							// colour does not keep the write-off cell from being styled.
							try { // kommentariyi
								TextView scText = (TextView) v.findViewById(R.id.hystorytext6);
								String temp2 = orderList.get(pos).get("two_string");
								// The literal text "null" counts as no comment, and the cell is
								// hidden.
								if (scText != null && temp2 != null && temp2.length() > 0 && !temp2.equals("null")) {
									scText.setVisibility(View.VISIBLE);
									
									scText.setTextColor(Color.parseColor("#" + orderList.get(pos).get("comment_cvet")));
									scText.setBackgroundColor(Color.parseColor("#" + orderList.get(pos).get("comment_fon")));
									
									scText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeFloat);
									
								} else {
									scText.setVisibility(View.GONE);
								}
								
							} catch (Exception e) {
								app.logError(e);
							}
							
							try { // spisaniya
								TextView spisanieText = (TextView) v.findViewById(R.id.hystorytext7);
								String temp2 = orderList.get(pos).get("spisanie");
								
								if (temp2 != null && temp2.length() > 0) {
									spisanieText.setVisibility(View.VISIBLE);
									
									spisanieText.setTextColor(Color.parseColor("#" + orderList.get(pos).get("spisanie_cvet")));
									spisanieText.setBackgroundColor(Color.parseColor("#" + orderList.get(pos).get("spisanie_fon")));
									
									spisanieText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeFloat);
									
								} else {
									spisanieText.setVisibility(View.GONE);
								}
								
							} catch (Exception e) {
								app.logError(e);
							}
							
						} catch (Exception e) {
							app.logError(e);
						}
						return v;
					}
				};
				
				// onScroll resets the player and posts a popup dismissal, so any playback stops as
				// soon as the list reports a scroll.
				listView.setOnScrollListener(new OnScrollListener() {
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						
						try {
							if (mediaPlayer != null)
								mediaPlayer.reset();
						} catch (Exception e) {
							app.logError(e);
						}
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (popup != null)
									popup.dismiss();
							}
						});
					}
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
				});
				
				int currentPosition = listView.getSelectedItemPosition();
				System.out.println("currentPosition=" + currentPosition);
				
				// A tap on a row opens the same context menu as a long press, anchored on the
				// row's info text view.
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						TextView tv = (TextView) view.findViewById(R.id.hystorytext5);
						listView.showContextMenuForChild(tv);
						
					}
				});
				
				if (!adapter.isEmpty()) {
					if (emptyView != null) {
						emptyView.setText("");
					}
				}
				listView.setAdapter(adapter);
				registerForContextMenu(listView);
				// Restores the scroll state saved at the start of this method.
				listView.onRestoreInstanceState(instanceState);
			}
			
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	public View.OnClickListener	typeFilterListener;
	public View.OnClickListener	timeFilterListener;
	/**
	 * Last filter text passed to applyFilter, "" when no filter is set.
	 */
	public String				filter	= "";
	
	/**
	 * The new price is sent as "05:set_price;id;firm;text" only when the field is not blank. The
	 * plus button adds 5; the minus button subtracts 5 and only rewrites the value when the result
	 * is 0 or more. Non-numeric or empty text counts as 0.
	 */
	public final void showPriceDialog(String price, String id_order, String firmaOrder) {
		
		// custom dialog
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.fix_dialog);
		
		final EditText nakrutka = (EditText) dialog.findViewById(R.id.nakrutka);
		
		// Tapping the field clears it so a new price can be typed.
		nakrutka.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nakrutka.setText("");
				
			}
		});
		// A null price shows as the text "null".
		nakrutka.setText(price + "");
		
		Button dialogButtonOK = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButtonOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = nakrutka.getText().toString();
				
				if (text.trim().length() > 0) {
					
					String labelStringSetPrice = "05:set_price;" + id_order + ";" + firmaOrder + ";" + text;
					
					app.sendCommand(labelStringSetPrice);
				}
				
				// The dialog closes whether or not a command was sent.
				dialog.dismiss();
				
			}
		});
		
		ImageView imageMinus = (ImageView) dialog.findViewById(R.id.imageMinus);
		imageMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = nakrutka.getText().toString();
				int price = app.parseInt(text);
				
				price = price - 5;
				
				// The value stays the same when the step would go below 0: "3" stays "3", while
				// "10" becomes "5".
				if (price >= 0) {
					nakrutka.setText(price + "");
				}
			}
		});
		
		ImageView imagePlus = (ImageView) dialog.findViewById(R.id.imagePlus);
		imagePlus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = nakrutka.getText().toString();
				int price = app.parseInt(text);
				
				price = price + 5;
				
				nakrutka.setText(price + "");
			}
		});
		
		Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
		dialogButtonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The back key closes only the dialog and is consumed, so it does not reach the activity.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		
		dialog.show();
	}
	
	@Override
	public void attachBaseContext(Context newBase) {
		// The base context is replaced with the one app.wrapContext builds from it before the activity uses
		// any resources.
		super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
	}
	
	public void initSeekBar(View view) {
		seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
		// The maximum is the track length in milliseconds, the same unit as the updater's
		// getCurrentPosition values.
		seekBar.setMax(mediaPlayer.getDuration());
		
		// Seeking happens only for user drags: the updater's setProgress calls report fromUser as
		// false, so they do not seek the player back onto itself.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekMedia(OrdersSquareActivity2.this, seekBar, progress, fromUser);
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
	}
	
	public static void seekMedia(OrdersSquareActivity2 activity, SeekBar seekBar, int progress, boolean fromUser) {
		
		if (fromUser) {
			activity.mediaPlayer.seekTo(progress);
		}
	}
	
	/**
	 * reset returns the player to the idle state, the state setDataSource needs when the next
	 * order is played.
	 */
	private void stopMediaPlayer() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	/**
	 * Index into orderList of the row chosen by the last menu action, or -1 before any.
	 */
	public int	selectedPosition	= -1;
	
	/**
	 * The back button is handed to app.goBack instead of the default finish.
	 */
	@Override
	public void onBackPressed() {
		app.goBack();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids match onCreateContextMenu: 200 deletes a request, 130 offers a price, 120 plays
		// audio, 110 shows the order on the map and 2 takes the order.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		try {
			
			if (item.getItemId() == 200) {
				
				String id_order = orderList.get(info.position).get("id_order");
				selectedPosition = info.position;
				
				// Offline, nothing is sent and no row is removed.
				if (!app.isNetworkAvailable()) {
					return super.onContextItemSelected(item);
				}
				
				String filo = "05:del_borts_mejgorod:" + id_order;
				app.sendCommand(filo);
				// The row is removed from the source array at the position whose id matches and
				// from the adapter list at the selected index, so a filtered list stays aligned.
				removeOrder(findSourcePosition(id_order));
				orderList.remove(selectedPosition);
				adapter.notifyDataSetChanged();
				
			}
			
			if (item.getItemId() == 130) {
				String price = orderList.get(info.position).get("price");
				String id_order = orderList.get(info.position).get("id_order");
				String firmaOrder = orderList.get(info.position).get("firmaOrder");
				
				selectedPosition = info.position;
				
				showPriceDialog(price, id_order, firmaOrder);
			}
			
			if (item.getItemId() == 120) {
				
				if (orderList.get(info.position).get("url") != null)
					
					if (!orderList.get(info.position).get("url").equals("") && !orderList.get(info.position).get("url").equals("null")) {
						
						String urlString = "http://" + orderList.get(info.position).get("url") + ".mp3";
						
						// A new player is created once; later plays stop and reset the existing
						// one so it is back in the idle state before a new data source is set.
						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						}
						else {
							try {
								mediaPlayer.stop();
								mediaPlayer.reset();
							} catch (Exception e) {
								app.logError(e);
							}
						}
						
						// A failure here goes to the outer catch, which logs it; no popup opens.
						mediaPlayer.setDataSource(urlString);
						
						mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (playView != null) {
									playView.setText(getString(R.string.play_str));
									Drawable currentDrawable = playView.getCompoundDrawables()[0];
									Drawable playDrawable = getResources().getDrawable(R.drawable.arrows);
									playDrawable.setBounds(currentDrawable.getBounds());
									playView.setCompoundDrawables(playDrawable, null, null, null);
								}
							}
						});
						
						// prepareAsync() returns at once; playback starts and the popup opens once
						// the stream is ready.
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								showPlayerPopup(getString(R.string.pause_str), info);
							}
						});
						// Playback starts and the popup opens only when the stream is ready.
						mediaPlayer.prepareAsync();
					}
				
				// Set even when the row has no audio link.
				selectedPosition = info.position;
			}
			
			if (item.getItemId() == 110) {
				
				String firmaOrder = orderList.get(info.position).get("firmaOrder");
				String id_order = orderList.get(info.position).get("id_order");
				String info2 = orderList.get(info.position).get("tarif");
				String info3 = orderList.get(info.position).get("info");
				String info4 = orderList.get(info.position).get("distance");
				
				String point = orderList.get(info.position).get("point");
				// The point is saved under "p" even when it is null.
				app.saveSetting("p", point);
				
				// Both coordinates are zeroed first so values from an earlier order cannot pass
				// the check below.
				app.orderPointY = 0.0;
				app.orderPointX = 0.0;
				
				if (point != null) {
					point = point.replace("(", "");
					point = point.replace(")", "");
					
					// The point has the form "(x,y)"; the first number goes to app.orderPointX and the
					// second to app.orderPointY, so "(37.6,55.7)" gives orderPointX = 37.6 and orderPointY = 55.7.
					String[] coords = point.split(",");
					if (coords.length == 2)

						try {
							app.orderPointY = Double.valueOf(coords[1]);
							app.orderPointX = Double.valueOf(coords[0]);
							
							
						} catch (Exception e) {
							app.logError(e);
						}
					
				}
				
				String[] arr;
				String цена;
				
				arr = info2.split(" ");
				if (arr.length == 2) {
					цена = arr[1].trim();
					цена = цена.replace(app.currency, "");
				}
				
				// A missing point, a point without exactly two parts, a parse failure or a real
				// 0.0 coordinate all lead to the message instead of the info request.
				if (app.orderPointY == 0.0 || app.orderPointX == 0.0) {
					String titleOfLetter = app.getStr(R.string.message);
					String viewOnTheMapMessage = app.getStr(R.string.view_on_the_map_is_not_possible);
					app.showMessage(titleOfLetter, viewOnTheMapMessage, this);
				} else {
					app.sendCommand("get_info_order3:" + id_order + ":" + firmaOrder);
				}
			}
			
			// Saves the order's point before taking it, and returns true to mark the item handled
			// instead of passing it to the base class.
			if (item.getItemId() == 2) {
				try {
					String point = orderList.get(info.position).get("point");
					app.saveSetting("p", point);
					
					takeOrder(info);
				} catch (Exception e) {
					app.logError(e);
				}
				return true;
			}
			
		} catch (Exception e) {
			app.logError(e);
		}
		return super.onContextItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			
			// Requests with exactly "Заявка по системе Мост" get only a delete item, orders with
			// exactly "Заказ по системе Мост" only a take item, and all other rows get take and
			// show-on-map.
			if (orderList.get(info.position).get("two_string") != null && orderList.get(info.position).get("two_string").equals("Заявка по системе Мост")) {
				
				menu.add(10, 200, 1, "Удалить заявку");
			}
			else if (orderList.get(info.position).get("two_string") != null && orderList.get(info.position).get("two_string").equals("Заказ по системе Мост")) {
				String getcurrent = app.getStr(R.string.menu_getcurrent);
				menu.add(Menu.NONE, 2, Menu.NONE, getcurrent);
			}else {
				String getcurrent = app.getStr(R.string.menu_getcurrent);
				String seeInHouse = app.getStr(R.string.menu_see_on_map);
				menu.add(Menu.NONE, 2, Menu.NONE, getcurrent);
				menu.add(1, 110, 1, seeInHouse);
			}
			
			// The listen item appears only for a non-empty link that is not the text "null", the
			// same test item 120 applies before playing.
			if (orderList.get(info.position).get("url") != null && !orderList.get(info.position).get("url").equals("") && !orderList.get(info.position).get("url").equals("null"))
				
				{
				String listen = app.getStr(R.string.menu_listen_to_the_order);
				
				menu.add(2, 120, 2, listen);
				
			}
			
			String show = "";
			try {
				show = (String) orderList.get(info.position).get("show");
			} catch (Exception e) {
				show = "";
			}
			
			// The price item needs both the show_menu_stoimost setting and a "t" in column 25 of
			// the row.
			if (app.getBooleanSetting("show_menu_stoimost") && show.equals("t")) {
				
				String offer = app.getStr(R.string.menu_offer_your_price);
				
				menu.add(3, 130, 3, offer);
				
			}
			
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(99, 99, Menu.NONE, app.getStr(R.string.settings));//Settings menu
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Opens the preferences screen; the method returns false in every case.
		if (item.getItemId() == 99) {
			Intent intent = new Intent();
			intent.setClass(this, myPreferencesActivity.class);
			startActivity(intent);
			
		}
		
	 
		return false;
	}

}
