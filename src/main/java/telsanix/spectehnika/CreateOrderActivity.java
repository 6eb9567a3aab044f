/*
 * Lets a user fill in and submit a service order: a pickup and a destination point chosen on a map
 * screen, a date and time, a client phone number, the kind of equipment, its options, an optional
 * comment and assignee, and optional sums. Form values are kept in the app's stored settings, so
 * onResume can rebuild the screen and submitOrder can read them. On start, a background thread
 * fetches the list of services and options and then builds the spinners on the main thread through
 * handler. Choosing a service rebuilds the option spinners for it. The save button checks the form
 * and sends the order from another background thread, and the server's reply is shown through
 * posted tasks.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IdBortOkClickListener;
import unnamed.NameValuePair;
import unnamed.DialogKeyListener;
import unnamed.CommentOkClickListener;
import unnamed.OtkatOkClickListener;
import unnamed.OrderSumClickListener;
import unnamed.SummaZakazaCancelClickListener;
import unnamed.SendMessageTask;
import unnamed.ShowServerResponseTask;
import unnamed.OptionSelectedListener;
import unnamed.OptionSpinnerAdapter;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Both listener interfaces are implemented here so this activity can be passed directly as the
 * callback to the date and time dialogs.
 */
public class CreateOrderActivity extends AppCompatActivity implements OnDateSetListener, OnTimeSetListener{

	
	/**
	 * Set in onCreate; nearly every method reads and writes form state through it, so nothing that
	 * uses it may run before onCreate.
	 */
	public OsmandApplication app;
	/**
	 * Self reference set in onCreate, passed to dialogs, spinners and listeners that are built
	 * inside anonymous classes.
	 */
	public CreateOrderActivity activity;
	/**
	 * Only its time zone is used, to seed the pickers with the current date and time.
	 */
	public Calendar calendar;
	/**
	 * Kept after the dialog closes because onTimeSet reads the chosen year, month and day back
	 * from its DatePicker.
	 */
	public DatePickerDialog datePicker;
	/**
	 * Kept so that a second press on the date dialog's OK button does not open another time dialog
	 * while one is showing.
	 */
	public TimePickerDialog timePicker;
	private  SimpleDateFormat sdfJustDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Shows the chosen date and time; onTimeSet and the clear button both write to it.
	 */
	public TextView dateTextView;
	/**
	 * Shared by the comment and assignee dialogs, so opening one dismisses whichever of them is
	 * still showing.
	 */
	public Dialog dialog;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * background threads run on the UI thread.
	 */
	public Handler handler = new Handler();
	//******************************************************
	public JSONArray slugbiArray;
	/**
	 * Full option list from the server, child options included; addOptionSection scans it for
	 * children of each top-level option.
	 */
	public JSONArray optionsArray;
	/**
	 * Only options whose parent_ids is empty or "null", each as a map with id, display name,
	 * parent_ids and for_services.
	 */
	public ArrayList<HashMap<String,String>> optionRows;
	public String[] slots = new String[10]; 
	/**
	 * Id of the service at the chosen header spinner position; submitOrder sends it as id_slugbi.
	 */
	public String selectedSlugbiId;
	/**
	 * Options picked in the child spinners; submitOrder expects every entry to carry id and
	 * parent_ids, and it is emptied whenever the service changes.
	 */
	public JSONArray selectedOptions = new JSONArray();
		
	
	
	/**
	 * Opens the map screen only when app.hasPermission reports storage access; otherwise the tap
	 * does nothing here.
	 */
	public void otkudaOnClick(View view){
		try{
			if (app.hasPermission(CreateOrderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			       // We have permission to access external storage!!!
			  Intent intent = new Intent(CreateOrderActivity.this, MapMyLocationChangeActivityOSM.class);
			  // The "hu" extra is the only difference from kudaOnClick, which passes "2".
			  intent.putExtra("hu", "1");
			  startActivity(intent);
			};
			
		}catch (Exception ex){
			app.logError(ex);
		};
	}
	
	/**
	 * Same flow as otkudaOnClick, with "2" in the "hu" extra.
	 */
	public void kudaOnClick(View view){
		try{
			if (app.hasPermission(CreateOrderActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			       // We have permission to access external storage!!!
			  Intent intent = new Intent(CreateOrderActivity.this, MapMyLocationChangeActivityOSM.class);
			  intent.putExtra("hu", "2");
			  startActivity(intent);
			};
		}catch (Exception ex){
			app.logError(ex);
		}
	}
	
	/**
	 * Opens a date dialog whose three buttons are replaced; picking a time then follows from its
	 * OK button, and the date is read later in onTimeSet.
	 */
	public void kogdaLayoutOnClick(View view)
	{
		// The dialog starts on today's date in the calendar's time zone, not on any earlier
		// choice.
		Calendar dpCalendar = Calendar.getInstance(calendar.getTimeZone());
		
		int year = dpCalendar.get(Calendar.YEAR);
		int month = dpCalendar.get(Calendar.MONTH);
		int day = dpCalendar.get(Calendar.DAY_OF_MONTH);
		
	        // Create dialogue
	        final String negativeButtonLabel = app.getResources().getString(R.string.cancel);
	        final String neutralButtonLabel = app.getResources().getString(R.string.clear);
	        final String positiveButtonLabel = app.getResources().getString(R.string.ok);
	        
	        // The activity is passed as the OnDateSetListener, but onDateSet is empty; the date is
	        // taken from datePicker when the time is set.
	        datePicker = new DatePickerDialog(
	                CreateOrderActivity.this,
	                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,
	                CreateOrderActivity.this, year, month, day);
	        
	        
	        // Cancel closes the dialog and keeps whatever date was already shown.
	        datePicker.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonLabel,
	                  new OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                       if(which == AlertDialog.BUTTON_NEGATIVE)
	                          datePicker.cancel();
	                    }
	              });
	        
