/*
 * Shows the chat for the current order, taken from app.clientChat rows whose field 3 matches the
 * id_order_tek setting, through a ChatClientAdapter. Each resume rebuilds the list. Unread rows
 * are marked locally by setting field 7 to "3", and their ids are reported in a single status
 * command. The send button posts typed or dictated text, and the reply menu prefills the input
 * from the chosen row.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatClientItem;
import unnamed.ChatClientAdapter;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class ChatClientActivity extends Activity {

	public final 	 String					placeholder = "";
	/**
	 * True between onPause and onResume, so it tells whether the screen is in the foreground.
	 */
	public boolean							 paused = false;
	
    public String speechResult = "";
    
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static ChatClientActivity instance;
			
	public TextView emptyMessageView;
	public ListView messageList;
	public EditText messageInput;
	public OsmandApplication app;
        
	public ChatClientActivity() {
		new Handler();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = ((OsmandApplication) getApplication());		

		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.chat_client_layout);  
		
		instance = this;

		try {
		    messageInput = (EditText) findViewById(R.id.textMessage);		 
		 	messageList = (ListView) findViewById(R.id.messagePredz);
		 	emptyMessageView = (TextView)findViewById(R.id.emptyMessage);			 	
		} catch (Exception e) { app.logError(e); }
    }

    @Override
    public void attachBaseContext(Context newBase) {
    	super.attachBaseContext(((OsmandApplication)newBase.getApplicationContext()).wrapContext(newBase));
    }
    
    /**
     * Rebuilds the rows for the current order, marks newly seen unread rows, and keeps the scroll
     * position across the adapter swap.
     */
    public void refreshChatList()
    {
    	try {
    		
    		Parcelable savedState = messageList.onSaveInstanceState();
    		
    		LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.LinearLayoutSendMessage);
            LinearLayout emptyLayout = (LinearLayout)findViewById(R.id.LinearLayoutShowChat);
            
    		buttonLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
    		
    		 List<ChatClientItem> data = new ArrayList<ChatClientItem>();
		      // The status payload always carries status 3; ids are added only when at least one
		      // row is newly marked.
		      JSONObject chat_client_driver_status = new JSONObject();		    
		      chat_client_driver_status.put("status", 3);
		      
		      String chat_client_driver_ids = "";
		      String id_order_tek = app.getSetting("id_order_tek");
			
		      for (int i=0; i<app.clientChat.length(); i++)
		      {
		          JSONArray item = app.clientChat.getJSONArray(i);
		        	
		          if (item.getString(3).equals(id_order_tek)) {
			          	
			          ChatClientItem itemDriver;
			          // A row counts as read only when field 5 is exactly "t".
			          boolean chat_d_read = item.getString(5).equals("t") ? true : false;
			          itemDriver = new ChatClientItem(item.getString(1), item.getString(7), item.getString(6), "", chat_d_read, "", "", item.getString(2));
			          data.add(itemDriver);
				
			          // The item above was already built, so it shows the old field 7. Setting "3"
			          // here keeps the next refresh from reporting the same id again. For example,
			          // ids 12 and 15 build ",12,15".
			          if (!chat_d_read && !item.getString(7).equals("3")) {			        			        	
			        	  item.put(7, "3");
			        	  chat_client_driver_ids += ","+item.getString(0);
			          }
		          }
		      }
			      
		      // Drops the leading comma, turning ",12,15" into "12,15", and sends only if some id
		      // remains.
		      if (chat_client_driver_ids.replaceFirst(",", "").trim().length()>0) {
			      chat_client_driver_status.put("ids", chat_client_driver_ids.replaceFirst(",", ""));
			      app.sendCommand("chat_client_driver_status="+chat_client_driver_status.toString());
		      }
		      
		      final ChatClientAdapter adapter = new ChatClientAdapter(this, data);	    	
		          
	    	  messageList.setAdapter(adapter);		    
			  registerForContextMenu(messageList);

	    	  // Clears the empty-list text only when rows exist; an empty list keeps whatever text
	    	  // the layout has.
	    	  if (!adapter.isEmpty()) {		    		
				  if (emptyMessageView!=null) emptyMessageView.setText("");
			  }
			  
			  messageList.onRestoreInstanceState(savedState);			    	
    	
    	} catch (Exception ex)
    	{ ex.printStackTrace(); }
    	  		  
    } 

	public void backOnClick(View v)
	{
	    // Goes straight to the superclass back handling, since this class does not override
	    // onBackPressed.
	    super.onBackPressed();
	}
		
	public void buttonSendMessage(View v)
	{
		try {
		
			// Offline or with empty input, nothing is sent and the text stays.
			if (app.isConnected())
			{
				
				EditText textMessage = (EditText)findViewById(R.id.textMessage);
				
				String txt = textMessage.getText().toString();
				if (txt.length()==0) return;
			
				try {
				
				app.sendCommand("05 chat_client_driver=" + txt);
					
			    textMessage.setText("");
			    
			    View view = this.getCurrentFocus();
		        if (view != null) {  
		            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		        } 
				
				} catch (Exception ex)
				{ app.logError(ex); }
			}		
		} catch (Exception ex)
		{ app.logError(ex); }
	}

	public void buttonRecordOnClick(View view) {
	
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	 
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    
	    // Request code 3000 is the one onActivityResult checks.
	    startActivityForResult(intent, 3000);
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 3000 && resultCode == RESULT_OK) {
			
			ArrayList serres = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The top recognition candidate replaces the input text.
			speechResult = (String)serres.get(0);
					
			speechResult.toUpperCase().indexOf("AMAZON");

			messageInput.setText(speechResult);			
		}
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();	
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		paused = false;
		
		// Refreshing on every resume shows new messages and reports them as seen whenever the
		// screen returns to the front.
		refreshChatList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if (item.getItemId() == 123) {
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        
	        try {
	    		// Reads clientChat with the same order id filter as refreshChatList, so the
	    		// position matches the shown list.
	    		JSONArray itemArr = null;
	    		String id_order_tek = app.getSetting("id_order_tek");
	    		// n counts only matching rows, so the position indexes the filtered list. For
	    		// example, with order ids A, B, A and current order A, position 1 picks the third
	    		// row.
	    		for (int i = 0, n = -1; i < app.clientChat.length() && itemArr == null; i++) {
	    			JSONArray candidate = app.clientChat.getJSONArray(i);
	    			if (candidate.getString(3).equals(id_order_tek) && ++n == info.position) itemArr = candidate;
	    		}
	    		// If no row matches, the input is left unchanged but the item is still reported as
	    		// handled.
	    		if (itemArr == null) return true;
	    		String poz = itemArr.getString(2).toString();
	    		
	    		EditText messageInput = (EditText)this.findViewById(R.id.textMessage);
	    		// Prefills the row's field 2 followed by a colon as the start of a reply.
	    		String text = poz + ":";
	    		messageInput.setText(text);
	    		
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}	        
	        
	        return true;
	    } else if (item.getItemId() == -1) {
	    	return true;
	    } else {
	        return super.onContextItemSelected(item);
	    }
	}
}
