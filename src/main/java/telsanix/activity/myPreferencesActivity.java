/*
 * Builds the settings screen from the preferences XML resource, hides or shows entries by app
 * package, debug mode, connection state and server-provided settings, and fills summaries from
 * stored values. Most list and text entries share the single onPreferenceChange dispatcher, which
 * tells them apart by title; checkboxes, volume, car choice and click entries get their own
 * anonymous listeners. Changes are mirrored into fields of the shared OsmandApplication object,
 * saved through its saveSetting and, for server-side options, sent with sendCommand only while
 * connected. Password recovery runs from the send-password entry through a rate check, a choice
 * dialog and an optional confirmation to PasswordRequestTask on a worker thread, and showAlert
 * lets a background thread show a message. Leaving with Back tells the application the screen
 * closed and may start a reconnect.
 */
package telsanix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.listviewfilter.ui.FirmsActivity;

import java.util.Arrays;

import my.taxiclient.SeekBarPreference;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.ChangePassCancelListener;
import unnamed.ChangePassOkListener;
import unnamed.CostParser;
import unnamed.PasswordRequestTask;
import unnamed.PreferenceCancelListener;
import unnamed.PromptOkListener;
import unnamed.ServerSettingsDialog;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Acts as both the shared change listener for list and text entries and the click listener for the
 * city entry; every other listener is an anonymous class set up in onCreate.
 */
public class myPreferencesActivity extends PreferenceActivity implements OnPreferenceChangeListener, OnPreferenceClickListener{
	/**
	 * Set in onCreate and used by listeners and showAlert as the context for dialogs and intents;
	 * it keeps pointing at the last created instance until another onCreate replaces it.
	 */
	public static myPreferencesActivity activityInstance;
	/**
	 * Shared application object holding the connection, settings storage and the flags this screen
	 * edits; assigned in onCreate, so it is null before then.
	 */
	public OsmandApplication application;
	/**
	 * Created when the activity object is constructed, which the framework does on the main
	 * thread, so runnables posted through it run on the UI thread.
	 */
	public Handler handler = new Handler();
	
	public boolean busy = false;
	
