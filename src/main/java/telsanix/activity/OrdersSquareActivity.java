/*
 * Shows the orders of the square named by app.selectedSquare as a filterable list and lets the
 * driver act on one order through a popup action menu or a context menu, or play its audio clip in
 * a bottom popup. Raw orders live in the shared array app.squareOrders, one String[] per order.
 * showOrders filters those rows through fillOrderMap into orderRows, which backs a SimpleAdapter,
 * and every menu action reads its order from orderRows by list position. fetchOrders posts to the
 * server and decodes a Base64 JSON reply; refreshOrders and updateOrders replace app.squareOrders
 * and redraw only when the row count or one of the first seven columns differs. A Timer can run an
 * OrdersRefreshTask every ten seconds, and the player, popup and progress runnable share fields,
 * so onDestroy cancels the timer, removes the runnable and releases the player.
 */
package telsanix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import unnamed.NameValuePair;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.PassBottomDialogFragment;
import unnamed.OrdersRefreshTask;
import unnamed.OrderMenuListener;
import unnamed.ActionMenu2;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Activity whose current object is stored in the static instance field and in app.currentActivity
 * during onCreate; the item-click menu passes instance to ActionMenu2.
 */
public class OrdersSquareActivity extends AppCompatActivity {
	
	/**
	 * Rebuilt on every item click under a new dialogId; onCreateDialog hands out its dialog only
	 * for that id.
	 */
	public ActionMenu2 contextMenu=null;
	public ListView listView;
	

	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread;
	 * refreshOrders and the startup thread use it to redraw the list, and progressUpdater reposts
	 * itself through it.
	 */
	public Handler handler = new Handler(); 

    public SimpleAdapter adapter;
    /**
     * One map per order that passed the current filter, in adapter order, so a list position
     * indexes this list and not app.squareOrders; showOrders replaces it on each redraw.
     */
    public ArrayList<HashMap<String, String>> orderRows;
    public SharedPreferences prefs; 

    public OsmandApplication app;
	public static OrdersSquareActivity instance;


	

	/**
	 * List position of the last order acted on from the context menu; -1 until the first such
	 * action.
	 */
	public int selectedPosition=-1;
	/**
	 * Last prefix passed to showOrders, kept so refresh redraws reuse the driver's chosen filter;
	 * the empty string means no filter.
	 */
	public String currentFilter="";	
	
    public OnClickListener orderFilterListener, squareFilterListener;
    
    public Timer refreshTimer;
    public TimerTask refreshTask;

    public TextView emptyView;
    
    /**
     * Setting read once in onCreate: 0 shows the distance column at the list font size, any other
     * value hides it in every row.
     */
    public int hidePodacha;
    
    /**
     * Copy of app.selectedSquare: shown in the header, appended to both back commands, and when it
     * equals "Мост" showOrders uses the mostitem row layout.
     */
    public String headerTitle;
    
    /**
     * Starts at 1000 and is incremented before each action menu is shown, so showDialog gets an id
     * it has not cached yet and calls onCreateDialog for the new menu instead of reusing an old
     * dialog.
     */
    public int dialogId=1000;
    
    /**
     * Text size in sp as stored in preferences, default "22"; it is parsed with Float.parseFloat
     * wherever it is used.
     */
    public String fontSize;
	public PassBottomDialogFragment passBottomDialog;
  
    
    /**
     * Passes price, order id and company to the fragment under the keys "price", "id_order" and
     * "firmaOrder" and shows it with a fixed tag; reached from the 130 context action.
     */
    public final void showPassBottomDialog(String price, String id_order, String firma) {
		passBottomDialog = new PassBottomDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("price", price);
		bundle.putString("id_order", id_order);
		bundle.putString("firmaOrder", firma);
		passBottomDialog.setArguments(bundle);
		passBottomDialog.show(getSupportFragmentManager(), "requestPassBottomDialogFragment");
	}
    
	/**
	 * Back button in the header: when online it reports "press_back_square_up:" plus the square
	 * title before leaving the screen.
	 */
	public void backOnClick(View v)
	{   
		if(app.isOnline()){
			// For example, with headerTitle "North" the command is "press_back_square_up:North".
			app.sendCommand("press_back_square_up:" + headerTitle);
		}
		getOnBackPressedDispatcher().onBackPressed();
		finish();

	}


	/**
	 * System back: when online it sends "press_back_square_bottom:" plus the title, so this path
	 * and backOnClick send different commands.
	 */
	@Override	  

