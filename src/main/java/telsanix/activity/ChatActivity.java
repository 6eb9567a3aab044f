/*
 * Shows the driver's message screen, which has two modes chosen by allRead. While any announcement
 * in app.announcements lacks a read mark in field 4, the list shows the announcements with per-row
 * read buttons. Once all are read, it shows app.chatMessages instead, with SOS rows highlighted
 * and given map and call buttons. loadMessages rebuilds the list from the shared application
 * arrays, and updateUnreadCount recomputes allRead and the main screen's badge. The activity
 * registers itself as app.chatActivity, and sending, muting and replying work through the same
 * shared application object.
 */
package telsanix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class ChatActivity extends Activity {

	public Handler 		 		  handler = new Handler();
	
	public final 	 String			  	  placeholder = "";
    public String 					  speechResult = "";
    /**
     * Chooses what loadMessages shows: true shows chat messages, false shows announcements. It
     * starts true, loadMessages clears it when an announcement has an empty read mark,
     * updateUnreadCount recomputes it, and buttonNewsMessageOnClick forces it false.
     */
    public boolean 						 allRead = true;
    
	public ListView 			  messageList;
	public EditText 			 messageInput;
	public TextView          emptyMessageView;
	public OsmandApplication 			  app;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		app = ((OsmandApplication) getApplication());
		setContentView(R.layout.chatlayout);  
							
     	String title = getResources().getString(R.string.chat_s_voditelem);

		((TextView)findViewById(R.id.headerTextView)).setText(title);
		
		// Lets the application reach this screen; the call button also uses it as the context for
		// its permission check.
		app.chatActivity = this;
		 	
		try
		{ 		
		 	
		    messageInput = (EditText) findViewById(R.id.textMessage);
		 	  messageList = (ListView) findViewById(R.id.messagePredz);
		 	emptyMessageView = (TextView)findViewById(R.id.emptyMessage);
		 	
		 	ImageView muteImageView = (ImageView)findViewById(R.id.chateMuteImageView);
		 	if (!app.chatSoundEnabled) muteImageView.setImageResource(R.drawable.no_sound);
		 	else muteImageView.setImageResource(R.drawable.sound);		    
		    	
		 	// Runs after the views are looked up, because loadMessages reads messageList and
		 	// emptyMessageView.
		 	loadMessages();

		    try {	
		    	// A show_chat_tab value of 2 makes the chat read-only by disabling typing and
		    	// sending; buttonSendMessage only sends for value 1.
		    	if (app.getIntSetting("show_chat_tab")==2) {
		    		TextView textMessage = (TextView)findViewById(R.id.textMessage);
		    		ImageButton sendMessage = (ImageButton)findViewById(R.id.sendMessage); 
		    		textMessage.setEnabled(false);
		    		sendMessage.setEnabled(false);		    		    		
		    	}
		    } catch (Exception e)
		    { app.logError(e); }
		} catch (Exception e) { app.logError(e); }
    }
    
    /**
     * Counts announcements whose field 4 is not exactly "t", so an empty mark or the text "null"
     * both count as unread. For example, marks "t", "" and "null" give a badge of 2 and allRead
     * false.
     */
    public void updateUnreadCount()
    {
    	try {
    		
    		JSONArray messages;
    		messages = app.announcements;
    		    		
    		int k = messages.length();
    		allRead = true;
    		
    		int count = 0;
    		for (int i=0; i<k; i++)
    		{    			
   				JSONArray item = messages.getJSONArray(i);
   				if (!item.getString(4).equals("t")) {
   					++count;
   					allRead = false;
   				}
    		}
    		
    			app.mainActivity.setChatBadge(String.valueOf(count));
    		 
    	} catch (Exception ex)
    	{ app.logError(ex); }    	
    }
    
    @Override
    public void attachBaseContext(Context newBase) {
    	// Every context this activity uses passes through the application's wrapContext.
    	super.attachBaseContext(((OsmandApplication)newBase.getApplicationContext()).wrapContext(newBase));
    }
    
    /**
     * Builds the rows for the current mode, then swaps in a new adapter while keeping the scroll
     * position. Rows are plain string maps that the adapter binds to three text views.
     */
    public void loadMessages()
    {
    	try {
    
    		// Saved before the adapter is replaced and restored at the end, so a refresh does not
    		// jump back to the top.
    		Parcelable savedState = messageList.onSaveInstanceState();
    		
	    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	    	
	    	// Walks backwards so the last array element becomes row 0; the announcement adapter
	    	// relies on this when it maps a position back to an index.
	    	for (int i=app.announcements.length()-1; i>=0; i--)
	    	{
	    		JSONArray item = app.announcements.getJSONArray(i);
		    	    		
	    		Map<String, String> datum = new HashMap<String, String>();       
		    	
	    		String prochitalValue = item.getString(4);
	    		// A JSON null read as a string comes back as the text "null", so it is blanked to
	    		// count as unread.
	    		prochitalValue = prochitalValue.replace("null", "");
	    		
	    		datum.put("id", item.getString(0));    
	    		datum.put("dt", item.getString(1).replace("null", "")); 
	    		datum.put("poz", item.getString(2));     
	    		datum.put("text", item.getString(3));    
	    		datum.put("prochital", prochitalValue);
	    		// A single unread announcement is enough to keep the screen in announcement mode.
	    		if (prochitalValue==null || prochitalValue.equals("")) allRead = false; 
	    		data.add(datum);    		
	    	} 	    	
	    	
	    	// The announcement rows built above are only needed to detect unread items; in chat
	    	// mode they are discarded.
	    	if (allRead) {	    		
	    		
	    		data.clear();
	    		
		    	for (int i=app.chatMessages.length()-1; i>=0; i--)
		    	{
		    		JSONArray item = app.chatMessages.getJSONArray(i);

		    		// Rows with six or fewer fields are skipped, and so are rows whose field 6 is
		    		// "t", so hidden rows shift positions.
		    		if (item.length()<=6 ) {
		    			System.out.print("item.length()<=6");
		    			continue;
		    		}
		    		if (item.get(6).equals("t")) continue;
		    		
		    		Map<String, String> datum = new HashMap<String, String>();   
		    		datum.put("id", item.getString(0));    
		    		datum.put("dt", item.getString(1).replace("null", ""));    
		    		datum.put("poz", item.getString(2));    
		    		
		    		String end_alarm = getResources().getString(R.string.end_alarm);
		    		
		    		String text = item.getString(3);
		    		if (text.contains("SOS") || text.contains(end_alarm)) {
		    			 
		    			// For SOS or end-alarm texts, the last parenthesised group is taken as
		    			// coordinates and removed from the displayed text. For example, "SOS
		    			// (30.1,59.9) +7123" becomes "SOS  +7123".
		    			Pattern pattern = Pattern.compile("\\((.*?)\\)");
		    		    Matcher matcher = pattern.matcher(text);
		    		    String coords = "";
		    		    while (matcher.find()) {
		    		    	coords = matcher.group(1);
		    		     } 		    		    
		    			
		    			text = text.replace("("+coords+")", "");		    			
		    		}
		    		
		    		datum.put("text", text);        		
		    		datum.put("n", String.valueOf(i));
	    			data.add(datum);
		    		
		    	}
		    	
	    	}
	    	
	    	// Each row shows poz, dt and text in three text views; id and n stay in the map for
	    	// later lookups.
	    	String[] from = new String[] { "poz", "dt", "text" };    	
	    	int[] to = new int[]   { R.id.hystorytext1, R.id.hystorytext2, R.id.hystorytext3 };
	    
	    	LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.LinearLayoutSendMessage);
			LinearLayout emptyLayout = (LinearLayout)findViewById(R.id.LinearLayoutShowChat);
	    	
	    	SimpleAdapter adapter;
	    	if (allRead) {
				buttonLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
	    		// Each row keeps its index into chatMessages as "n", since skipped messages shift
	    		// the positions.
	    		adapter = new SimpleAdapter(this, data, R.layout.chatitem1, from, to) {
	    			@Override
	    			public View getView(final int position, View row, ViewGroup parent)  
					{
						View v = super.getView(position, row, parent);
	    	            
	    	            try {
		    	            LinearLayout btnLayout = (LinearLayout)v.findViewById(R.id.chatButtonLayout);
		    	            Button readBtn = (Button)v.findViewById(R.id.buttonReadMessage);
		    	            Button callBtn = (Button)v.findViewById(R.id.dialogButtonCall);
		    	            // The row's own message, read raw so coordinates and phone are still
		    	            // in the text.
		    	            int n = Integer.parseInt(((Map<String, String>) getItem(position)).get("n"));
		    	            JSONArray item = app.chatMessages.getJSONArray(n);
		    	            
		    	            String text = item.getString(3);		    	            
		    	            Pattern pattern = Pattern.compile("\\((.*?)\\)");
		    	            Matcher matcher = pattern.matcher(text);
		    	            String coords = "";
		    	            while (matcher.find()) {
		    	                 coords = matcher.group(1);
		    	             } 
		    	            
		    	            // The phone is the last "+" followed by digits in the text, so "+7123"
		    	            // yields "+7123"; if none is found, it stays empty.
		    	            String pattern2= "\\+[0-9]+";		    	            
		    	            Pattern r = Pattern.compile(pattern2);
		    	            
		    	            Matcher m = r.matcher(text);
		    	            String phone = "";
		    	            while (m.find()) {
		    	               phone = m.group();
		    	             }
		    	            
		    	            // Only SOS rows that had coordinates get the red background and the
		    	            // two buttons.
		    	            if (item.getString(3).contains("SOS") && coords.length()!=0) {		    	            	 
		    	            	                		    	            		
		    	            	text = text.replace("("+coords+")", "");		    	            	
		    	            	v.setBackgroundColor(Color.RED);
		    	            	btnLayout.setVisibility(View.VISIBLE);
		    	            	final String coords_fin = coords;
		    	            	final String phone_fin = phone;
		    	            	// Listeners are set again on each bind, so a recycled row always
		    	            	// acts on the message it currently shows.
		    	            	readBtn.setOnClickListener(new OnClickListener() {
		    	                    @Override
		    	                    public void onClick(View v) {
		    	                    	try {	    	                    		    
		    	                    		// Coordinates are stored as "lon,lat", the order showOnMap takes.
		    	                    		if (app.mainActivity!=null && coords_fin.contains(",")) {
		    	                    			String[] arrOfStr = coords_fin.split(",");
		    	                    			app.mainActivity.showOnMap(Double.valueOf(arrOfStr[0]), Double.valueOf(arrOfStr[1]));
		    	                    		}
		    	                    	} catch (Exception ex) {
		    	            			    // A malformed coordinate such as a non-numeric part
		    	            			    // only prints a stack trace.
		    	            			    ex.printStackTrace();		    	            			 
		    	                    	}
		    	                    }
		    	                });	    		    	            
		    		    	     callBtn.setOnClickListener(new OnClickListener() {
		    		    		    @Override
		    		                public void onClick(View view) {   
		    		    		    	try {	    		    		    	      
		    		    		    	  Intent phoneIntent = new Intent(Intent.ACTION_CALL);
		    		    		    	  phoneIntent.setData(Uri.parse("tel:" + phone_fin)); 
		    		    		    	  // ACTION_CALL needs CALL_PHONE; without the grant, the
		    		    		    	  // tap does nothing and no permission is requested.
		    		    		    	  if (ContextCompat.checkSelfPermission(app.chatActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
		    		                      return;
		    		    		    	  startActivity(phoneIntent);
		    		    		    	} catch (Exception ex) { ex.printStackTrace(); }
		    		                 }
		    		            });	    	            	
		    	            } else {
		    	            	// Rows are recycled, so a row that once showed an SOS must be
		    	            	// reset here or it would keep the red background and buttons.
		    	            	btnLayout.setVisibility(View.GONE);
		    	            	v.setBackgroundColor(Color.TRANSPARENT);
		    	            }
	    	            } catch (Exception ex)
	    	            { app.logError(ex); }
	    	            return v;    	            
	    		    }
	    		};
	    	} else {
	    		
				// Announcement mode hides the send bar and shows the layout holding the show-chat
				// control.
				buttonLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			
	    		adapter = new SimpleAdapter(this, data, R.layout.chatitem, from, to) {
	    			@Override
	    			public View getView(final int position, View row, ViewGroup parent)  
					{
						View v = super.getView(position, row, parent);
	    	            
	    	            try {
	    	            	
	    	            	if (!allRead) {
		    	            	// Undoes the reversed order from the row-building loop. For
		    	            	// example, with 5 announcements, position 0 maps to index 4.
		    	            	int n = app.announcements.length()-position-1;
		    	    			JSONArray item = app.announcements.getJSONArray(n);

		    	    			final Button readBtn = (Button)v.findViewById(R.id.buttonReadMessage);

		    	    			// A row counts as read unless field 4 is "null" or empty, which is
		    	    			// the same test loadMessages uses.
		    	    			if (!item.getString(4).equals("null") && !item.getString(4).equals("")) {
		    	    				readBtn.setVisibility(View.GONE);		    	    				
		    	    			} else {
		    	    				readBtn.setVisibility(View.VISIBLE);
		    	    				
		    	    				readBtn.setOnClickListener(new OnClickListener() {
		    	                        @Override
		    	                        public void onClick(View v) {
		    	                        	try {
		    	        	    	    		// Nothing happens offline. Online, it marks the row
		    	        	    	    		// read locally, reports the id, refreshes the badge
		    	        	    	    		// and hides the button, but the list stays in
		    	        	    	    		// announcement mode until reloaded.
		    	        	    	    		if (app.isConnected()) {
		    	        	    	    				    	        	    	    		
		    	        	    	    			int n = app.announcements.length()-position-1;
		    	        	    	    			
		    	        	    	    			JSONArray item = app.announcements.getJSONArray(n);		    	        	    	    			 
		    	        	    	    			item.put(4, "t");
		    	        	    	    		     
		    	    	    	        	    	String id = item.getString(0);
		    	    	    	        				
		    	    	    	        			app.sendCommand("05 chat_read_msg_id=" + id);
		    	    	    	        			
		    	    	    	        			updateUnreadCount();                		    	        	    	    		         
		    	        	    	    			
		    	        	    	    			readBtn.setVisibility(View.GONE);
		    	        	    	    		}
		    	        						}
		    	                    	catch (Exception ex)
		    	    	    			{ ex.printStackTrace(); }
		    	                        }});
		    	    	    		}
		    	            	}
	    	            } catch (Exception ex)
	    	            { app.logError(ex); }
	    	            return v;    	            
	    		    }
	    		};
	    		
	    	}

	    	// The empty-list text depends on the mode: no messages in chat mode, no announcements
	    	// otherwise.
	    	if (adapter.isEmpty()) {	    		
	    		if (emptyMessageView!=null) emptyMessageView.setText(allRead ? getResources().getString(R.string.no_messages) : getResources().getString(R.string.no_announcements));
	    	} else {
	    		if (emptyMessageView!=null) emptyMessageView.setText("");
	    	}
	    	          
		    messageList.setAdapter(adapter);		    
		    // Enables the long-press reply menu handled by onContextItemSelected.
		    registerForContextMenu(messageList);	

			messageList.onRestoreInstanceState(savedState);
	    	
    	} catch (Exception ex)
    	{ ex.printStackTrace(); }
    	
    } 

	/**
	 * Uses the same path as the system back key: it closes the screen, tells the application the
	 * chat closed, and clears the badge to "0".
	 */
	public void backOnClick(View v)
	{
	    super.onBackPressed();	
	    app.onChatClosed();
	    if (app.mainActivity!=null) app.mainActivity.setChatBadge("0");
	}

	/**
	 * Forces announcement mode even when everything is read.
	 */
	public void buttonNewsMessageOnClick(View view) {   
		allRead = false;
    	loadMessages();
    }
    
	@Override
	public void onBackPressed() {	   		
		super.onBackPressed();
		app.onChatClosed();
		if (app.mainActivity!=null) app.mainActivity.setChatBadge("0");
    }  	
		
	/**
	 * Flips app.chatSoundEnabled, stores it under the pr_chat_sound preference with a synchronous
	 * commit, and updates the icon to match.
	 */
	public void muteOnClick(View v) {
	
		try {
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
			
			if (app.chatSoundEnabled) {
				app.chatSoundEnabled = false;			
				editor.putBoolean(getString(R.string.pr_chat_sound), app.chatSoundEnabled);
				editor.commit();				
			} else {
				app.chatSoundEnabled = true;			
				editor.putBoolean(getString(R.string.pr_chat_sound), app.chatSoundEnabled);
				editor.commit();
			}
			
		 	ImageView muteImageView = (ImageView)findViewById(R.id.chateMuteImageView);
		 	if (!app.chatSoundEnabled) muteImageView.setImageResource(R.drawable.no_sound);
		 	else muteImageView.setImageResource(R.drawable.sound);

		} catch (Exception e) { app.logError(e); }	
    }	   
		
	/**
	 * A lock message other than empty or "unlock" blocks sending and is shown instead. Offline, or
	 * for show_chat_tab values other than 1 and 2, the tap does nothing.
	 */
	public void buttonSendMessage(View v)
	{
		try {
			
			if (app.lockMessage.length()>0 && !app.lockMessage.equals("unlock")) {
				
				String title = getResources().getString(R.string.blocking);				    	
				app.showMessage(title, app.lockMessage, this);				
				
			} else {
			
				if (app.isConnected())
				{ 
					if (app.getIntSetting("show_chat_tab")==1) {
							
						EditText textMessage = (EditText)findViewById(R.id.textMessage);
						
						String txt = textMessage.getText().toString();
						// Empty input is ignored and nothing is sent.
						if (txt.length()==0) return;
					
						try {
						
						app.sendCommand("05 chat_driver=" + txt);
							
					    textMessage.setText("");
					    
					    // Hides the keyboard only if a view has focus to supply a window token.
					    View view = this.getCurrentFocus();
				        if (view != null) {  
				            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				        }				
						
						} catch (Exception ex)
						{ app.logError(ex); }
					} else if (app.getIntSetting("show_chat_tab")==2) {
						
						String title = getResources().getString(R.string.message);
						String message = getResources().getString(R.string.in_your_company_chat_to_read_only);
						
						app.showMessage(title, message, this);
					}
				}	
			}
		} catch (Exception ex)
		{ app.logError(ex); }
	}
	
	/**
	 * Recomputes allRead first, so switching to chat uses the current read marks rather than a
	 * stale value.
	 */
	public void buttonShowChatOnClick(View view) {
		
		updateUnreadCount();		
		if (allRead) loadMessages();
				
		else {			    	
			String title = getResources().getString(R.string.attention);
		   	String message = getResources().getString(R.string.read_all_posts);
				
		   	app.showMessage(title, message, this);		        
		}		
    }
	
	public void buttonRecordOnClick(View view) {
		
		try {		
			
		    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		 
		    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		    
		    // Request code 3000 is the one onActivityResult checks.
		    startActivityForResult(intent, 3000);
		
		} catch (Exception e) { app.logError(e); }
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 3000 && resultCode == RESULT_OK) {
			
			try {
			
				ArrayList serres = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first result is the recogniser's top candidate, and it replaces the input
				// text.
				speechResult = (String)serres.get(0);
						
				speechResult.toUpperCase().indexOf("AMAZON");

				messageInput.setText(speechResult);
			
			} catch (Exception e) { app.logError(e); }		
		}
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);

	    // Add reply item
	    menu.add(Menu.NONE, 123, Menu.NONE, getResources().getString(R.string.reply));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
	    // 123 is the id given to the reply item in onCreateContextMenu.
	    if (item.getItemId() == 123) {

	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

	    	try {

	    		// The sender of the row itself, in the chat list or the announcements.
	    		String poz = ((Map<String, String>) messageList.getItemAtPosition(info.position)).get("poz");

	    		EditText messageInput = (EditText)this.findViewById(R.id.textMessage);
	    		// Prefills the input with the row's poz followed by a colon and puts the cursor
	    		// after it, ready to type the reply.
	    		String text = poz + ":";
	    		messageInput.setText(text);
	    		messageInput.setSelection(text.length());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}	    	

	        // Returning true marks the menu item as handled.
	        return true;
	    } else if (item.getItemId() == Activity.RESULT_OK) {

	    	return true;
	    } else {

	    	return super.onContextItemSelected(item);
	    }
	}
}