	public ListPreference soundsPref, soundsHotPref, countSquarePref, countSquare2Pref, regimPref, beruPref, naviPref, carsPref;
	public ListPreference fontSizeMenuPref, fontSizeSquarePref,fontSizeOrderListPref, fontOrderDialogPref;
	public CheckBoxPreference zakazNaKartePref, birgaPref, notClientAppPref, onlySelfOptPref, voiceOrderPref, vibratorPref, textOrderPref, chatSoundPref,debugPref,satellitePref;
	public EditTextPreference loginPref, passwordPref, numFirmPref;
	public Preference  updatePref, settingsPref, changePassPref, betaPref, aboutPref, sendPasswordPref, feedbackPref, feedbackDirectorPref, cityPref;
	public SeekBarPreference volumePref;
	/**
	 * Default shared preferences, read for stored values of list and checkbox entries and for the
	 * login in the send-password check.
	 */
	public SharedPreferences sharedPrefs;
	public AudioManager audioManager;
	/**
	 * Current work-mode label used as the regime list's value; after onCreate it equals either the
	 * blig or the rating string.
	 */
	public String ratingValue = "";
	

	
	/**
	 * Runs close-time steps before the platform finishes the activity: it reports the close to the
	 * application, starts a connection through the main activity (passing 3) when the application
	 * is neither connecting nor connected, and refreshes that activity's menu. Any exception is
	 * logged and the back press still proceeds.
	 */
	@Override
	public void onBackPressed() {
		try{
    		application.onPreferencesClosed();
    		if(!application.isConnecting(false) && ! application.isConnected()){
    			if(application.mainActivity != null){ 
    				
    				SidemenuSampleActivity act = application.mainActivity;
    				
    				act.startConnection(3);
    				
    			}
    			
    		}
    		if(application.mainActivity != null){ 
    			application.mainActivity.menu.refresh();
			}
    		
		}catch(Exception e){
			application.logError(e);
		}
		
		// Called last and outside the try, so the activity closes even when the steps above fail.
		super.onBackPressed();
	}
	
	
	/**
	 * Shared handler for the login, password, firm number, sound, navigator, square count, pick
	 * mode, work mode and font size entries. It casts the new value to String, which holds for
	 * these list and text entries, trims it, and picks a branch by comparing the entry title with
	 * localized strings. Returning true lets the preference store the new value; exceptions are
	 * logged and true is still returned, so only an empty password rejects a change.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		
		try{
			String h =(String)newValue;
			h = h.trim();
			String passw = getResources().getString(R.string.password);
			
			// Titles rather than keys select the branch, so changing the text of one of these
			// string resources changes which code runs for that entry.
			if(!pref.getTitle().equals(passw)){
				
				String order_sound = getResources().getString(R.string.order_sound);//Звук заказа
				String burning_order_sound = getResources().getString(R.string.the_sound_of_the_burning_order);
				String powerState = getResources().getString(R.string.work_mode);//Рабочий режим
				String blig = getResources().getString(R.string.blig);//Блиг
				String rating = getResources().getString(R.string.rating);//Рейтинг
				String error = getResources().getString(R.string.error);//Ошибка
				String firmnumber = getResources().getString(R.string.number_of_company);
				String fontSizeSquare = getResources().getString(R.string.font_size_in_square);
				String fontSizeMenu = getResources().getString(R.string.font_size_in_menu);//Размер шрифта в меню
				String row_of_squares_in = getResources().getString(R.string.row_of_squares_in);
				String row_of_squares_in_vert = getResources().getString(R.string.row_of_squares_in_vert);
				
					//Звук заказа
				if(pref.getTitle().equals(order_sound)  || pref.getTitle().equals(burning_order_sound) ){
					
					// Two display names map to other sound names: "Mario" plays "mario", "Alarm"
					// plays "alarm2", and any other value is played as given, at the application's
					// current sound volume.
					String sound = h;
					if(h.equals("Mario")){
						sound = "mario";
					}else if(h.equals("Alarm")){
						sound = "alarm2";
					}
					application.playSound(sound, application.getSoundVolume());
					pref.setSummary(h);
				}
				else if(pref.getTitle().equals(powerState)){//Рабочий режим
					
					
					// The work mode changes only online: the summary is updated and "05 blig" or
					// "05 rat" is sent, with ratingValue following; any other label only updates
					// the summary. Offline an error is shown, yet the method still returns true,
					// so the list keeps the new value.
					if(application.isConnected()){ // Если в online
						pref.setSummary(h);
						
						if(h.equals(blig)){//Блиг
							application.sendCommand("05 blig");
							ratingValue = blig;
						} else if(h.equals(rating)){//Рейтинг
							application.sendCommand("05 rat");
							ratingValue = rating;
							
						}
					}else{ // Если не в online
						String error_message = getResources().getString(R.string.first_establish_a_connection_with_the_server);//Для начала установите соединение с сервером
						application.showMessage(error, error_message, activityInstance);
					}
				}
				else{ // для остальных пунктов
					// All remaining entries show the trimmed value as summary; only the firm
					// number has further effects.
					pref.setSummary(h);
					
					if(pref.getTitle().equals(firmnumber)){
						// The firm number is copied into both firmId and city and stored under
						// numfirm, so the city and firm entries show the same value afterwards.
						application.firmId = h;
						application.city = application.firmId;
						application.saveSetting("numfirm", application.firmId);
						String setcity = application.firmId;
						
								// cityPref or numFirmPref can be null because onCreate removes one
								// of them depending on the package, hence the checks.
								try{
									if (cityPref != null) {
										cityPref.setSummary(setcity);
										cityPref.setDefaultValue(setcity);
					        		}
									if (numFirmPref != null) {
										numFirmPref.setSummary(setcity);
										numFirmPref.setText(setcity);
			        				}
								}catch(Exception e){application.logError(e);} 
						// Firm data is reset before the progress dialog appears, and CostParser is
						// built on a new thread so the download stays off the UI thread; the
						// dialog is not cancelable, so it stays up until other code hides it.
						application.resetFirmData();
						showProgressDialog(getResources().getString(R.string.data_download));
						new Thread() { 
				            @Override
				            public void run() {
				            	new CostParser(application, true);
				            }
						}.start();
						// The stored photo_driver value is cleared whenever the firm number
						// changes; the password branch below clears it as well.
						application.saveSetting("photo_driver", "");
					}
				}
				
					//Размер шрифта и количество квадратов
				if(application.squareActivity != null && pref.getTitle().equals(fontSizeSquare)){
					application.squareActivity.applyFontSize(h);
				}else if(application.mainActivity != null && pref.getTitle().equals(fontSizeMenu)){
					application.mainActivity.setMenuFontSize(h);
				}else if(application.squareActivity != null && ( pref.getTitle().equals(row_of_squares_in) ||  pref.getTitle().equals(row_of_squares_in_vert)) ){
					try{
						application.squareActivity.clearViews();
						application.squareActivity.setColumns(Integer.valueOf((String) newValue).intValue());
					}catch(Exception e){application.logError(e);}

				}
			}
			else if(pref.getTitle().equals(passw)){
		    	
					// The check is on the trimmed value, so "   " counts as empty; returning false
					// keeps the old password stored.
					boolean empty_value = h.equals("");
					
					if(empty_value){
						
						String error_title = getResources().getString(R.string.error);
						String error_message = getResources().getString(R.string.enter_not_empty_value);
						application.showMessage(error_title, error_message, this);
						
						return false;
					}
					application.setPassword(h);
				 String z = "";
				 
				 // The summary masks the password with one star per character, e.g. "abc1" shows
				 // "****".
				 for(int i = 0; i < h.length(); i++){
					 z +="*";
				 }
				 passwordPref.setSummary(z); 
				 application.saveSetting("photo_driver", "");
			}
		
		} catch(Exception e){
			application.logError(e);
		}		    
		  return true;
	}
	
	/**
	 * Registered only on the city entry. It opens FirmsActivity when a network is available and
	 * otherwise shows an error; it returns true in both cases, marking the click as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference pref) {
		
			
		if(application.isNetworkAvailable()){//Если включен Интернет
		 	try{
		 		startActivity(new Intent(activityInstance, FirmsActivity.class));
			 }catch(Exception e){application.logError(e);}
		}else{
			
			String error_title = getResources().getString(R.string.internet_connection_is_disabled);//Интернет соединение не активно
			String error_message = getResources().getString(R.string.for_the_program_to_work_you_must_enable_internet_connection);// Для работы программы вам необходимо включить интернет соединение
			application.showMessage(error_title, error_message, this);
			}
	
		return true;
	}
	
	
	
	
	/**
	 * Runs PasswordRequestTask on a new thread so the request does not block the UI. The decision
	 * string is passed through unchanged: the phone option passes "slushat" and the SMS
	 * confirmation passes an empty string.
	 */
	public static void startWorker(myPreferencesActivity activityContext, String decisionSMS) {
	  
	  PasswordRequestTask worker = new PasswordRequestTask(activityContext, decisionSMS);
	  Thread thread = new Thread(worker);
	  thread.start();
	}
	