	public void onBackPressed() {

    	if(app.isOnline()){

    	app.sendCommand("press_back_square_bottom:" + headerTitle);

        }
        
		getOnBackPressedDispatcher().onBackPressed();
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A failure in this block is only logged, and the code after it still runs; the filter
        // set-up below looks views up again by itself.
        try{
		// The no-title feature has to be requested before setContentView, otherwise the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.predzakazlayout);
		
		this.app = (OsmandApplication)getApplication();
        
        OrdersSquareActivity.instance = this;
        
        app.currentActivity = this;
        
        new HashMap<String, String>();
        
        // Must be set before any showOrders call, since showOrders compares headerTitle with
        // "Мост".
        headerTitle=app.selectedSquare;
        
        
		
		

           	emptyView = (TextView) findViewById(R.id.emptyPredz);
           	listView = (ListView) findViewById(R.id.listPredz);

           	// setElevation exists from API 21; 8dp is converted to pixels for this screen and
           	// truncated to int.
           	if (Build.VERSION.SDK_INT >= 21) {
    		    float elevation = 8f;
    		    listView.setElevation((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elevation, getResources().getDisplayMetrics()));
    		}

           	hidePodacha=app.getIntSetting("hide_podacha_po_pryamoj");
            
          
               LinearLayout headerLayout = (LinearLayout)findViewById(R.id.headerLayout);
  		     headerLayout.setVisibility(View.VISIBLE);      
  		     TextView headerText = (TextView)findViewById(R.id.headerTextView);
  		     headerText.setText(headerTitle);
                  
            }catch(Exception e){
   			 app.logError(e);
   		 }
		

        prefs=PreferenceManager.getDefaultSharedPreferences(this); 
        
        fontSize=prefs.getString(getString(R.string.pref_fontSizeOrderList), "22");
        
        // Maps radio01, radio11, radio12 and radio13 to "", "Заказы", "Заявки" and "Общие", which
        // showOrders looks for in column 19; any other view id returns without a redraw.
        squareFilterListener = new OnClickListener() {
            public void onClick(View v) {
              // Перерисовать список заказов с учетом того, какой фильтр выбран
            	String filterName="";
              switch(v.getId()) {
                case R.id.radio01:
                	filterName="";
                   break;
                case R.id.radio11:
                	filterName="Заказы";
                   break;
                case R.id.radio12:
                	filterName="Заявки";
                   break;
                case R.id.radio13:
                	filterName="Общие";
                   break;                   
                default:
                   return;
                }
              showOrders(filterName);
            }
          };
        // radio1 shows all orders, radio2 passes the localized current label, and radio3 passes
        // the pre_order label plus a trailing space, the exact text showOrders searches for in
        // column 3 and that triggers sorting.
        orderFilterListener = new OnClickListener() {
            public void onClick(View v) {
              // Перерисовать список заказов с учетом того, какой фильтр выбран
             	String filterName="";
             	
          		String current=app.getStr(R.string.current);
        		String pre_order=app.getStr(R.string.pre_order); 
              switch(v.getId()) {
                case R.id.radio1:
                	filterName="";
                   break;
                case R.id.radio2:
                	filterName=current;
                   break;
                case R.id.radio3:
                	filterName=pre_order+" ";
                   break;
                default:
                   return;
                }
              showOrders(filterName);
            }
          };
		// A preference of "22" gives 22f, applied in sp to the filter buttons below.
		float fontSizeF=Float.parseFloat(fontSize);
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
        rg.setVisibility(View.VISIBLE);
        
        
	    RadioButton rb1 = (RadioButton) findViewById(R.id.radio1);
	    // radio1 starts checked because the first draw below uses the empty filter.
	    rb1.setChecked(true);
	    rb1.setOnClickListener(orderFilterListener);
	    
	    RadioButton rb2 = (RadioButton) findViewById(R.id.radio2);
	    rb2.setOnClickListener(orderFilterListener);
	
	    RadioButton rb3 = (RadioButton) findViewById(R.id.radio3);
	    rb3.setOnClickListener(orderFilterListener); 
	    
	    RadioButton rb11 = (RadioButton) findViewById(R.id.radio11);
	    rb11.setOnClickListener(squareFilterListener);
		
	    RadioButton rb12 = (RadioButton) findViewById(R.id.radio12);
	    rb12.setOnClickListener(squareFilterListener);
		    
	    RadioButton rb13 = (RadioButton) findViewById(R.id.radio13);
	    rb13.setOnClickListener(squareFilterListener);
	    
	    
	    RadioButton rb01 = (RadioButton) findViewById(R.id.radio01);
		
	    rb01.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
	    rb11.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
	    rb12.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
	    
	    rb1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
	    rb2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
	    rb3.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
	    
	    rb01.setOnClickListener(squareFilterListener);
        

        		
			// The worker thread only posts to handler, so the first showOrders("") runs on the
			// main thread once onCreate has returned and the message queue reaches it.
			Thread thread=new Thread(new Runnable() {

				
			  	public void run() {

	        			try {

	        				handler.post(new Runnable(){
		        					@Override
		        					public void run() {
		        						showOrders("");
		        						return;

		        					}
	        					});
	        				
	        			} catch (Exception e) {

	        				app.logError(e);
	        			}

			  	}
			  });
			
			thread.start();

		// Periodic refresh runs only when the setting equals 1; any earlier task and timer are
		// cancelled first so at most one timer from this activity is active.
		if(app.getIntSetting("refresh_order_in_square")==1) {

			try{  

				if (refreshTask != null)
					refreshTask.cancel();
				
		  		if(refreshTimer!=null)
		  			refreshTimer.cancel();
				
				refreshTimer = new Timer();
				refreshTask = new OrdersRefreshTask(this);
				// First run after 10 s, then every 10 s (10*1000 ms); Timer runs its tasks on its
				// own background thread, not the main thread.
				refreshTimer.schedule(refreshTask, 10*1000, 10*1000);
				
			}catch(Exception e){
	  			app.logError(e);	  			
	  		}
		}
		
    }

      
      @Override
      public void onDestroy(){
    	  // Cancelling the task and timer stops refreshes after the screen is gone, removing
    	  // progressUpdater ends its 100 ms repost loop, and releasing the player frees the media
    	  // resources.
    	  super.onDestroy();                  

    	    // Стопим таймер
    	      if (refreshTask!=null) {
    	    	  refreshTask.cancel();
    	      }
    	      if (refreshTimer!=null){
    	    	  refreshTimer.cancel();
    	      }
    	    handler.removeCallbacks(progressUpdater);
    	    if (player != null) {
    	    	player.release();
    	    }
    	 
      }	
        @Override
        public void onPause() {

            super.onPause();
        }
        @Override
        public void onResume() {
            super.onResume();
            
        }
       /**
         * Called when the seek bar progress is changed
         */
        public void onSeekBarProgress(SeekBar seekBar, int progress,
                        boolean fromUser) {
                // Only seeks when the change comes from the user; progressUpdater's own
                // setProgress calls arrive with fromUser false, so they do not feed back into
                // seekTo.
                if (fromUser)
                        player.seekTo(progress);
        }
   
