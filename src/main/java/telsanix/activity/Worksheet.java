package telsanix.activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;
import unnamed.ActivityCallbacks;
import unnamed.CompassOverlay;
import unnamed.BaseActivity;
import unnamed.PassBottomDialogFragment2;
import unnamed.ActivityLocationSource;
import unnamed.LocationOverlay;
import unnamed.MapOverlayManager;
import unnamed.MapMarker;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, ActivityCallbacks {
    public static Worksheet instance;
    public LocationOverlay locationOverlay;
    public String currentTariff;
    public boolean centerMapMode;
    public float currentMapBearing;
    public float bearing;
    public Button[] buttons;
    public String[] buttonLabels;
    public String[] buttonActions;
    public TextView logView;
    public TextView statusView;
    public Runnable runnable;
    public ActivityLocationSource locationSource;
    public OsmandApplication app;
    public int buttonHeight;
    public PassBottomDialogFragment2 dialogFragment2;
    public TimerTask prostoiTimerTask;
    public Timer prostoiTimer;
    public Dialog currentDialog;
    public TextView priceView;
    public TextView timeView;
    public Timer gpsTimer;
    public Timer gpsTimer1000;
    public TimerTask gpsTimerTask;
    public TimerTask gpsTimer1000Task;
    public Timer timer;
    public TimerTask timerTask;
    public int currentTaxiStatus;
    public AppCompatButton startButton;
    public RelativeLayout controllerLayout;
    public LinearLayout actionLayout;
    public String currentStatus;
    public ProgressDialog progressDialog;
    public AppCompatButton priceButton;
    public RelativeLayout mainLayout;
    public PhasedSeekBar slider;
    public Calendar calendar;
    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    public AppCompatButton startButton2;
    public SharedPreferences sharedPreferences;
    public MapView mapView;
    public MapOverlayManager clientMarker;
    public MapOverlayManager addressMarker;
    public Button[] actionButtons;
    public Handler handler = new Handler();
    public boolean dialogShown = false;
    public boolean keyboardShown = false;
    public int screenHeight = 0;
    public int screenWidth = 0; // Store the screen width globally for consistent use
    public String lastText = "";
    public String lastError = "";
    public String lastAddress = "";
    public String lastAddress2 = "";
    public boolean isWaiting = false;
    public AlertDialog alertDialog = null;
    public String lastStatus = "";
    public String pendingMessage = "";
    public int selectedIndex = 0;
    public String currentTaximeterString = "";
    public int photoRequestCode = 1888;
    public String statusText = "";
    public int retryCount = 2;
    public boolean controllerLocked = false;
    public volatile boolean isConfirmed = false;
    public long lastLocationTime = 0;
    public float latitude = 0f;
    public float longitude = 0f;
    public float altitude = 0f;
    public long gpsTime = 0;
    public int currentScale = 0;
    public CompassOverlay compassOverlay = null;
    public String currentLocation = "";
    public ArrayList<MapMarker> orderMarkers = new ArrayList<MapMarker>();
    public int overlayIndex = -1;
    public String callUrl = "";
    public Float azimuth = 0f;

    /**
     * Record-audio permission is checked first, and the camera permission only when record audio
     * is already granted. Nothing here requests a permission; a missing one only shows a toast.
     */
    public void checkPermissionsAndOpenCamera() {
        boolean permissionResult = false;
        int hasPermissionRECORD_AUDIO = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        if (hasPermissionRECORD_AUDIO != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(instance, "No permission RECORD_AUDIO", Toast.LENGTH_LONG).show();
        } else {
            if (hasPermissionRECORD_AUDIO == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(instance, "Has permission RECORD_AUDIO", Toast.LENGTH_LONG).show();
                permissionResult = true;
            }
        }
        if (permissionResult) {
            permissionResult = false;
            int hasPermissionCAMERA = getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());
            if (hasPermissionCAMERA != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(instance, "No permission CAMERA", Toast.LENGTH_LONG).show();
            } else {
                if (hasPermissionCAMERA == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(instance, "Has permission CAMERA", Toast.LENGTH_LONG).show();
                    permissionResult = true;
                }
            }
            if (permissionResult) {
                // The intent is started from the application context rather than the activity, so
                // FLAG_ACTIVITY_NEW_TASK is required. REORDER_TO_FRONT and CLEAR_TOP reuse a
                // running camera screen instead of stacking a new one. callUrl is passed as given,
                // even when it is empty.
                Intent intent = new Intent(app, WebViewActivityCamera.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", callUrl);
                app.startActivity(intent);
            } else {
                Toast.makeText(this, "Please grant permissions to camera", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the whole file into memory and decodes it at full size (inSampleSize 1). The file size
     * is cast to int, so files over Integer.MAX_VALUE bytes do not fit. A single read call fills
     * the buffer, and decoding uses the buffer's backing array.
     */
    public static Bitmap loadBitmap(String url) throws IOException {
        File file = new File(url);
        // The "rws" mode opens the file for reading and writing, and creates it if it does not
        // exist.
        RandomAccessFile f = new RandomAccessFile(file,"rws");
        FileChannel ch = f.getChannel();
        int sz = (int)ch.size();
        byte[] b = new byte[sz];
        ByteBuffer bb = ByteBuffer.allocate(sz);
        byte[] data = bb.array();

        ch.position(0);
        ch.read(bb);
        bb.flip();
        bb.get(b);

        long startTime = System.currentTimeMillis();

        BitmapFactory.Options options = null;
        options = new BitmapFactory.Options();
        options.inDither = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32 * 1024];
        options.inSampleSize = 1;


        // Returns null when the bytes are not a decodable image; it does not throw in that case.
        Bitmap b1 = BitmapFactory.decodeByteArray(data, 0, data.length,options);

        long endTime = System.currentTimeMillis();
        System.out.println("Time taken to load: " + (endTime - startTime) + "ms");
        return b1;
    }

    /**
     * Every step sits in its own try block, so a failure in one step is logged and the later steps
     * still run.
     */
    public void refreshScreen(){
        try {
            updateLayoutVisibility();

            // In taximeter mode 1 the status line shows the distance. The route's distance is used
            // when a route exists, otherwise the application's own distance.
            if (app.taximeter != null && app.taximeter.mode == 1) {
                setStatusText(app.taximeter.route == null
                        ? String.valueOf(app.formatDistance(app.getDistance(true, false)))
                        : String.valueOf(app.formatDistance(app.taximeter.route.getDistance(true, false))));
            }

            if (app.textNaEkrane.length() > 0) {
                try {
                    showTaximeterText(app.textNaEkrane);
                } catch (Exception e) {
                    app.logException(e);
                }
            }

            if (app.noticeText.length() > 0) {
                try {
                    app.showNotice(app.noticeText);
                } catch (Exception e) {
                    app.logException(e);
                }
            }

            System.out.println("app.buttonNaEkrane.length" + String.valueOf(app.buttonNaEkrane.length()));

            // A non-empty button string replaces the start button with the order buttons. An empty
            // one brings the start button back.
            if (app.buttonNaEkrane.length() > 0) {
                try {
                    try {
                        if (app.notifier != null) {
                            app.notifier.setIcon("star");
                            setStartButtonVisible(false);
                        }
                    } catch (Exception e) {
                        app.logException(e);
                    }
                    createButtons(app.buttonNaEkrane);
                } catch (Exception e) {
                    app.logException(e);
                }
            } else {
                setStartButtonVisible(true);
            }

            updateOrderInfo("", "");
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * buttonString has the form "label:action;label:action". An empty string removes all order
     * buttons and returns early. Any segment without ":" throws at componentsOfButton[1]; the
     * outer catch logs it, and the buttons added before that segment stay on screen. The whole
     * rebuild is synchronized on the activity, so concurrent calls cannot interleave their
     * clear-and-add steps.
     */
    public void createButtons(String buttonString)
    {
        synchronized (this) {
            try {
                // buttonsShown stays false until the early return for an empty string has been
                // passed.
                app.buttonsShown = false;
                RelativeLayout relativeLayoutStart = (RelativeLayout) findViewById(R.id.TableLayoutSetAdress);
                updateMapVisibility();
                updateLayoutVisibility();

                app.updateState();
                if (buttonString.equals("")) {
                    // The start button comes back only when the taximeter setting is 1.
                    if (app.getIntSetting("razreshit_ispolzovat_taxometr") == 1) {
                        setStartButtonVisible(true);
                    }

                    clearDynamicButtons();
                    if (relativeLayoutStart != null) {
                        relativeLayoutStart.setVisibility(View.GONE);
                    }
                    app.notifier.setIcon("gprs");
                    return;
                }
                setStartButtonVisible(false);
                // Включить звезду
                app.notifier.setIcon("star");
                // Screen size is measured only while selectedIndex is 0. Otherwise the earlier
                // values are reused. Buttons take 15% of the screen height, e.g. 1920 px gives 288
                // px.
                if (selectedIndex == 0) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    Worksheet.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    screenHeight = displayMetrics.heightPixels;
                    screenWidth = displayMetrics.widthPixels;
                    buttonHeight = (int) (screenHeight * 0.15);
                }

                app.buttonsShown = true;
                RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
                ViewGroup.MarginLayoutParams params;
                // The bottom margin equals the button height, so the layout above ends where the
                // button row begins.
                params = (ViewGroup.MarginLayoutParams) relativeLayout1.getLayoutParams();
                params.bottomMargin = buttonHeight;
                relativeLayout1.setLayoutParams(params);

                // Old buttons are removed before new ones are added; otherwise each refresh would
                // append another row.
                clearDynamicButtons();

                String[] buttons = buttonString.split(";");
                actionButtons = new Button[buttons.length];
                final TableRow tableView = (TableRow) findViewById(R.id.TableLayout_view);

                for (int i = 0; i < buttons.length; i++) {
                    Button btn = new Button(this);
                    final String[] componentsOfButton = buttons[i].split(":");

                    btn.setBackgroundResource(R.drawable.button_background);
                    btn.setTextColor(Color.WHITE);

                    // This is done while the button is being built, not on click. The taximeter
                    // service is enabled as soon as a "taxometr tochka" action is offered.
                    if (componentsOfButton[1].contains("taxometr tochka") && app.taximeterService != null) {
                        app.taximeterService.setEnabled(true);
                    }

                    // A label starting with "+" is a phone entry. In dispatcher mode 1 it always
                    // shows the manager key text. Otherwise the "+" is stripped, and a label
                    // containing a comma is replaced by the generic call-manager text.
                    if (componentsOfButton[0].startsWith("+")) {

                        String btnTextValue = "";
                        if (app.getIntSetting("disp_button_mode") == 1) {
                            btnTextValue = app.getStr(R.string.key_manager);
                        } else {
                            btnTextValue = componentsOfButton[0].replace("+", "");
                            if (btnTextValue.contains(",")) {
                                btnTextValue = app.getStr(R.string.call_manager);
                            }
                        }

                        btn.setText(btnTextValue);
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    } else {
                        btn.setText(componentsOfButton[0]);
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    }

                    btn.setHeight(buttonHeight);
                    float dpValue = 8;
                    int pixelValue = Math.round(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            dpValue,
                            getResources().getDisplayMetrics()
                    ));
                    // Width is an equal share of the screen minus 8 dp. For example, 1080 px over
                    // 3 buttons at density 2.75 gives 360 - 22 = 338 px.
                    btn.setWidth((screenWidth / buttons.length) - (pixelValue));

                    // componentsOfButton is captured per button, so each listener acts on its own
                    // label and action.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            // "dial" buttons call the manager whether or not there is a
                            // connection. The call goes through the notifier in dispatcher mode 1,
                            // otherwise directly.
                            if (componentsOfButton[1].equals("dial")) {
                                try {
                                    final String key = app.getStr(R.string.pressed_button);
                                    app.logAction(key, componentsOfButton[0]);

                                    final String MANAGER = app.getStr(R.string.key_manager);
                                    // The manager key text is removed from the label so that only
                                    // the remaining part follows the call-manager prefix.
                                    String displayText = app.getStr(R.string.call_manager) + " " + componentsOfButton[0].replace(MANAGER, "").trim();

                                    if (app.getIntSetting("disp_button_mode") == 1) {
                                        app.notifier.requestCall(displayText);
                                    } else {
                                        callPhone(displayText, instance);
                                    }
                                } catch (Exception exception) {
                                    app.logException(exception);
                                }
                            } else {
                                // Without a connection only two kinds of action run: the "taxometr
                                // tochka" completion through showOrderConfirm, and the waiting
                                // actions through startDowntime. Every other action only shows an
                                // error.
                                if (!app.isConnected()) {
                                    if (componentsOfButton[1].contains("taxometr tochka")) {
                                        final String textTxo = componentsOfButton[1];
                                        final String titleErr = app.getStr(R.string.attention);
                                        final String msgErr = app.getStr(R.string.complete_the_order_and_calculate_the_cost);
                                        // The current order id is copied to id_order_last before
                                        // the confirmation dialog opens, so the finished order
                                        // stays identifiable after the current id changes.
                                        app.setPref("id_order_last", app.getPref("id_order_tek"));
                                        showOrderConfirm(titleErr, msgErr, textTxo);
                                    } else {
                                        if (componentsOfButton[1].contains("gdu klienta temp") || componentsOfButton[1].contains("gdu klienta taxometr temp")) {
                                            startDowntime(componentsOfButton[1]);
                                        } else {
                                            final String titleErr = app.getStr(R.string.error);
                                            final String messageErr = app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                            showAlert(titleErr, messageErr);
                                        }
                                    }
                                } else {
                                    try {
                                        if (app.isConnected()) {
                                            if (componentsOfButton[1].contains("taxometr tochka")) {
                                                final String textTxo = componentsOfButton[1];
                                                final String titleErr = app.getStr(R.string.attention);
                                                final String msgErr = app.getStr(R.string.complete_the_order_and_calculate_the_cost);
                                                app.setPref("id_order_last", app.getPref("id_order_tek"));
                                                showConfirmDialog(titleErr, msgErr, textTxo);
                                            } else {
                                                showPendingMessage();
                                                // The command format is "01:" + action + ";" +
                                                // coordinates. The pending message is shown first,
                                                // so the user sees feedback before the send.
                                                app.sendCommand("01:" + componentsOfButton[1] + ";" + app.locationTracker.getCoordinates());
                                            }

                                            // These branches run after the command has been sent,
                                            // and only for exact action names. The "temp" actions
                                            // match by substring.
                                            if (componentsOfButton[1].equals("tochka gdu")) {
                                                app.logMessage("tochka gdu");
                                                // The waiting state and the taximeter are reset
                                                // before startWaiting, so waiting time starts from
                                                // zero at this point. The point coordinates are
                                                // saved only when a last location exists; otherwise
                                                // the previous values stay.
                                                app.resetWaiting();
                                                app.taximeter.reset();
                                                app.taximeter.startWaiting();
                                                Location currentLocation = app.locationTracker.getLastLocation();
                                                if (currentLocation != null) {
                                                    app.setPref("tochka_gdu_lat", String.valueOf(currentLocation.getLatitude()));
                                                    app.setPref("tochka_gdu_lon", String.valueOf(currentLocation.getLongitude()));
                                                }
                                            } else if (componentsOfButton[1].equals("klient v mashine na 1 tochke")) {
                                                // The trip starts on the taximeter, and the shift
                                                // and driver timers are stopped so they do not keep
                                                // running during the trip.
                                                app.taximeter.startTrip();
                                                stopShiftTimers();
                                                stopDriverTimers();
                                                setStatusText("");

                                                readScreenMetrics();

                                                // The pickup position is saved from the tracker's
                                                // current coordinates before "01:start_working" is
                                                // sent.
                                                app.saveValue("klient_v_mashine_lat", app.locationTracker.lat);
                                                app.saveValue("klient_v_mashine_lon", app.locationTracker.lon);
                                                app.sendCommand("01:start_working");
                                                try {
                                                    // A map failure is logged on its own, so it does not
                                                    // abort the trip start that already happened.
                                                    removeMapOverlays();
                                                    updateMapPosition(app.centerLat, app.centerLon);
                                                } catch (Exception e) {
                                                    app.logException(e);
                                                }
                                            } else if (componentsOfButton[1].equals("tochka")) {
                                                app.saveValue("tochka_lat", app.locationTracker.lat);
                                                app.saveValue("tochka_lon", app.locationTracker.lon);
                                                if (app.isSetting("routeTarif", "tax_data")) {
                                                    app.saveValue("tochka_text_na_ekrane", app.textNaEkrane);
                                                } else {
                                                    app.saveValue("tochka_text_na_ekrane", app.textNaEkrane);
                                                }
                                                // This flag marks that the point button was pressed.
                                                // It is stored as the string "true".
                                                app.saveValue("tochka_najata", "true");
                                            } else if (componentsOfButton[1].contains("gdu klienta temp") || componentsOfButton[1].contains("gdu klienta taxometr temp")) {
                                                startDowntime(componentsOfButton[1]);
                                            }
                                        } else {
                                            final String titleErr = app.getStr(R.string.error);
                                            final String messageErr = app.getStr(R.string.connection_to_the_server_check_your_internet_connection);
                                            showAlert(titleErr, messageErr);
                                        }
                                    } catch (Exception exception) {
                                        // Send failures are written both to the on-screen log and
                                        // to the application log.
                                        final String messageErr = app.getStr(R.string.failed_to_send_status);
                                        logView.append(messageErr + " " + exception.getMessage());
                                        app.logMessage(messageErr + " " + exception.getMessage());
                                    }
                                }
                            }
                        }
                    });
                    actionButtons[i] = btn;
                    tableView.addView(btn);
                }
                if ((tableView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    ViewGroup.MarginLayoutParams tableViewParams = (ViewGroup.MarginLayoutParams) tableView.getLayoutParams();
                    // These margins are raw pixels, not dp, unlike the 8 dp subtracted from each
                    // button's width.
                    tableViewParams.setMargins(8, 8, 8, 8); // Отступы (левый, верхний, правый, нижний)
                    tableView.requestLayout();
                }
                // Forces a redraw, so the new buttons appear even when the layout parameters did
                // not change.
                tableView.invalidate();
            } catch (Exception e) {
                app.logException(e);
                app.logMessage("CreateButton Exception=" + e.getMessage());
            }
        }
    }

}
