package telsanix.activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;
import unnamed.ActivityCallbacks;
import unnamed.ActivityLocationSource;
import unnamed.BaseActivity;
import unnamed.CommandThread;
import unnamed.DialogCloseTimer;
import unnamed.LocationOverlay;
import unnamed.MapOverlayManager;
import unnamed.SliderAdapter;
import unnamed.SliderInteractionListener;
import unnamed.StringUtils;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity  implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, LocationListener,ActivityCallbacks {

    public TextView titleView;
    public String statusText;
    public String[] buttonLabels;
    public String[] buttonActions;
    public TextView logView;
    public TextView timerView;
    public TextView addressText;
    public OsmandApplication app;
    public int counter = 0;
    public int screenWidth = 0; //ширина экрана
    public String lastAddress2 = "";
    public LinearLayout actionLayout;
    public ProgressDialog progressDialog;
    public PhasedSeekBar slider;
    public AppCompatButton startButton2;
    public AlertDialog alertDialog = null;
    public static Worksheet instance;

    public TimePickerDialog timePicker;
    public DatePickerDialog datePicker;
    public float speed;
    public float latitude = 0;
    public int overlayIndex = -1;
    public LocationOverlay locationOverlay;
    public MapOverlayManager clientMarker;
    public ActivityLocationSource locationProvider;
    public Handler handler = new Handler();
    public Timer gpsTimer;
    public TimerTask clockTask;
    public TimerTask refreshTask;
    public TimerTask pollTask;
    public int statusCode;


    // Yes/No confirmation; on "yes" sends the taximeter totals together with the given command
    public void showConfirmDialog(String title, String message, String command) {
        try {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            String yes = app.getResString(R.string.yes);
            String no = app.getResString(R.string.no);
            dialog.setTitle(title) .setMessage(message);
            dialog.setCancelable(false);
            dialog.setPositiveButton(yes, new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog2, int which)
                {
                    try {
                        if (app.isConnected()) {
                            // A running idle period is stopped before the totals are built, so its
                            // cost is included in the prices sent.
                            if (app.taximeter.idleStartTime != 0) {
                                int finishTime = app.getIntSetting("prostoi_t_free");
                                app.taximeter.stopIdle(true, finishTime);
                            }
                            String teonmeterControllerOrder;
                            // In mode 0, the full set of taximeter totals is sent. In mode 1, only
                            // pp and the extra order parameters are sent, and calculatePrice is
                            // called first to refresh pricePp. Any other mode sends nothing.
                            if (app.taximeterMode == 0) {
                                double priceOrder = app.calculatePrice(false, true);
                                String priceOrderStr = String.valueOf(app.roundPrice(priceOrder));

                                // The driver price stays "0" when there is no separate driver
                                // meter.
                                String priceDriverOrderStr = "0";
                                if (app.taximeter.driverMeter != null) {
                                    double priceDriverOrder = app.taximeter.driverMeter.computePrice(false, true);
                                    priceDriverOrderStr = String.valueOf(app.roundPrice(priceDriverOrder));
                                }
                                // t_ is the travel time in whole seconds, rounded. For example,
                                // 90400 ms gives 90. time_t is truncated by integer division
                                // instead.
                                teonmeterControllerOrder = "01:" + command + "=" + priceOrderStr + ";S_=" + (Math.round(app.distance)) + ";t_=" + (Math.round(app.travelTimeMillis / 1000.0)) + ";ps=" + (Math.round(app.pricePs)) + ";pt=" + (Math.round(app.pricePt)) + ";pp=" + (Math.round(app.pricePp)) + ";p_sms=" + (app.priceSms) + ";pn=" + (Math.round(app.pricePn)) + ";r=" + (Math.round(app.priceR)) + ";s_mg=" + (Math.round(app.taximeter.intercityDistance)) + ";za_zonu=" + (Math.round(app.zoneSurcharge))  + ";id_order=" + (app.getSetting("id_order_tek")) + ";cena_s_uchetom_bespl=" + app.calculatePrice(true, true) + ";time_t=" + (app.taximeter.tripTimeMillis/1000) + ";price_za_podachu="+ (app.pickupPrice) + ";price_for_driver=" + (priceDriverOrderStr) + ";promo_skidka="+ app.promoDiscount + ";" + app.orderExtras.toParams();
                                app.sendCommand(teonmeterControllerOrder);
                            } else if (app.taximeterMode == 1) {
                                app.calculatePrice(false, true);
                                teonmeterControllerOrder = "01:" + command + ";pp=" + (Math.round(app.pricePp)) + ";" + app.orderExtras.paramsText;
                                app.sendCommand(teonmeterControllerOrder);
                            }
                        }
                        // The order display is cleared even when offline and nothing was sent.
                        addressText.setText("");
                        titleView.setText("");
                        titleView.setTextColor(-1);
                        actionLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            })
                    .setNegativeButton(no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            dialog.setInverseBackgroundForced(true);
            AlertDialog alert = dialog.create();
            alert.show();
            
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public final void openRatingActivity(String headText, String[] buttons, String[] commands, String textMessage, int countSound, String idOrder) {
        // The static instance is used as the context, so it must already be set when this is
        // called.
        Intent ratingActivity = new Intent(instance, RatingStarActivity.class);
        ratingActivity.putExtra("text", headText);
        ratingActivity.putExtra("time", textMessage);
        ratingActivity.putExtra("countPlaySound", countSound);
        ratingActivity.putExtra("dialog_id_order", idOrder);
        ratingActivity.putExtra("textbutton", buttons);
        ratingActivity.putExtra("buttons_command", commands);
        startActivity(ratingActivity);
    }


    public void showNavigateDialog(JSONArray menu) {
        try {
            // Element 3 holds the message, which ends with "(longitude,latitude)". When several
            // parenthesised groups appear, the last one wins and is removed from the text shown.
            String dialogText = menu.get(3).toString();
            String text = app.getResString(R.string.navigation) + ":navigate;" + app.getResString(R.string.cancel) + ":cancel";
            String command = "30000:cancel";
            String[] buttons = text.split(";");
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = pattern.matcher(dialogText);
            String latitudeLongitude = "";
            while (matcher.find()) {
                latitudeLongitude = matcher.group(1);
            }
            dialogText = dialogText.replace("(" + latitudeLongitude + ")", "");
            // The first value is longitude and the second is latitude. If no parentheses are
            // present, the parse throws, and the dialog is not shown.
            String[] coordinates  = latitudeLongitude.split(",");
            double latitude = Double.parseDouble(coordinates[1]);
            double longitude = Double.parseDouble(coordinates[0]);
            app.showButtonsDialog(this, dialogText, buttons, command, 0, "","","");
        } catch (JSONException e) {
            app.logError(e);
        } catch (Exception e) {
            app.logError(e);
        }
    }



    /**
     * This is synchronized so that concurrent calls create the location source and overlay only
     * once. Later calls reuse them and add the same overlay to the given map.
     */
    public synchronized void addMapOverlay(MapView mapView) {
       if (mapView != null) {
           try {
               if (locationProvider == null) locationProvider = new ActivityLocationSource(this);
               if (locationProvider != null) {
                   if (locationOverlay == null) locationOverlay = new LocationOverlay(locationProvider, mapView);
                   updateNavigationIcon(mapView);
				   if (locationOverlay != null) {
                       locationOverlay.enableLocation();
                       locationOverlay.enableFollowing();
                       mapView.getOverlays().add(locationOverlay);
                       mapView.postInvalidate();
                   }
               }
           } catch (Exception e) {
               app.logError(e);
           }
       }
     }


    public void setStartButtonVisible(boolean visible) {
        // This has an effect only when the "show_start_taxometr_na_pervoi_vkladke" setting is 1.
        // Even then, the button is shown only with no active order and an empty queue.
        if (startButton2 != null && app.getIntSetting("show_start_taxometr_na_pervoi_vkladke") == 1) {
                    if (visible && app.activeOrder.equals("") && app.orderQueue.size() == 0) {
                        startButton2.setVisibility(View.VISIBLE);
                    } else {
                        startButton2.setVisibility(View.GONE);
                    }
        }
    }


    public void setupSliderDialog(String[] buttons, Dialog dialog) {
        try {
            Resources resources = getResources();
            LinearLayout sliderLayout = (LinearLayout)dialog.findViewById(R.id.sliderLayout);
            LinearLayout buttonLayout = (LinearLayout)dialog.findViewById(R.id.buttonLayout);
            sliderLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);      //скрытть кнопки выбора
            slider = (PhasedSeekBar) dialog.findViewById(R.id.psb_hor);
            slider.setAdapter(new SliderAdapter(resources, new int[] {
                R.drawable.btn_like_selector,
                R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector
            }));
            // Each button is "text:command". Without a colon, arr[1] throws, and the catch below
            // leaves the slider without a listener.
            String[] arr1 = buttons[0].split(":");
            String text1 = arr1[0];
            String command1 = arr1[1];
            String[] arr2 = buttons[1].split(":");
            String text2 = arr2[0];
            String command2 = arr2[1];
            slider.setInteractionListener(new SliderInteractionListener() {
                int counter = 0;
                int position0 = 0;
                int position1 = 0;

                @Override
                public void onInteraction(int position, int phase, int direction, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        counter = 0;
                        position0 = position;
                    } else
                        if (action == MotionEvent.ACTION_MOVE) {
                        counter++;
                        position1 = position;
                    }
                    // The distance is measured from the ACTION_DOWN position to the latest
                    // ACTION_MOVE position.
                    int difference = Math.abs(position1 - position0);

                    // a swipe counts once the finger moved far enough towards an outer phase
                    if ((direction == 0 || direction == 2) && counter > 4 && difference > screenWidth / 4) {

                            // sliderActive is cleared after a successful send, so later touch
                            // events from the same gesture cannot send the command twice.
                            if (app.sliderActive) {
                                String command = "", text = "";
                                if (direction == 0) { //Приняли
                                    text = text1;
                                    command = command1;
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // On accept, the start time is kept in the "timeStartDriver"
                                    // setting as well as being used for the elapsed timer.
                                    long startTime = getOrderStartTime(command, currentTimeMillis);
                                    startElapsedTimer(startTime);
                                    app.putSetting("timeStartDriver", String.valueOf(startTime));
                                } else if (direction == 2) { // Отклонить
                                    text = text2;
                                    command = command2;
                                }

                                // When the app is offline, nothing is sent, the dialog stays open
                                // and sliderActive stays set, so the driver can swipe again.
                                if (app.isConnected()) {
                                    String str = app.getResString(R.string.pressed_button);
                                    app.addLogEntry(str, text);
                                    try {
                                        showPendingMessage();
                                        app.sendCommand("02:"+ command);
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                    if (app.commandThread != null) {
                                        // notify() must be called while holding the thread's
                                        // monitor. Clearing command first means the woken thread
                                        // finds nothing left to run.
                                        synchronized (app.commandThread) {
                                            app.commandThread.command = "";
                                            app.commandThread.interrupt();
                                            app.commandThread.notify();
                                        }
                                    }
                                    app.sliderActive = false;
                                    dialog.dismiss();
                                }
                                else {
                                    String errorTitle = app.getResString(R.string.error);
                                    String errorMsg = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                    showAlert(errorTitle, errorMsg);
                                }
                            }
                    } else {
                            // When the finger is lifted without a full swipe, the slider goes back
                            // to the middle phase, position 1.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                slider.setPosition(1);
                            }
                    }
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * buttons[0] is the dialog title and the rest are "label:command" entries. The list shows each
     * label, and a tap sends its command. Both Back and the positive button send the command after
     * the colon in positiveButton.
     */
    public void showChoiceDialog(String[] buttons, String positiveButton, String timeClose, int loop) {
        try {
            // An empty buttons array gives a negative array size. The exception is caught and
            // logged, and no dialog is shown.
            String[] newButtons = new String[buttons.length - 1];
            String headText = buttons[0];
            for (int i = 1; i < buttons.length; i++) newButtons[i - 1] = buttons[i];
            buttonLabels = newButtons;
            buttonActions = (String[]) buttonLabels.clone();
            for (int i = 0; i < buttonLabels.length; i++) buttonActions[i] = buttonLabels[i].split(":")[0];
            // The literal text "null" means there is no auto-close. Otherwise, the number before
            // the first colon is the close count passed to DialogCloseTimer.
            if (!timeClose.equals("null")) app.commandThread = new CommandThread(timeClose, app);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(headText);
            dialog.setCancelable(false);
            dialog.setItems(buttonActions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // When offline, the activity is finished, but the send below is still
                    // attempted.
                    if (!app.isConnected()) finish();
					try {
                        showPendingMessage();
						app.sendCommand("02:" + buttonLabels[which].split(":")[1]);
                    } catch (Exception e) {
                        logView.append(StringUtils.builder("encrypt").append(e.getMessage()).toString());
                        app.logError(e);
                    }
					
                    if (app.commandThread != null) {
                        synchronized (app.commandThread) {
                            app.commandThread.command = "";
                            app.commandThread.interrupt();
                            app.commandThread.notify();
                        }
                    }
                    dialog.dismiss();
                }
            });
            final String[] parts = positiveButton.split(":");
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Key code 4 is KEYCODE_BACK. Back is handled like the positive button because
                    // the dialog is not cancelable.
                    if (keyCode != 4) return false;
                    if (!app.isConnected()) finish();
					try {
                        showPendingMessage();
						app.sendCommand("02:" + parts[1]);
                    } catch (Exception e) {
                        logView.append(StringUtils.builder("encrypt").append(e.getMessage()).toString());
                        app.logError(e);
                    }
					
                    if (app.commandThread != null) {
                        synchronized (app.commandThread) {
                            app.commandThread.command = "";
                            app.commandThread.interrupt();
                            app.commandThread.notify();
                        }
                    }
                    dialogInterface.dismiss();
                    return true;
                }
            });
            dialog.setPositiveButton(parts[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (!app.isConnected()) finish();
					try {
                        showPendingMessage();
						app.sendCommand("02:" + parts[1]);
                    } catch (Exception e) {
                        logView.append(StringUtils.builder("encrypt").append(e.getMessage()).toString());
                        app.logError(e);
                    }
					
                    if (app.commandThread != null) {
                        synchronized (app.commandThread) {
                            app.commandThread.command = "";
                            app.commandThread.interrupt();
                            app.commandThread.notify();
                        }
                    }
                    dialogInterface.dismiss();
                }
            });
            // Any previous alert is dismissed before alertDialog is replaced, so the field always
            // refers to the dialog on screen.
            dismissAlert();
            alertDialog = dialog.create();
            alertDialog.show();
            if (!timeClose.equals("null")) {
                int countClose = Integer.parseInt(timeClose.split(":")[0]);
                new DialogCloseTimer(instance, alertDialog, -1, countClose, headText, headText, loop);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void arrowOnClick(View view) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        TableLayout table = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        layout.setVisibility(View.VISIBLE);
        arrowLayout.setVisibility(View.GONE);
        // 0 is View.VISIBLE.
        table.setVisibility(0);
    }


    public void arrowOnClickUp(View view) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        TableLayout table = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        layout.setVisibility(View.GONE);
        arrowLayout.setVisibility(View.VISIBLE);
        // 8 is View.GONE.
        table.setVisibility(8);
    }

    @Override
    public void attachBaseContext(Context ctx) {
        // This assumes the application object is an OsmandApplication. Any other application class
        // makes the cast throw.
        super.attachBaseContext(((OsmandApplication) ctx.getApplicationContext()).wrapContext(ctx));
    }


    /**
     * Restarts the one-second clock from startTime. Any earlier timer and task are cancelled
     * first, so only one clock ever updates timerView.
     */
    public void startWorkTimer(final long startTime) {
        try {
            if (gpsTimer != null) gpsTimer.cancel();
            gpsTimer = new Timer();
            if (clockTask != null) clockTask.cancel();
            clockTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                       // The elapsed time is split into whole minutes and the seconds left over.
                       // For example, 125000 ms gives startInt 125, minuteInt 2 and secondInt 5,
                       // which shows as "02:05".
                       final int differenceTime0 = (int) (System.currentTimeMillis() - startTime);
                        final String secondStr, minuteStr;
                        int startInt = differenceTime0 / 1000;
                        int minuteInt = differenceTime0 / 60000;
                        int secondInt = startInt - minuteInt * 60;
                        if (minuteInt >= 0) {
                            secondStr = String.valueOf(secondInt);
                            minuteStr = String.valueOf(Math.abs(minuteInt));
                        } else {
                            secondStr = String.valueOf(secondInt);
                            minuteStr = String.valueOf(Math.abs(minuteInt) - 1);
                        }
                        final String minuteSecond;
                        String minute = minuteStr;
                        // Single digits get a leading zero. Values with three or more digits, such
                        // as 100 minutes, are shown as they are.
                        if (minuteStr.length() == 0) minute = "00"; else if (minuteStr.length() == 1) minute = "0" + minuteStr;
                         String second = secondStr;
                        if (secondStr.length() == 0) second = "00"; else if (secondStr.length() == 1) second = "0" + secondStr;
                        minuteSecond = minute + ":" + second;
                        // This runs on the Timer thread, so the text is posted to the UI thread
                        // through handler. It is posted only while the app is visible, the shift
                        // is started, the app is connected and an order is active.
                        if (app.appVisible && app.shiftStarted && app.isConnected() && app.activeOrder.length() > 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        // The state is checked again on the UI thread because the
                                        // order may have changed between posting and running. The
                                        // time is shown only in order status 4, and the field is
                                        // cleared otherwise.
                                        if (app.shiftStarted && !app.activeOrder.equals("") && app.orderStatus == 4) {
                                            app.getResString(R.string.time_working);
                                            timerView.setText("🕐 " + minuteSecond);
                                            timerView.setTextColor(Color.parseColor("#b0b0ff"));
                                        } else {
                                            timerView.setText("");
                                        }
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                }
                            });
                        }
                        if (app == null) throw null;
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            };
			
            // The first tick runs at once, then every 1000 ms.
            gpsTimer.schedule(clockTask, 0, 1000);
        } catch (Exception e) {
            app.logError(e);
        }
    }
    
    /**
     * Показать пока идет обработка
     */
    public void showProgressDialog(String message) {
        try {
            // A single ProgressDialog is reused, and each call replaces its message.
            if (progressDialog == null) progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.onBackPressed();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // setCancelable(false) blocks the normal back behaviour, but this listener still
                // lets Back (key code 4) cancel the dialog.
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode != 4) return false;
                    dialogInterface.cancel();
                    return true;
                }
            });
			progressDialog.show();
        } catch (Exception e) {
            app.logError(e);
        }
    }
	
	public final void sendPhotoResult(final String kind, final String value) {
        // The work is posted to the UI thread, so this may be called from a background thread.
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                    String key_photo_sent_string = app.getResString(R.string.key_photo_sent);
                    // The photo panel is hidden only when the result text equals the
                    // key_photo_sent string. Any other result leaves it open.
                    if (value.equals(key_photo_sent_string)) {
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                        layout.setVisibility(View.GONE);
                    }
                    app.showResult(kind, value, instance);
                } catch (Exception e) {
                    StringUtils.logWithTag(e, StringUtils.builder(" "), "toast");
                }
            }
        });
    }
	
}