        public SeekBar seekBar;
        public TextView urlTextView;
    	public PopupWindow pw;
        /**
         * Created on the first listen action and reused for later ones; the popup, the seek bar
         * and the scroll listener all act on this one object.
         */
        public MediaPlayer player;
      
      
        /* Updates the seek bar with the current playback position */
        public Runnable progressUpdater = new Runnable() {

                // Every 100 ms moves the seek bar to the playback position while the player is
                // playing, and reposts itself whether or not it is playing; an exception before
                // postDelayed ends the loop.
                public void run() {

                try{                    

                	if (player!= null && player.isPlaying() && seekBar!=null) {
                        int currentPosition = player.getCurrentPosition(); 
                        
                        seekBar.setProgress(currentPosition);	
                    }

                

                handler.postDelayed(this, 100);
                }catch(Exception e){
       			 app.logError(e);
       		 }
                
                
                
                }

        };
        
    
    

  
      /**
       * Copies row i of app.squareOrders into map under named keys and appends it to orderRows;
       * columns 0 to 13 are read unconditionally, later columns only when the row is long enough.
       * Colours are stored as hex digits without '#', which getView prepends. An exception is
       * printed and the row is not added, since the add comes last.
       */
      public void fillOrderMap(int i, HashMap<String, String> map){
      	  try{
           	            
            	map.put("tarif", app.squareOrders[i][13]);            	
            	map.put("time_podachi", app.squareOrders[i][1]);
            	// Removes the text "null" wherever it appears, so "null" becomes "" and "2.5null"
            	// becomes "2.5".
            	map.put("distance", app.squareOrders[i][2].replace("null", ""));
            	map.put("info", app.formatInfo(app.squareOrders[i][3]).trim());            	
            	
            	map.put("reiting", app.squareOrders[i][4]);            	
            	map.put("id_order", app.squareOrders[i][0]);
            	String id_order=app.squareOrders[i][0];
            	map.put("firmaOrder", app.squareOrders[i][5]);            	

            	map.put("color_fon1", app.squareOrders[i][6]);
            	map.put("color_text1", app.squareOrders[i][7]);
            	map.put("color_fon2", app.squareOrders[i][8]);
            	map.put("color_text2", app.squareOrders[i][9]);
            	map.put("bukva", app.squareOrders[i][10]);
            	// Column 14 holds the map point that the 110 and 2 actions read; shorter rows
            	// leave "point" unset.
            	if(app.squareOrders[i].length>14)
            		map.put("point", app.squareOrders[i][14]);           	
            	
            	
            	// Sum of the lengths of the distance, tarif and rating columns; for "3.2", "T 150"
            	// and "" it stores "8".
            	map.put("len", String.valueOf(app.squareOrders[i][2].length()+app.squareOrders[i][13].length()+
            			app.squareOrders[i][4].length()));
            	
            	// A blank letter colour defaults to FFFF00 and a blank letter background to
            	// 000000, so Color.parseColor in getView always gets six hex digits.
            	if(app.squareOrders[i][11].trim().length()==0){

                	map.put("bukva_cvet", "FFFF00");
            	}else
            	map.put("bukva_cvet", app.squareOrders[i][11]);


            	if(app.squareOrders[i][12].trim().length()==0){

                	map.put("bukva_fon", "000000");
            	}else
            	map.put("bukva_fon", app.squareOrders[i][12]);            	
             	
             	/* Поле "Списание" */
             	if(app.squareOrders[i].length>15){
             		map.put("spisanie", app.squareOrders[i][15]); 
             	}
             	if(app.squareOrders[i].length>16){
             		if(app.squareOrders[i][16].trim().length()==0){

                    	map.put("spisanie_cvet", "FFFF00");
                	}else
                		map.put("spisanie_cvet", app.squareOrders[i][16]);
             	}
             	
             	// With 19 or more columns a whitespace-only column 17 counts as blank; with
             	// exactly 18 columns only an empty string gets the 000000 default.
             	if(app.squareOrders[i].length>18 && app.squareOrders[i][17].trim().length()==0){

                    	map.put("spisanie_fon", "000000");
             	}else
                		if(app.squareOrders[i].length>17)
                    	map.put("spisanie_fon", app.squareOrders[i][17].equals("")?"000000":app.squareOrders[i][17]);

             	if(app.squareOrders[i].length>18){

                	// Size defaults to "20" when column 18 is empty.
                	map.put("spisanie_size", app.squareOrders[i][18].equals("")?"20":app.squareOrders[i][18]);
             	}

              	if(app.squareOrders[i].length>19){
            	map.put("two_string", app.formatInfo(app.squareOrders[i][19]).trim());
            	
            	// Any row whose column 19 contains "Мост" hides radioGroup and shows
            	// radioGroupMost; this runs per row during a redraw, and no code here switches the
            	// groups back.
            	if(app.squareOrders[i][19]!=null && app.squareOrders[i][19].contains("Мост")){
            		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
            		rg.setVisibility(View.GONE);
            		rg = (RadioGroup) findViewById(R.id.radioGroupMost);
            		rg.setVisibility(View.VISIBLE);            		
            	}
              	}

             	// Default comment colour comes from column 19: "Заказ по системе Мост" gives
             	// fe852c, "Общие заказы по системе Мост" gives 6ad1fe, anything else 00FF00; a
             	// non-empty column 20 overrides it.
             	if(app.squareOrders[i].length>20){
             		String color="00FF00";
             		
             	if(app.squareOrders[i][19].contains("Заказ по системе Мост")){
             		
             		color="fe852c";             		
             	}else if(app.squareOrders[i][19].contains("Общие заказы по системе Мост")){
             		
             		color="6ad1fe";
             	}

                	map.put("comment_cvet", app.squareOrders[i][20].equals("")?color:app.squareOrders[i][20]);
             	}             	
             	
             	if(app.squareOrders[i].length>21){
             		String color="000000";              	

                	// Comment background defaults to 000000 when column 21 is empty.
                	map.put("comment_fon", app.squareOrders[i][21].equals("")?color:app.squareOrders[i][21]);
             	}     
   
             	
             	if(app.squareOrders[i].length>22){

                	map.put("comment_size", app.squareOrders[i][22].equals("")?"20":app.squareOrders[i][22]);
             	}             	

             	if(app.squareOrders[i].length>23){

                	map.put("url", app.squareOrders[i][23]);
             	}            	
             	
             	if(app.squareOrders[i].length>24){

                	map.put("price", app.squareOrders[i][24]);
             	}
             	if(app.squareOrders[i].length>25){

                	map.put("show_menu_stoimost", app.squareOrders[i][25]);
             	}
             	
             	if(app.squareOrders[i].length>26){

                	map.put("car_opt", app.squareOrders[i][26]);
             	}

             	// When column 27 is non-empty and not "null", info is rebuilt from column 27, "&"
             	// and column 3, replacing the value set above.
             	if(app.squareOrders[i].length>27 && app.squareOrders[i][27].length()>0 && !app.squareOrders[i][27].equals("null")){

                	map.put("new_js", app.squareOrders[i][27]);
                	map.put("info", app.formatInfo(app.squareOrders[i][27]+"&"+app.squareOrders[i][3]).trim());
             	}             	

             	// Added last so a row that throws part-way is left out of the list entirely.
             	orderRows.add(map);

      	  }catch(Exception e){
      		  e.printStackTrace();
      	  }
      }
      
      
  /**
   * Posts the square and coordinates with the driver's identity to getOrders_with_birga2.php on
   * app.getServerHost() and returns the reply as a JSONArray. raion, coord, phone and firma are
   * URL-encoded as UTF-8 before being added; REMOTE_ADDR, DB_PORT and DBNAME go as they are. It
   * returns null for "connectionerror", "nothing", the other fixed reply, "error" or any
   * exception, so callers treat null as no change.
   */
  public JSONArray fetchOrders(String raion, String coord){
      	JSONArray ja=null;
      	
  		
      	 try{
      		ArrayList<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();

            nameValuePairs.add(new NameValuePair("REMOTE_ADDR",
            		app.remoteAddr));
            
            nameValuePairs.add(new NameValuePair("DB_PORT",
            		String.valueOf(app.dbPort)));
            
    		nameValuePairs.add(new NameValuePair("raion",URLEncoder.encode(raion,"UTF-8"))); 
    		nameValuePairs.add(new NameValuePair("coord",URLEncoder.encode(coord,"UTF-8"))); 
    		nameValuePairs.add(new NameValuePair("phone",URLEncoder.encode(app.phone,"UTF-8"))); 
    		
    		nameValuePairs.add(new NameValuePair("firma",URLEncoder.encode(app.firma,"UTF-8"))); 
    		
    		nameValuePairs.add(new NameValuePair("DBNAME",
    				app.dbName));  
    		
			String result=
			app.postRequest("http://"+app.getServerHost()+"/driverService2/getOrders_with_birga2.php", nameValuePairs);
      	   
      	   // These replies leave ja null; callers then skip the update and the list keeps its
      	   // current rows.
      	   if(result.equals("connectionerror")){

      	    }
      	   else if(result.equals("nothing") || result.equals("w89=")){

      	    }else if(result.equals("error")){

      	    }
      	   else {
      		   // Any other reply is taken as Base64 text of a UTF-8 JSON array; a decode or parse
      		   // failure is logged and null returned.
      		   byte[] data2 = Base64.decode(result, Base64.DEFAULT);
   			   String resultString = new String(data2, "UTF-8");
      		 
      		   
      		   ja=new JSONArray(resultString);   		  
      	   }
      	 
      	   
           }catch(Exception e){
   			 app.logError(e);
   		 }
             return ja;
      }
  
	
	/**
	 * Builds the bottom audio popup for the order at list position currentPosition and starts the
	 * seek-bar loop. It is called from onPrepared, so the player is prepared and already playing,
	 * which is why callers pass the pause label as text_str.
	 */
	public void showPlayerPopup(String text_str, final int currentPosition){
		try{
	    	LayoutInflater li = getLayoutInflater();
	    	View promptsView = li.inflate(R.layout.popup, null);
	    			
	    			// initSeekBar reads player.getDuration, so the player must be non-null and
	    			// prepared before this call.
	    			initSeekBar(promptsView);
	    			final TextView textViewBeru = (TextView)promptsView.findViewById(R.id.textViewBeru);

	    			urlTextView = (TextView)promptsView.findViewById(R.id.url);
	        		
	        		final TextView closeTextView = (TextView)promptsView.findViewById(R.id.TextViewClose);
	        		
	        	
	        		
	        		urlTextView.setMovementMethod(LinkMovementMethod.getInstance());    		
	        		urlTextView.setText(text_str);
	        		urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);	        		

	    			
	        		// Full width, content height, and not focusable, so the list behind it keeps
	        		// key input.
	        		pw = new PopupWindow(promptsView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
	    			
	        		pw.showAtLocation(promptsView, Gravity.BOTTOM, 0, 0);
	    			
	    			pw.setTouchable(true);
	    			pw.setOutsideTouchable(true);	    			
	    		
	    			new Handler();
	    			 
	    		
	    			// Close resets the player to its idle state, so the next listen action has to
	    			// set a new data source, then dismisses the popup.
	    			closeTextView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								if (player != null){

									player.reset();
								}
								
							}catch(Exception e){
					   			 app.logError(e);			   		 
					   		 }
							if (pw != null)
								pw.dismiss();
							
						}
					});
	    			
	    			// Take stops and resets playback, then takes the order at the list position
	    			// captured when the popup opened; takeOrder finishes the activity when the
	    			// command is sent.
	    			textViewBeru.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							if (player != null){
								player.stop();
								player.reset();
							}
	    					takeOrder(currentPosition);
							
						}
					});
	    			
	    			
	    			// The label's current text decides the state: the play label means paused, so
	    			// a tap shows the pause label with the bars icon and starts playback;
	    			// otherwise it shows the play label with the arrows icon and pauses.
	    			urlTextView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (urlTextView.getText().toString().equals(getString(R.string.play_str))){
								
								urlTextView.setText(getString(R.string.pause_str));
								
								
			     				// display an image
					      		 Drawable[] drawables	 = urlTextView.getCompoundDrawables();

					      		 Drawable defD = drawables[0];

					      		 Drawable image = getResources().getDrawable(R.drawable.bars);
					      		
					      		 // The new icon copies the bounds of the current left drawable, so
					      		 // the layout must give this view a left compound drawable.
					      		 image.setBounds(defD.getBounds());

					      		 urlTextView.setCompoundDrawables(image, null, null, null);
								try {
									player.start();
								} catch (IllegalStateException e) {
									app.logError(e);
								}
								
							   

						}else{
							urlTextView.setText(getString(R.string.play_str));
							
				      		 Drawable[] drawables	 = urlTextView.getCompoundDrawables();

				      		 Drawable defD = drawables[0];

				      		 Drawable image = getResources().getDrawable(R.drawable.arrows);
				      		
				      		 image.setBounds(defD.getBounds());

				      		 urlTextView.setCompoundDrawables(image, null, null, null);
		    				
							try {
								player.pause();
							} catch (IllegalStateException e) {
								// a player that the take button reset can't pause
								app.logError(e);
							}
							

						}
						}
					});
	    			

	                
	    			// Starts the 100 ms seek-bar loop; it keeps running until onDestroy removes
	    			// it.
	    			handler.postDelayed(progressUpdater, 100);
			
		}catch(Exception e){
			 app.logError(e);
			
		}
		
	}
      
      /**
       * Replaces app.squareOrders with rows parsed from ja and redraws with the current filter,
       * but only when there were no rows before, the count differs, or one of the first seven
       * columns of some row differs. For example, if only a colour column changes and the count
       * stays the same, nothing is replaced or redrawn. It calls showOrders directly, so it must
       * run on the main thread; a null ja does nothing.
       */
      public synchronized void updateOrders(JSONArray ja){
    	  try{
    		  if(ja!=null){

    		  
	    		  String[][] buf2=app.parseOrders(ja);
	    		  
	    		  
	    		  if(app.squareOrders == null || buf2.length != app.squareOrders.length){
	    			  
	    			  	app.squareOrders=buf2;
	    			  	showOrders(currentFilter);	    		 
	    				

	
	    			  
	  			}else {
		  			 // The labelled break stops both loops at the first differing cell, so one
		  			 // change causes exactly one replacement and redraw.
		  			 loop1: 		  			  			  
			    		for(int i=0; i<ja.length(); i++)
			    		 for (int j=0; j< 7; j++ ) {	
			    			 		    			 
			    			 if(!buf2[i][j].equals(app.squareOrders[i][j])){ 
			    					
			    				 app.squareOrders=buf2;
			    				 showOrders(currentFilter);
			    				 break loop1;			    			
			    			 }
			    		 }
		    		 }
    		  }
    		  
	  	  }catch(Exception e){
				 app.logError(e);
				
	  	  } 
      }


	/**
	 * The app field is only set in onCreate, later than this call, so the application is taken
	 * from the incoming context, whose wrapped form becomes the activity's base context.
	 */
	public void attachBaseContext(Context ct) {
		OsmandApplication app = (OsmandApplication) ct.getApplicationContext();
		super.attachBaseContext(app.wrapContext(ct));
	}
  /**
   * Rebuilds orderRows from app.squareOrders using prefix as the filter and replaces the list
   * adapter and listeners, keeping the scroll position. When app.squareOrders is null only
   * currentFilter changes. Rows with 13 or fewer columns are skipped because fillOrderMap reads
   * column 13. Any exception is logged and the old adapter stays in place.
   */
  public void showOrders(String prefix) {
	
	  try{
	  
      currentFilter=prefix;
      // Saved before the adapter is replaced and restored at the end, so a timed redraw does not
      // jump the list back to the top.
      Parcelable state = listView.onSaveInstanceState();
      
      if (app.squareOrders != null) {
          
          orderRows = new ArrayList<HashMap<String,String>>();
          

          
          int countorder = app.squareOrders.length;
          

          String pre_order=app.getStr(R.string.pre_order); 
            
          for (int i=0; i<countorder; i++ ){
        
        	  String current=app.getStr(R.string.current);
     		
              // The empty prefix keeps every row; the current label keeps rows whose column 3
              // lacks the pre_order label plus a space, the pre_order prefix keeps those that
              // contain it, and the three literal prefixes need a column 19 containing "Заказ",
              // "Заявка" or "Общие".
              if (app.squareOrders[i].length>13){

                  HashMap<String, String> map = new HashMap<String, String>();
                  // Фильтруем по текущим, предварительным, заказам, заявкам или общим
                  if(prefix.equals("") ||
                		  (prefix.equals(current) && !app.squareOrders[i][3].contains(pre_order+" ")) || 
                		  (prefix.equals(pre_order+" ") && app.squareOrders[i][3].contains(pre_order+" ")) ||
                		  (prefix.equals("Заказы") && app.squareOrders[i].length > 19 && app.squareOrders[i][19].contains("Заказ")) ||
                		  (prefix.equals("Заявки") && app.squareOrders[i].length > 19 && app.squareOrders[i][19].contains("Заявка")) ||
                		  (prefix.equals("Общие") && app.squareOrders[i].length > 19 && app.squareOrders[i][19].contains("Общие"))
                		  
                		  )
                  {
                	  fillOrderMap( i, map);

                  }
              }
      		  

          }
          // Only the pre-order view is sorted, through app.sortOrders; other filters keep the
          // server's order.
          if(prefix.equals(pre_order+" ")){

              app.sortOrders(orderRows);                   

         }
          
          // массив имен атрибутов, из которых будут читаться данные
          String[] from = { "tarif", "distance", "info", "reiting", "two_string", "spisanie" };
          // массив ID View-компонентов, в которые будут вставлять данные
          int[] to = { R.id.hystorytext1, R.id.hystorytext3, R.id.hystorytext5, R.id.hystorytext2, R.id.hystorytext6, R.id.hystorytext7};

          int listitemlayout=R.layout.ordersitem;
          
          
        	  
          if(headerTitle.equals("Мост")) {
        	  listitemlayout=R.layout.mostitem;
          }

          
          // создаем адаптер
          adapter = new SimpleAdapter(this, orderRows, listitemlayout, from, to) {
              
              // Lets SimpleAdapter bind the text, then renders info and rating as HTML, sets
              // colours and sizes from the row's map and hides the optional views when their
              // values are blank. Each section has its own try, so a bad colour in one part is
              // logged without stopping the styling of the next.
              public View getView(int position, View convertView,  ViewGroup parent) {  
            	  
                  View view = super.getView(position, convertView, parent);  
                   try{                       
                      
                   float fontSizeF=Float.parseFloat(fontSize);
                      
                   	TextView extra = (TextView) view.findViewById(R.id.hystorytext5);
      				extra.setText(OsmandApplication.formatHtml(orderRows.get(position).get("info")));
      				
      				TextView tarifet = (TextView) view.findViewById(R.id.hystorytext1);
      				
      				TextView distancet = (TextView) view.findViewById(R.id.hystorytext3);
      				tarifet.setTextColor(Color.parseColor("#"+
      	    	                orderRows.get(position).get("bukva_cvet")));   
      				tarifet.setBackgroundColor(Color.parseColor("#"+
      	    	                orderRows.get(position).get("bukva_fon")));  
      				
      				tarifet.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
      				
      				TextView ratingView = (TextView) view.findViewById(R.id.hystorytext2);
      				
      				ratingView.setBackgroundColor(Color.parseColor("#000000"));  
      				
      				ratingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
                 	

      				
          				// A blank rating hides its view and gives the tarif view weight 1 and the
          				// distance view weight 2.
          				String ratingText=orderRows.get(position).get("reiting").trim();
          				
          				if(ratingText.length()>0)
          				ratingView.setText(OsmandApplication.formatHtml(ratingText));
          				else{
    
          					ratingView.setVisibility(View.GONE);
          						TableLayout.LayoutParams tl = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
          								LayoutParams.WRAP_CONTENT, 1f); 
          						tarifet.setLayoutParams(tl); 
          						TableLayout.LayoutParams tl1 = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
          								LayoutParams.WRAP_CONTENT, 2f);
          						distancet.setLayoutParams(tl1); 
          					}

          				if(hidePodacha==0)
      				distancet.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
          				else
          					distancet.setVisibility(View.GONE);
                      

          				// Holds the info text, not the distance; a row whose info contains the
          				// pre_order label plus a space gets a #337733 background on both the info
          				// and distance views, other rows a transparent one.
          				String distance=orderRows.get(position).get("info");

          				if(distance!=null&&distance.length()>0){

                   			extra.setVisibility(View.VISIBLE);

          					int locColor=Color.parseColor("#00000000");
          					
          					if(distance.contains(pre_order+" ")){
          						
          						extra.setBackgroundColor(Color.parseColor("#337733")); 
          						locColor=Color.parseColor("#337733");
          					}
          					else
          					{         			 
          						extra.setBackgroundColor(Color.parseColor("#00000000"));
          						locColor=Color.parseColor("#00000000");
          					}
          						
          					
  				          	  
          					distancet.setBackgroundColor(locColor);
          					
          					extra.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
          					
                   		}
                     
                   		else{

                   			extra.setVisibility(View.GONE);
                   		}
          				
          				try{
          					TextView two_stringtv = (TextView) view.findViewById(R.id.hystorytext6);
          	            	String two_string=orderRows.get(position).get("two_string");
          					
              					// The second line is shown only when its view exists and the text
              					// is non-empty and not "null"; it uses comment_cvet and
              					// comment_fon.
              					if(two_stringtv!=null && two_string!=null && two_string.length()>0 && !two_string.equals("null") ){
              						two_stringtv.setVisibility(View.VISIBLE);
              						
              						two_stringtv.setTextColor(Color.parseColor("#"+
      	    	    	    	                orderRows.get(position).get("comment_cvet")));
              						two_stringtv.setBackgroundColor(Color.parseColor("#"+
                  	    	                orderRows.get(position).get("comment_fon")));
              						
              						two_stringtv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);

              					}else{

              						two_stringtv.setVisibility(View.GONE);
              				}   				
          					
             	   }catch(Exception e){
         			 app.logError(e);
         		 }
         		 
         		 /* Поле "Списание" */
             	 try{
             		 
 					TextView spisanie = (TextView) view.findViewById(R.id.hystorytext7);
 	            	String spisanie_str=orderRows.get(position).get("spisanie");
 					
 					
     				// The spisanie view is shown only for a non-empty value, coloured from
     				// spisanie_cvet and spisanie_fon.
     				if(spisanie_str!=null && spisanie_str.length()>0){
     						
     					
     					spisanie.setVisibility(View.VISIBLE);
     						
     					spisanie.setTextColor(Color.parseColor("#"+
                  	                orderRows.get(position).get("spisanie_cvet")));
     					spisanie.setBackgroundColor(Color.parseColor("#"+
               	                orderRows.get(position).get("spisanie_fon")));
     					spisanie.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeF);
     						
 						}else{
     					
 						spisanie.setVisibility(View.GONE);
 						}				
     					
     				}catch(Exception e){
     			  			 app.logError(e);
     			  		}

     		   }catch(Exception e){
     			 app.logError(e);
            		} 
   		 
   	             return view;  
   	         }  
          };

          // AbsListView calls onScroll when this listener is set as well as on scrolling, so every
          // redraw and every scroll resets the player and closes the audio popup.
          listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				try{
				    if (player!= null ){
						player.reset();

				    }
				}catch(Exception e){
		  			 app.logError(e);			  		 
		  		 }
				// Dismissal is posted rather than done inside the scroll callback.
				handler.post(new Runnable()
				{

					@Override
					public void run() {
						if (pw != null)
							pw.dismiss();
						
					}

				});
				
				
			}
		});
          
          
          
          int currentPosition = listView.getSelectedItemPosition();

          System.out.println("currentPosition="+currentPosition);
          
          // Устанавливаем обработчик нажатий на списке заказов -->
          // --------------------------------------------------
          listView.setOnItemClickListener(new OnItemClickListener() {


          	@Override

              public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

          		TextView extra = (TextView) v.findViewById(R.id.hystorytext5);
          		
          		try{
          		  
                  Resources resources = getResources();

          		contextMenu = new ActionMenu2(instance, ++dialogId);

                  int idResource;
          		
                  String  getcurrent=app.getStr(R.string.menu_getcurrent);

                  		   // An exact "Заявка по системе Мост" row offers only delete (200), an
                  		   // exact "Заказ по системе Мост" row only take (2), and every other row
                  		   // take plus map (110).
                  		   if(orderRows.get(position).get("two_string")!=null &&
                         		   orderRows.get(position).get("two_string").equals("Заявка по системе Мост")) {
                         	   	   

                         	    idResource=R.drawable.ic_delete_forever_white_36dp;

                         	    String actionTitle = "Удалить заявку";

                              	contextMenu.addAction(resources, actionTitle, idResource, 200);
                 	   }
                  else if(orderRows.get(position).get("two_string")!=null &&
                         		   orderRows.get(position).get("two_string").equals("Заказ по системе Мост")) {
                         	   
                         	   	
                         	    idResource=R.drawable.ic_touch_app_white_36dp;

                         	    String actionTitle = getcurrent;

                              	contextMenu.addAction(resources, actionTitle, idResource, 2);
                 	   }                 	                
                  	else{
                        	   
                        	   String  see_on_map=app.getStr(R.string.menu_see_on_map);

                            	idResource=R.drawable.ic_touch_app_white_36dp;

                            	String actionTitle = getcurrent;

                                contextMenu.addAction(resources, actionTitle, idResource, 2);
                               
                            	idResource=R.drawable.ic_streetview_white_36dp;

                            	String actionTitle2 = see_on_map;

                                contextMenu.addAction(resources, actionTitle2, idResource, 110); 

                   }

           
          		String  listening_to_the_order=app.getStr(R.string.menu_listen_to_the_order);


          		// Listen (120) appears only when the row has a url that is neither empty nor
          		// "null".
          		if(orderRows.get(position).get("url")!=null &&
          				!orderRows.get(position).get("url").equals("") &&
          				!orderRows.get(position).get("url").equals("null")){
          		    
          		    idResource=R.drawable.ic_hearing_white_36dp;

          		    String actionTitle = listening_to_the_order;

          		    contextMenu.addAction(resources, actionTitle, idResource, 120);
          		}

          		
           	 String show_menu_stoimost="";
           	
         	 try{
         		show_menu_stoimost =orderRows.get(position).get("show_menu_stoimost");
         	 }catch(Exception e){
         		 
         	 }
         	 
         	 // Here the price offer needs the setting plus a row value of "true" or "t"; a missing
         	 // key leaves the value null and hides the action.
         	 if(app.getBooleanSetting("show_menu_stoimost") && ("true".equals(show_menu_stoimost) ||  "t".equals(show_menu_stoimost))){
         		 
         		
            	 String offer_your_price=app.getStr(R.string.menu_offer_your_price);

                 	idResource=R.drawable.connect;

                 	String actionTitle = offer_your_price;

                     contextMenu.addAction(resources, actionTitle, idResource, 130);
                 
         	 }

               // Reporting an order error (140) is offered only when the setting equals 1.
               if(app.getIntSetting("allow_order_error_from_driver")==1) {
              	   
              	   String  disclaim=app.getStr(R.string.menu_error_order);
              	   
                 	idResource=R.drawable.ic_notification_important_white_36dp;

                 	String actionTitle =  disclaim;

                    contextMenu.addAction(resources, actionTitle, idResource, 140);
               }

                  contextMenu.actionListener = new OrderMenuListener(OrdersSquareActivity.this, position);                

              // The id has just been incremented, so onCreateDialog builds this menu's dialog
              // fresh.
              showDialog(dialogId);
          		}catch(Exception e){
          			app.logError(e);
          		}
          }
          });


      	// The empty text is cleared once there is at least one row to show.
      	if(!adapter.isEmpty()){
      		
          	if (emptyView != null)
          		emptyView.setText("");
      		
      	}

          // присваиваем адаптер списку
          listView.setAdapter(adapter);

          listView.onRestoreInstanceState(state);
      }
	  }catch(Exception e){
			 app.logError(e);
			
		} 
  }

	/**
	 * Sends the take command for the order at list position selectedPos, shows a notice and
	 * finishes the activity; if the app is not connected or not online it shows a message and
	 * returns without sending. The position indexes orderRows, so it is only valid against the
	 * list currently shown.
	 */
	public void takeOrder(int selectedPos){
    	

    		try{
    			

    			if (!app.connected) {
    				String attention = app.getStr(R.string.first_connect);

    				app.showMessage(app.getStr(R.string.attention), attention,
    						app.currentActivity);
    				return;
    			}
    			

    			String firma = orderRows.get(selectedPos).get("firmaOrder");
    			
    			String id_order = orderRows.get(selectedPos).get("id_order");

    			String tarif="";
    			
    			// The tarif text is split on single spaces and used only when there are exactly
    			// two parts: "T1 150" followed by app.currency gives "150", while "T1 150 night"
    			// leaves tarif empty.
    			String tarifText[]=orderRows.get(selectedPos).get("tarif").split(" ");
    			if(tarifText.length==2)
    							tarif = tarifText[1].trim().replace(app.currency, "");


    			

    			if (!app.isOnline()) {
    				app.showMessage(app.getStr(R.string.connection_error), app.getStr(R.string.check_connection),
    						app.currentActivity);
    				return;
    			}
    			

    			else if(orderRows.get(selectedPos).get("two_string")!=null && orderRows.get(selectedPos).get("two_string").contains("Мост")){
    				
  		 			   String car_opt="";
				try{  			    
  			    
				car_opt =orderRows.get(selectedPos).get("car_opt");

				}catch (Exception e) {
					e.printStackTrace();
						
				}

  				if(!car_opt.equals("")){
  					// Square brackets become braces, so "[1,2]" is sent as "{1,2}".
  					car_opt=car_opt.replace("[", "{");					
  					car_opt=car_opt.replace("]", "}");
  				}	
				String price1=orderRows.get(selectedPos).get("price");
				
    				
	       			 		
    		

    				 String command = "05 get_mejgorod;" + id_order + ";"
    							+ firma + ";"+price1 +";"+car_opt;

    				app.sendCommand(command);
    	    	    app.showNotice(app.getStr(R.string.pressed_button),
    	    				app.getStr(R.string.take_the_order));
    	    		
    	    		finish();
    	    	
    			}else{
    			
       			 		
    		

    				 String command = "05:get;" + id_order + ";"
    							+ firma + ";" + tarif;

    				app.sendCommand(command);
    	    	    app.showNotice(app.getStr(R.string.pressed_button),
    	    				app.getStr(R.string.take_the_order));
    	    		
    	    		finish();
    			}

    		}
    		catch(Exception e)
    		{
    			app.logError(e);
    		}
	}
	
	
  /**
   * Drops the row at index position from app.squareOrders by copying the others into an array one
   * shorter; position is an index into app.squareOrders, not a list position. With three rows and
   * position 1, rows 0 and 2 remain. A position outside the array overruns the shorter copy, the
   * exception is logged and the array stays as it was. orderRows is left for the caller to update.
   */
  public void removeOrder(int position){
	  
	  try{
	  

		  if(app.squareOrders!=null && app.squareOrders.length > 0){


				String buf[][]=new String[app.squareOrders.length-1][];
				
				int m=0;
				for(int i=0; i<app.squareOrders.length; i++){

					if(i!=position){
		  				
	  					buf[m]=app.squareOrders[i];
	  					m++;
					}
	  			}
				
				
	  			app.squareOrders=buf;

		}
		  }catch(Exception e){
			 app.logError(e);
			
		} 

  }

  
  /**
   * The seek bar's range is the clip duration in milliseconds, so progress values are playback
   * positions usable by seekTo.
   */
  public void initSeekBar(View promptsView) {
	  seekBar = (SeekBar)promptsView.findViewById(R.id.seekBar1);
	  
        seekBar.setMax(player.getDuration());
        seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
						                boolean fromUser) {
						        onSeekBarProgress(seekBar,progress,fromUser);                
						}
                        });
  }
  
	
  
