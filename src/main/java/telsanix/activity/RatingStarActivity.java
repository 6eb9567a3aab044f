/*
 * Shows a timed rating screen with a list of star rating bars built from the "textbutton" extra
 * and a row of buttons built from "buttons_command". Entries in both extras have the form
 * label:value. A Timer runs RatingStarTask every second. closeRating cancels the timer, resets the
 * counters, marks the screen finished and, when connected, passes "02:<selectedCommand>" to the
 * application once before finishing. getRatingResult joins the per-row star values. onDestroy
 * calls closeRating, so the command is also attempted when the screen is destroyed without a
 * button press.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.RatingButtonClickListener;
import unnamed.RatingStarTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class RatingStarActivity  extends Activity {
	public TextView emptyView;
	public String[] ratingLabels;
	/**
	 * One slot per rating row, holding "value=stars"; a slot stays "" until its bar is changed.
	 */
	public String[] ratingResults;
	/**
	 * Milliseconds before the first ':' of the "time" extra, divided by 1000 with integer
	 * division, so "30000:ok" gives 30 and "1500" gives 1.
	 */
	public int remainingSeconds ;
	public Button[] buttons;
	public Button selectedButton;
	/**
	 * Set true in onPause and back to false in onDestroy.
	 */
	public boolean paused;		
	public Timer timer;
	public int tickCount = 0;
	public String selectedLabel = "";
	public boolean finished = false;
	/** A short tick each second of the countdown (RatingStarTask). */
	public boolean tickSoundEnabled = true;
	public int soundsLeft  = 0;
	public int playedCount  = 0;
	public int cycleCount = 0;
	public String selectedCommand = "";
	public String timeValue;
	public OsmandApplication app;
	public static RatingStarActivity instance = null;
	/**
	 * Guards closeRating so the "02:" command is passed at most once.
	 */
	public boolean commandSent = false;
	public String headerText;
	public TextView headerView;
	public String dialogIdOrder;
	public TimerTask timerTask;	

	public void setupRatingBars(){
		try{
			// Each entry is split on ':' and only the first two pieces are used, so "Driving:drv"
			// gives label "Driving" and value "drv". An entry without ':' throws, and the list is
			// left without an adapter.
			final String[] rateString = getIntent().getStringArrayExtra("textbutton");
			int count = rateString.length;		
			ratingLabels = new String[count];
			final String[] ratingValues = new String[count];
			ratingResults = new String[count];
			for (int i = 0; i < count; i++) {
				ratingLabels[i] = rateString[i].split(":")[0];	
				ratingValues[i] = rateString[i].split(":")[1];
				ratingResults[i] = "";
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.list_item_star, R.id.text1,ratingLabels ) {
	        	@Override
	        	public View getView(final int position, View convertView, final ViewGroup parent) {
					final View view = super.getView(position, convertView, parent);
					try{
					final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar_star);
			        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			            @Override
			            public void onRatingChanged(RatingBar r, float x, boolean b) {
			            	ratingBar.setRating(x);
			            	// Stars are rounded half up, so 3.5 stars on the row valued "drv"
			            	// stores "drv=4".
			            	String courentRatingValue = String.valueOf(Math.round(x));
							String currentRatingData = ratingValues[position] + "=" + courentRatingValue; 
							ratingResults[position] = currentRatingData; 
					    }
			        });
					}catch(Exception err){app.logError(err);} 
				 return view;	    
		       }  
		    };	   
			ListView list = (ListView) findViewById(R.id.list);
			list.onSaveInstanceState();
		    if (!adapter.isEmpty() && emptyView != null){
		    	emptyView.setText("");
		    }
		    list.setAdapter(adapter); 
		}catch(Exception err){app.logError(err);} 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_star_layout);
		instance = RatingStarActivity.this;
		app = (OsmandApplication) getApplication();
		try{
					emptyView = (TextView)findViewById(R.id.empty);	
					soundsLeft = getIntent().getIntExtra("countPlaySound",0);
					headerText = getIntent().getStringExtra("text");
					timeValue=getIntent().getStringExtra("time");
					dialogIdOrder=getIntent().getStringExtra("dialog_id_order");
					final String[] rateStringButton = getIntent().getStringArrayExtra("buttons_command");	
					// A missing "time" extra throws here, which skips the buttons, the rating list
					// and the timer.
					remainingSeconds = (Integer.parseInt(timeValue.split(":")[0].toString()))/1000;
					headerView=(TextView)findViewById(R.id.TextViewHeader);
					headerView.setText(headerText);
					//узнаем размеры экрана
					DisplayMetrics realMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
					// The buttons are created before the rating list, and the timer is scheduled
					// last, so it starts only if every earlier step succeeded.
					createButtons(rateStringButton,timeValue);
					setupRatingBars();
					app.ratingDialogShown = true;
					app.log("startViewOrderActivity schedule");
					timer =new Timer();
					timerTask = new RatingStarTask(this);		
					// First run after one second, then every second, on the Timer's own thread.
					timer.schedule(timerTask,1000,1000 );
		}catch(Exception e){app.logError(e);} 
	 }

	public final void createButtons(String[] buttonStrings,String timeValue) {
		try{
			int buttonCount = buttonStrings.length;
			selectedButton = null;
			buttons = new Button[buttonCount];
			for (int i = 0; i < buttonCount; i++) {
				String currentString = buttonStrings[i];
				// A button becomes preselected when the part of its command before '=' occurs
				// anywhere in timeValue. For example, time "30000:ok" preselects the button with
				// command "ok=1". When several commands match, the last one wins.
				String buttonText = currentString.split(":")[0];
				String buttonCommand = currentString.split(":")[1];
				Button currentButton = new Button(this);	
				currentButton.setText(buttonText);	
				currentButton.setBackgroundResource(R.drawable.button_background);			
				currentButton.setTextColor(0xFFFFFFFF);
				// Minimum button height is 80sp converted to pixels.
				int miHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,80,getResources().getDisplayMetrics());
				TableLayout.LayoutParams params =new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
				currentButton.setLayoutParams(params);
				currentButton.setMinHeight(miHeight);
				if (timeValue.contains(buttonCommand.split("=")[0])){
					selectedButton = currentButton;
					selectedLabel = buttonText;
					selectedCommand = buttonCommand;
				}
				RelativeLayout.LayoutParams lparams= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
		          ViewGroup.LayoutParams.WRAP_CONTENT);
				int baseInc = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,2,getResources().getDisplayMetrics());
				// Labels longer than 20 characters get 13sp text, but only when there is more than
				// one button; all other labels get 20sp.
				if (buttonCount>1&& buttonText.length()>20){
					currentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
				}else{
					currentButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
				}
				currentButton.setOnClickListener(new RatingButtonClickListener(this,buttonText,buttonCommand));
				buttons[i] = currentButton;	
				// Each call appends its buttons to buttonLayout without removing earlier ones.
				LinearLayout layout = (LinearLayout)findViewById(R.id.buttonLayout);
				layout.addView(currentButton);
				layout.invalidate();
		 	}
		}catch(Exception err){app.logError(err);} 
	}
	
  @Override
  public void attachBaseContext(Context newBase) {
	super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
  }

  public String getRatingResult(){
  	String ratingResult = "";
  	try{
  	if (ratingResults != null){
  		// Slots are joined with ';' and no trailing separator, so the slots "drv=4", "" and
  		// "car=5" give "drv=4;;car=5".
  		for(int i=0; i < ratingResults.length; i++) {  
  			if(i == ratingResults.length-1) {
					ratingResult += ratingResults[i];
				}else  {
					ratingResult += ratingResults[i] +";";  
				}
  			}
  		}
  	}catch(Exception err){app.logError(err);}
	return ratingResult;
  }
  
  public void closeRating() {
  		// The timer is cancelled only when a task was scheduled.
  		if(timerTask!=null){
  			timerTask.cancel();
  			timer.cancel();  
  		}
  		tickCount = 0;
		playedCount= 0;
		soundsLeft= 0;
		cycleCount = 0;
		finished = true;
		// Without a connection, nothing is sent and the activity is not finished here, although
		// finished is already true.
		if(app.isConnected()) {
			//сообщение серверу о том что перешли к следующему заказу
				if (!commandSent==true){
					// If no button was preselected or chosen, selectedCommand is still "" and the
					// command is just "02:".
					String commandText = "02:" + selectedCommand;
					app.sendCommand(commandText);
					commandSent = true;
				}
				finish();
			}

	}
  

	
	public void onClickRatingBar(View v) {
		// Shows a fixed toast text and reads no rating.
		Toast.makeText(this, "рейтинг2: ", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// paused is reset before closeRating runs.
		paused = false;
		closeRating();
	}
	
	
	 @Override
	 public void onPause() {
	   super.onPause();
	   paused = true;
	 }

}