	/**
	 * Final reference to this activity, used as the context by promt and anonymous code.
	 */
	public final Context context = this;
	/**
	 * Change-password dialog, created anew on each click of the change_pass entry and replacing
	 * the previous one.
	 */
	public Dialog dialog;
	
	/**
	 * Builds the recovery choice dialog. Two integer settings control its buttons: hide_sms_button
	 * equal to 0 adds the SMS button and prevent_listen_password equal to 0 adds the phone button;
	 * any other value, e.g. 1, drops the matching button. The registration button is added in both
	 * cases.
	 */
	public void showPasswordRecoveryDialog() {
		try{
			int hide_sms_button = application.getIntSetting("hide_sms_button");
			int prevent_listen_password = application.getIntSetting("prevent_listen_password");
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			String choose_receive_password = application.getStr(R.string.choose_receive_password);//Выберите как получить пароль
			String po_sms = application.getStr(R.string.po_sms);//По смс
			String po_tel = application.getStr(R.string.po_tel);//По телефону
			String t = application.getStr(R.string.forgot_password);//Забыл пароль
			String c = application.getStr(R.string.cancel);//Отмена
			String r = application.getStr(R.string.registration);
			builder.setTitle(t)
					.setMessage(choose_receive_password)
					.setCancelable(false);
			if(hide_sms_button == 0){
				builder.setPositiveButton(po_sms,new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog, int id) {
			  				try{
			  					String send_password_kod = getResources().getString(R.string.send_password_kod);//Отправить код для получения пароля
			  					String to_number = getResources().getString(R.string.to_number);//На
			  					
			  					String message = getResources().getString(R.string.message);//Сообщение
								
			  					// The confirmation text is the to-number label, the stored phone
			  					// and the send-code label joined by spaces; application.phone was
			  					// set by the send-password listener just before this dialog
			  					// opened.
			  					String string = to_number+" "+application.phone+" "+send_password_kod;
								
			  					showConfirmDialog(message, string);
		  					
			  					}catch(Exception e){application.logError(e);}
			  					
			  				}
			  			
			  		})
			.setNeutralButton(r, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Registration leaves this screen with finish(), which bypasses
							// onBackPressed, so its close-time reconnect and menu refresh do not
							// run on this path.
							dialog.dismiss();
							application.openRegistration();
							finish();
							
						}
					}); 
		} else{
			builder
			.setNeutralButton(r, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							application.openRegistration();
							finish();
							
						}
					}); 
		}
		if(prevent_listen_password == 0){
			builder.setNegativeButton(po_tel,new DialogInterface.OnClickListener() {
						
					   @Override
					   public void onClick(DialogInterface dialog,int id) {
						   
						   // The phone option skips the confirmation step and starts the worker
						   // directly.
						   startWorker(myPreferencesActivity.this,"slushat");
					   }
					 });
		}
						
					 // This later call overrides the setCancelable(false) above, so the dialog can
					 // be dismissed with Back.
					 builder.setCancelable(true);
					 builder.setInverseBackgroundForced(true);
					 
					final AlertDialog alert = builder.create();
					alert.show();
			}catch(Exception e){application.logError(e);}
	}
	
	/**
	 * Stores the new dialog on the application, where other code can reach it to close it; the
	 * user cannot cancel it. Any failure is logged and no dialog is shown.
	 */
	public  void showProgressDialog(String text) {
		try{
	    application.progressDialog= new ProgressDialog(this);
	    ((ProgressDialog) application.progressDialog).setMessage(text);
	    application.progressDialog.setCancelable(false);
	    application.progressDialog.onBackPressed();
	    application.progressDialog.show();
		}catch(Exception e){application.logError(e);}
	}
	
/**
 * Yes starts the worker with an empty decision string; No has an empty handler, so the dialog just
 * closes. setCancelable(false) means Back does not close it.
 */
public void showConfirmDialog(String title, String message) {
	try{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		String yes = application.getStr(R.string.yes);//Да
		String no = application.getStr(R.string.no);//Нет
		  alertDialogBuilder.setTitle(title)
		    .setMessage(message)
		    .setCancelable(false)
		    .setPositiveButton(yes,new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		    	try{
		        	startWorker(myPreferencesActivity.this, "");
		        }catch(Exception e){application.logError(e);}
		        
		      }
		    })
		    .setNegativeButton(no,new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		       }
		    });
		  
		  alertDialogBuilder.setInverseBackgroundForced(true);

		  
		  AlertDialog alertDialog = alertDialogBuilder.create();
		  
			alertDialog.show();
	}catch(Exception e){application.logError(e);}
}

	
/**
 * Must be called on the UI thread, as toasts need a looper thread; showAlert is the variant for
 * other threads.
 */
public void showToast(String reason){
	Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
}

/**
 * Can be called from a worker thread: it posts to the UI-thread handler, which hides the
 * application's progress indicator and then shows the message against activityInstance.
 */