/**
 * Fetches the orders of the selected square at the current coordinates and, using the same
 * comparison as updateOrders, replaces app.squareOrders when the count or one of the first seven
 * columns changed. The redraw is posted through handler, so this method can run off the main
 * thread. Being synchronized on the activity like updateOrders, the two never interleave their
 * replacements.
 */
public synchronized void refreshOrders(){  
  	 try{
  		  final JSONArray ja = fetchOrders(app.selectedSquare, app.locationTracker.getCoordinates());
  		 
		  		  		 
	  		 if(ja!=null){
	
	  		 
	    		 String[][] buf2 = app.parseOrders(ja);
				 		  			  			  
	    		 // The count check comes first; only equal-length arrays are compared cell by
	    		 // cell.
	    		 if(buf2.length!=app.squareOrders.length){
					  	app.squareOrders=buf2;
					  	
					  	handler.post(new Runnable(){
        					@Override
        					public void run() {
        						showOrders(currentFilter);
        						return;

        					}
        				});  				  			  
						
				}else {
	 			 loop1: 

	    		 for(int i=0; i<ja.length(); i++)
	    			 for (int j=0; j< 7; j++ ) {
	    			 		    			 
	    				 if(!buf2[i][j].equals(app.squareOrders[i][j])){
		    			    		
	    					 app.squareOrders=buf2;
        					 handler.post(new Runnable(){
        					@Override
        					public void run() {
        						showOrders(currentFilter);
        						return;

        					}
        				});   
	    				 break loop1;			    			
	    			 }
	    		 }
	    	
	    		 }
	    		 }
			  		 
			  		 
			  		 
	    		 
			}catch(Exception e){
					 
					 try{
		        			 app.logError(e);

					 }catch(Exception e2){
		        			 app.logError(e2);
						}
				}      
		}

        /**
         * Runs the context action with the chosen id for the order at info.position in orderRows;
         * id 2 returns true, and every other id, handled or not, returns the result of the
         * superclass.
         */
        @Override
  	public boolean onContextItemSelected(MenuItem item) {  
		  		
		  		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		  		
		  		try{
		  			
		  		// Delete (200), only when online: sends "05:del_borts_mejgorod:" with the id, then
		  		// removes the same order from app.squareOrders by matching column 0 and from
		  		// orderRows by position, and notifies the adapter instead of doing a full redraw.
		  		if (item.getItemId() == 200) {
		  			
		  			final String id_order = 
	  	                  orderRows.get(info.position).get("id_order");
		  							 
		  					selectedPosition=info.position;
		  					
		  					if(app.isOnline()){
		  						String command="05:del_borts_mejgorod:"+id_order;
		  						
	  							app.sendCommand(command);
	  							
	  							// The loop stops at the first row with the same id, so only one
	  							// row is removed even if ids repeat.
	  							for(int i=0; app.squareOrders!=null && i<app.squareOrders.length; i++){
	  								if(id_order.equals(app.squareOrders[i][0])){
	  									removeOrder(i);
	  									break;
	  								}
	  							}
	    		  				
		  						orderRows.remove(selectedPosition);
    		  					adapter.notifyDataSetChanged();
		  					}
		  					
		      	  
		  		}else if (item.getItemId() == 130) {

	  	        	  // Price offer (130): opens the bottom dialog with this order's price, id and
	  	        	  // company.
	  	        	  String price = 
	  	                  orderRows.get(info.position).get("price");
	  	        	  
		        	  String id_order = 
		  	                  orderRows.get(info.position).get("id_order");
		    		  	
		    		  String firma = 
		  	                  orderRows.get(info.position).get("firmaOrder");
		  		  	
		  		  		
		  					selectedPosition=info.position;
		  		  		
		        	showPassBottomDialog(price, id_order, firma);
		  			}else if (item.getItemId() == 120) {
		  				if(orderRows.get(info.position).get("url")!=null &&
		          				!orderRows.get(info.position).get("url").equals("") &&
		          				!orderRows.get(info.position).get("url").equals("null")){
		  					String url="";
		  					
		  					
		  						
		  					url="http://"+orderRows.get(info.position).get("url")+".mp3";
		  					
		  					// A new player is created once; an existing one is stopped and reset
		  					// first, because setDataSource is only allowed in the idle state.
		  					if (player == null){
		  						
		  						player = new MediaPlayer();
		  						player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		  					}else{
		  						try{
		  							player.stop();
									player.reset();
								}catch(Exception e){
						   			 app.logError(e);			   		 
						   		 }
		  						
		  					}
		
		  					player.setDataSource(url);
		  				
		  					
		  					// When the clip ends, the popup's label and icon go back to play,
		  					// matching the toggle's paused state.
		  					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							  
								@Override
								public void onCompletion(
										MediaPlayer mediaPlayer) {
									if(urlTextView!=null){
										urlTextView.setText(getString(R.string.play_str));
										
							      		 Drawable[] drawables	 = urlTextView.getCompoundDrawables();

							      		 Drawable defD = drawables[0];

							      		 Drawable image = getResources().getDrawable(R.drawable.arrows);
							      		
							      		 image.setBounds(defD.getBounds());

							      		 urlTextView.setCompoundDrawables(image, null, null, null);

									}
									
								}
								  
							  });
		  					
		  					// Playback and the popup start only in onPrepared; prepareAsync
		  					// returns at once, so the main thread is not held while the clip
		  					// loads.
		  					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
		  						@Override
		  						public void onPrepared(MediaPlayer mediaPlayer) {
		  							mediaPlayer.start();
		  							showPlayerPopup(getString(R.string.pause_str), info.position);
		  						}
		  					});
		  					
		  					player.prepareAsync();
		  				}
		  				
		  					selectedPosition=info.position;
		
		  			}				
		  			else if (item.getItemId() == 140) {
		
						  // Error report (140): online opens the comment dialog for this order,
						  // offline shows a connection message.
						  if(app.isOnline()){
							  final String id_order =
			  	                  orderRows.get(info.position).get("id_order");

						showErrorDialog(id_order);

							
						  } else{

							  String connection_error=app.getStr(R.string.connection_error);

								String check_connection=app.getStr(R.string.check_connection);

								app.showMessage(connection_error, check_connection, app.currentActivity);
					   		   
						  }
						  
		  			}				
					else if (item.getItemId() == 110) {

			  			  // See on map (110): saves the row's point under "p", parses it into
			  			  // app.orderLatitude and app.orderLongitude, and sends "get_info_order3:"
			  			  // with id and firma only when both are non-zero.
			  			  String firma = 
			  	                  orderRows.get(info.position).get("firmaOrder");
			  			  String id_order = 
			  	                  orderRows.get(info.position).get("id_order");
			  			  
			    		  	String tarif = 
			  	                  orderRows.get(info.position).get("tarif");
			  			 	
			  			  String info_ = 
			  	                  orderRows.get(info.position).get("info");
			  			  
			  			String distance = 
			  	                  orderRows.get(info.position).get("distance");

			  			String point = 
			  	                  orderRows.get(info.position).get("point");
			  			
			  			
			  			app.saveSetting("p", point);
						
						  double longitude=0;
						  double latitude=0;
						
			  			  if(point!=null){
				  	  			// Parentheses are removed and the rest split on commas:
				  	  			// "(10.5,20.25)" gives latitude 10.5 and longitude 20.25; any
				  	  			// other shape leaves both at 0.
				  	  			String razbivka[]=point.replace("(", "").
			  	            			replace(")", "").
			  	            			split(",");
				  	  	    		
				  	  	    		if(razbivka.length==2){
			  						try{
			  							longitude=Double.valueOf(razbivka[1]);
			  		    				latitude=Double.valueOf(razbivka[0]);
			  		    				
			  						}catch(Exception e){
			  					  			 app.logError(e);
			  					  		}  	
				  	  	    		}
			  			  } 			
			  			
			  				app.orderLongitude=0;
			  				app.orderLatitude=0;
							  
		  					app.orderLongitude=longitude;
		  					app.orderLatitude=latitude;
			  				
			  				String tarifText[] = tarif.split(" ");

			  				String tarifValues=" ";
							
							if(tarifText.length==2)
								tarifValues = tarifText[1].trim().replace(app.currency, "");
		  		
		  			
		  				String buttonCancel=app.getStr(R.string.cancel);
		  				
		  				String buttonOK=app.getStr(R.string.take_the_order);

		  				// A point that failed to parse leaves a coordinate at 0, which shows a
		  				// message instead of sending the command; a real coordinate of exactly 0
		  				// is treated the same way.
		  				if(app.orderLongitude==0 || app.orderLatitude==0){
		  					
		  					String message=app.getStr(R.string.message);
		  					
		  					String error=app.getStr(R.string.view_on_the_map_is_not_possible);
	
		  					app.showMessage(message, error, this);
		  				}
		  				else{

		  					app.sendCommand("get_info_order3:"+id_order+":"+firma);
		  				}

		  			}
		  			else if (item.getItemId() == 2) {

						  try{

							  	  	            		  
			                    String point = 
			  	                  orderRows.get(info.position).get("point");
								
								 app.saveSetting("p", point);

			  			  

			  						takeOrder(info.position);
			  	            		 
							 
							 }catch(Exception e){		        			
				  					 app.logError(e);
				  				}
						  
						  return true;
					}	    
		  			

		  		}catch(Exception e){
       			 app.logError(e);
       			}
		  		
		
				return super.onContextItemSelected(item);
			}
		  
  		
  		
  		
		
  		
  	/**
  	 * Builds the long-press menu for the order at info.position with the same ids the action menu
  	 * uses, so onContextItemSelected serves both. Unlike the action menu, the price offer here
  	 * appears only for the row value "t".
  	 */
  	@Override
  	public void onCreateContextMenu(ContextMenu menu, View v,
      	                       ContextMenuInfo menuInfo) {
  		try{

  		super.onCreateContextMenu(menu, v, menuInfo);
  		 AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
  		   
  		   if(orderRows.get(info.position).get("two_string")!=null &&
            		   orderRows.get(info.position).get("two_string").equals("Заявка по системе Мост")) {
            	   
            	     menu.add(10, 200, 1, "Удалить заявку")
     			    .setIcon(R.drawable.ic_action_remove_w);
            	   
       	   }		   
		   else if(orderRows.get(info.position).get("two_string")!=null &&
            		   orderRows.get(info.position).get("two_string").equals("Заказ по системе Мост")) {
            	   
            	     String  getcurrent=app.getStr(R.string.menu_getcurrent);
            	     menu.add(0, 2, 0, getcurrent);
         	   }		   
       	   else{
            	   
            	   		String  getcurrent=app.getStr(R.string.menu_getcurrent);
            	   		String  see_on_map=app.getStr(R.string.menu_see_on_map);
            	   		menu.add(0, 2, 0, getcurrent);
            	   		menu.add(1, 110, 1, see_on_map);
                   }
            	 	   
		   
		   String  listening_to_the_order=app.getStr(R.string.menu_listen_to_the_order);

            

		   if(orderRows.get(info.position).get("url")!=null &&
   				!orderRows.get(info.position).get("url").equals("") &&
   				!orderRows.get(info.position).get("url").equals("null")){
		    menu.add(2, 120, 2, listening_to_the_order);
           }
       		 String show_menu_stoimost="";
     
       		 try{
       			show_menu_stoimost =orderRows.get(info.position).get("show_menu_stoimost");
       		 }catch(Exception e){
       		}
       		 
       		 if(app.getBooleanSetting("show_menu_stoimost") && show_menu_stoimost.equals("t")){
            	 String offer_your_price=app.getStr(R.string.menu_offer_your_price);
           	   
            	 menu.add(3, 130, 3, offer_your_price);
       		 }		 
		 

       		if(app.getIntSetting("allow_order_error_from_driver")==1) {
          	   
          	   String  disclaim=app.getStr(R.string.menu_error_order);
          	   
              menu.add(2, 140, 2, disclaim);
       		}
       		}catch(Exception e){
      			 app.logError(e);
      		}
  	}

  	@Override
  	public Dialog onCreateDialog(int id) {

  		// Only the id of the latest action menu is answered with its dialog; any other id goes to
  		// the superclass.
  		if(dialogId == id){
  			return contextMenu.createDialog();
  		}
  		
  		return super.onCreateDialog(id);
  	}
  	
	public Dialog dialog;


  	/**
  	 * Shows a dialog where the driver types a comment about the order id_order and sends it with
  	 * "05:allow_order_error_from_driver:" plus the id and the comment; a blank comment only shows
  	 * a warning.
  	 */
  	public final void showErrorDialog(final String id_order){
  		// Создаем диалог
  		dialog = new Dialog(OrdersSquareActivity.this);

  		dialog.setContentView(R.layout.comment_dialog);
  		
  		String title = app.getStr(R.string.menu_error_order);
  		dialog.setTitle(title);

  		final EditText comment = (EditText) dialog.findViewById(R.id.comment); 
  		
  		comment.requestFocus();
  		
  		comment.setOnClickListener(new OnClickListener() {


  			@Override
  			public void onClick(View v) {

  				// Every tap on the field clears what was typed so far.
  				comment.setText("");

  			}
  		});   		



  		// Настраиваем кнопку OK
  		Button okButton = (Button) dialog
  				.findViewById(R.id.dialogButtonOK);

  		okButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {


  				String comm = comment.getText().toString();
  				
  				// A comment of only spaces counts as blank, so nothing is sent.
  				if(comm.trim().length()<=0){
  					String warning=app.getStr(R.string.warning);
  					String blank_email=app.getStr(R.string.blank_email);
  					dialog.dismiss();
  					app.showMessage(warning, blank_email, app.currentActivity);
  					
  		  			dialog.dismiss();
  		  			return;
  				}
  				
  				if(app.isOnline()){
					
					String command="05:allow_order_error_from_driver:"+id_order+
	  						":"+comm;
					app.sendCommand(command);
  			  			dialog.dismiss();
				
		    		}else{
    		    			
	    		  		  String connection_error=app.getStr(R.string.connection_error);
	    		  			
	    		  		  String check_connection=app.getStr(R.string.check_connection);
	    		  			
	    		  		  dialog.dismiss();
	    		  		  app.showMessage(connection_error, check_connection, app.currentActivity);  		  
		    	   
	    		  		  dialog.dismiss();
    		}
  				

  				
  				
  			}

  		});

  		// Настраиваем кнопку Cancel
  		Button cancelButton = (Button) dialog
  				.findViewById(R.id.dialogButtonCancel);

  		cancelButton.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				dialog.dismiss();
  			}
  		});

  		dialog.setOnKeyListener(new OnKeyListener() {
  			@Override
  			public boolean onKey(DialogInterface dial, int keyCode,
	                         KeyEvent event) {
	 			// Back closes the dialog and consumes the key; all other keys pass through.
	 			if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    			dial.dismiss();
	    			return true;
	 			}
	 			return false;
  			}
  		});

  		dialog.show();
   	  		
  	}
  	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	String settings=app.getStr(R.string.settings);
    	// Group and item id 99 is the one onOptionsItemSelected checks.
    	menu.add(99, 99, 0, settings);

      
    	
    	
      return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

      // Item 99 opens the preferences screen; the method returns false for every item.
      if(item.getItemId() == 99){
    	  
    	
    	  
          Intent intent=new Intent();
          intent.setClass(this, myPreferencesActivity.class);
          this.startActivity(intent); 
          

          return false;
      }

  

      return false;
    }

    }
