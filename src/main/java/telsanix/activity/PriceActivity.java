/*
 * Shows the final cost of a trip and its itemised breakdown, then passes a "02:" command to the
 * application when the screen is left. onCreate registers the activity as app.priceActivity, sizes
 * the OK button and feeds app.finalDialog entries 0 and 1 to showPrice. showPrice fills priceView
 * and breakdownView and stores the order parts that onBackPressed later splits into the command.
 * Optional buttons raise a black-list confirmation and a move_money request, both keyed on the
 * id_order_last setting, which onDestroy clears. buttonOK may start the in-app review flow before
 * running the same back-press path.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.BlackListCancelListener;
import unnamed.BlackListConfirmListener;
import unnamed.CostParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import unnamed.RateAppCompleteListener;
import unnamed.RateAppFailureListener;
import com.google.android.play.core.review.ReviewInfo;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class PriceActivity  extends Activity{
	public AlertDialog blackListDialog;
	public TextView priceView;
	public TextView breakdownView;
	public Button okButton;
	public Button moveMoneyButton;	
	public OsmandApplication app;
	private Handler handler = new Handler();
	public SharedPreferences preferences;
	/**
	 * First ';'-separated field of the order id string; onBackPressed splits it on ':' and sends
	 * its second piece.
	 */
	public String orderPart;
	/**
	 * Second ';'-separated field of the order id string, or "" when there is none.
	 */
	public String orderExtra;

	public void showPrice(String current,String current_id){
		try{
			String text="0";
			if (current !=null){
				String[] coordinates;
				// Picks the separator: the localized final-cost phrase if the lower-cased text
				// contains it, otherwise the literal "итого:". Element 0 becomes the breakdown and
				// element 1 the price part. If neither separator occurs, the split has one
				// element, element 1 throws, and the outer catch leaves both views unchanged.
				if ( !current.toLowerCase().contains(app.getStr(R.string.the_final_cost_of_the_trip).toLowerCase())){
					coordinates = current.toLowerCase().split("итого:");
				}else
					coordinates = current.toLowerCase().split(app.getStr(R.string.the_final_cost_of_the_trip).toLowerCase());
					
				if (coordinates != null)	{
					//приведем цену к нужному формату если нужно
					if (app.currency.equals("")){
						text = coordinates[1].trim().split(" ")[0];
						new CostParser(app);
					}else{	
						text = coordinates[1].replace(app.currency,"");
					}
				}
				//попробуем взять цену из параметра, если есть
				String sum = getIntent().getStringExtra("sum");
				if (sum!=null){
					priceView.setText(sum);	
				}else{
					priceView.setText(text);	
				}
				String breakdownText = coordinates[0];
				String ras = "";
				// Breakdown items joined by '&' are rewritten one per line, so "a&b" shows as
				// "a\nb\n"; text without '&' is shown as is.
				String[] breakdownLines = breakdownText.split("&");
				try{
					if (breakdownLines.length>1){
						for (int i=0;  i< breakdownLines.length;i++) { 
							ras+= breakdownLines[i]+"\n";  		
						}
						breakdownText = ras;
					}
				}
				catch (Exception  e){e.printStackTrace(); breakdownText = ras;}
				breakdownView.setText(breakdownText);	
				// For example, "x:5;extra" gives orderPart "x:5" and orderExtra "extra". A null id
				// throws here and is caught by the outer handler.
				String[] parts = current_id.split(";");
				orderPart = parts[0];
				orderExtra = parts.length > 1 ? parts[1] : "";
			}
			// Runs whether or not current was null.
			if (app.taxometrActivity!=null){
				app.taxometrActivity.d();
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	public void addClientToBlackListOnClick(View v) {
		String s = app.getStr(R.string.attention);
		String m = app.getStr(R.string.are_you_sure);
		try {
			// The dialog cannot be cancelled, so it closes only through the yes or no listener,
			// each of which receives this activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yes = app.getStr(R.string.yes);
			String no = app.getStr(R.string.no);
			builder
					.setTitle(s)
					.setMessage(m)
					.setCancelable(false)
					.setPositiveButton(yes, new BlackListConfirmListener(this))
					.setNegativeButton(no, new BlackListCancelListener(this));
				builder.setInverseBackgroundForced(true);
				// create alert dialog
				blackListDialog = builder.create();
				// show it
				blackListDialog.show();
			} catch (Exception e) {
				app.logError(e);

			} 
	  }

	public void moveMoneyOnClick(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The font size preference is stored as a string and parsed, defaulting to 20. The size is
		// applied to the input field and, once the dialog is shown, to both buttons.
		final int fontSize = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog), "20"));
		final EditText input = new EditText(PriceActivity.this);
		input.requestFocus();
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setTextSize(fontSize);
		input.setFocusable(true);

		// setShowSoftInputOnFocus exists only from API level 21.
		if (Build.VERSION.SDK_INT >= 21) {
			input.setShowSoftInputOnFocus(true);
		}
		alert.setTitle(app.getStr(R.string.enter_move_money_amount));		
		alert.setView(input);
		alert.setPositiveButton(app.getStr(R.string.send), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Toggles off the keyboard that was forced open after the dialog was shown.
					imm.toggleSoftInput(
							InputMethodManager.SHOW_IMPLICIT, 0);
					String newMessage = input.getText().toString();
					String id_order = app.getSetting("id_order_last");
					// Sends only for a positive amount and an id_order_last other than "", "-1" or
					// "0". Empty or non-numeric input makes Integer.valueOf throw, which is
					// logged, and nothing is sent. For example, amount "150" and order "42"
					// produce a move_money: payload holding sum "150" and id_order "42".
					if (Integer.valueOf(newMessage)>0&&!id_order.equals("")&&!id_order.equals("-1")&&!id_order.equals("0")){
						JSONObject jsonT = new JSONObject();		
						try {
							jsonT.put("sum", newMessage);
							jsonT.put("id_order", id_order);
						}
						catch (JSONException e) { app.logError(e); }
						// When the application reports no connection, the request is dropped
						// without any message.
						if (app.isConnected()){
							String order_cmd = "move_money:" + jsonT.toString();
							app.sendCommand(order_cmd);
						}
					}
				}catch (Exception e) {
					app.logError(e);
				}
			}
		});

		alert.setNegativeButton(app.getStr(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(
						InputMethodManager.SHOW_IMPLICIT, 0);
			}
		});

		final AlertDialog dialog = alert.create();
		// The dialog buttons exist only once it is shown, so their text size is set in the show
		// listener.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				//настроить размер кнопок
				Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonPositive.setTextSize(fontSize);
				Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				buttonNegative.setTextSize(fontSize);
			}
		});
		dialog.show();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Forces the keyboard open for the numeric field right after the dialog appears.
		imm.toggleSoftInput(
				InputMethodManager.SHOW_FORCED, 0);
	}


	@Override
	  public void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
	  	requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	setContentView(R.layout.price);
	  	app = (OsmandApplication) getApplication();
		app.priceActivity = this;
	  	priceView=(TextView)findViewById(R.id.price);
	  	breakdownView=(TextView)findViewById(R.id.rasshifrovka);
		moveMoneyButton=(Button)findViewById(R.id.id_move_money);
		// The move-money button is shown only when this integer setting is exactly 1.
		if (app.getIntSetting("show_button_move_money")==1){
			moveMoneyButton.setVisibility(View.VISIBLE);
		}
		okButton=(Button)findViewById(R.id.buttonOK);
	  	
	  	//узнаем размеры экрана
		DisplayMetrics realMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Any exception inside this block skips the remaining setup, including the black-list
		// button and the tab update.
		try{
			//настроим кнопку ок
			int screenWidth =realMetrics.widthPixels;
			TableRow.LayoutParams params =new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			Resources r = getResources();
			//настроим ширину
			int px10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
			int px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
			// Uses 10dp side margins and 5dp vertical margins, and sets the width to the screen
			// width minus 20dp. For example, at density 2.0 on a 1080px-wide screen, the button is
			// 1040px wide.
			params.setMargins(px10,px5,px10,px5);
			okButton.setLayoutParams(params);
			okButton.setWidth(screenWidth-px10*2);
			
			String current = app.finalDialog[0];
			String current_id = app.finalDialog[1];	
			String show_button_ok = app.finalDialog[2];
			showPrice(current,current_id);
			
			// The black-list button appears only when the setting is on and an id_order_last value
			// is stored.
			if (app.getBooleanSetting("show_button_black_list")){
				String id_order_last = app.getSetting("id_order_last"); 
				if (!id_order_last .equals("")){
					Button addClientToBlackListButton = (Button) findViewById(R.id.id_add_client_to_black_list);
					addClientToBlackListButton.setVisibility(View.VISIBLE);
				}
			}
			app.mainActivity.updateGprsTab("gprs");
		}catch(Exception error){error.printStackTrace();}
	  }
	  	  
	public void buttonOK(View v) {
		//если нужно покажем рейтинг
		SidemenuSampleActivity mainActivity = app.mainActivity;
		if (mainActivity != null){
	            try{
            // Rating is asked only when enabled, the package differs from "telsanix.driver", the
            // checker does not return 1, and a market handler exists.
            if(mainActivity.app.getSetting("ask_driver_rate_app").equals("1") 
				&& !mainActivity.getApplicationContext().getPackageName().equals("telsanix.driver")
                && GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(mainActivity)!=1){
	                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
	                                    Uri.parse("market://details?id="+mainActivity.getApplicationContext().getPackageName()));
	                            // The market intent is never started; it only checks that some
	                            // activity can handle the store URI before the review is
	                            // requested.
	                            if (mainActivity.getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0){
	                              if (mainActivity.reviewManager!=null){
	                                  try{
	                                  // The review flow completes asynchronously through the two
	                                  // listeners, and onBackPressed below runs without waiting
	                                  // for it.
	                                  Task<ReviewInfo> ev = mainActivity.reviewManager.requestReviewFlow();
	                                  ev.addOnCompleteListener(new RateAppCompleteListener(mainActivity));
	                                  ev.addOnFailureListener(new RateAppFailureListener(mainActivity));
	                                  }catch (Exception e) { 
	                                      mainActivity.app.logError(e);
	                                  }
	                              }
	                            }
            }
	            }catch (Exception e) {
	                mainActivity.app.logError(e);
	            }
		}
		onBackPressed();
	}
	
	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
	}

	@Override
	public void onBackPressed() {
	  	try{
	  		// For example, orderPart "x:123" yields the command "02:123". A null orderPart, or one
	  		// without ':', throws here; the exception is caught and no command is sent.
	  		String[] parts = orderPart.split(":");
		  	if (app!=null){
			 	//сообщение серверу о том что перешли к следующему заказу
				if (!app.isConnected()){ 	 
					String text=app.getStr(R.string.error);
					String err=app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
					app.showMessage(text,err,this);}
				else{
					if (parts!=null){
						String text = "02:"+parts[1];
						app.sendCommand(text);
						// The active order is reset to "" only if one was set.
						if (app.activeOrder!=null)
							app.activeOrder = "";
					}
					else{
						String text = "02:next zakaz";
						app.sendCommand(text);
					}
				}
			}else{finish();}
	  	}
	  	catch (Exception error){ error.printStackTrace();}	
		// Outside the try, so the activity closes whether or not the command went out.
		super.onBackPressed();
	}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clearing the last order id means a later price screen shows the black-list button
			// only for a newly stored order.
			app.saveSetting("id_order_last","");
		}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
