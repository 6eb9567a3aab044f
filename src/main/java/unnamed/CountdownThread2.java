/*
 * Runs a background countdown that, on a one-second beat, appends the remaining seconds to a
 * button, the current dialog's title or the message screen header, and sends or repeats a command
 * through the application. The constructor stores its arguments and starts the thread at once.
 * With a timeout, run loops until the countdown ends or app.timerRunning turns false. With a
 * timeout of -1, it loops only until waitSeconds commands have gone out and then may show the
 * dialog. Display work is posted to handlers, and a normal finish sets app.timerRunning to false.
 */
package unnamed;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import telsanix.activity.Worksheet;

import telsanix.activity.MessageActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;


public class CountdownThread2  extends Thread {
	public OsmandApplication app = null;
	public Button button = null;
	public String title ;
	/**
	 * Starts at -1; each countdown pass raises it by one, and the display shows totalSeconds -
	 * progress.
	 */
	public int progress = -1;
	public int totalSeconds;
	public int timeoutMillis;
	/**
	 * Created on the thread that constructs this object, so it binds to that thread's Looper and
	 * the dispatch runnables below run there, not on this worker.
	 */
	public Handler handler = new Handler();
	public int waitSeconds;
	public String mode;
	public String command;
	public CharSequence buttonText;
	/**
	 * Counts dispatched commands; it is raised only inside runnables posted to handler, so the
	 * loops here see it grow only after those runnables run.
	 */
	public int tickCount; 
	public String message = "";
		
	
	public void run() {
		try{
		tickCount = 0;
		boolean paused;
		if (mode.equals("")){ // главный экран
			if (app.mainActivity == null)
				paused = true;
			else
				paused = app.mainActivity.paused;
		
		
			if (paused) {
				if (!app.restoreDisabled){
                }
			}
		}
		// The original caption is captured once, so each update appends a fresh "(n)" instead of
		// stacking suffixes.
		if ( button != null)
			buttonText = button.getText();
		
		// Paces the sends: it rises twice in a pass that sends and once in any other pass, and a
		// send happens at 0 or above 4, so sends fall on passes 1, 5, 9 and so on.
		int beatCount = 0;
		if (timeoutMillis != -1) {
		     // Example: timeoutMillis 10000 gives totalSeconds 10, and progress runs from -1
		     // through 8, so there are ten one-second passes unless app.timerRunning is cleared
		     // sooner.
		     while (progress < totalSeconds - 1 && app.timerRunning) {
		        restoreMainScreen();//вернуть выезжающее меню
		        // Views are not touched from this worker; updates are posted to the worksheet's
		        // handler, and with no worksheet the pass only counts and sends.
		        if (app.worksheet != null)
		         app.worksheet.handler.post(new Runnable() {		
		 			   public void run() {
		 				  try {
			 				if ( button != null)
			 				{
			 					button.setText(buttonText + " (" + (totalSeconds - progress) + ")");
	 					}
			 				else if (app.currentDialog != null && button == null)
	 						{
			 					app.currentDialog.setTitle(title + " (" + (totalSeconds - progress) + ")");
	 						}
				 		try {
                                MessageActivity activity = MessageActivity.instance;
	                        if  ( activity != null )	{
	                        	String s = "";
	                        	s=" ("+ (totalSeconds - progress)+")";
			 				     TextView tv = (TextView) activity.findViewById(R.id.headerTextView);
	                             tv.setText(activity.app.getStr(R.string.message_to_operator)+ s);                        		
	                        }
	                         }
	                        catch (Exception e) {
	                            app.logError(e);
	                        }				 				
			 				// The dialog is shown only when the worksheet is not waiting and the
			 				// dialog is hidden, so repeated passes do not show it again while it
			 				// is up.
			 				if (app.currentDialog != null  && app.worksheet != null && ! app.worksheet.isWaiting && ! app.currentDialog.isShowing()  
			 						)
		 						app.currentDialog.show();			 				
				 		}
		 				catch (Exception e) {
		                    app.logError(e);
		                 }
		 				 
		 		    }
		         });
		   
				progress++;
				
		        try {
					 // раз в 5 секунд отправить команду, пока не исчерпаны повторы
	        		if (tickCount < waitSeconds )
	        		{
	                      if (beatCount > 4 || beatCount == 0)	{
	                    		beatCount = 0;	  
	                       handler.post(new Runnable() {
	 			              public void run() {
	 				      
	 				           tickCount++;
	 				           dispatchCommand();
	 			              }
	 		                });	 
	                    		beatCount++;
	        		    }

	                 }
					// An interrupt is logged and the loop continues rather than ending.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					 app.logError(e);
				}
				beatCount ++;
		    }
		}
		else
		{
		     // Without a timeout, only tickCount ends the loop, so a waitSeconds of 0 or less
		     // skips it; for example, waitSeconds 3 sends on passes 1, 5 and 9.
		     while (tickCount < waitSeconds) {
				 
		        try {
					 // раз в 5 секунд отправить команду
	        		{
	                      if (beatCount > 4 || beatCount == 0)	{
	                    		beatCount = 0;	  
	                       handler.post(new Runnable() {
	 			              public void run() {
	 				      
	 				           tickCount++;
	 				           dispatchCommand();
	 			              }
	 		                });	 
	                    		beatCount++;
	        		    }

	                 }
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					 app.logError(e);
				}
				beatCount ++;
		    }
			 // The dialog belongs to the work screen, so it shows only while that screen is in front.
			 if (app.currentDialog != null  && app.worksheet != null && ! app.worksheet.isWaiting && ! app.currentDialog.isShowing()  
				 		)
			 {
				 app.handler.post(new Runnable() {		
		 			   public void run() {
		 				  app.currentDialog.show();
		 		 	   }
		 		     });
			 }
	 
		}
	
		// This runs only after a normal finish; an exception thrown earlier is logged and leaves
		// the flag unchanged.
		app.timerRunning = false;
	    } catch (Exception e) {
            app.logError(e);
        }
    }
    /**
     * Applies only in main-screen mode. If the work screen, whose dialog this is, is missing or
     * paused and restore is allowed, it reopens it, unless the timer dialog is already showing.
     */
    public void restoreMainScreen() {
        try {

            if (mode.equals("")) { // главный экран

                boolean paused;
                if (app.worksheet == null)
                    paused = true;
                else
                    paused = app.worksheet.isWaiting;


                if (paused) {
                    if (!app.restoreDisabled) {
                       // Exceptions in this block are logged through the app, while any raised
                       // outside it only reach printStackTrace.
                       try {
                           if (app.currentDialog != null && app.currentDialog.isShowing())
                               return;
                       app.openActivity(Worksheet.class);
                       app.log("MyTimerDialog doPodniat startActivity MainActivity.class");
                            if (app.currentDialog != null  && ! app.worksheet.isWaiting )
                            {
                                app.handler.post(new Runnable() {
                                    public void run() {
                                        app.currentDialog.show();
                                }});
                            }
                    } catch (Exception e) {
                           app.logError(e);
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public void dispatchCommand() {
	  try
	  { 
	  
	    // Each call draws a new message id from app.nextMessageId, and an empty command repeats a
	    // message under that id.
	    if (command.equals(""))
	         app.repeatMessage(app.nextMessageId());
	    else
	    {
	       // Only the part after the first colon is sent: "a:b" and "a:b:c" both send "b", and
	       // text with no colon falls back to repeatMessage.
	       String[] s = command.split(":");
	       if (s.length > 1)
	    	  app.sendCommand(s[1], app.nextMessageId());
	       else
	           app.repeatMessage(app.nextMessageId());
	    }
	  }
	  catch (Exception e) {
          app.logError(e);
      }
		            	  
	}
	
    public CountdownThread2(OsmandApplication app1, Button button1, int TimeoutMillis,String title2, int waitSeconds1, String mode1, String command1, String message1)
    {
    	this.app = app1;
    	this.button = button1;
    	this.mode = mode1;
    	this.command = command1;
    	title = title2;
    	// Integer division: 2500 ms gives 2 seconds, and -1 gives 0, but in that case the branch
    	// without a countdown runs anyway.
    	totalSeconds = TimeoutMillis / 1000;
    	timeoutMillis = TimeoutMillis;
    	waitSeconds = waitSeconds1;
    	app.nextMessageId();
        message = message1;
	    // The thread starts inside the constructor, so every field is assigned before this line,
	    // and run may begin before the caller holds the object.
	    start();
    }
}