public void showAlert(final String title, final String message) {
	  handler.post(new Runnable() {
	      public void run() {
	    	  application.hideProgress();
	    	  application.showMessage(title,message, activityInstance);
	  	}
	     
	    });
	}

	// Диалог ввода кода для режима отладки
	public void promt() {
		// The entered text is read by PromptOkListener through the EditText passed to it; the
		// dialog is not cancelable, so only OK or Cancel closes it.
		try{
			View promptView = LayoutInflater.from(context).inflate(R.layout.dialogpromt, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(promptView);
			EditText userInput = (EditText) promptView.findViewById(R.id.userInput);
			builder.setCancelable(false)
				.setPositiveButton("OK", new PromptOkListener(this, userInput))
				.setNegativeButton("Cancel", new PreferenceCancelListener(this));
			builder.create().show();
		}catch(Exception e){application.logError(e);}
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The static instance is set right after super.onCreate so the listeners created below can
		// use it.
		super.onCreate(savedInstanceState);
		activityInstance = this;
		
		try{
		// Everything from here is inside one try; an exception anywhere is logged and skips the
		// remaining setup, leaving later entries without listeners or summaries.
		application = (OsmandApplication) getApplication();
		application.onPreferencesOpened();
		
		// Read early because it decides both whether the exchange entry stays and whether its
		// listener is registered further down; the value 1 keeps it.
		int otklchit_birgu = application.getIntSetting("otkluchit_birgu");
		
		
		// Must run before any findPreference call; until then the screen has no entries.
		addPreferencesFromResource(R.xml.preferences);
		
		// Replaces the VM policy with one built without any detect calls, so no VM-level checks
		// are active.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		
		PreferenceCategory personalSettings = (PreferenceCategory) getPreferenceScreen().findPreference("personal_settings");
		PreferenceCategory connectSettings  = (PreferenceCategory) getPreferenceScreen().findPreference("connect_settings");
		PreferenceCategory commonSettings   = (PreferenceCategory) getPreferenceScreen().findPreference("common_settings");
		
		Preference pref2;
		
		// The "telsanix.driver" package hides the city entry unless debug is on. Every other package
		// always hides the firm-number entry. Because of this, cityPref or numFirmPref may be null
		// later on.
		if(application.getAppPackageName().equals("telsanix.driver")){
			if(!application.debugMode){
				pref2 = (Preference)getPreferenceScreen().findPreference(getString(R.string.pref_city));
				connectSettings.removePreference(pref2);}
		}else{
			
			pref2 = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_numfirm));
			connectSettings.removePreference(pref2);
		}
		
		ratingValue = application.getStr(R.string.rating);
		

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both flags are loaded from stored preferences on each open, defaulting to true, so the
		// application fields match what the checkboxes show.
		application.orderByText = sharedPrefs.getBoolean("pr_zakaz_textom", true);
		application.vibratorEnabled = sharedPrefs.getBoolean("pr_vibrator", true);
		
		String blig = getResources().getString(R.string.blig);//Блиг
		String dan = application.getSetting("bort_option1");//режим работы в настройках
		 // ratingValue becomes blig only when the stored bort_option1 equals the blig label; any
		 // other value, including empty, gives the rating label, overriding the value set a few
		 // lines above.
		 ratingValue = dan.equals(blig) ? blig : getResources().getString(R.string.rating);
		volumePref = (SeekBarPreference) getPreferenceScreen().findPreference("seekBarPreference");
		 
	        try {
	        	audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
	            // The stream volume is scaled by ten for the seek bar, e.g. level 5 becomes 50,
	            // and written synchronously with commit under the same key as the seek bar entry.
	            int volumeLevel = audioManager.getStreamVolume(application.audioStream) * 10 ;
	            String summaryValue = String.valueOf(volumeLevel);
	            
	            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    		SharedPreferences.Editor editor = preferences.edit();
	    		editor.putInt("seekBarPreference", volumeLevel);
	    		editor.commit();
	    		
	    		 volumePref.setDefaultValue(summaryValue);
	            volumePref.setSummary(summaryValue); // обновление данных в настройках
	        }
	        catch (Exception e) {
	        	application.logError(e);
	        }
		
		
		volumePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	        @Override
	        public boolean onPreferenceChange(Preference preference, 
	                                                Object newValue) {
	            //setting summary value that will appear below the preference   
	        	volumePref.setSummary((String) newValue);
	            
	            // The cast applies before the division, so it is integer division and truncates:
	            // "70" sets level 7 and "55" sets level 5. A value that is not a number throws and
	            // is logged, but the summary is already set and true is still returned.
	            try {
	                //setting the volume level on the selected stream
	                float volume = Float.valueOf((String) newValue);
	                // The seek-bar value is ten times the stream level, as set above; it is set
	                // with no flags, so no UI or sound is shown.
	                audioManager.setStreamVolume(application.audioStream, (int) volume / 10, 0);
	            }
	            catch (Exception e) {
	                application.logError(e);
	            }

	            return true;
	        }
	    });
		
		
		changePassPref = (Preference)getPreferenceScreen().findPreference("change_pass");
    	changePassPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Opens the change-password dialog only when loggedIn is set; its OK and Cancel
				// buttons get listener objects holding this activity. Otherwise a connect-first
				// message is shown.
				if(application.loggedIn){//Если bort в сети
					
					String message = getResources().getString(R.string.message);

		    		dialog = new Dialog(myPreferencesActivity.this);
		    		dialog.setContentView(R.layout.dialog_change_pass);
		    		dialog.setTitle(message);
		    		Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
		    		Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
			 
					btnOk.setOnClickListener(new ChangePassOkListener(myPreferencesActivity.this));
					
					btnCancel.setOnClickListener(new ChangePassCancelListener(myPreferencesActivity.this));
			 
					dialog.show();
				}else{
					
					String attention = getResources().getString(R.string.attention);//Внимание
					String message = getResources().getString(R.string.first_you_need_to_connect);//Сначала необходимо подключиться к серверу
			 
					application.showMessage(attention,message, activityInstance);
				}
				
				return true;
			}
    		
    	});
    	
    	settingsPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_settings));
    	settingsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Only the ServerSettingsDialog constructor is called and nothing keeps the
				// object; when not logged in the same connect-first message as for change-password
				// is shown.
				if(application.loggedIn){//Если bort в сети
		    		
					new ServerSettingsDialog(application,activityInstance);
					
				}else{
					
					String attention = getResources().getString(R.string.attention);
					String message = getResources().getString(R.string.first_you_need_to_connect);
			 
					application.showMessage(attention,message, activityInstance);
				}
				
				return true;
			}
    		
    	});
    	
    	
		// Update and beta download entries work only in the "telsanix.driver" package. In other
		// packages they are removed unless debug is on.
		if(application.getAppPackageName().equals("telsanix.driver")){
    	 	// updatePref is assigned only in this package or on removal; in other packages with
    	 	// debug on, the entry stays on screen with no click listener from this class.
    	 	updatePref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_update));
		   
		   updatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		 
		          @Override
		          public boolean onPreferenceClick(Preference preference) {
			        	String upgrade = getResources().getString(R.string.upgrade_the_program);
			        	application.showUpdateDialog(upgrade,application.getUpdateUrl(), activityInstance);
		         
		              return true;
		          }
		      });
		}else{
			if(!application.debugMode){
				//если dbg выкл то удаляем
		    	updatePref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_update));
		    	commonSettings.removePreference(updatePref);
		    }
		}
		
		// Checks run in order: firm id set, login set, then the formatted number must be a plus
		// sign followed by 11 to 13 digits, e.g. "+12345678901" passes and "12345678901" fails.
		// Each failure shows an error and returns false.
		sendPasswordPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_send_password));
		sendPasswordPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				String value = sharedPrefs.getString(getString(R.string.pr_login), "");
				
				if(application.firmId.equals("")){
					String attention = getResources().getString(R.string.error);
					String message = getResources().getString(R.string.specify_the_number_of_the_company);
					application.showMessage(attention,message, activityInstance);
					return false;
				} else if(value.equals("")){
					String attention = getResources().getString(R.string.error);
					String message = getResources().getString(R.string.you_have_not_entered_a_phone_number);
					application.showMessage(attention,message, activityInstance);
					return false;
				} else{ 
					//формируем номер
					String phoneNumber = application.formatPhone(value);
					
					String regex = "^\\+[0-9]{11,13}$";
					if(phoneNumber.matches(regex)){
						String send_password_kod = getResources().getString(R.string.send_password_kod);//Отправить код для получения пароля
			  			String to_number = getResources().getString(R.string.to_number);//На
			  			String message = getResources().getString(R.string.message);//Сообщение
			  			
			  			// The formatted number is stored on the application before the rate check,
			  			// so it stays set even when the request is then refused.
			  			application.phone = phoneNumber;
			
			  			int dan = application.getIntSetting("count_request_password");
			  			long data = application.getLongSetting("date_request_password");
			  			
			  			 long currentTimeMillis = System.currentTimeMillis();
					
			  			// The 24-hour limit applies only when the stored count is at least 4:
			  			// within 86,400,000 ms of date_request_password the request is refused,
			  			// and after that the count is reset to 1 and the date to now before the
			  			// dialog opens. With a count below 4 the dialog opens and neither setting
			  			// is changed here.
			  			if(dan >= 4){
			  				
			  				if(currentTimeMillis - data <= 24* 60 * 60* 1000 ){
								String attention = getResources().getString(R.string.attention);//Внимание
								String exceeded_the_number_of_attempts_of_requesting = getResources().getString(R.string.exceeded_the_number_of_attempts_of_requesting);//Привышено количество попыток запроса кода восстановения пароля. Попробуйте снова через 24 часа.
								
								
					 			application.showMessage(attention, exceeded_the_number_of_attempts_of_requesting, activityInstance);
					 			// Returns true here even though nothing is sent, unlike the input
					 			// errors above and below, which return false.
					 			return true;
				  			}else{
				  				application.saveSetting("count_request_password", String.valueOf(1));
				  				application.saveSetting("date_request_password", String.valueOf(currentTimeMillis));
				  			}
					  		
					  	}
			
					 try{
					    showPasswordRecoveryDialog();
						    	
					  }catch(Exception e){ application.logError(e);}
						
					
					}else{
						String attention = getResources().getString(R.string.error);//Ошибка
						String message = getResources().getString(R.string.you_enter_a_number_in_the_wrong_format);//Вы ввели номер в неправильном формате
						application.showMessage(attention, message, activityInstance);
						return false;
					}
					
				}
				return true;
				
			}
		});
		
		// Mirrors the update entry: in this package the beta entry opens the dialog with the beta
		// URL; elsewhere it is removed unless debug is on.
		if(application.getAppPackageName().equals("telsanix.driver")){
			betaPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_betaversion));
			betaPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					
					String install_the_beta_version = getResources().getString(R.string.install_the_beta_version);
					application.showUpdateDialog(install_the_beta_version,application.getBetaUrl(), activityInstance);
					return true; 
				}
			});
		}else{
			if(!application.debugMode){
				//если dbg выкл то удаляем
				betaPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_betaversion));
		    	commonSettings.removePreference(betaPref);}
		}
		
    	aboutPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_about));
    	try {
    	    // The summary shows the installed version name; a lookup failure is logged and leaves
    	    // the summary from the XML.
    	    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    if(packageInfo != null) aboutPref.setSummary(packageInfo.versionName);
    	} catch(PackageManager.NameNotFoundException e) {
    		application.logError(e);
    	} 
    	
    	// Both feedback entries open FeedbackActivity and differ only in the namePHP extra;
    	// finish() then closes this screen without running the onBackPressed steps.
    	feedbackDirectorPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_feedbackDirector));
    	feedbackDirectorPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					  Intent intent = new Intent(activityInstance, FeedbackActivity.class);
				      intent.putExtra("namePHP", "sendMessageDirector");
				  	  activityInstance.startActivity(intent);
				  	  finish();
				
			      return true;
			}
		});
		
		
    	
    	feedbackPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pr_feedback));
    	feedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(activityInstance, FeedbackActivity.class);
				  	intent.putExtra("namePHP", "sendMessage");
				  	activityInstance.startActivity(intent);
				  	finish();
		        return true;
			}
		});

    	// Null when the package check above removed the city entry, so the summary and click
    	// listener are set only when it exists.
    	cityPref = (Preference)getPreferenceScreen().findPreference(getString(R.string.pref_city));
		if(cityPref != null){
			cityPref.setSummary(application.city);
			cityPref.setOnPreferenceClickListener(this);
			}
		
    	regimPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_regim));
		naviPref = (ListPreference) getPreferenceScreen().findPreference("pref_navi");
		soundsPref = (ListPreference) getPreferenceScreen().findPreference("sounds");
		soundsHotPref = (ListPreference) getPreferenceScreen().findPreference("sounds_hot");
		countSquarePref = (ListPreference) getPreferenceScreen().findPreference("count_square");
		countSquare2Pref = (ListPreference) getPreferenceScreen().findPreference("count_square2");
		beruPref = (ListPreference) getPreferenceScreen().findPreference("pref_beru");
		
		carsPref = (ListPreference) getPreferenceScreen().findPreference("cars");
		
		fontSizeSquarePref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeSquare));
		fontSizeMenuPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeMenu));
		
		fontSizeOrderListPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeOrderList));
		fontOrderDialogPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontOrderDialog));
		
		
		birgaPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_birga));

		notClientAppPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_not_client_app));
		zakazNaKartePref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_zakaz_na_karte));
		onlySelfOptPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_only_self_opt));
		
		voiceOrderPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_zakaz_golosom));
		vibratorPref = (CheckBoxPreference) getPreferenceScreen().findPreference("pr_vibrator");
		
		textOrderPref = (CheckBoxPreference) getPreferenceScreen().findPreference("pr_zakaz_textom");
		
		chatSoundPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_chat_sound));
		debugPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_debug));
		satellitePref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_notifsatelite));
		
		
		loginPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_login));
		passwordPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_password));
		numFirmPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_numfirm));
		
          
		// These entries all share onPreferenceChange; their findPreference results are not
		// null-checked, so an entry absent from the XML throws here and ends the setup through the
		// outer catch.
		loginPref.setOnPreferenceChangeListener(this);
		passwordPref.setOnPreferenceChangeListener(this);
		naviPref.setOnPreferenceChangeListener(this);
		soundsPref.setOnPreferenceChangeListener(this);
		soundsHotPref.setOnPreferenceChangeListener(this);
		
		countSquarePref.setOnPreferenceChangeListener(this);
		countSquare2Pref.setOnPreferenceChangeListener(this);
		beruPref.setOnPreferenceChangeListener(this);
		regimPref.setOnPreferenceChangeListener(this);
		
		// Fallback values are used when nothing is stored yet. The navigator falls back to
		// "Google" when application.navigatorType is 1 and to "Yandex" otherwise.
		String beru = getResources().getString(R.string.buttons);
		
		String navigator = "Yandex";
		if(application.navigatorType == 1){
			navigator = "Google";
		}
	
	// Each stored value or its fallback is written back with setValue, which also persists it, so
	// the fallbacks become stored values after the first open.
	String h1 = sharedPrefs.getString("pref_navi", navigator);
	String h2 = sharedPrefs.getString("sounds", "tone1");
	String h3 = sharedPrefs.getString("sounds_hot", "tone2");
	String h4 = sharedPrefs.getString("count_square", "5");
	String h5 = sharedPrefs.getString("pref_beru",beru);
	String h6 = sharedPrefs.getString("count_square2",  "3");
	

	 
	 countSquare2Pref.setSummary(h6);
	 countSquare2Pref.setValue(h6);
	 
	 countSquarePref.setSummary(h4);
	 countSquarePref.setValue(h4);
	 
	 beruPref.setSummary(h5);
	 beruPref.setValue(h5);
	 
	 naviPref.setSummary(h1);
	 naviPref.setValue(h1);
	 
	 soundsPref.setSummary(h2);
	 soundsPref.setValue(h2);
	 
	 soundsHotPref.setSummary(h3);	 	 
	 soundsHotPref.setValue(h3);
	 
	 // Disabled first; it is re-enabled below only when online and allow_blig is 1.
	 regimPref.setEnabled(false);
	 
	 
	 //Настройка для нескольких авто
	 
	 String current_car = application.getSetting("cur_car"); 	 
	 String avaible_cars = application.getSetting("cars");
	 
	
	 // When no car list is stored, or it is "[]", the current car alone forms the list, e.g.
	 // {"car":"A","id_car":"7"} becomes [{"car":"A","id_car":"7"}]. With an empty current_car
	 // nothing below runs and the car list keeps its XML content.
	 avaible_cars = avaible_cars.equals("") || avaible_cars.equals("[]") ? "[" + current_car +"]" : avaible_cars;
	 
	 if(!current_car.equals("")){
		 JSONObject reader = new JSONObject(current_car);
			
			// Both keys are required; JSONObject.getString throws when one is missing, which ends
			// the setup through the outer catch.
			final String car = reader.getString("car");
			final String id = reader.getString("id_car");
		
			
			JSONArray readerList = new JSONArray(avaible_cars);
			
			final int length = readerList.length();
			
			final String[] ids = new String[length];
			final String[] entrys  = new String[length];
			
			for(int i = 0; i < length; i++){
				JSONObject reader1 = readerList.getJSONObject(i);
			 
				entrys[i] = reader1.getString("car");
				ids[i] = reader1.getString("id_car");
			
			}
		application.log("entrys:" + Arrays.toString(entrys));
		// Entries hold car names and entry values the ids at the same index, so the stored value
		// is the id while the summary shows the name.
		carsPref.setEntries(entrys);
		
		carsPref.setEntryValues(ids);
		carsPref.setSummary(car);
		carsPref.setValue(id);
		carsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				ListPreference listPreference = (ListPreference) preference;
				// The chosen id is mapped back to its index to show the matching name, e.g. id "7"
				// at index 0 shows entries[0]. The command carries the id and is sent without a
				// connection check; a send failure is logged and the change is still accepted.
				int index = listPreference.findIndexOfValue(newValue.toString());
				
				 
				 //---Отображаем краткое описание в настройках программы
				 String value = listPreference.getEntries()[index].toString();
				 listPreference.setSummary(value);
					
					try{
							application.sendCommand("05 sel_cur_car=" + (String) newValue);
					}catch(Exception e){application.logError(e);}
					
				return true;
			}
		});
		
	}
		
		// Offline the work-mode entry gets its summary and value and is then removed; setValue
		// still persists ratingValue. Online it stays only when allow_blig is 1.
		if(!application.isConnected()){//Если он в оффлайне
			String not_connect = getResources().getString(R.string.not_connect);//Оффлайн
			
			 regimPref.setSummary(not_connect);
			 regimPref.setValue(ratingValue);
			 
			 personalSettings.removePreference(regimPref);
			 
		}else{
			regimPref.setSummary(ratingValue);
			regimPref.setValue(ratingValue);
			
			if(application.getIntSetting("allow_blig") == 1){
				regimPref.setEnabled(true);
			}else {
				personalSettings.removePreference(regimPref);
			}
		}
		
	
		
		
		fontSizeMenuPref.setOnPreferenceChangeListener(this);
		fontSizeSquarePref.setOnPreferenceChangeListener(this);
		
		fontSizeOrderListPref.setOnPreferenceChangeListener(this);
		fontOrderDialogPref.setOnPreferenceChangeListener(this);
		
	try {
		// Fallbacks are 17 for menu and square text and 22 for the order list and order dialog;
		// errors here have their own catch and do not end the rest of onCreate.
		h2 = sharedPrefs.getString(getString(R.string.pref_fontSizeMenu), "17");
		fontSizeMenuPref.setSummary(h2);
		fontSizeMenuPref.setValue(h2);
	
		h2 = sharedPrefs.getString(getString(R.string.pref_fontSizeSquare), "17");
		fontSizeSquarePref.setSummary(h2);
		fontSizeSquarePref.setValue(h2);
		
		h2 = sharedPrefs.getString(getString(R.string.pref_fontSizeOrderList), "22");
		fontSizeOrderListPref.setSummary(h2);
		fontSizeOrderListPref.setValue(h2);
		
		h2 = sharedPrefs.getString(getString(R.string.pref_fontOrderDialog), "22");
		fontOrderDialogPref.setSummary(h2);
		fontOrderDialogPref.setValue(h2);
		
	}catch(Exception e) {application.logError(e);}
		
			String disable_setting = getResources().getString(R.string.disable_setting);
			String enable_setting = getResources().getString(R.string.enable_setting);
			
			String enable_birga = getResources().getString(R.string.enable_birga);
			String disable_birga = getResources().getString(R.string.disable_birga2);
			
			
			// Summaries describe the action a tap would take: a true setting shows the disable
			// text, a false one the enable text.
			if(otklchit_birgu == 1){
			birgaPref.setSummary(application.getBooleanSetting("bort_option2") ? disable_birga : enable_birga);
			birgaPref.setEnabled(true);
			}else {
				personalSettings.removePreference(birgaPref);
			}
			
			chatSoundPref.setSummary(application.chatSoundEnabled ? disable_setting : enable_setting);
			textOrderPref.setSummary(application.orderByText ? disable_setting : enable_setting);
			vibratorPref.setSummary(application.vibratorEnabled ? disable_setting : enable_setting);
			satellitePref.setSummary(application.notifSatelliteEnabled ? disable_setting : enable_setting);
			debugPref.setSummary(application.debugMode ? disable_setting : enable_setting);
			
			// The self-only option stays only when only_self_opt is "1"; otherwise it is disabled
			// and removed, though its checked state and listener are still set below.
			String only_self_opt = application.getSetting("only_self_opt");
			if(only_self_opt.equals("1")){
				onlySelfOptPref.setEnabled(true);
			} else {
				onlySelfOptPref.setEnabled(false);
				personalSettings.removePreference(onlySelfOptPref);
			}
			
			boolean only_self = application.getBooleanSetting("only_self");
			onlySelfOptPref.setChecked(only_self);
			
			onlySelfOptPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                   // Server-side toggles share one pattern: while connected the command is sent
                   // and the value saved, returning true; offline an error is shown and false
                   // keeps the old checkbox state.
                   boolean value = (Boolean) newValue; 
                   
                   
                    if(application.isConnected()){
					String v = String.valueOf(value);
					application.sendCommand("05 only_self=" + String.valueOf(newValue));
					
					application.saveSetting("pr_only_self_opt", String.valueOf(newValue));
                    }else{
                    	String error_title = getResources().getString(R.string.error);
        				String error_message = getResources().getString(R.string.first_establish_a_connection_with_the_server);
        				application.showMessage(error_title, error_message, activityInstance);
        				return false;
                    }
                return true;
                }
            });
			
			

			satellitePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					
					// Local-only toggles copy the new Boolean into an application field;
					// satellite, chat sound and text order also refresh their summary, while map,
					// voice and vibrator leave it unchanged.
					application.notifSatelliteEnabled = (Boolean) newValue; 
					preference.setSummary(application.notifSatelliteEnabled ? disable_setting : enable_setting);
					
				return true;
				}
			});
			
	
			
			zakazNaKartePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                    application.zakazOnMap = (Boolean) newValue; 
                    
                return true;
                }
            });
			chatSoundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                    application.chatSoundEnabled = (Boolean) newValue; 
                   
                    preference.setSummary(application.chatSoundEnabled ? disable_setting : enable_setting);
                    
                return true;
                }
            });
			voiceOrderPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                    application.orderByVoice = (Boolean) newValue; 
                    
                return true;
                }
            });
			vibratorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                    application.vibratorEnabled = (Boolean) newValue; 
                    
                return true;
                }
            });
			textOrderPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                    application.orderByText = (Boolean) newValue; 
                   
                    preference.setSummary(application.orderByText ? disable_setting : enable_setting);
                    
                return true;
                }
            });
			
			
			
			
			if(otklchit_birgu == 1){
				
			// Registered under the same condition that kept the entry on screen; the value is
			// saved as bort_option2, the setting its summary is read from above.
			birgaPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                   boolean value = (Boolean) newValue; 
                   
                   
                    if(application.isConnected()){
					application.sendCommand("05 otkluchit_birgu=" + String.valueOf(newValue));
					
					application.saveSetting("bort_option2", String.valueOf(newValue));
					    preference.setSummary(value ? disable_birga : enable_birga);
                    }else{
                    	String error_title = getResources().getString(R.string.error);
        				String error_message = getResources().getString(R.string.first_establish_a_connection_with_the_server);
        				application.showMessage(error_title, error_message, activityInstance);
        				return false;
                    }
                return true;
                }
            });
			}
			
			notClientAppPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				 
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                   
                   boolean value = (Boolean) newValue; 
                   
                   
                    if(application.isConnected()){
					application.sendCommand("05 ne_predlagat_referalku=" + String.valueOf(value));
					
					application.saveSetting("pr_not_client_app", String.valueOf(value));
                    }else{
                    	String error_title = getResources().getString(R.string.error);
        				String error_message = getResources().getString(R.string.first_establish_a_connection_with_the_server);
        				application.showMessage(error_title, error_message, activityInstance);
        				return false;
                    }
                return true;
                }
            });
			
			// Clicking sets the checkbox to unchecked and opens the debug code prompt from
			// promt(); the listener returns false.
			debugPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					debugPref.setChecked(false);
					promt();
					return false;
				}	 
              });
			
			
			
			if(numFirmPref !=null){
				
				
				numFirmPref.setOnPreferenceChangeListener(this);
				
				// A firmId other than null, empty or "0" is shown and set as the text; otherwise
				// city is shown when it parses as an integer, e.g. "12", and when it does not,
				// e.g. "abc", the firmId is shown instead.
				if(application.firmId != null && !application.firmId.equals("") && !application.firmId.equals("0")){
					
					numFirmPref.setSummary(application.firmId);
    			numFirmPref.setText(application.firmId);
				}else{
					try {
						Integer.valueOf(application.city);
						numFirmPref.setSummary(application.city);
					}catch (Exception e) {
						numFirmPref.setSummary(application.firmId);
						e.printStackTrace();
					}
					
				}
			}
			
			
			
			//показываем в настройках текущий номер
			loginPref.setSummary(application.phone);
			String z = "";
			 
			 // Masks the stored password with one star per character; application.password must be
			 // non-null here, or the outer catch ends the setup.
			 for(int i = 0; i < application.password.length(); i++){
				 z +="*";
			 }
			 
			 passwordPref.setSummary(z);
		  }catch(Exception e){application.logError(e);
	    }
	}

	
}
