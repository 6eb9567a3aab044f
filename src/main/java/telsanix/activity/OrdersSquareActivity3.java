/*
 * Shows the orders kept in app.mapOrders as a filtered, sorted list and lets the user act on one
 * row through a context menu. applyFilter turns each matching JSON order into a string map with
 * fillOrderMap, collects the maps in orders and binds them with a SimpleAdapter whose getView
 * applies per-row colors, sizes and visibility. Indices in orders are the list positions that each
 * menu action reads through info.position. Menu actions send text commands through app.sendCommand
 * to take an order, delete a request, ask for order info for the map, or propose a price in a
 * dialog. Listening streams an mp3 through one shared MediaPlayer, opens a bottom popup with
 * play/pause, a seek bar and a take button once the stream is prepared, and progressUpdater keeps
 * the seek bar in step until onDestroy.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.TileSourceHelper;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Screen that lists the orders held in app.mapOrders, filtered by type or by pre-order status,
 * with a context menu per row to take, view, listen to, delete or re-price an order.
 */
public class OrdersSquareActivity3 extends Activity {
	/**
	 * Cast from getApplication in onCreate and used by nearly every method for settings, strings,
	 * commands and error logging.
	 */
	public OsmandApplication app;
	/**
	 * Set to the newest created instance in onCreate and never cleared here.
	 */
	public static OrdersSquareActivity3 instance;
	/**
	 * Holds the last string passed to applyFilter, such as "" for all rows or a type key like
	 * "Заказы".
	 */
	public String currentFilter = ""; // текущий фильтр временной
	public TextView emptyView;
	public SharedPreferences prefs;
	/**
	 * Font size in sp as text, read from preferences in onResume (default "22") and parsed in
	 * getView for each row.
	 */
	public String fontSize;
	/**
	 * Reassigned on each showPriceDialog call, so the button listeners always act on the newest
	 * dialog.
	 */
	public Dialog priceDialog;
	public ListView listView;
	/**
	 * Created lazily on the first listen action and then reused with reset for each later stream;
	 * released in onDestroy.
	 */
	public MediaPlayer mediaPlayer;
	/**
	 * Play/pause label inside the player popup; its text is compared with play_str to decide
	 * whether the next tap starts or pauses playback.
	 */
	public TextView playPauseView;
	public PopupWindow playerPopup;
	/**
	 * Read once in onCreate; 0 makes fillOrderMap append the distance text to info, any other
	 * value leaves it out.
	 */
	public int hidePodacha;