	        // Clear empties the field, shows the "now" hint, and wipes both the stored display
	        // text and the dt_predv value in the stored postparam object.
	        datePicker.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButtonLabel,
	                new OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which) {
	                     if(which == AlertDialog.BUTTON_NEUTRAL){
	                    	 
	                    	 String nowString = app.getResources().getString(R.string.now);
	                    	 dateTextView.setText("");
	                    	 dateTextView.setHint(nowString);
	                    	 app.saveSetting("kogdaTextView", "");
	                    	 //очистить!!!!!
	                    	 try{
	                    		 // A failure to read or write postparam only prints a stack trace;
	                    		 // the dialog is still cancelled below.
	                    		 JSONObject postParam = app.getJsonPref("postparam");
	                    		 postParam.put("dt_predv", "");
	                    		 app.putJsonPref("postparam", postParam);
	                    	 }catch (Exception ex){
	                    		 ex.printStackTrace();
	                    	 }
	                    	 datePicker.cancel();
	                     }
	                    	 
	                  }
	            });
	        
	        
	        // OK does not store the date; it opens the time dialog, and onTimeSet builds the full
	        // value.
	        datePicker.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonLabel,
	                new OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                       if(which == AlertDialog.BUTTON_POSITIVE){
	                    	   
	                    	   try{
	                    		   Calendar dpCalendar = Calendar.getInstance(calendar.getTimeZone());
	                        	    int hour = dpCalendar.get(Calendar.HOUR_OF_DAY);
	                        	    int minute = dpCalendar.get(Calendar.MINUTE);
	                        	    // The time dialog starts at the current hour and minute and is
	                        	    // created afresh each time, unless one is already on screen.
	                        	    if(timePicker == null ||  !timePicker.isShowing()){
	                        	    	
		                        	   // 24-hour or 12-hour display follows the device's system
		                        	   // setting.
		                        	   timePicker = new TimePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, activity, hour,
		                        	    		minute, DateFormat.is24HourFormat(activity));
		                        	    timePicker.show();
		                        
	                        	    }
		                        	    
	                    	   }catch (Exception ex){
	                    		  ex.printStackTrace();
	                    	   }
	                    	   
	                     }
	                    	 
	                  }});
	            
	        datePicker.show();
	}
	
	/**
	 * The dispatcher handles the back press first, and then app.goBack is called.
	 */
	@Override
	public void onBackPressed() {
		getOnBackPressedDispatcher().onBackPressed();
		app.goBack();
			
	}
	
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Order matters here: the window feature must be requested before setContentView, the views
	 * must exist before findViewById, and app must be set before any handler below uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_activity);
		
		activity = CreateOrderActivity.this;
		app = (OsmandApplication) getApplication();
		calendar = Calendar.getInstance(TimeZone.getDefault());
		
		dateTextView = (TextView)findViewById(R.id.kogdaTextView);
		LinearLayout otkatLayout  = (LinearLayout)findViewById(R.id.otkatLinearLayout);
		LinearLayout summaZakazaLayout  = (LinearLayout)findViewById(R.id.summaZakazaLinearLayout);
		// The two sum rows appear only when the show_summa_otkata setting is 1; otherwise they
		// keep the visibility set in the layout.
		if(app.getIntSetting("show_summa_otkata") == 1){
			otkatLayout.setVisibility(View.VISIBLE);
			summaZakazaLayout.setVisibility(View.VISIBLE);
		}
		
		final MaskedEditText phoneEditText = (MaskedEditText) findViewById(R.id.textViewPhone);
        phoneEditText.setMask("\\+\\7(999) 999 9999");
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        
        // Every key release saves the current phone text, so it survives even if onPause is never
        // reached.
        phoneEditText.setOnKeyListener(new OnKeyListener(){
	  		public boolean onKey(View view, int keyCode, KeyEvent event) {
	  			if (event.getAction() == KeyEvent.ACTION_UP){
	  				app.saveSetting("textViewPhone", phoneEditText.getText().toString());
	  			}
	  			
	  			// Returning false lets the field go on to handle the key as usual.
	  			return false;
	  		}
  		});
        
        // The network call runs off the main thread; loadSlugbiAndOptions posts its UI work back
        // through handler.
        new Thread(){
	        @Override
	    	public void run() {
				    try{
				    	loadSlugbiAndOptions();
				    }catch (Exception ex){
				    	app.logError(ex);
				    };
			};
	   	}.start();
		
	}
	/**
	 * Static and touching views, so it has to run on the UI thread; it clears the stored settings
	 * too, or onResume would put the old values back.
	 */
	public static void clearForm(CreateOrderActivity activity){
		((EditText)activity.findViewById(R.id.textViewPhone)).setText("");
		 ((TextView)activity.findViewById(R.id.textViewOtkudaNiz)).setText("");
	      ((TextView)activity.findViewById(R.id.textViewKuda)).setText("");
	      ((TextView)activity.findViewById(R.id.kogdaTextView)).setText("");
	      ((TextView)activity.findViewById(R.id.summaZakazaEditText)).setText("");
	      ((TextView)activity.findViewById(R.id.otkatEditText)).setText("");
	      ((Spinner)((LinearLayout)activity.findViewById(R.id.optionHeaderLayout)).findViewById(R.id.spinner)).setSelection(0);
	      // A new empty array, so options from the previous order cannot reach the next
	      // submitOrder.
	      activity.selectedOptions = new JSONArray();
	      
	      ((TextView)activity.findViewById(R.id.commentEditText)).setText("");
	      ((TextView)activity.findViewById(R.id.idbortEditText)).setText("");
	      
	    //сброс координат
   		 activity.app.putJsonPref("tochka1", new JSONObject());
   		 activity.app.putJsonPref("tochka2", new JSONObject());
   		// The settings here are the same keys onResume and submitOrder read, including both
   		// assignee keys.
   		activity.app.saveSetting("textViewPhone", "");
   		 activity.app.saveSetting("comentText", "");
   		 activity.app.saveSetting("naznachit_poz", "");
   		
   		 activity.app.saveSetting("summa_otkata", "");
   		 activity.app.saveSetting("summa_zakaza", "");
   		activity.app.saveSetting("naznachit_phone", "");
   		activity.app.saveSetting("kogdaTextView", "");
	};
	/**
	 * Checks are done in a fixed order, and the first failure shows an error and stops: pickup
	 * address, then phone, then service.
	 */
	public void buttonSaveOnClick(View view){
		try{
			final String phone, dateTimeS, comment;
			final CreateOrderActivity c = this;
			
			phone  = ((TextView)findViewById(R.id.textViewPhone)).getText().toString();
			dateTimeS= ((TextView)findViewById(R.id.kogdaTextView)).getText().toString();
			String otkuda = ((TextView)findViewById(R.id.textViewOtkudaNiz)).getText().toString();
			int servicePosition = ((Spinner)((LinearLayout)findViewById(R.id.optionHeaderLayout)).findViewById(R.id.spinner)).getSelectedItemPosition();
			comment = ((TextView)findViewById(R.id.commentEditText)).getText().toString();
			// The pickup text is built from the stored first point in onResume, so an empty field
			// means no start point was chosen.
			if(otkuda.equals("")){
				String str = app.getStr(R.string.error);
				app.showMessage(str, "Задайте адрес откуда забрать клиента", c);
				return;
			};
			
			 // The phone must be non-empty and match the platform's general phone pattern; the
			 // format is not checked further.
			 boolean valid = (!TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches());
			if(!valid){
				String str = app.getStr(R.string.error);
				app.showMessage(str, "Телефон введен в неправильном формате. Исправьте.", c);
				return;
				};
				
				// Position 0 is the header spinner's title row, so a real service is any position
				// of 1 or more.
				if(servicePosition == 0){
				String str = app.getStr(R.string.error);
				app.showMessage(str, "Выберите вид техники.", c);
				return;
				};
				
				// The request is blocking network work, so it runs on a new thread, and c keeps
				// the activity reachable for the static submitOrder.
				new Thread(){
			        @Override
			    	public void run() {
						    try{
						    	CreateOrderActivity.submitOrder(c, phone, dateTimeS, comment);
						    }catch (Exception ex){
						    	app.logError(ex);
						    };
					};
			   	}.start();
				 
			 
		}catch (Exception ex){
			app.logError(ex);
		};
	};
	public void backOnClick(View view){
		getOnBackPressedDispatcher().onBackPressed();
	}
	/**
	 * The dialog is pre-filled with the stored summa_otkata; saving it is handled by
	 * OtkatOkClickListener, which gets the edit field and the dialog.
	 */
	public void onClickOtkat(View view){
		 
		final Dialog d = new Dialog(CreateOrderActivity.this,R.style.Dialog);
		d.getWindow().setBackgroundDrawableResource(R.color.header_bg2);
		d.setContentView(R.layout.otkat_dialog);
		d.setTitle(getResources().getString(R.string.summa_otkata));
		
		String otkatS = app.getSetting("summa_otkata");
		final EditText editText = (EditText)d.findViewById(R.id.summaOtkataEditText);
		editText.setText(otkatS);
		
		Button okButton = (Button) d.findViewById(R.id.dialogButtonOK);
		// The key listener and the cancel listener are the same classes used by the other dialogs
		// on this screen.
		okButton.setOnClickListener(new OtkatOkClickListener(this,editText, d));
		
		Button cancelButton = (Button) d.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new SummaZakazaCancelClickListener(this,d));
		
        d.setOnKeyListener(new DialogKeyListener(this));
        
        //запуск диалога
        d.show();
	};
	/**
	 * Same pattern as onClickOtkat, for the stored summa_zakaza value.
	 */
	public void onClickSummaZakaza(View view){
		final Dialog d = new Dialog(CreateOrderActivity.this,R.style.Dialog);
		d.getWindow().setBackgroundDrawableResource(R.color.header_bg2);
	    d.setContentView(R.layout.summa_zakaza_dialog);
	    d.setTitle(getResources().getString(R.string.summa_zakaza));
		
		String summa = app.getSetting("summa_zakaza");
		
		final EditText editText = (EditText)d.findViewById(R.id.summaEditText);
		editText.setText(summa);
		
		Button ok = (Button) d.findViewById(R.id.dialogButtonOK);
		ok.setOnClickListener(new OrderSumClickListener(this,editText, d));
		
		Button cancelButton = (Button) d.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new SummaZakazaCancelClickListener(this,d));
		
        d.setOnKeyListener(new DialogKeyListener(this));
        
        d.show();
	};
	/**
	 * The dialog is kept in the shared field rather than a local, and the OK listener receives
	 * only the activity, unlike the cancel listener, which also gets the dialog.
	 */
	public void onClickComment(View view){
		try{
			// Dismissing first means at most one of the comment and assignee dialogs is open at a
			// time.
			if(dialog != null && dialog.isShowing())
			dialog.dismiss();

			dialog = new Dialog(CreateOrderActivity.this,R.style.Dialog);
			dialog.getWindow().setBackgroundDrawableResource(R.color.backgroundColorBlack);
			dialog.setContentView(R.layout.text_dialog_comment);
			
			String dialogTitle = getResources().getString(R.string.comment_for_driver);
			
			dialog.setTitle(dialogTitle)  ;
			final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
		 	
		 	Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
			okButton.setOnClickListener(new CommentOkClickListener(this));
			
			Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel); 
			cancelButton.setOnClickListener(new SummaZakazaCancelClickListener(this, dialog));
			
	        dialog.setOnKeyListener(new DialogKeyListener(this));
			
	        //запуск диалога
	        dialog.show();
	        
		}catch (Exception ex){
			
			app.logError(ex);
			};
		};
		/**
		 * Same flow as onClickComment, with the assignee layout and IdBortOkClickListener.
		 */
		public void onClickIdBortOrPhone(View view){
			try{
				if(dialog != null && dialog.isShowing())
				dialog.dismiss();
	
				dialog = new Dialog(CreateOrderActivity.this,R.style.Dialog);
				dialog.getWindow().setBackgroundDrawableResource(R.color.backgroundColorBlack);
				dialog.setContentView(R.layout.text_dialog_naznachit);
				
				String dialogTitle = getResources().getString(R.string.pozivnoi_or_phone);
				
				dialog.setTitle(dialogTitle)  ;
				final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
				final EditText editText1 = (EditText) dialog.findViewById(R.id.editText1);
			 	
			 	Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
				okButton.setOnClickListener(new IdBortOkClickListener(this));
				
				Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel); 
				cancelButton.setOnClickListener(new SummaZakazaCancelClickListener(this, dialog));
				
		        dialog.setOnKeyListener(new DialogKeyListener(this));
				
		        //запуск диалога
		        dialog.show();
		        
			}catch (Exception ex){
				
				app.logError(ex);
				};
		};
	/**
	 * Saves the phone field's full text; onResume removes "+7" from it before putting it back into
	 * the masked field.
	 */
	@Override
	public void onPause() {
		super.onPause();
		app.saveSetting("textViewPhone", ((MaskedEditText)findViewById(R.id.textViewPhone)).getText().toString());
	}
	/**
	 * Rebuilds every field from stored values, so changes made on the map screen or in dialogs
	 * appear when this screen comes back.
	 */
	@SuppressLint("SimpleDateFormat")
	public void onResume() {
		super.onResume();
		try{
			JSONObject jsonO0 = app.getJsonPref("tochka1");
			JSONObject jsonO1 = app.getJsonPref("tochka2");
		       
		       String street0, street1, dom0, dom1, podezd0;
			   // Point fields are stored URL-encoded and decoded here; a missing key gives
			   // whatever app.getJsonString returns for it.
			   street0 =  URLDecoder.decode(app.getJsonString(jsonO0,"street"));
			   street1 =  URLDecoder.decode(app.getJsonString(jsonO1,"street"));
			   dom0 =  URLDecoder.decode(app.getJsonString(jsonO0,"dom"));
			   dom1 =  URLDecoder.decode(app.getJsonString(jsonO1,"dom"));
			   podezd0 =  URLDecoder.decode(app.getJsonString(jsonO0,"podezd"));
			   
			   String kogdaTime = app.getSetting("kogdaTextView");
			   ((TextView)findViewById(R.id.kogdaTextView)).setText(kogdaTime);
			
			((TextView)findViewById(R.id.commentEditText)).setText(app.getSetting("comentText"));
			
			// The assignee field shows the call sign if one is stored and falls back to the stored
			// phone otherwise.
			String idbort = app.getSetting("naznachit_poz");
			if(idbort.equals(""))
				idbort =app.getSetting("naznachit_phone");
			
			((TextView)findViewById(R.id.idbortEditText)).setText(idbort);
			
			((MaskedEditText)findViewById(R.id.textViewPhone)).setText(app.getSetting("textViewPhone").replace("+7", ""));
			if(street0.equals("")) street0 = "";
			// Parts are joined with ", ": street "Main", dom "5" and podezd "2" give "Main, 5, 2";
			// the destination never shows a podezd.
			if(!dom0.equals("")) street0 = street0 + ", " + dom0;
			if(!podezd0.equals("")) street0 = street0 + ", " + podezd0;
			if(street1.equals("")) street1 = "";
			if(!dom1.equals("")) street1 = street1 + ", " + dom1;
			((TextView)findViewById(R.id.textViewOtkudaNiz)).setText(street0);
			((TextView)findViewById(R.id.textViewKuda)).setText(street1);
			
			((TextView)findViewById(R.id.otkatEditText)).setText(app.getSetting("summa_otkata"));
			((TextView)findViewById(R.id.summaZakazaEditText)).setText(app.getSetting("summa_zakaza"));
			
			}catch (Exception ex){
	        	ex.printStackTrace();
	        };
	};
	/**
	 * Strips characters that would break the request, then URL-encodes as UTF-8. For example
	 * "a;b#c" becomes "a,b/c" and then "a%2Cb%2Fc".
	 */
	public String encodeParam(String param){
		String value = param;
		try {
			
				// A null input returns an empty string; if encoding throws, the unchanged input is
				// returned.
				if (param == null) return "";
				// The replacements run in order: quotes are removed, semicolons become commas,
				// hashes become slashes, and the text "null" is deleted.
				String cleaned = param.replaceAll("\"", "").replaceAll(";", ",").replaceAll("#", "/").replaceAll("null", "");
				value = URLEncoder.encode(cleaned, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
			};

		return value;
		
	}
	/**
	 * Runs on a background thread: it fetches services and options, then builds the header spinner
	 * and the top-level option rows on the UI thread.
	 */
	public void loadSlugbiAndOptions(){
		JSONObject json = new JSONObject();
		try{
			// With no server host set, nothing is fetched and the spinners are never built.
			if(!app.getServerHost().equals("")){
				
				String url = "http://" +app.getServerHost() +"/driverService2/getSlugbiAndOptions.php";
				final String result = app.httpGet(url);
				
				// These three results are treated as failure, and the raw result is shown in the
				// toast.
				if(result.equals("connectionerror") || result.equals("error") || result.equals("")){
					// a toast can only be shown from the UI thread
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(app,"Ошибка при загрузке служб:" + result,Toast.LENGTH_LONG).show();
						}
					});
					
					// It waits five seconds and calls itself again, so it keeps retrying until a
					// usable reply arrives.
					Thread.sleep(5000);
					loadSlugbiAndOptions();
					return;
				}
				// The reply must be a JSON object with the arrays slugbi and options and the
				// string hint; a missing key throws and is only printed.
				json = new JSONObject(result);
				
			slugbiArray = json.getJSONArray("slugbi");
			optionsArray = json.getJSONArray("options");
			
			final String title = json.getString("hint");
			
			// Everything below runs on the UI thread, so selection callbacks from the new spinner
			// cannot run while optionRows is being filled.
			handler.post(new Runnable() {
				 
	            public void run() 
	            {  
	            	OnItemSelectedListener optionListener = new OnItemSelectedListener() {
					    @Override
					    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					    {
		                		// first item containing title so skip it
	                			if(pos > 0){
	                				
	                				LinearLayout layout = (LinearLayout)findViewById(R.id.optionLayout);
	                				layout.removeAllViews();
	                	 			layout.requestLayout();
	                	 			layout.invalidate();
	                	 			
	                	 			//обнулить массив только после изменения в списке служб!!!!!
	                				selectedOptions = new JSONArray();
	                	 			
	                	 			CreateOrderActivity.this.addOptionSection(pos);
	                	 			
	                				try{
	                					// The spinner position is one higher than the array index
	                					// because of the title row: position 1 is slugbiArray[0].
	                					JSONObject slugba = slugbiArray.getJSONObject(pos-1);
	                					selectedSlugbiId = slugba.getString("id");

	                				}catch (Exception ex){
	                					ex.printStackTrace();
	                					};
	                			}
					    }
					    @Override
					    public void onNothingSelected(AdapterView<?> parent)
					    {

					    }
					};
					
	    			// The header spinner goes into optionHeaderLayout, and hint becomes its title
	    			// row.
	    			addOptionSpinner(slugbiArray, title, optionListener, R.id.optionHeaderLayout);
	    			
	    			JSONArray oArray = optionsArray;
	    			int length = oArray.length();
	    			// Rebuilt on each load; only the top-level rows are kept in the field, and the
	    			// children are found again later from optionsArray.
	    			optionRows = new ArrayList<HashMap<String,String>>();
	    			String[] strings = new String[length];
	    			ArrayList<HashMap<String,String>> childOptionRows = new ArrayList<HashMap<String,String>>();
	    			
	    			for(int i = 0; i < length; i++){
	    				try{
	    					HashMap<String,String> row = new HashMap<String,String>();
	    					JSONObject jsonObj = oArray.getJSONObject(i);
	    					String idS = app.getJsonIntAsString(jsonObj,"id");
	    					String nameS = app.getJsonString(jsonObj,"name");
	    					String fix = app.getJsonPriceString(jsonObj,"fix");
	    					String proc = app.getJsonIntAsString(jsonObj,"proc");
	    					String parent_idS = app.getJsonString(jsonObj,"parent_ids");
	    					String forServicesS = app.getJsonString(jsonObj, "for_services");
	    					
	    					// The price goes into the label: fix "100" with proc "5" gives "name
	    					// (100 <currency> 5%)", fix alone gives "name (100 <currency>)", proc
	    					// alone gives "name (5%)".
	    					if(!fix.equals(""))
	    						if(proc.equals(""))
	    							nameS = nameS + " ("+ fix +" "+ app.currency + ")";
	    						else
	    							nameS = nameS + " ("+ fix +" "+ app.currency + " " + proc + "%)";
	    					else if (!proc.equals(""))
	    						nameS = nameS + " (" + proc + "%)";
	    					
	    					
	    					
	    					row.put("id",idS);
	    					row.put("name", nameS);
		    				row.put("parent_ids", parent_idS);
		    				row.put("for_services", forServicesS);
		    				// Both an empty parent_ids and the text "null" mark a top-level
		    				// option.
		    				if(parent_idS.equals("null") || parent_idS.equals("")){
		    					
		    					optionRows.add(row);
		    				}
		    				else{
		    					
		    					childOptionRows.add(row);
		    				}
	    				}catch(JSONException ex){
	    					strings[i] = "";
	    					ex.printStackTrace();
	    				}
	    			}
	    		}
	         });
			};
		}catch (Exception ex){
			ex.printStackTrace();
			};
	}
	/**
	 * Turns each entry's name into a list of labels and adds an OptionSpinnerAdapter view with the
	 * given title and listener to the target layout.
	 */
	public void addOptionSpinner(JSONArray slugbiArray2, String title, OnItemSelectedListener optionListener, int layoutId) {

    	try{
			LinearLayout layout = (LinearLayout)findViewById(layoutId);
			
			// An entry without a name leaves null at its index; a null array makes Arrays.asList
			// throw, which is caught, so no view is added.
			String slugbiS[] = null;
			if(slugbiArray2 != null){
				 int len = slugbiArray2.length();
				 slugbiS = new String[len];
				 for (int ii = 0; ii < len; ii++){
					 try{ 
						 JSONObject o = slugbiArray2.getJSONObject(ii);
						 slugbiS[ii] = o.getString("name");
					 }
					 catch (JSONException ex){ex.printStackTrace();};
				 }
			}
			
			// Copied into an ArrayList because Arrays.asList returns a fixed-size list.
			List<String> list = Arrays.asList(slugbiS);
			ArrayList<String> spinnerArray = new ArrayList<String>( list);
			
			layout.addView(new OptionSpinnerAdapter(activity,spinnerArray,title, optionListener));
			
    	}catch (Exception ex){
    		ex.printStackTrace();
    	};
    	
	}
	/**
	 * Adds one child spinner to optionLayout for each top-level option that belongs to the service
	 * at this spinner position.
	 */
	private void addOptionSection(final int position){
		try{
			ArrayList<HashMap<String, String>> spinnerArray = new ArrayList<HashMap<String, String>>();
		
			JSONArray slugbi_array = slugbiArray;
			// The position includes the title row, so position minus one is the service index;
			// position 0 would throw and only be printed.
			JSONObject selectedService = slugbi_array.getJSONObject(position -1);
			
			
			for(int i =0; i < optionRows.size(); i++){
				HashMap<String,String> row = optionRows.get(i);
				// for_services is a brace-wrapped list: "{1,3}" becomes ["1","3"], which matches a
				// service with id "3".
				String forServiceS = row.get("for_services").replace("{", "").replace("}", "");
				
				String forServices[] = forServiceS.split(",");
				
				for(int j = 0; j < forServices.length; j++){
					
					if(forServices[j].equals(selectedService.getString("id"))){
						spinnerArray.add(row);
						}
					}
				}
				
		     // one child spinner per top-level option of the selected service
		     for (int i = 0; i < spinnerArray.size(); i++){
		    	
		    		 	final ArrayList<JSONObject> childSpinnerArray = new ArrayList<JSONObject>();
		    		 
		    		 	HashMap<String,String> row = spinnerArray.get(i);
		    		 	String optionId = row.get("id");
		    		 	String optionName = row.get("name");
		    		 	
		    		 	
		    		 	JSONArray childSpinnerArray2 = new JSONArray();
		    		 	
		    		 	// Children are looked up in the full optionsArray; a child must belong to
		    		 	// the same service and list this option in parent_ids.
		    		 	for(int new_i = 0; new_i < optionsArray.length(); new_i++){
		    		 		JSONObject option = optionsArray.getJSONObject(new_i);
		    		 		
		    		 		String parentIdS = app.getJsonString(option,"parent_ids");
		    		 		String forServiceS = app.getJsonString(option,"for_services");
		    		 		parentIdS = parentIdS.replace("{", "");
		    		 		parentIdS = parentIdS.replace("}", "");
		    		 		forServiceS = forServiceS.replace("{", "");
		    		 		forServiceS = forServiceS.replace("}", "");
		    		 		String[] parentIds = parentIdS.split(",");
		    		 		String[] forServices = forServiceS.split(",");
		    		 		
		    		 		// Both lists are matched by exact string, so an entry with spaces such
		    		 		// as "{1, 3}" would give " 3" and not match.
		    		 		for(int j = 0; j < forServices.length; j++)
		    		 			for(int k = 0; k < parentIds.length;k++){
		    		 				if(forServices[j].equals(selectedService.getString("id"))){
		    		 					if(parentIds[k].equals(optionId)){
		    		 						childSpinnerArray2.put(option);
		    		 						childSpinnerArray.add(option);
		    		 					}
		    		 				};
		    		 			};
		    		 		
		    		 		
		    		 	};
		    		 	// A top-level option with no matching children gets no spinner.
		    		 	if(childSpinnerArray2.length() > 0){
	    		 			
			    		 	
			    		 	// Children are ordered by their "sort" value read as Integer, so "10"
			    		 	// sorts after "9", not before it as plain text would.
			    		 	Collections.sort(childSpinnerArray, new SortByKeyComparator("sort", Integer.class));
			    		 	JSONArray childSpinnerArray2Sorted = new JSONArray();
			    		 	for(int j = 0; j < childSpinnerArray.size(); j++){
			    		 		JSONObject o = childSpinnerArray.get(j);childSpinnerArray2Sorted.put(o);
			    		 	};
			    		 	
			    		 	// The listener gets the same sorted array the spinner was built from,
			    		 	// so its item positions line up with the entries.
			    		 	OnItemSelectedListener optionListener = new OptionSelectedListener(activity, childSpinnerArray2Sorted);
	    		 			addOptionSpinner(childSpinnerArray2Sorted,optionName, optionListener, R.id.optionLayout);
	    		 		};
		    
		     };
		     
	     }catch (JSONException ex){
	    	 
	    	 ex.printStackTrace();
	     };
	 }
	
	/**
	 * The date is read from datePicker in onTimeSet instead.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
	}
	/**
	 * Joins the date held in datePicker with the chosen time and shows and stores the result.
	 */
	@SuppressLint("SimpleDateFormat")
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		try{

		int month = datePicker.getDatePicker().getMonth();
	    // DatePicker months start at 0, so index 0 becomes 1; with %02d, month 1 and hour 9,
	    // minute 5 format as "01" and "09:05".
	    month++;
	    int day = datePicker.getDatePicker().getDayOfMonth();
	    int year = datePicker.getDatePicker().getYear();
	    
	    String dateString = String.format("%d-%02d-%02d %02d:%02d", year, month, day, hourOfDay, minute);
	    dateTextView.setText(dateString);
		
		String dateString2 = String.format("%d-%02d-%02d %02d:%02d", year, month, day, hourOfDay, minute);
		
		app.saveSetting("kogdaTextView", dateString2);
		}catch (Exception ex){
			ex.printStackTrace();};
			;
		
	}
	
	/**
	 * Compares two JSONObjects by one key after turning that key's string into valueType through
	 * its String constructor, or through the dd-MM-yyyy format for Date.
	 */
	public class SortByKeyComparator implements Comparator {

		public final String KEY; 
		public Class<? extends Comparable> valueType;

		public SortByKeyComparator(String key, Class<? extends Comparable> valueType) {
			KEY = key;
			this.valueType = valueType;
    	}

		@Override
		public int compare(Object e1, Object e2) {

			int comparisonResult = 0;

			JSONObject o1 = (JSONObject)e1;
			JSONObject o2 = (JSONObject)e2;

			try {

				// The String constructor is looked up before the Date check; any failure,
				// including a missing key or a bad number, leaves the result at 0, so such objects
				// count as equal.
				Constructor<? extends Comparable> c = valueType.getConstructor(new Class[] { String.class });
				
				String keyValue1 = o1.getString(KEY);
				String keyValue2 = o2.getString(KEY);

				Comparable value1 = null;
				Comparable value2 = null;
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				// A Date key is parsed with the day-month-year pattern instead of being built
				// through the constructor.
				if(valueType.equals(Date.class)) {
					value1 = sdf.parse(keyValue1);
					value2 = sdf.parse(keyValue2);
				} else {
					value1 = c.newInstance(keyValue1);
					value2 = c.newInstance(keyValue2);
				}

				// For Integer, "12" against "3" compares 12 with 3 and gives a positive result.
				comparisonResult = value1.compareTo(value2);

			} catch (Exception e) {

				System.out.println(e.getMessage());

			}

			// The result is reduced to -1, 0 or 1.
			if (comparisonResult > 0) return 1;
			else if (comparisonResult < 0) return -1;
			else return 0;

		}

		
	}
	
	/**
	 * Runs on a background thread: it reads the stored form values, builds the order as JSON with
	 * each value passed through encodeParam, posts it, and sends the reply to the UI through
	 * handler.
	 */
	public static void submitOrder(CreateOrderActivity activity, String phone, String dateTimeS, String comment){
		try{
			String omp_pozS = activity.app.getSetting("naznachit_poz");
			
			String summa_otkataS = activity.app.getSetting("summa_otkata");
			
			String summa_zakaza = activity.app.getSetting("summa_zakaza");
			String naznachit_phone = activity.app.getSetting("naznachit_phone");
			// Progress is shown through app.showProgress.
			activity.app.showProgress("Создаем заказ", activity);
			String locale = Locale.getDefault().getLanguage();
			  JSONObject orderJsonObject = new JSONObject();
			  JSONArray tochkiArray = new JSONArray();
			  
				orderJsonObject.put("ver",activity.encodeParam(String.valueOf(activity.app.getVersionCode())));
				orderJsonObject.put("phone",activity.encodeParam(activity.app.phone));
				orderJsonObject.put("comment",activity.encodeParam(comment));
				orderJsonObject.put("naznachit_poz", activity.encodeParam(omp_pozS));
				orderJsonObject.put("naznachit_phone", activity.encodeParam(naznachit_phone));
				
				// The sums are sent only when the sum rows are enabled: an empty summa_otkata is
				// sent as "0", and fix_price is left out when the sum is empty or "0".
				if(activity.app.getIntSetting("show_summa_otkata")==1){
					if(!summa_otkataS.equals(""))
						orderJsonObject.put("summa_otkata", activity.encodeParam(summa_otkataS));
					else
						orderJsonObject.put("summa_otkata", activity.encodeParam("0"));
					if(!summa_zakaza.equals("") && !summa_zakaza.equals("0"))
						orderJsonObject.put("fix_price", activity.encodeParam(summa_zakaza));
				}
				  
			  		// The start point is read as stored JSON text; its podezd moves to the top
			  		// level of the order, and the rest goes first in tochki. If it can't be
			  		// parsed, the exception ends the method with only a stack trace.
			  		JSONObject startTochka = new JSONObject(activity.app.getSetting("tochka1"));
			  		String podezd = activity.app.getJsonString(startTochka, "podezd");
			  		startTochka.remove("podezd");
			  		orderJsonObject.put("podezd", activity.encodeParam(podezd));
			  		tochkiArray.put(startTochka);
			  		// The destination is added only when its stored setting is not empty.
			  		if(!activity.app.getSetting("tochka2").equals("")) {
				  		JSONObject endTochka = new JSONObject(activity.app.getSetting("tochka2"));
				  		tochkiArray.put(endTochka);
			  		};
			  		
			  		orderJsonObject.put("tochki", tochkiArray);
			  		// only the most recently selected option of each parent is sent
			  		ArrayList<String> parentIdArray = new ArrayList<String>();
			  			String parentOptions = ""; 
				  		// Walking from the end keeps one option per parent: [5 parent 2, 7 parent
				  		// 2, 9 parent 3] gives "9,7".
				  		for(int i = (activity.selectedOptions.length() - 1); i >= 0; i--){
						  	String optionId = activity.selectedOptions.getJSONObject(i).getString("id");
				  			String parentId = activity.selectedOptions.getJSONObject(i).getString("parent_ids");
				  			if(!parentIdArray.contains(parentId)){
				  				parentIdArray.add(parentId);
				  				if(parentOptions.equals(""))
				  					parentOptions = parentOptions + optionId;
				  				else
				  					parentOptions = parentOptions + "," + optionId;
				  			};
					  	};
					// Options go as one encoded, comma-joined string of ids, not as a JSON array.
					orderJsonObject.put("options", activity.encodeParam(parentOptions));
			  		orderJsonObject.put("dt_predv", activity.encodeParam(dateTimeS));
			  		orderJsonObject.put("chat_s_klientom", "false");
			  		orderJsonObject.put("hu", activity.encodeParam("android"));
			  		orderJsonObject.put("id_slugbi", activity.encodeParam(activity.selectedSlugbiId));
			  		orderJsonObject.put("operPressOk", activity.encodeParam("true"));
			  		orderJsonObject.put("locale", activity.encodeParam(locale));
			  		orderJsonObject.put("phone2", activity.encodeParam(phone));
			  		orderJsonObject.put("imei", activity.encodeParam(activity.app.getImei()));
			  		orderJsonObject.put("id_bort_order_owner", activity.app.idBortOrderOwner);
				
				// The whole order goes as one form field, jsonString, together with operPressOk.
				String jsonString = orderJsonObject.toString();
				
				String url_ = "http://" + activity.app.getServerHost() + "/driverService2/createOrder.php";
			  	
			  	
			  	ArrayList<NameValuePair> params_nameValuePairs = new ArrayList<NameValuePair>();
			  	params_nameValuePairs.add(new NameValuePair("jsonString",jsonString));
			  	params_nameValuePairs.add(new NameValuePair("operPressOk",activity.encodeParam("true")));
			  	String result = activity.app.postRequest(url_, params_nameValuePairs);
			  	// A reply that starts with "{" must hold message_; the exact reply "false" shows
			  	// the order as created; any other text is shown as it came back.
			  	if(result.startsWith("{")){
			  		String message_ = new JSONObject(result).getString("message_");
			  		activity.handler.post(new SendMessageTask(activity, message_));
			  	}else if(result.equals("false")){
			  		activity.handler.post(new SendMessageTask(activity, "Заказ создан"));
			  	}else {
			  		activity.handler.post(new ShowServerResponseTask(activity, result));
			  	};
		}catch (Exception ex){
			ex.printStackTrace();};
		
		
	};

}