	public View.OnClickListener orderTypeFilterListener;
	public View.OnClickListener preOrderFilterListener;
	public Handler handler = new Handler();
	public SeekBar seekBar;
	/**
	 * Rows shown by the list; position i here is list position i, and context menu handlers look
	 * rows up by info.position.
	 */
	public ArrayList<HashMap<String, String>> orders;
	public SimpleAdapter adapter;
	/**
	 * Stays -1 until a context menu action records the row it acted on.
	 */
	public int selectedPosition = -1;
	/**
	 * Moves the seek bar to the player's position while it plays and reposts itself every 100 ms
	 * whether or not anything plays, until onDestroy removes it; an exception skips the repost and
	 * ends the loop.
	 */
	public Runnable progressUpdater = new Runnable() {
		public void run() {
			try {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					if (seekBar != null) {
						int currentPosition = mediaPlayer.getCurrentPosition();
						seekBar.setProgress(currentPosition);
					}
				}
				// The repost sits outside the isPlaying check so the loop keeps running through
				// pauses and picks up again when playback resumes.
				handler.postDelayed(this, 100);
			} catch (Exception e) {
				app.logError(e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Must come before setContentView, since Android only accepts window features before
			// content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE); // скрывает
			setContentView(R.layout.predzakazlayout);

			// Assigned inside the try, so an earlier failure in setContentView would leave app
			// null for the catch and the rest of onCreate.
			app = (OsmandApplication) getApplication();

			OrdersSquareActivity3.instance = this;

			new HashMap<String, String>();

			emptyView = (TextView) findViewById(R.id.emptyPredz);
			listView = (ListView) findViewById(R.id.listPredz);

			// The setting is read only here, so changing it takes effect only for a new activity
			// instance.
			hidePodacha = app.getIntSetting("hide_podacha_po_pryamoj");
		} catch (Exception e) {
			app.logError(e);
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Maps the type radio buttons to the keys that applyFilter matches against each order's
		// comment; radio01 clears the filter.
		orderTypeFilterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				int id = rb.getId();
				switch (id) {
				case R.id.radio01:
					applyFilter(""); // Все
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
		// Uses localized strings so the filter text equals what applyFilter compares: the current
		// label for orders without dt_pre_order and the pre-order label followed by a space for
		// orders that have one.
		preOrderFilterListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String current_lang = app.getStr(R.string.current);
				String predz = app.getStr(R.string.pre_order);

				RadioButton rb = (RadioButton) v;
				int id = rb.getId();
				switch (id) {
				case R.id.radio1:
					applyFilter(""); // Все
					break;
				case R.id.radio2:
					applyFilter(current_lang);
					break;
				case R.id.radio3:
					applyFilter(predz + " ");
					break;
				}
			}
		};

		((RadioGroup) findViewById(R.id.radioGroup)).setVisibility(View.VISIBLE);

		// radio1 ("all") starts checked to match the applyFilter("") call that ends onCreate.
		RadioButton rb;
		rb = (RadioButton) findViewById(R.id.radio1);
		rb.setChecked(true);
		rb.setOnClickListener(preOrderFilterListener);

		((RadioButton) findViewById(R.id.radio2))
				.setOnClickListener(preOrderFilterListener);
		((RadioButton) findViewById(R.id.radio3))
				.setOnClickListener(preOrderFilterListener);

		((RadioButton) findViewById(R.id.radio11))
				.setOnClickListener(orderTypeFilterListener);
		((RadioButton) findViewById(R.id.radio12))
				.setOnClickListener(orderTypeFilterListener);
		((RadioButton) findViewById(R.id.radio13))
				.setOnClickListener(orderTypeFilterListener);
		((RadioButton) findViewById(R.id.radio01))
				.setOnClickListener(orderTypeFilterListener);
		// Builds the first list with every order; at this point fontSize is still null, but rows
		// are bound only after onResume has set it.
		applyFilter("");
	}

	@Override
	public void onBackPressed() {
		// Back navigation is handed to the application rather than finishing the activity through
		// the default handler.
		app.goBack();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the 100 ms progress loop so it no longer touches the player or seek bar after the
		// activity is gone.
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Seeks only for user drags; progressUpdater's own setProgress calls arrive with fromUser
	 * false, so they never feed back into seekTo.
	 */
	public static void seekMedia(OrdersSquareActivity3 activity, SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			activity.mediaPlayer.seekTo(progress);
		}
	}

	/**
	 * Copies one JSON order into oMy with the keys the adapter and menu handlers read, fills in
	 * default colors and sizes for empty values, and appends oMy to orders as the last step. Any
	 * exception before that, such as an empty or unparsable addresses array making
	 * getJSONObject(0) throw, is printed and the order is left out of the list.
	 */
	public void fillOrderMap(JSONObject item, HashMap<String, String> oMy) {
		try {
			oMy.put("tarif", app.getJsonString(item, "descrition"));
			oMy.put("time_podachi", app.getJsonString(item, "dt_pre_order"));
			oMy.put("dt_pre_order", app.getJsonString(item, "dt_pre_order"));
			// Always empty here, which makes getView hide the rating view and widen the tariff
			// view for every row.
			oMy.put("reiting", "");
			oMy.put("id_order", app.getJsonString(item, "id_order"));
			oMy.put("firmaOrder", app.getJsonString(item, "firma"));

			// Starts empty so a failed parse is logged and then fails again at getJSONObject(0),
			// which drops the order.
			JSONArray addresses = new JSONArray();
			try {
				addresses = new JSONArray(app.getJsonString(item, "addresses"));
			} catch (Exception e) {
				app.logError(e);
			}
			String coord_x = addresses.getJSONObject(0).getString("coord_x");
			String coord_y = addresses.getJSONObject(0).getString("coord_y");

			// Stored as "(x,y)"; the see-on-map handler strips the parentheses and splits on the
			// comma to get the coordinates back.
			oMy.put("point", "(" + coord_x + "," + coord_y + ")");

			String[] s2;
			TileSourceHelper nj = app.tileSourceProvider;
			double orderx = Double.valueOf(coord_x);
			double ordery = Double.valueOf(coord_y);
			// Only index 0 (extra text for info) and index 1 (stored as dist_podachi) of the
			// returned array are used.
			s2 = nj.getDistanceTexts(orderx, ordery);
			oMy.put("dist_podachi", s2[1]);
			// A non-empty distance text gets a leading "&" before it is appended to info; null or
			// empty stays as it is.
			if (s2[0] != null) {
				if (!s2[0].equals(""))
					s2[0] = "&" + s2[0];
			}
			// Turns the markers (1) to (5) into the circled digits ➊ to ➎, e.g. "car (2)" becomes
			// "car ➋".
			String comment_podachi = app.getJsonString(item, "info").replace("(1)", "➊")
					.replace("(2)", "➋").replace("(3)", "➌").replace("(4)", "➍")
					.replace("(5)", "➎");
			oMy.put("info", hidePodacha == 0 ? app.formatInfo(comment_podachi + s2[0])
					: app.formatInfo(comment_podachi));
			oMy.put("two_string", app.getJsonString(item, "comment"));
			int len = app.getJsonString(item, "order_length").length();
			int len1 = app.getJsonString(item, "descrition").length();
			// Stores the sum of two string lengths, e.g. order_length "12" (2 chars) and
			// descrition "Tariff 3" (8 chars) give "10".
			oMy.put("len", String.valueOf(len + len1));
			String bukva_cvet = app.getJsonString(item, "descrition_color_text");
			// Colors are kept as six hex digits without "#"; getView adds the "#" before
			// Color.parseColor. Empty text gets yellow on black.
			oMy.put("bukva_cvet", bukva_cvet.equals("") ? "FFFF00" : bukva_cvet);
			String bukva_fon = app.getJsonString(item, "descrition_color_bg");
			oMy.put("bukva_fon", bukva_fon.equals("") ? "000000" : bukva_fon);
			oMy.put("spisanie", app.getJsonString(item, "spisanie"));
			String spisanie_cvet = app.getJsonString(item, "spisanie_color_text");
			oMy.put("spisanie_cvet",
					spisanie_cvet.equals("") ? "FFFF00" : spisanie_cvet);
			String spisanie_fon = app.getJsonString(item, "spisanie_color_bg");
			oMy.put("spisanie_fon",
					spisanie_fon.equals("") ? "000000" : spisanie_fon);

			String spisanie_size = app.getJsonString(item, "spisanie_size_text");
			// Sizes default to "20" when missing.
			oMy.put("spisanie_size",
					spisanie_size.equals("") ? "20" : spisanie_size);

			String comment_cvet = app.getJsonString(item, "comment_color_cvet");
			oMy.put("comment_cvet",
					comment_cvet.equals("") ? "00FF00" : comment_cvet);
			String comment_fon = app.getJsonString(item, "comment_color_bg");
			oMy.put("comment_fon",
					comment_fon.equals("") ? "000000" : comment_fon);
			String comment_size = app.getJsonString(item, "comment_size_text");
			oMy.put("comment_size",
					comment_size.equals("") ? "20" : comment_size);
			oMy.put("url", app.getJsonString(item, "fname"));
			oMy.put("price", app.getJsonString(item, "price"));
			oMy.put("car_opt", app.getJsonString(item, "car_opt"));
			oMy.put("show", app.getJsonString(item, "show"));

			// Reached only when every step above succeeded, so a row in orders always has all
			// these keys.
			orders.add(oMy);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Needs mediaPlayer prepared, because initSeekBar reads its duration; it is called from
	 * onPrepared. The popup is built without focus, shown at the bottom, and wires close, take and
	 * play/pause taps to the shared player.
	 */
	public void showPlayerPopup(String text,
			AdapterView.AdapterContextMenuInfo info) {

		try {
			LayoutInflater layoutInflater = getLayoutInflater();
			View popupView = layoutInflater.inflate(R.layout.popup, null);
			initSeekBar(popupView);

			TextView textViewBeru = (TextView) popupView
					.findViewById(R.id.textViewBeru);

			playPauseView = (TextView) popupView.findViewById(R.id.url);


			TextView textViewClose = (TextView) popupView
					.findViewById(R.id.TextViewClose);

			playPauseView.setMovementMethod(LinkMovementMethod.getInstance());
			// The caller passes pause_str, since playback has already started, so the first tap
			// goes to the pause branch.
			playPauseView.setText(text);

			playPauseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			playerPopup = new PopupWindow(popupView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			// Shown against popupView itself at the bottom edge with no offset; touches outside
			// are allowed because the popup is not focusable.
			playerPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
			playerPopup.setTouchable(true);
			playerPopup.setOutsideTouchable(true);

			new Handler();
			// Close resets the player so the stream stops and must be prepared again before
			// another listen.
			textViewClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					try {
						if (mediaPlayer != null) {
							mediaPlayer.reset();
						}
					} catch (Exception e) {
						app.logError(e);
					}
					if (playerPopup != null)
						playerPopup.dismiss();
				}
			});
			// Take stops and resets playback first, then takes the order chosen by the same
			// context menu tap that started listening.
			textViewBeru.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
					takeOrder(info);
				}
			});
			playPauseView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The label text is the state: play_str means paused or finished, so this tap
					// resumes playback and shows the bars icon.
					if (playPauseView.getText().toString()
							.equals(getString(R.string.play_str))) {
						playPauseView.setText(getString(R.string.pause_str));
						Drawable[] drawables = playPauseView
								.getCompoundDrawables();
						Drawable compoundLeft = drawables[0];
						Drawable dr = getResources().getDrawable(
								R.drawable.bars);
						dr.setBounds(compoundLeft.getBounds()); // required to
																// show the
																// image

						playPauseView.setCompoundDrawables(dr, null, null,
								null);
						try {
							mediaPlayer.start();
						} catch (IllegalStateException e) {
							// If start is not allowed in the current player state (after the take
							// button reset it), the error is logged.
							app.logError(e);
						}
					} else {
						// Any other label means playing, so this tap pauses and shows the arrows
						// icon with play_str.
						playPauseView.setText(getString(R.string.play_str));

						Drawable[] drawables = playPauseView
								.getCompoundDrawables();
						Drawable compoundLeft = drawables[0];
						Drawable dr = getResources().getDrawable(
								R.drawable.arrows);
						dr.setBounds(compoundLeft.getBounds()); // required to
																// show the
																// image
						playPauseView.setCompoundDrawables(dr, null, null,
								null);
						try {
							mediaPlayer.pause();
						} catch (IllegalStateException e) {
							// a player that the take button reset can't pause
							app.logError(e);
						}
					}

				}
			});

			// Starts the seek bar loop; from then on it reposts itself every 100 ms.
			handler.postDelayed(progressUpdater, 100);

		} catch (Exception e) {
			app.logError(e);
		}

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();
		// Read on each resume, so a size changed in settings applies to rows drawn after returning
		// here.
		fontSize = prefs.getString(
				getString(R.string.pref_fontSizeOrderList), 22 + "");

	}

	/**
	 * Rebuilds app.orderEntries one shorter without the entry at position, e.g. length 3 and
	 * position 1 keep entries 0 and 2. A position outside the array fills every slot and the write
	 * past the end throws, which is logged and leaves the array as it was; a null or empty array
	 * is left alone.
	 */
	public void removeEntry(int position) {

		try {
			if (app.orderEntries != null) {
				if (app.orderEntries.length > 0) {
					String[][] inp = new String[app.orderEntries.length - 1][];
					int counter = 0;
					for (int i = 0; i < app.orderEntries.length; i++) {
						if (i != position) {
							inp[counter] = app.orderEntries[i];
							counter++;
						}
					}
					app.orderEntries = inp;
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Reads firma, id and tariff of the row at info.position and sends the take command; it stops
	 * early with a message when the app is not connected or the network is unavailable.
	 */
	public void takeOrder(AdapterView.AdapterContextMenuInfo info) {

		try {
			String orderFirma = "";
			String orderNumber = "";
			if (!app.connected) {
				String title = app.getStr(R.string.attention);
				String message = app.getStr(R.string.first_connect);
				app.showMessage(title, message, app.ordersSquareActivity);
				return;
			} else {
				orderFirma = orders.get(info.position).get("firmaOrder");
				orderNumber = orders.get(info.position).get("id_order");
				String tarif = orders.get(info.position).get("tarif");
				String nomer_tariff = "";
				// The tariff number is taken only from a tarif of exactly two space-separated
				// words: the second word with app.tariffPrefix removed. One word or three or more
				// leave it empty.
				String[] sp = tarif.split(" ");
				if (sp.length == 2) {
					nomer_tariff = sp[1].trim();
					nomer_tariff = nomer_tariff.replace(app.tariffPrefix, "");
				}
				if (!app.isNetworkAvailable()) {

					String title = app.getStr(R.string.connection_error);
					String message = app.getStr(R.string.check_connection);
					app.showMessage(title, message, app.ordersSquareActivity);
					return;
				}
				String marshStr = "";
				// Rows whose comment contains "Мост" go through the get_mejgorod command with
				// price and car options; all others use the get command with the tariff number.
				if (!orders.get(info.position).get("two_string")
						.contains("Мост")) {
					marshStr = "05:get;" + orderNumber + ";" + orderFirma
							+ ";" + nomer_tariff;
					app.sendCommand(marshStr);
					String b_text1 = app.getStr(R.string.pressed_button);
					String b_text2 = app.getStr(R.string.take_the_order);
					app.showNotice(b_text1, b_text2);
				} else {
					String car_opt = "";
					try {
						car_opt = orders.get(info.position).get("car_opt");
					} catch (Exception e) {
					}

					// Square brackets become braces before sending, e.g. "[1,2]" is sent as
					// "{1,2}".
					if (!car_opt.equals(""))
						car_opt = car_opt.replace("[", "{").replace("]", "}");
					String price = orders.get(info.position).get("price");
					app.sendCommand("05 get_mejgorod;" + orderNumber + ";" + orderFirma
							+ ";" + price + ";" + car_opt);
					String b_text1 = app.getStr(R.string.pressed_button);
					String b_text2 = app.getStr(R.string.take_the_order);
					app.showNotice(b_text1, b_text2);
				}

			}
		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Rebuilds the list from app.mapOrders for the given filter: "" for all orders, the current
	 * label for orders without dt_pre_order, or the pre-order label plus a space for orders with
	 * one, or a type key ("Заказы", "Заявки", "Общие") for orders whose comment names that type.
	 * Nothing changes when mapOrders is null.
	 */
	public void applyFilter(String str) {

		try {
			currentFilter = str;

			// Saves the scroll position before the adapter is replaced, and restores it at the end
			// so the list does not jump back to the top.
			Parcelable state = listView.onSaveInstanceState();
			ArrayList<HashMap<String, String>> a1;
			if (app.mapOrders != null) {
				orders = new ArrayList<HashMap<String, String>>();
				app.mapOrders.size();
				String predz = app.getStr(R.string.pre_order);
				for (Map.Entry<String, JSONObject> entry : app.mapOrders.entrySet()) {
					// The current label is compared with the filter argument, which
					// preOrderFilterListener built from the same string resource.
					String current_lang = app.getStr(R.string.current);
					HashMap<String, String> oMy = new HashMap<String, String>();
					JSONObject item = entry.getValue();
					String dt_pre_order = app.getJsonString(item, "dt_pre_order");

					// An empty filter matches every order; each other filter matches one
					// condition, either on dt_pre_order being empty or set, or on the comment
					// containing a type word. Any other string matches nothing and gives an empty
					// list.
					if (str.equals("")
							|| (str.equals(current_lang) && dt_pre_order
									.equals(""))
							|| (str.equals(predz + " ") && !dt_pre_order
									.equals(""))
							|| (str.equals("Заказы") && app.getJsonString(item, "comment").contains("Заказ"))
							|| (str.equals("Заявки") && app.getJsonString(item, "comment").contains("Заявка"))
							|| (str.equals("Общие") && app.getJsonString(item, "comment").contains("Общие"))) {

						fillOrderMap(item, oMy);
					}

				}
				if (str.equals(predz + " ")) {
					a1 = app.sortOrders(orders);
				} else {
					a1 = app.sortOrders(orders);
				}
				// orders is replaced by the list returned from app.sortOrders, so positions follow
				// that order and not the map's iteration order.
				orders = a1;
				// SimpleAdapter fills the views from these keys in pairs; getView then overrides
				// text, colors and visibility for most of them.
				String[] from = { "tarif", "distance", "info", "reiting",
						"two_string", "spisanie" };
				int[] to = { R.id.hystorytext1, R.id.hystorytext3,
						R.id.hystorytext5, R.id.hystorytext2,
						R.id.hystorytext6, R.id.hystorytext7 };

				adapter = new SimpleAdapter(this, orders, R.layout.ordersitem,
						from, to) {
					// define the view used for each data item
					@Override
					public View getView(int pos, View inView, ViewGroup parent) {
						// Each view part runs in its own try, so a bad color in one part is logged
						// and the rest of the row still gets styled.
						View v = super.getView(pos, inView, parent);
						try {
							// Parsing fontSize comes first; if it fails, the outer catch logs it
							// and the row keeps only the plain adapter binding.
							float f = Float.parseFloat(fontSize);
							TextView textView5 = (TextView) v
									.findViewById(R.id.hystorytext5);
							textView5.setText(OsmandApplication
									.formatHtml(orders.get(pos).get("info")));

							TextView textView1 = (TextView) v
									.findViewById(R.id.hystorytext1);

							TextView textView3 = (TextView) v
									.findViewById(R.id.hystorytext3);
							textView1.setTextColor(Color.parseColor("#"
									+ orders.get(pos).get("bukva_cvet")));
							textView1.setBackgroundColor(Color.parseColor("#"
									+ orders.get(pos).get("bukva_fon")));

							textView1
									.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

							TextView textView2 = (TextView) v
									.findViewById(R.id.hystorytext2);
							textView2
									.setBackgroundColor(Color
											.parseColor("#000000"));
							textView2.setTextSize(
									TypedValue.COMPLEX_UNIT_SP, f);
							String reiting = orders.get(pos).get("reiting")
									.trim();
							// Rows from fillOrderMap always have an empty rating, so the else
							// branch runs: it hides the rating view and sets layout weights 1 and
							// 2 on the tariff and distance views.
							if (reiting.length() > 0) {
								textView2.setText(OsmandApplication
										.formatHtml(reiting));
							} else {
								textView2.setVisibility(View.GONE);
								TableLayout.LayoutParams params = new TableLayout.LayoutParams(
										TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.WRAP_CONTENT,
										1.0f);
								textView1.setLayoutParams(params);

								TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(
										TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.WRAP_CONTENT,
										2.0f);
								textView3.setLayoutParams(params2);
							}
							String ord = orders.get(pos).get("info");
							if (ord != null && ord.length() > 0) {

								textView5
										.setVisibility(android.view.View.VISIBLE);
								// Info containing the pre-order label followed by a space marks a
								// pre-order row with a green background; others get a transparent
								// one.
								if (ord.contains(predz + " ")) {
									textView5.setBackgroundColor(Color
											.parseColor("#337733"));
									textView3
											.setBackgroundColor(Color
													.parseColor("#337733"));
								} else {
									textView5
											.setBackgroundColor(Color
													.parseColor("#00000000"));
									textView3
											.setBackgroundColor(Color
													.parseColor("#00000000"));
								}

								textView5.setTextSize(
										TypedValue.COMPLEX_UNIT_SP, f);
							} else {
								textView5
										.setVisibility(android.view.View.GONE);
							}
							// The distance view is hidden for every row, after the background and
							// weight settings above.
							textView3.setVisibility(android.view.View.GONE);

							try {
								TextView two_string = (TextView) v
										.findViewById(R.id.hystorytext6);
								String two_string0 = orders.get(pos).get(
										"two_string");

								// The literal text "null" counts as no comment, as do null and
								// empty.
								if (two_string != null && two_string0 != null
										&& (two_string0.length() > 0)
										&& (!two_string0.equals("null"))) {
									two_string
											.setVisibility(android.view.View.VISIBLE);
									two_string.setTextColor(Color
											.parseColor("#"
													+ orders.get(pos)
															.get("comment_cvet")));
									two_string.setBackgroundColor(Color
											.parseColor("#"
													+ orders.get(pos)
															.get("comment_fon")));
									// Comment and charge lines are drawn 4 sp smaller than the
									// main font, e.g. 18 sp at the default 22.
									two_string.setTextSize(
											TypedValue.COMPLEX_UNIT_SP,
											f - 4);
								} else {
									two_string
											.setVisibility(android.view.View.GONE);
								}
							} catch (Exception e) {
								app.logError(e);
							}

							try {
								TextView spisanie_tv = (TextView) v
										.findViewById(R.id.hystorytext7);
								String spisanie = orders.get(pos).get(
										"spisanie");
								if (spisanie != null && spisanie.length() > 0) {
									spisanie_tv
											.setVisibility(android.view.View.VISIBLE);
									spisanie_tv.setTextColor(Color
											.parseColor("#"
													+ orders.get(pos).get(
															"spisanie_cvet")));
									spisanie_tv.setBackgroundColor(Color
											.parseColor("#"
													+ orders.get(pos).get(
															"spisanie_fon")));
									spisanie_tv.setTextSize(
											TypedValue.COMPLEX_UNIT_SP,
											f - 4);
								} else {
									spisanie_tv
											.setVisibility(android.view.View.GONE);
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

				// Any scroll callback resets the player and dismisses the popup, so a playing
				// stream never outlives a scroll of the list.
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						try {
							if (mediaPlayer != null) {
								mediaPlayer.reset();
							}
						} catch (Exception e) {
							app.logError(e);
						}

						// Dismissal is posted to the handler so it runs after the scroll callback
						// returns.
						handler.post(new Runnable() {
							public void run() {
								if (playerPopup != null)
									playerPopup.dismiss();
							}
						});

					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}
				});
				int currentPosition = listView.getSelectedItemPosition();
				System.out.println("currentPosition=" + currentPosition);

				// A plain tap opens the same context menu as a long press, anchored on the row's
				// info view.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						TextView t = (TextView) view
								.findViewById(R.id.hystorytext5);
						listView.showContextMenuForChild(t);
					}
				});

				// The empty view's text is cleared only when there are rows; an empty result
				// leaves whatever text it had.
				if (!adapter.isEmpty()) {
					if (emptyView != null)
						emptyView.setText("");
				}
				listView.setAdapter(adapter);
				// Registered on each rebuild, so long presses keep reaching onCreateContextMenu.
				registerForContextMenu(listView);

				listView.onRestoreInstanceState(state);
			}
		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Builds a price dialog prefilled with cost; plus and minus change the value in steps of 5,
	 * and OK sends set_price with the order id, firma and the typed text unless that text is
	 * blank.
	 */
	public final void showPriceDialog(String cost, final String orderNumber,
			final String orderFirma) {

		priceDialog = new Dialog(this);
		priceDialog.setContentView(R.layout.fix_dialog);
		final EditText input = (EditText) priceDialog
				.findViewById(R.id.nakrutka);
		input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the field empties it so a new price can be typed from scratch.
				input.setText("");
			}
		});
		input.setText(String.valueOf(cost));

		Button dialogButton = (Button) priceDialog
				.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = input.getText().toString();
				if (str.trim().length() > 0)
					app.sendCommand("05:set_price;" + orderNumber + ";" + orderFirma
							+ ";" + str);
				// The dialog closes even when nothing was sent because the field was blank.
				priceDialog.dismiss();
			}
		});
		ImageView imageViewPlus = (ImageView) priceDialog
				.findViewById(R.id.imagePlus);
		imageViewPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = input.getText().toString();
				// A value that is not a number, or an empty field, counts as 0.
				int price = app.parseInt(str) + 5;
				((EditText) priceDialog.findViewById(R.id.nakrutka))
						.setText(String.valueOf(price));
			}
		});
		ImageView imageViewMinus = (ImageView) priceDialog
				.findViewById(R.id.imageMinus);
		imageViewMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String str = input.getText().toString();
				int price = app.parseInt(str) - 5;
				// Steps that would go below zero are ignored, e.g. "3" stays "3" after minus,
				// while "5" becomes "0".
				if (price >= 0)
					((EditText) priceDialog.findViewById(R.id.nakrutka))
							.setText(String.valueOf(price));
			}
		});

		Button dialogCanselButton = (Button) priceDialog
				.findViewById(R.id.dialogButtonCancel);
		dialogCanselButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				priceDialog.dismiss();
			}
		});
		priceDialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				// Back closes only the dialog and consumes the key, so the activity's
				// onBackPressed is not reached.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					arg0.dismiss();
					return true;
				}
				return false;
			}
		});
		priceDialog.show();

	}

	@Override
	public void attachBaseContext(Context newBase) {
		// The base context passes through the application's wrapContext before the activity uses
		// it.
		super.attachBaseContext(((OsmandApplication) newBase
				.getApplicationContext()).wrapContext(newBase));
	}

	/**
	 * Must run after the player is prepared: the bar's maximum is the player's duration in
	 * milliseconds, which makes progress and seek positions share one scale.
	 */
	public void initSeekBar(View popupView) {

		seekBar = (SeekBar) popupView.findViewById(R.id.seekBar1);
		seekBar.setMax(mediaPlayer.getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						seekMedia(OrdersSquareActivity3.this, seekBar, progress, fromUser);
					}
				});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Every branch reads the row at info.position, the list position of the long-pressed or
		// tapped row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		String url = "";

		try {
			// 200 is the delete item added only for "Заявка по системе Мост" rows; without a
			// network nothing is sent or removed.
			if (item.getItemId() == 200) {
				String orderNumber = orders.get(info.position).get("id_order");
				selectedPosition = info.position;
				if (app.isNetworkAvailable()) {
					app.sendCommand("05:del_borts_mejgorod:" + orderNumber);
					// The same position is removed from app.orderEntries and from orders, then the
					// adapter redraws without that row.
					removeEntry(selectedPosition);
					orders.remove(selectedPosition);
					adapter.notifyDataSetChanged();
				}

			} else if (item.getItemId() == 130) {
				String cost = orders.get(info.position).get("price");
				String orderNumber = orders.get(info.position).get("id_order");
				String orderFirma = orders.get(info.position).get("firmaOrder");
				selectedPosition = info.position;
				showPriceDialog(cost, orderNumber, orderFirma);
			} else if (item.getItemId() == 120) {

				if (orders.get(info.position).get("url") != null
						&& !orders.get(info.position).get("url").equals("")
						&& !orders.get(info.position).get("url")
								.equals("null")) {
					url = orders.get(info.position).get("url");
					url = "http://" + url + ".mp3";

					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					} else {
						// A player that is already present is stopped and reset so setDataSource
						// can be called on it again.
						try {
							mediaPlayer.stop();
							mediaPlayer.reset();
						} catch (Exception e) {
							app.logError(e);
						}

					}

					mediaPlayer.setDataSource(url);
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								// When a stream ends, the popup label goes back to play_str with
								// the arrows icon, so the next tap starts it again.
								public void onCompletion(MediaPlayer mp) {

									if (playPauseView != null) {

										playPauseView
												.setText(getString(R.string.play_str));

										Drawable[] drawables = playPauseView
												.getCompoundDrawables();
										Drawable compoundLeft = drawables[0];
										Drawable dr = getResources()
												.getDrawable(R.drawable.arrows);
										dr.setBounds(compoundLeft.getBounds());
										playPauseView.setCompoundDrawables(dr,
												null, null, null);
									}
								}
							});
					// prepareAsync() returns at once; playback starts and the popup opens once the
					// stream is ready.
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							showPlayerPopup(getString(R.string.pause_str), info);
						}
					});
					mediaPlayer.prepareAsync();
				}
				selectedPosition = info.position;
			} else if (item.getItemId() == 110) {

				String orderFirma = orders.get(info.position).get("firmaOrder");
				String orderNumber = orders.get(info.position).get("id_order");
				String comment = orders.get(info.position).get("tarif");
				String comment1 = orders.get(info.position).get("info");
				String comment2 = orders.get(info.position).get("distance");

				String point = orders.get(info.position).get("point");
				app.saveSetting("p", point);

				// Both coordinates start at 0 so a missing or malformed point ends in the message
				// branch below.
				app.orderPointY = 0;
				app.orderPointX = 0;
				if (point != null) {
					point = point.replace("(", "");
					point = point.replace(")", "");
					// "(1.5,2.5)" becomes "1.5,2.5" and splits into X 1.5 and Y 2.5; any other
					// part count leaves both at 0.
					String[] str2s = point.split(",");
					if (str2s.length == 2) {
						try {
							app.orderPointY = Double.valueOf(str2s[1]);
							app.orderPointX = Double.valueOf(str2s[0]);
						} catch (Exception e) {
							app.logError(e);
						}
					}
				}

				String nomer_tariff = "";
				String[] sp = comment.split(" ");

				if (sp.length == 2) {
					nomer_tariff = sp[1].trim();
					nomer_tariff = nomer_tariff.replace(app.tariffPrefix, "");
				}
				String cancel = app.getStr(R.string.cancel);
				String yes = app.getStr(R.string.take_the_order);

				// A coordinate of exactly 0 counts as missing too.
				if ((app.orderPointY != 0d) && (app.orderPointX != 0d)) {
					app.sendCommand("get_info_order3:" + orderNumber + ":" + orderFirma);
				} else {
					// Диалоговое окно для вывода сообщения
					String title = app.getStr(R.string.message);
					String message = app.getStr(R.string.view_on_the_map_is_not_possible);
					app.showMessage(title, message, this);
				}

			} else if (item.getItemId() == 2) {
				try {
					String point = orders.get(info.position).get("point");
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

		// Items 200, 130, 120 and 110, and any other id, fall through to the default handling
		// after their work.
		return super.onContextItemSelected(item);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Menu items depend on the row: an exact "Заявка по системе Мост" comment gets only
		// delete, an exact "Заказ по системе Мост" gets only take, and any other row gets take and
		// see-on-map.
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			String two_string = "";
			if (orders.get(info.position).get("two_string") != null
					&& orders.get(info.position).get("two_string")
							.equals("Заявка по системе Мост")) {
				two_string = "Удалить заявку";

				menu.add(10,
						// groupID
						200,
						// itemID
						1,
						// order
						two_string);
			} else if (orders.get(info.position).get("two_string") != null
					&& orders.get(info.position).get("two_string")
							.equals("Заказ по системе Мост")) {
				menu.add(0,
						// groupID
						2,
						// itemID
						0,
						// order
						app.getStr(R.string.menu_getcurrent));
			} else {
				two_string = app.getStr(R.string.menu_getcurrent);
				String see_on_map = app
						.getStr(R.string.menu_see_on_map);
				menu.add(0,
						// groupID
						2,
						// itemID
						0,
						// order
						two_string);
				menu.add(1,
						// groupID
						110,
						// itemID
						1,
						// order
						see_on_map);
			}
			String url = "";

			// The listen item is added only when the row has an audio name that is non-empty and
			// not the text "null".
			if ((orders.get(info.position).get("url") != null)
					&& (!orders.get(info.position).get("url").equals(""))
					&& (!orders.get(info.position).get("url").equals("null"))) {
				url = app.getStr(R.string.menu_listen_to_the_order);
				menu.add(2,
						// groupID
						120,
						// itemID
						2,
						// order
						url);
			}
			String show = "";
			// A missing show value stays "" instead of null only if get throws; a null returned by
			// get is assigned as it is.
			try {
				show = orders.get(info.position).get("show");
			} catch (Exception e) {
			}

			if (app.getBooleanSetting("show_menu_stoimost")) {
				// The price offer is shown only when the setting is on and the row has show "t".
				if (show.equals("t")) {
					String offer_your_price = app
							.getStr(R.string.menu_offer_your_price);
					menu.add(3,
							// groupID
							130,
							// itemID
							3,
							// order
							offer_your_price);
				}
			}

		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Adds a single settings item with id 99, which onOptionsItemSelected handles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(99, 99, 0, app.getStr(R.string.settings));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Opens the preferences screen; font size changes made there are picked up in onResume.
		if (item.getItemId() == 99) {
			Intent intent = new Intent();
			intent.setClass(this, myPreferencesActivity.class);
			startActivity(intent);
		}
		return false;
	}
}
