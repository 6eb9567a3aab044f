/*
 * Runs the driver's order screen. It turns server messages into order dialogs and a row of action
 * buttons, and sends the driver's choices back through app.sendCommand as prefixed command
 * strings. It also keeps an osmdroid map with client, address and delivery markers, turned by GPS
 * bearing or compass. handleMessage takes each event, strips the size, sound and JSON parts from
 * its button list, and picks showDialog, showDialog22, showChoiceDialog or the rating screen;
 * createButtons wires the screen's bottom buttons to their commands. Nearly all order state lives
 * in the shared OsmandApplication, and start times are persisted so onCreate can restart the
 * waiting countdown, driver clock and trip clock. Timer tasks run off the UI thread and post every
 * view change through handler, and the static instance lets dialogs and helper classes reach the
 * live screen.
 */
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
import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.PassBottomDialogFragment2;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import unnamed.CountdownThread2;
import unnamed.CommandThread;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.TableLayout;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import unnamed.PhoneClickListener;
import unnamed.WorksheetButtonListener;
import unnamed.KeyPressListener;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.CustomZoomButtonsController;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import com.google.android.material.snackbar.Snackbar;
import org.osmdroid.views.overlay.DefaultOverlayManager;
import androidx.core.app.ActivityCompat;
import android.app.Activity;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import java.util.List;
import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import org.json.JSONException;
import unnamed.DialogCloseTimer;
import unnamed.SliderAdapter;
import unnamed.SliderInteractionListener;
import unnamed.StringUtils;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import sidemenu.SidemenuSampleActivity;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.DatePicker;
import unnamed.ChatMessagesLoader;
import org.osmdroid.views.overlay.TilesOverlay;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TimePicker;
import androidx.core.content.PermissionChecker;

/**
 * Registers itself for four kinds of callback. showDatePicker leads to onTimeSet through the
 * picker listeners. onResume requests platform location fixes, which arrive in onLocationChanged.
 * compassOverlay delivers compass headings to onOrientationChanged. All of them act on this one
 * activity.
 */
public class Worksheet extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, IOrientationConsumer {
    /**
     * Set to the newest Worksheet in onCreate and read by toasts, dialogs, listeners and helper
     * classes that need the live screen without holding a reference of their own.
     */
    public static Worksheet instance;
    /**
     * The my-location overlay, created once by addMapOverlay and set to null in onDestroy;
     * updateNavigationIcon sets its arrow bitmaps.
     */
    public MyLocationNewOverlay locationOverlay;
    public boolean centerMapMode;
    public float currentMapBearing;
    public float bearing;
    /**
     * Filled by showChoiceDialog. buttonLabels keeps each whole 'label:command' entry, and
     * buttonActions holds only the labels shown in the list, at the same indexes, so a tapped
     * index finds its command.
     */
    public String[] buttonLabels;
    public String[] buttonActions;
    public TextView logView;
    public TextView statusView;
    public Runnable runnable;
    public GpsMyLocationProvider locationSource;
    /**
     * The shared application object holding settings, order state, prices and the server
     * connection; assigned first in onCreate, and nearly every method here reads it.
     */
    public OsmandApplication app;
    /**
     * Height in pixels of each bottom action button, 15 percent of the display height, computed in
     * createButtons and also used as the info panel's bottom margin.
     */
    public int buttonHeight;
    public PassBottomDialogFragment2 dialogFragment2;
    /**
     * Timer created in onCreate that runs ProstoiTask every second for the downtime dialog;
     * startProstoiTimer replaces only the task, while this timer thread stays.
     */
    public TimerTask prostoiTimerTask;
    public Timer prostoiTimer;
    /**
     * The downtime dialog built by showCalculationDialog and read by ProstoiTask and
     * startDowntime; it is separate from app.currentDialog, which holds the order dialogs.
     */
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
    public ProgressDialog progressDialog;
    /**
     * Shows the taximeter figure written by setStatusText; a tap opens the taximeter screen
     * through onClickTaxometrPrice.
     */
    public AppCompatButton priceButton;
    public RelativeLayout mainLayout;
    public PhasedSeekBar slider;
    public Calendar calendar;
    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    /**
     * The button that starts the taximeter; only setStartButtonVisible shows or hides it.
     */
    public AppCompatButton startButton2;
    public SharedPreferences sharedPreferences;
    /**
     * Shows either the client position or, without client coordinates, the order address. The
     * second marker below is added only when both exist and lie more than 100 apart by
     * app.distance. removeMapOverlays clears both.
     */
    public Marker clientMarker;
    public Marker addressMarker;
    /**
     * The buttons made by createButtons, kept so clearDynamicButtons can remove exactly those
     * views from the table row.
     */
    public Button[] actionButtons;
    /**
     * Created with the activity on the UI thread, so runnables posted from timer and network
     * threads run where views may be changed.
     */
    public Handler handler = new Handler();
    public boolean keyboardShown = false;
    public int screenHeight = 0;
    public int screenWidth = 0; // Store the screen width globally for consistent use
    public String lastText = "";
    public String lastError = "";
    public String lastAddress = "";
    public String lastAddress2 = "";
    public AlertDialog alertDialog = null;
    public String lastStatus = "";
    public String storageDir = "";
    /**
     * createButtons rereads the display size only while this is 0.
     */
    public int selectedIndex = 0;
    public String currentTaximeterString = "";
    /**
     * Request code that buttonfotoOnClick passes to the camera intent; onActivityResult matches it
     * to find the photo result.
     */
    public int photoRequestCode = 1888;
    /**
     * Set to 'input' when an order dialog uses one of the input layouts, and cleared each time a
     * new order dialog is built.
     */
    public String statusText = "";
    public int retryCount = 2;
    /**
     * Cleared before an order dialog is built. If it is already true after showDialog22 has shown
     * a dialog without a countdown, the loader is hidden.
     */
    public volatile boolean isConfirmed = false;
    /**
     * Time of the last map rotation in onLocationChanged2, also stamped by zoomToOverlays. A value
     * of 0 means none yet, which lets the first fix through at once.
     */
    public long lastLocationTime = 0;
    /**
     * The last fix from onLocationChanged, kept as floats so onOrientationChanged can build a
     * GeomagneticField for it.
     */
    public float latitude = 0f;
    public float longitude = 0f;
    public float altitude = 0f;
    public long gpsTime = 0;
    public int currentScale = 0;
    /**
     * Compass source. onPause stops it, and onResume creates it if needed and starts it again.
     */
    public InternalCompassOrientationProvider compassOverlay = null;
    public String currentLocation = "";
    /**
     * Delivery-order items rebuilt by refreshOrderMarkers and handed to the ItemizedIconOverlay
     * kept in orderOverlay; overlayIndex records where that overlay now sits in the map's overlay
     * list.
     */
    public ArrayList<OverlayItem> orderMarkers = new ArrayList<OverlayItem>();
    public int overlayIndex = -1;
    private ItemizedIconOverlay<OverlayItem> orderOverlay;
    /**
     * The address taken from the 'url:' entry of a call_prinyat dialog and passed to the camera
     * web view.
     */
    public String callUrl = "";
    /**
     * The last true-north heading computed by onOrientationChanged, the magnetic heading plus the
     * local declination.
     */
    public Float azimuth = 0f;

    /**
     * Checks RECORD_AUDIO and then CAMERA through the package manager and toasts each result. Only
     * when both are granted does it open WebViewActivityCamera with callUrl.
     * onRequestPermissionsResult calls it again after either request code comes back granted.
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
                // The activity is started from the application context rather than from this
                // activity, which is why FLAG_ACTIVITY_NEW_TASK has to be added.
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
     * Reads the whole file at the given path into memory through a FileChannel and decodes it at
     * full size; encodePhoto scales the result. The file is opened in 'rws' mode, so it must be
     * writable as well as readable. A file that cannot be opened throws to the caller.
     */
    public static Bitmap loadBitmap(String url) throws IOException {
        File file = new File(url);
        RandomAccessFile f = new RandomAccessFile(file,"rws");
        FileChannel ch = f.getChannel();
        // The channel size is cast to int, and the buffer and the array b are both allocated at
        // that size.
        int sz = (int)ch.size();
        byte[] b = new byte[sz];
        ByteBuffer bb = ByteBuffer.allocate(sz);
        // data is the buffer's own backing array, so once the channel has filled bb it already
        // holds the file bytes that are decoded below; b only receives a second copy.
        byte[] data = bb.array();

        ch.position(0);
        ch.read(bb);
        // flip sets the limit to the bytes read and the position back to 0, so get copies exactly
        // the file contents into b.
        bb.flip();
        bb.get(b);

        long startTime = System.currentTimeMillis();

        BitmapFactory.Options options = null;
        options = new BitmapFactory.Options();
        options.inDither = false;

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32 * 1024];
        // A sample size of 1 decodes every pixel, so a 4000x3000 photo becomes a 4000x3000 bitmap
        // before encodePhoto shrinks it.
        options.inSampleSize = 1;


        Bitmap b1 = BitmapFactory.decodeByteArray(data, 0, data.length,options);

        long endTime = System.currentTimeMillis();
        // The load time goes to standard output only.
        System.out.println("Time taken to load: " + (endTime - startTime) + "ms");
        return b1;
    }

    /**
     * Reapplies the application's current order state to the views; onResume calls it each time
     * the screen comes back. The message text, the menu and the buttons each sit in their own try,
     * so a failure in one does not stop the later steps.
     */
    public void refreshScreen(){
        try {
            updateAddressPanel();

            // While the taximeter is in mode 1, the price button shows the distance total passed
            // through app.round with 2 decimals; setStatusText then drops a trailing '.0' or
            // '.00'.
            if (app.additionService != null && app.taxometerStatus == 1) {
                setStatusText(String.valueOf(app.round(app.distanceSumm, 2)));
            }

            // Non-empty driver text is rendered again through appendMessages, which also checks
            // whether a pressed point has been passed.
            if (app.driverText.length() > 0) {
                try {
                    appendMessages(app.driverText);
                } catch (Exception e) {
                    app.logError(e);
                }
            }

            if (app.screenMenu.length() > 0) {
                try {
                    app.showMenu(app.screenMenu);
                } catch (Exception e) {
                    app.logError(e);
                }
            }

            System.out.println("app.buttonNaEkrane.length" + String.valueOf(app.screenButtons.length()));

            // Server buttons take over the bottom row. The notifier icon becomes 'star' and the
            // start button is hidden before createButtons rebuilds the row. With no buttons the
            // start button may return, subject to setStartButtonVisible's own checks.
            if (app.screenButtons.length() > 0) {
                try {
                    try {
                        if (app.notifier != null) {
                            app.notifier.setIcon("star");
                            setStartButtonVisible(false);
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    createButtons(app.screenButtons);
                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                setStartButtonVisible(true);
            }

            // Posted through the handler, so the address and title texts clear after this method
            // returns.
            clearStatusTexts();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Turns a 'label:command;label:command' string into equal-width buttons in the bottom table
     * row and wires each click to its server command or local action. An empty string removes the
     * row instead. The synchronized block keeps two calls from interleaving the removal of the old
     * buttons with the creation of the new ones.
     */
    public void createButtons(String buttonString)
    {
        synchronized (this) {
            try {
                // buttonsShown stays false on the empty-string path and becomes true only once a
                // non-empty button string is being laid out.
                app.buttonsShown = false;
                RelativeLayout relativeLayoutStart = (RelativeLayout) findViewById(R.id.TableLayoutSetAdress);
                updateMapVisibility();
                updateAddressPanel();

                // Map visibility and the address panel are updated before the string is parsed, so
                // they match the new order state even when the string is empty.
                app.updateUi();
                // For an empty string, the taximeter start button comes back only if
                // razreshit_ispolzovat_taxometr is 1. The old buttons and the extra-address panel
                // go, and the icon returns to 'gprs'.
                if (buttonString.equals("")) {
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
                // Example: a 1920-pixel-high display gives buttonHeight 288.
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
                params = (ViewGroup.MarginLayoutParams) relativeLayout1.getLayoutParams();
                // The info panel's bottom margin equals the button height, so the panel stays
                // above the button row.
                params.bottomMargin = buttonHeight;
                relativeLayout1.setLayoutParams(params);

                // The old buttons must go first, because clearDynamicButtons walks actionButtons,
                // which is replaced right after.
                clearDynamicButtons();

                String[] buttons = buttonString.split(";");
                actionButtons = new Button[buttons.length];
                final TableRow tableView = (TableRow) findViewById(R.id.TableLayout_view);

                for (int i = 0; i < buttons.length; i++) {
                    Button btn = new Button(this);
                    // Each entry needs a ':'. An entry without one throws when
                    // componentsOfButton[1] is read; the outer catch logs it, and the remaining
                    // entries get no buttons.
                    final String[] componentsOfButton = buttons[i].split(":");

                    btn.setBackgroundResource(R.drawable.button_background);
                    btn.setTextColor(Color.WHITE);

                    // A 'taxometr tochka' command starts the taximeter service as soon as its
                    // button is created, not when the button is pressed.
                    if (componentsOfButton[1].contains("taxometr tochka") && app.additionService != null) {
                        app.additionService.startTaxometrService();
                    }

                    // A label starting with '+' is a call button, shown at 15sp; other labels use
                    // 17sp. With disp_button_mode 1 it reads key_manager. Otherwise the '+' is
                    // stripped and the number shown, unless the text holds a comma-separated list,
                    // which gets the generic call_manager label.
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
                    // Each button gets an equal share of the screen width minus 8dp. Example: 1080
                    // pixels, three buttons and a density of 2.75 make 8dp 22 pixels, so each
                    // button is 360 - 22 = 338 pixels wide.
                    btn.setWidth((screenWidth / buttons.length) - (pixelValue));

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view2) {
                            // A 'dial' button logs the press and builds 'call_manager <label
                            // without key_manager>'. In disp_button_mode 1 the notifier requests
                            // the call. Otherwise callPhone dials, or offers a choice when the
                            // text lists several numbers.
                            if (componentsOfButton[1].equals("dial")) {
                                try {
                                    final String key = app.getStr(R.string.pressed_button);
                                    app.logAction(key, componentsOfButton[0]);

                                    final String MANAGER = app.getStr(R.string.key_manager);
                                    String displayText = app.getStr(R.string.call_manager) + " " + componentsOfButton[0].replace(MANAGER, "").trim();

                                    if (app.getIntSetting("disp_button_mode") == 1) {
                                        app.notifier.requestCall(displayText);
                                    } else {
                                        callPhone(displayText, instance);
                                    }
                                } catch (Exception exception) {
                                    app.logError(exception);
                                }
                            } else {
                                // Offline, only two kinds of command still act. 'taxometr tochka'
                                // opens showOrderConfirm, which stores the totals in
                                // command_buffer instead of sending them, and the downtime
                                // commands start downtime locally. Any other command shows the
                                // lost-connection alert.
                                if (!app.isConnected()) {
                                    if (componentsOfButton[1].contains("taxometr tochka")) {
                                        final String textTxo = componentsOfButton[1];
                                        final String titleErr = app.getStr(R.string.attention);
                                        final String msgErr = app.getStr(R.string.complete_the_order_and_calculate_the_cost);
                                        // The current order id is copied to id_order_last before
                                        // the final totals dialog opens.
                                        app.saveSetting("id_order_last", app.getSetting("id_order_tek"));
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
                                    // Online, 'taxometr tochka' asks for confirmation and sends
                                    // the totals from showConfirmDialog. Every other command is
                                    // sent at once as '01:<command>;<coordinates>' behind the
                                    // progress indicator.
                                    try {
                                        // The connection is checked again just before sending; if
                                        // it dropped since the branch above, the connection error
                                        // alert appears instead.
                                        if (app.isConnected()) {
                                            if (componentsOfButton[1].contains("taxometr tochka")) {
                                                final String textTxo = componentsOfButton[1];
                                                final String titleErr = app.getStr(R.string.attention);
                                                final String msgErr = app.getStr(R.string.complete_the_order_and_calculate_the_cost);
                                                app.saveSetting("id_order_last", app.getSetting("id_order_tek"));
                                                showConfirmDialog(titleErr, msgErr, textTxo);
                                            } else {
                                                showPendingMessage();
                                                app.sendCommand("01:" + componentsOfButton[1] + ";" + app.locationTracker.getCoordinates());
                                            }

                                            // After sending, some commands also change local
                                            // state. 'tochka gdu' resets waiting and the
                                            // taximeter, stamps the shift start and saves the
                                            // current position when one is known.
                                            if (componentsOfButton[1].equals("tochka gdu")) {
                                                app.log("tochka gdu");
                                                app.resetWaiting();
                                                app.additionService.resetTaxometr();
                                                app.additionService.timestartShift = System.currentTimeMillis();
                                                Location currentLocation = app.locationTracker.getLastLocation();
                                                if (currentLocation != null) {
                                                    app.saveSetting("tochka_gdu_lat", String.valueOf(currentLocation.getLatitude()));
                                                    app.saveSetting("tochka_gdu_lon", String.valueOf(currentLocation.getLongitude()));
                                                }
                                            } else if (componentsOfButton[1].equals("klient v mashine na 1 tochke")) {
                                                app.additionService.timestart = System.currentTimeMillis();
                                                stopShiftTimers();
                                                stopDriverTimers();
                                                setStatusText("");

                                                readScreenMetrics();

                                                app.saveSetting("klient_v_mashine_lat", app.locationTracker.lat);
                                                app.saveSetting("klient_v_mashine_lon", app.locationTracker.lon);
                                                app.sendCommand("01:start_working");
                                                try {
                                                    removeMapOverlays();
                                                    updateMapPosition(app.targetLat, app.targetLon);
                                                } catch (Exception e) {
                                                    app.logError(e);
                                                }
                                            } else if (componentsOfButton[1].equals("tochka")) {
                                                app.saveSetting("tochka_lat", app.locationTracker.lat);
                                                app.saveSetting("tochka_lon", app.locationTracker.lon);
                                                if (app.isSetting("routeTarif", "tax_data")) {
                                                    app.saveSetting("tochka_text_na_ekrane", app.driverText);
                                                } else {
                                                    app.saveSetting("tochka_text_na_ekrane", app.driverText);
                                                }
                                                app.saveSetting("tochka_najata", "true");
                                            } else if (componentsOfButton[1].contains("gdu klienta temp") || componentsOfButton[1].contains("gdu klienta taxometr temp")) {
                                                startDowntime(componentsOfButton[1]);
                                            }
                                        } else {
                                            final String titleErr = app.getStr(R.string.error);
                                            final String messageErr = app.getStr(R.string.connection_to_the_server_check_your_internet_connection);
                                            showAlert(titleErr, messageErr);
                                        }
                                    } catch (Exception exception) {
                                        // A send failure is appended to the on-screen log as well
                                        // as written to the application log.
                                        final String messageErr = app.getStr(R.string.failed_to_send_status);
                                        logView.append(messageErr + " " + exception.getMessage());
                                        app.log(messageErr + " " + exception.getMessage());
                                    }
                                }
                            }
                        }
                    });
                    actionButtons[i] = btn;
                    tableView.addView(btn);
                }
                // Margins of 8 pixels, not dp, around the row, applied only when the layout params
                // support margins.
                if ((tableView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    ViewGroup.MarginLayoutParams tableViewParams = (ViewGroup.MarginLayoutParams) tableView.getLayoutParams();
                    tableViewParams.setMargins(8, 8, 8, 8); // Отступы (левый, верхний, правый, нижний)
                    tableView.requestLayout();
                }
                tableView.invalidate();
            } catch (Exception e) {
                app.logError(e);
                app.log("CreateButton Exception=" + e.getMessage());
            }
        }
    }

	/**
	 * Holds the display height in pixels, set in onCreate.
	 */
	public int counter = 0;
	public RelativeLayout controlLayout;
	/**
	 * 15 percent of the display height in pixels, set in onCreate, the same ratio createButtons
	 * uses for buttonHeight.
	 */
	public int bottomMarginPx;
	public TextView timerView;
	/**
	 * Whether the map turns with the heading. onCreate reads it from the 'orient' setting, where
	 * an empty value means false, and onClickOrient toggles it.
	 */
	public boolean compassEnabled;
	public SharedPreferences preferences;

	/**
	 * Builds and shows the general server dialog: the message text, an optional distance block, an
	 * optional phone button and one button per 'label:command' entry of name. url has the form
	 * '<number>:<command>'. A number other than -1 starts a countdown of that length through
	 * CountdownThread2, -1 starts one with -1, and no number shows the dialog at once.
	 * buttonSchema, when it holds an 'x', lays the buttons out as a grid.
	 */
	public void showDialog22(String title, String[] name, String url, int dialogId, String warn_length_response, String user_response, String buttonSchema) {

		try {
			// A call_prinyat dialog carries a 'url:<address>' entry, which becomes callUrl and is
			// dropped from the buttons. The copy keeps each entry at its own index in an array one
			// shorter, so it works when that entry comes last.
			if (name[0].contains("call_prinyat")) {
				String array_tmp[] = new String[(name.length - 1)];
				String call_url = "";
				for (int pk = 0; pk < name.length; pk++) {
					if (name[pk].startsWith("url:") == false) {
						array_tmp[pk] = name[pk];
					} else {
						call_url = name[pk].replaceFirst("url:", "");
					}
				}
				name = array_tmp;
				callUrl = call_url;

			}
			app.prepareDialog();

			String tmp = "";

			// Everything up to and including '=random' is dropped, so 'x=randomHello' becomes
			// 'Hello'.
			if (title.contains("=random")) {
				tmp = title.split("=random")[1];
				title = tmp;
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			int screenWidth = displaymetrics.widthPixels;
			int screenHeight = displaymetrics.heightPixels;

			String strInt = "";
			String strInt2 = "";
			// Example: '30000:cancel' gives strInt '30000' and strInt2 'cancel'. Without a colon
			// both stay empty, which means no countdown and no command thread.
			String[] split22 = url.split(":");
			if (split22.length > 1) {

				strInt = split22[0];
				strInt2 = split22[1];
			}

			// A CommandThread is made only when none exists or the previous one has ended, so a
			// running one is kept.
			if (!strInt.equals("") && !strInt.equals("-1")) {
				if (app.commandThread == null) {
					System.out.println("sl=null");
					app.commandThread = new CommandThread(url, app);
				} else if (!app.commandThread.isAlive()) {
					app.commandThread = new CommandThread(url, app);
				}
			}

			String title2 = app.getStr(R.string.message);

			// app.currentDialog is replaced here, so later key listeners, setFormattedText and
			// onActivityResult all act on this dialog.
			app.currentDialog = new Dialog(this);
			statusText = "";

			// A title of the form 'id_foto=<id>@<text>' saves the photo id, shows the photo panel
			// on the GPRS tab and starts the photo countdown from url's leading milliseconds. Only
			// the text after '@' is shown.
			if (title.contains("id_foto=")) {
				String[] split2 = title.split("@");
				String id_foto = split2[0].split("=")[1];
				app.saveSetting("id_foto", id_foto);

				title = split2[1];
				RelativeLayout RelativeLayoutFoto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
				RelativeLayoutFoto.setVisibility(View.VISIBLE);
				app.mainActivity.showTab("GPRS");
				startPhotoTimer(url);
			}

			// The marker picks the layout. inputdigit= and inputchar= get the input layouts and
			// set statusText to 'input'. inputsms= sends 'number;body;extra' by SMS and returns
			// without a dialog; any other number of parts sends nothing.
			if (title.contains("inputdigit=")) {
				title = title.replace("inputdigit=", "");
				app.currentDialog.setContentView(R.layout.customdialog3);
				statusText = "input";
			} else if (title.contains("inputchar=")) {
				title = title.replace("inputchar=", "");
				app.currentDialog.setContentView(R.layout.customdialog4);
				statusText = "input";
			} else if(title.contains("inputsms=")){
				String param = title.replace("inputsms=", "");
				String[] sms = param.split(";");
				if(sms != null && sms.length == 3){
					sendSmsWithStatus(sms[0], sms[1], sms[2]);
				}
				return;
			} else {
				app.currentDialog.setContentView(R.layout.customdialog2);
			}

			app.currentDialog.setTitle(title2);

			// splitDistance returns the message text and the distance text. The distance block is
			// used only when there are at least two buttons.
			String[] responce = app.splitDistance(title);
			String text = responce[0];
			String text2 = responce[1];

			LinearLayout LinearLayout04 = (LinearLayout) app.currentDialog.findViewById(R.id.contentPanel2);
			LinearLayout LinearLayout06 = (LinearLayout) app.currentDialog.findViewById(R.id.mainLayout);
			ViewGroup.LayoutParams layoutParams = LinearLayout06.getLayoutParams();


			// Dialog width as a percentage of the screen: 98 in landscape, 96 in portrait on API
			// 23 and later, 90 otherwise. Example: 1080 pixels in portrait on API 30 gives 1036.
			int dialogWidth = 90;

			if (screenWidth > screenHeight) {
				dialogWidth = 98;
			} else if (Build.VERSION.SDK_INT >= 23) {
				dialogWidth = 96;
			}

			int width = screenWidth * dialogWidth / 100;
			layoutParams.width = width;

			if (name.length >= 2) {
				if (!text2.equals("")) {
					LinearLayout04.setVisibility(View.VISIBLE);
					TextView distance = (TextView) app.currentDialog.findViewById(R.id.distance);
					distance.setText(text2);
					// Longer distance text gets smaller type: under 150 characters 20sp, under 255
					// 17sp, under 500 12sp, else 8sp.
					if (text2.length() < 150) {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					} else if (text2.length() < 255) {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					} else if (text2.length() < 500) {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					} else  {
						distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					}
					distance.setWidth(width);
				} else {
					LinearLayout04.setVisibility(View.GONE);
				}
			}

			TextView textView = (TextView) app.currentDialog.findViewById(R.id.text);
			// When the text contains the key_pozvonite phrase followed by '+digits', the last such
			// number is cut out of the text and put on the separate phone button.
			// warn_length_response then becomes 'not_top' for the countdown.
			String text1 = app.getStr(R.string.key_pozvonite);
			if (text.contains(text1)) {
				String string = text1 + " (\\+[0-9]*)";
				Pattern pattern = Pattern.compile(string);
				Matcher matcher = pattern.matcher(text);
				String number = "";

				while (matcher.find()) {
					number = matcher.group(1);
				}

				warn_length_response = "not_top";
				if (number != null && !number.equals("")) {
					try {
						text = text.replace(number, "");
						LinearLayout TableLayouttelDialog = (LinearLayout) app.currentDialog.findViewById(R.id. TableLayoutTelButton);
						Button buttonTel = (Button) app.currentDialog.findViewById(R.id.buttonTel);
						TableLayouttelDialog.setVisibility(View.VISIBLE);
						buttonTel.setText(number);
						buttonTel.setOnClickListener(new PhoneClickListener(this, number));
					} catch (Exception e) {
						app.logError(e);
					}
				}
			}

			// findMarker yields a separator. If the text contains it, the part before becomes the
			// message and the part after becomes the phone button; String.split treats the
			// separator as a regular expression. Without the separator the text goes through
			// setFormattedText.
			String phone = app.findMarker(text);

			if (text.contains(phone)) {
				try {
					String[] split3 = text.split(phone);
					String string;
					LinearLayout TableLayouttelDialog2 = (LinearLayout) app.currentDialog.findViewById(R.id.TableLayouttelDialog);
					Button buttontelDialog = (Button) app.currentDialog.findViewById(R.id.buttontelDialog);
					TableLayouttelDialog2.setVisibility(View.VISIBLE);
					string = split3[1];
					buttontelDialog.setText(split3[1]);
					buttontelDialog.setTextSize(22);
					buttontelDialog.setOnClickListener(new PhoneClickListener(this, string));
					textView.setText(split3[0].replace(phone, "").trim());
				} catch (Exception e) {
					app.logError(e);
				}
			} else {
				setFormattedText(text, textView);
			}

			// isConfirmed is cleared and buttons replaced before any button exists, so listeners
			// only see this dialog's state.
			isConfirmed = false;
			int actionCount = name.length;
			buttons = new Button[actionCount];
			// 80sp converted to pixels for each button's height.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics());

			Button firstButton = null;

			for (int i = 0; i < actionCount; i++) {
				String[] buttonParams = name[i].split(":");
				String label = buttonParams[0];
				String value = buttonParams[1];
				// Example: url '30000:ne_beru' makes the button whose command is 'ne_beru' the one
				// handed to the countdown.
				String[] responseParams = url.split(":");
				String expectedValue = responseParams[1].toString();

				Button button = new Button(this);
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -1);
				buttonLayoutParams.weight = 1;
				buttonLayoutParams.gravity = Gravity.CENTER;
				button.setLayoutParams(buttonLayoutParams);
				button.setGravity(Gravity.CENTER);
				button.setBackgroundResource(R.drawable.button_background);
				button.setTextColor(Color.WHITE);
				button.setHeight(height);

				if (value.equals(expectedValue)) {
					firstButton = button;
				}

				int buttonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

				// With several buttons each gets the dialog width divided by their number, minus
				// 2dp, and labels over 20 characters drop to 13sp. A single button takes the whole
				// width.
				if (actionCount > 1) {
					button.setWidth(width / actionCount - buttonMargin);
					if (label.length() > 20) {
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					} else {
						button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					}
				} else {
					button.setWidth(width);
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				}

				button.setOnClickListener(new WorksheetButtonListener(this, value, label));
				buttons[i] = button;
				buttons[i].setText(label);

				// Buttons go straight into the dialog layout only when buttonSchema is empty;
				// otherwise buildButtonGrid is expected to place them.
				if (buttonSchema.equals("")) {
					LinearLayout buttonLayout = (LinearLayout) app.currentDialog.findViewById(R.id.buttonLayout);
					buttonLayout.addView(button);
					buttonLayout.invalidate();
				}
				// The key listener is set inside the loop with the same url and names each time,
				// so the last one stays.
				app.currentDialog.setOnKeyListener(new KeyPressListener(this, url, name));
			}

			// Does nothing unless buttonSchema contains 'x'.
			buildButtonGrid(buttonSchema,screenWidth,screenHeight);

			app.currentDialog.setCancelable(false);
			// Only the branch without a number calls show() here. The two countdown branches hand
			// the default button and the texts to CountdownThread2, and while app.timerRunning is
			// already true they create nothing.
			if (!strInt.equals("") && !strInt.equals("-1")) {
				// The leading number must be an integer; anything else throws, and the outer catch
				// logs it.
				int id = Integer.parseInt(url.split(":")[0].toString());

				if (app.timerRunning == false) {// проверяем запущен ли уже поток если не запущен
					if (app != null) {
						app.timerRunning = true;
						app.countdownThread = new CountdownThread2(app, firstButton, id, title2, dialogId, warn_length_response, user_response, title);
					} else {
						throw null;
					}
				}
			} else if (strInt.equals("-1")) {
				if (app.timerRunning == false) {
					if (app != null) {
						app.timerRunning = true;
						app.countdownThread = new CountdownThread2(app, firstButton, -1, title2, dialogId, warn_length_response, user_response, title);
					} else {
						throw null;
					}
				}
			} else {
				app.currentDialog.show();
				if (isConfirmed) {
					app.hideLoader();
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}


	/**
	 * Starts free-form speech recognition with request code 3000. onActivityResult puts the first
	 * result into the current dialog's editInput field.
	 */
	public void buttonRecordOnClick(View view) {
		Intent intent = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		startActivityForResult(intent, 3000);
		app.waitingForResult = true;
	}



	/**
	 * Shows an order text of the form '<order>&<log line>&...&<phone entry>'. The first part
	 * replaces the order text, the middle parts are appended to the log, and the last part sets up
	 * the client phone button when it contains the findMarker separator. A text with no '&' simply
	 * replaces the order text.
	 */
	public synchronized void appendMessages(String text) {
		try {
			// checkPointChange runs first, so it compares the incoming text with the stored point
			// text before anything on screen changes.
			checkPointChange(text);

			String log = "";

			// Any non-blank text brings the GPRS tab to the front.
			if(!text.trim().equals("")){
				if(app.mainActivity != null)
					app.mainActivity.tabHost.setCurrentTabByTag("GPRS");
			}

			String[] message = text.split("&");

			// The phone row is hidden and comes back only when the last part carries the marker.
			mainLayout.setVisibility(View.GONE);
			if (message.length > 1) {
				for (int k = 0; k < message.length; k++) {
					if (k == 0) {
						log = message[k] + "\n";
						setOrderText(log);
					} else if (k == message.length - 1) {
						String button_name = app.findMarker(message[k]);

						if (message[k].contains(button_name)) {
							ImageButton ordersound = (ImageButton) findViewById(R.id.ordersound2);
							
							// The order sound button shows only when sound_url is set and is not
							// the text 'null'.
							String adres_file_sound = app.getSetting("sound_url");
							if (adres_file_sound != null && !adres_file_sound.equals("null") && !adres_file_sound.equals("")) {
								ordersound.setVisibility(View.VISIBLE);
							} else {
								ordersound.setVisibility(View.GONE);
							}
							
							mainLayout.setVisibility(View.VISIBLE);
							button_name = message[k].replace(button_name, "");

							// A label containing 'показать', 'show' or the key_show string asks
							// the server for the number with '05:tel_klienta'. Any other label is
							// the number itself, shown as its first five characters plus dots, so
							// such a label needs at least five characters.
							String pokazat = "показать";
							if (button_name.contains(pokazat) != true) {
								pokazat = "show";
								if (button_name.contains(pokazat) != true) {
									pokazat = app.getStr(R.string.key_show);
								}
							}

							if (button_name.contains(pokazat)) {
								startButton.setText(button_name);

								app.clientPhone = button_name;

								startButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showPendingMessage();
										app.sendCommand("05:tel_klienta");
									}
								});

							} else {
								startButton.setText(button_name.substring(0, 5) + "......");

								app.clientPhone = button_name;

								startButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {

										// Direct dialing needs CALL_PHONE and uses clientPhone.
										// When app.isDialViaServer is true, the server is asked
										// with '05:dial_client' instead.
										if (!app.isDialViaServer()) {
											if (app.hasPermission(app.mainActivity,android.Manifest.permission.CALL_PHONE)) {
												Intent i = new Intent(Intent.ACTION_CALL);
												i.setData(Uri.parse("tel:" +app.clientPhone));
												startActivity(i);
											}
										} else {
											showPendingMessage();
											app.sendCommand("05:dial_client");
										}
									}
								});
							}

						} else {
							if (message[k].length() > 0) {
								log = message[k];
								try {
									logView.append(log);
								} catch (Exception e) {
									app.logError(e);
								}
							}
						}
					} else {
						if (message[k].length() > 0) {
							log = message[k] + "\n";
							try {
								logView.append(log);
							} catch (Exception e) {
								app.logError(e);
							}
						}
					}

				}

			} else {
				setOrderText(text);
			}
			// Taximeter text, with sprashivat_vtoruyou_tochku on, sets sprashivat_pro_vstrechn to
			// '1' only while it is still empty.
			if (text.contains(app.getStr(R.string.key_on_taximetr))) {
				if (app.getIntSetting("sprashivat_vtoruyou_tochku") == 1 && app.getSetting("sprashivat_pro_vstrechn").equals("")) {
					app.saveSetting("sprashivat_pro_vstrechn", "1");
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Detects that a point pressed with the 'tochka' button has been passed: tochka_najata is set
	 * and the new screen text differs from the one saved at the press. In tax_data route mode it
	 * snapshots the route, pickup and zone prices and raises calcPriceTochka. Otherwise it adds
	 * nakrutkaZaTochku to pricePN unless additionService reports the extra point as passed.
	 * tochka_najata is cleared either way, so each press counts once.
	 */
	public void checkPointChange(String text){
		try {
			if(app.isSetting("routeTarif", "tax_data")) {
				String s1 = app.getSetting("tochka_text_na_ekrane");
				if (app.getBooleanSetting("tochka_najata") && !text.equals(s1)) {
					String click_point_ = app.getStr(R.string.clicked_point);
					app.calcPriceTochka = true; //обработка нажатия на точку
					app.tmpPriceRoute = app.getTaxDataDouble("price_route", "tax_data"); //значение МГ и за маршрут
					app.tmpPricePodacha = app.getPickupPrice(); //значение за подачу
					app.tmpIdCurZones = app.idCurZones; //идентификаторы текущих зон
					app.putTaxData("tmp_id_cur_zones", app.tmpIdCurZones, "tax_data");
					app.putTaxData("tmp_price_podacha", String.valueOf(app.tmpPricePodacha), "tax_data"); //за подачу
					app.putTaxData("tmp_price_route", String.valueOf(app.tmpPriceRoute), "tax_data"); //за МГ
					app.saveSetting("calcPriceTochka", "true");
					app.log(click_point_ + " " + text + " lat=" + app.getDoubleSetting("tochka_lat") + " lon=" + app.getDoubleSetting("tochka_lon"));
					app.saveSetting("tochka_najata", "false");
				}
			} else {
				String s1 = app.getSetting("tochka_text_na_ekrane");
				if (app.getBooleanSetting("tochka_najata") && !text.equals(s1)) {
					app.saveSetting("tochka_najata", "false");
					if (!app.additionService.isExtraPointPassed()) {
						app.log("прибавили " + app.nakrutkaZaTochku + " за промежуточный адрес при нажатии завершить точку");
						// Example: pricePN 300 and nakrutkaZaTochku 50 become 350, saved so the
						// sum outlives the activity.
						app.pricePN = app.pricePN + app.nakrutkaZaTochku;
						app.saveSetting("pricePN", String.valueOf(app.pricePN));
					} else {
						Double distLimit = app.getDoubleSetting("dist_no_dop_adres");
						String lon =  app.getSetting("tochka_lon");
						String lat = app.getSetting("tochka_lat");
						app.log("не прибавили " + app.nakrutkaZaTochku + " за промежуточный адрес потому что более " + distLimit + "м от адреса tochka_lon=" + lon + " tochka_lat=" + lat);
					}
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Picks the portrait or landscape layout, wires the map and views, restores the clocks from
	 * their persisted start times and replays pending state. Everything after super.onCreate runs
	 * in one try, so a failure leaves the rest of the screen unset and is only logged.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		try {
			app = (OsmandApplication) getApplication();

			if(app == null){
				throw null;
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// A display taller than wide uses the portrait layout; otherwise the landscape one,
			// which also turns on the extra-address panel. The condition also stores the height in
			// counter and the width in screenWidth.
			if((counter = displaymetrics.heightPixels) > (screenWidth = displaymetrics.widthPixels)){
				setContentView(R.layout.worksheet);
			} else {
				extraAddressEnabled = true;
				setContentView(R.layout.worksheet_h);
			}

			// Both references are set before initMap, so callbacks and helpers started from there
			// can reach this screen.
			app.worksheet = this;
			instance = this;

			// включаем или выключаем отображение компаса
			compassEnabled = Boolean.valueOf(app.getSetting("orient"));
			//инициализация и работа с картой
			initMap();

			//кнока управления компасом
			ImageButton buttonOrient = findViewById(R.id.ic_menu_orient);
			// compass1 means map rotation is on and compass2 that it is off, the same pairing
			// onClickOrient uses.
			if(compassEnabled){
				buttonOrient.setImageResource(R.drawable.compass1);
			} else {
				buttonOrient.setImageResource(R.drawable.compass2);
			}

			// This text is what the progress indicator shows through showPendingMessage.
			currentStatus = app.getStr(R.string.expect_a_response_from_the_server); //здесь передаем в статус сообщение

			// An empty VM policy turns off the checks the platform enables by default, including
			// the one that rejects file URIs handed to other apps, which takePhoto does with
			// Uri.fromFile.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			startButton2 = (AppCompatButton) findViewById(R.id.start_taxometr);
			timerView = (TextView) findViewById(R.id.timeWorking);
			prostoiTimer = new Timer();
			logView = (TextView) findViewById(R.id.textViewid2);
			priceButton = (AppCompatButton) findViewById(R.id.taxometrPrice);

			startButton = (AppCompatButton) findViewById(R.id.buttontel2);
			mainLayout = (RelativeLayout) findViewById(R.id.TableLayouttel);
            // Must run before any clock starts, because the clocks write to the views it picks.
            initTimeViews();

			controlLayout = (RelativeLayout) findViewById(R.id.taxometrLayout);

			logView.setMovementMethod(new ScrollingMovementMethod());
			logView.setWidth(displaymetrics.widthPixels);
			logView.setVerticalScrollBarEnabled(true);

			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// Four stored preference strings are copied into fields; the debug flag read next is
			// not kept.
			lastStatus = preferences.getString(getString(R.string.pr_login), "");
			lastError = preferences.getString(getString(R.string.pr_password), "");
			lastAddress = preferences.getString(getString(R.string.pr_server), "");
			lastAddress2 = preferences.getString(getString(R.string.pr_gnomer), "");
			preferences.getBoolean(getString(R.string.pr_debug), false);
			calendar = Calendar.getInstance(TimeZone.getDefault());

			counter = displaymetrics.heightPixels;
			screenWidth = displaymetrics.widthPixels;

			bottomMarginPx = (int) (displaymetrics.heightPixels * 0.15);

			// Each clock restarts only if its start time was persisted. The stop methods write
			// '0', so a stopped clock stays stopped after the activity is recreated.
			try {
				long timeStartSmena = app.getLongSetting("timeStartShift");
				if(timeStartSmena != 0){
					int smena_time_skolko = app.getIntSetting("timeShiftFree") ;
					app.log("onCreate timeShiftFree:" + smena_time_skolko + " timeStartShift:" + timeStartSmena);
					startCountdown(timeStartSmena,smena_time_skolko);
				}

				long workingStartTime = app.getLongSetting("timeStartWorking");
				if(workingStartTime != 0){
					startWorkTimer(workingStartTime);
				}

				long taximetrStartTime = app.getLongSetting("timeStartDriver");
				if(taximetrStartTime != 0){
					app.log("onCreate timeStartDriver:" + String.valueOf(taximetrStartTime));
					startElapsedTimer(taximetrStartTime);
				}

				// Price zones saved as JSON are applied again so fares can be computed after a
				// restart.
				String json_str = app.getSetting("zones");
				if(json_str.length() > 0){
					app.applyPriceZones(json_str);//загрузить данные для райновк
				}

				//загрузка мг
				String zonesMg = app.getSetting("zonesMg");
				if(zonesMg.length() > 0){
					app.applyMgPriceZones(zonesMg);
				}
			} catch (Exception e){
				app.logError(e);
			}

			// Runs last, so the views and clocks exist before a pending event is replayed.
			restoreSavedState();
		} catch (Exception e) {
			app.logError(e);
		}
	}

    public String mapType;
    public TimerTask refreshTask;
    public Timer refreshTimer;
    /**
     * True while a finger is on the map. updateMapPosition, updateClientMarker and
     * onLocationChanged2 then leave the centre and rotation alone.
     */
    public volatile boolean controllerLocked = false;

    /**
     * Loads the photo at app.photoUri and scales it so its longer side is at most 1024 pixels. It
     * stores the photo and a quarter-size thumbnail as Base64 PNG text in app.photoScan and
     * app.photoScanMini for sendPhoto. On failure it toasts and leaves the previous values.
     */
    public void encodePhoto() {
        Uri imageUri = app.photoUri;
        int orW = 0;
        int orH = 0;
        Bitmap bitmap = null;
        int newWidth = 0;
        int newHeight = 0;
        String outFileAsBase64 = "";
        String outFileMiniAsBase64 = "";
        int maxImageSize = 1024;
        try	{
            bitmap = loadBitmap(imageUri.getPath());
            orW = bitmap.getWidth();
            orH = bitmap.getHeight();
            float koeff = 1;
            // Example: 4000x3000 gives koeff 3.90625, so the photo becomes 1024x768 and the
            // thumbnail 256x192. A square image matches neither branch and keeps its size.
            if (orW > orH && orW > maxImageSize) {
                koeff = (float) (orW/(maxImageSize*1.0));
            } else if (orH > orW && orH > maxImageSize) {
                koeff = (float) (orH/(maxImageSize*1.0));
            }
            newWidth = (int)(orW/koeff);
            newHeight = (int)(orH/koeff);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,  newWidth, newHeight, false);
            ByteArrayOutputStream   bao = new ByteArrayOutputStream ();
            // PNG is lossless, so the quality argument 0 does not reduce quality.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, bao);
            byte [] ba = bao.toByteArray();
            outFileAsBase64 = Base64.encodeToString(ba, Base64.DEFAULT);

            // Thumbnail at a quarter of the scaled size
            Bitmap scaledBitmapMini = Bitmap.createScaledBitmap(scaledBitmap,  (int)(newWidth/4), (int)(newHeight/4), false);
            ByteArrayOutputStream   baoMini = new ByteArrayOutputStream ();
            scaledBitmapMini.compress(Bitmap.CompressFormat.PNG, 0, baoMini);
            byte [] baMini = baoMini.toByteArray();
            outFileMiniAsBase64 = Base64.encodeToString(baMini, Base64.DEFAULT);
            app.photoScan = outFileAsBase64;
            app.photoScanMini = outFileMiniAsBase64;

        } catch (Exception e) {
            Toast.makeText(this, app.getStr(R.string.error_loading) + " " + e.getMessage(),Toast.LENGTH_SHORT).show();
            Log.e("Camera", e.toString());
        }
    }

    /**
     * Builds the order-offer dialog. orderId has the form '<number>:<command>'. A number other
     * than -1 starts a CountdownThread2 with that delay, -1 starts one with -1, and no number
     * shows the dialog at once. The 'pref_beru' preference decides whether the driver answers with
     * a slider or with buttons.
     */
    public void showDialog(String text, final String[] removeArr,
                            final String orderId, final int sound, String currCoord, String currAddress,
                            String typeOrder) {


        try{
            app.prepareDialog();

            // Text up to '=random' is dropped, as in showDialog22.
            String str_random = "=random";
            if(text.contains(str_random)){
                final String[] arrPart = text.split(str_random);
                text = arrPart[1];
            }

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            final int screenWidth = metrics.widthPixels;
            final int screenHeight = metrics.heightPixels;


            final String [] paramsQ = orderId.split(":");

            String keyOrder = "";
            String state = "";
            if (paramsQ.length > 1) {
                keyOrder = paramsQ[0];
                state = paramsQ[1];
            }

            // A CommandThread is made only when none exists or the last one has ended.
            if(!keyOrder.equals("") && !keyOrder.equals("-1")) {
                if(app.commandThread == null){
                    System.out.println("sl=null");
                    app.commandThread = new CommandThread(orderId, app);
                } else if(!app.commandThread.isAlive()){
                    app.commandThread = new CommandThread(orderId, app);
                }
            }

            final String ButText = app.getStr(R.string.message);


            app.currentDialog = new Dialog(this);
            statusText = "";
            // The same 'id_foto=<id>@<text>' handling as showDialog22: the id is saved, the photo
            // panel shown and the countdown started from orderId.
            if(text.contains("id_foto=")){
                String[] arrText = text.split("@");
                String[] arrvalPtione = arrText[0].split("=");
                final String id_foto = arrvalPtione[1];
                app.saveSetting("id_foto", id_foto);


                text = arrText[1];
                RelativeLayout RelativeLayoutFoto = findViewById(R.id.RelativeLayoutFoto);
                RelativeLayoutFoto.setVisibility(View.VISIBLE);
                app.mainActivity.showTab("GPRS");

                startPhotoTimer(orderId);

            }
            // The layout is chosen by marker as in showDialog22; inputsms= sends an SMS and
            // returns without showing anything.
            if(text.contains("inputdigit=")){
                text = text.replace("inputdigit=", "");
                app.currentDialog.setContentView(R.layout.customdialog3);
                statusText = "input";
            }else if(text.contains("inputchar=")){
                text = text.replace("inputchar=", "");
                app.currentDialog.setContentView(R.layout.customdialog4);
                statusText = "input";
            }else if(text.contains("inputsms=")){
                text = text.replace("inputsms=", "");
                String [] stArr = text.split(";");
                if(stArr!= null && stArr.length == 3) {
                    sendSmsWithStatus(stArr[0], stArr[1], stArr[2]);
                }
                return;
            }else{
                app.currentDialog.setContentView(R.layout.customdialog2);
            }

            app.currentDialog.setTitle(ButText);

            final String arrTextDist[] = app.splitDistance(text);


            String dialogText = arrTextDist[0];
            String distance = arrTextDist[1];

            LinearLayout mainLayout = (LinearLayout)app.currentDialog.findViewById(R.id.mainLayout);
            LinearLayout contentPanel2 = app.currentDialog.findViewById(R.id.contentPanel2);

            ViewGroup.LayoutParams mainParams = mainLayout.getLayoutParams();
            int newDialogWidth = 0;

            // 98 percent of the width in landscape, 96 in portrait on Android M and later, 90
            // before that.
            if(screenWidth > screenHeight){
                newDialogWidth = screenWidth * 98 / 100;
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    newDialogWidth = screenWidth * 96 / 100;
                } else {
                    newDialogWidth = screenWidth * 90 / 100;
                }
            }
            mainParams.width = newDialogWidth;



            // Only the text before the first podacha string is shown; text without that string is
            // shown whole.
            String[] mArray = dialogText.split(app.getStr(R.string.podacha));

            // Unlike showDialog22, the distance block here does not depend on the number of
            // buttons.
            if (!distance.equals("")) {
                contentPanel2.setVisibility(View.VISIBLE);
                TextView textDistance = app.currentDialog.findViewById(R.id.distance);
                textDistance.setText(distance);
                if(distance.length() < 150){
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }else if(distance.length() < 255){
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                }else if(distance.length() < 500){
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }else{
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }
                textDistance.setWidth(newDialogWidth);


            }else{
                contentPanel2.setVisibility(View.GONE);
            }


            TextView textRa2 = app.currentDialog.findViewById(R.id.text);

            // The findMarker separator splits the shown text into the message and the number for
            // the phone button, as in showDialog22.
            final String phoneSt = app.findMarker(mArray[0]);
            if (mArray[0].contains(phoneSt)) {
                try {
                    String[] nPhoneArray = mArray[0].split(phoneSt);
                    LinearLayout TableLayouttelDialog = app.currentDialog.findViewById(R.id.TableLayouttelDialog);
                    final Button buttontelDialog = app.currentDialog.findViewById(R.id.buttontelDialog);
                    TableLayouttelDialog.setVisibility(View.VISIBLE);
                    final String notCliUnClickTeltext = nPhoneArray[1];
                    buttontelDialog.setText(nPhoneArray[1]);
                    buttontelDialog.setTextSize(22);
                    buttontelDialog.setOnClickListener(new PhoneClickListener(this, notCliUnClickTeltext));
                    final String cliClickTeltext = nPhoneArray[0].replace(phoneSt, "").trim();
                    textRa2.setText(cliClickTeltext);

                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                String strForSetText = mArray[0].trim();
                setFormattedText(strForSetText, textRa2);
            }
            // Fixed at 20sp after setFormattedText, overriding the font preference for the plain
            // text view.
            textRa2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textRa2.setWidth(newDialogWidth);


            final int numButton = removeArr.length;
            final String prinyatButtons = app.getStr(R.string.buttons);
            final String prinyatSlider = app.getStr(R.string.slider);
            final String defaultSettings = prinyatButtons;
            // The preference holds the label of the chosen mode and defaults to the buttons label.
            // The slider label switches to setupSliderDialog, which uses only the first two
            // entries.
            final String pref_beru = preferences.getString("pref_beru",
                    defaultSettings);
            Button imButton = null;
            boolean button1 = pref_beru.equals(prinyatSlider);
            if(button1) {
                setupSliderDialog(removeArr, app.currentDialog);
            }else{
                String [] mO = removeArr;
                buttons = new Button[numButton];
                for (int i = 0; i < numButton; i++) {
                    String[] mArrayR = mO[i].split(":");
                    final String textButton = mArrayR[0];
                    final String textOrder = mArrayR[1];
                    // The second part of orderId. An orderId without a colon throws here, and no
                    // dialog appears.
                    String param = orderId.split(":")[1].toString();
                    final Button ib = new Button(this);
                    ib.setText(textButton);
                    ib.setBackgroundResource(R.drawable.button_background);
                    ib.setTextColor(Color.WHITE);
                    final int heightButton = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            80,
                            getResources().getDisplayMetrics());
                    ib.setHeight(heightButton);
                    // The button matching the order key (or a refusal) is the one the countdown presses
                    if(textOrder.contains(param) || textOrder.contains("otkaz=")){
                        imButton = ib;
                    }
                    RelativeLayout.LayoutParams lParamsIb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            2,
                            getResources().getDisplayMetrics());


                    if(numButton > 1){
                        ib.setWidth(newDialogWidth / numButton - margin);
                        if(textButton.length() > 20){
                            ib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        }else{
                            ib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        }
                    }else{
                        ib.setWidth(newDialogWidth);
                        ib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    ib.setOnClickListener(new WorksheetButtonListener(this, textOrder, textButton));
                    try{
                        buttons[i] = ib;
                        // Without a grid schema the button goes straight into buttonLayout;
                        // otherwise buildButtonGrid places it.
                        if(typeOrder.equals("")) {
                            LinearLayout buttonLayout = app.currentDialog.findViewById(R.id.buttonLayout);
                            buttonLayout.addView(ib);
                            buttonLayout.invalidate();
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
                buildButtonGrid(typeOrder, screenWidth, screenHeight);
            }
            String [] mOStart = removeArr;
            app.currentDialog.setOnKeyListener(new KeyPressListener(this, orderId, mOStart));
            app.currentDialog.setCancelable(false);

            int delay;
            // If a countdown is already running, the method returns before creating another and
            // this dialog is not shown. In slider mode the countdown gets no button.
            if(!keyOrder.equals("") && !keyOrder.equals("-1")){
                String str2 = orderId.split(":")[0].toString();
                delay = Integer.parseInt(str2);
                if(app.timerRunning){
                    return;
                }
                String str = String.valueOf(app.timerRunning);
                if (app != null) {
                    app.timerRunning = true;
                    if(!pref_beru.equals(prinyatSlider)) {
                        Button buttonPrin = imButton;
                        app.countdownThread = new CountdownThread2(app, buttonPrin, delay, ButText, sound, currCoord, currAddress, text);
                    }else{
                        app.countdownThread = new CountdownThread2(app, null, delay, ButText, sound, currCoord, currAddress, text);
                    }



                } else {
                    throw new NullPointerException();
                }
            }else{
                // With no number the dialog is shown at once. With '-1' it is counted down with
                // -1, unless a countdown is already running.
                if(!keyOrder.equals("-1")) {
                    app.currentDialog.show();
                }else{
                    if(app.timerRunning){
                        return;
                    }
                    String str = String.valueOf(app.timerRunning);
                    if (app != null) {
                        app.timerRunning = true;
                        app.countdownThread = new CountdownThread2(app, null, -1, ButText, sound, currCoord, currAddress, text);
                    } else {
                        throw new NullPointerException();
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * Entry point for an order event: ot is the text, and sms is either the ';'-separated
     * 'label:command' list or a JSON object. Acceptance and removal messages update timers and
     * state first, and an empty text resets and stops. Otherwise the list loses its 'razmer' and
     * 'sound' entries and one of the dialogs is chosen by its shape. Synchronized, so events
     * arriving from different threads are handled one at a time.
     */
    public synchronized void handleMessage(String ot, String sms, String currCoord, String currAddress, String typeOrder){
        try {
            String prinyat = app.getStr(R.string.key_adress_accepted);
            String otkaz = app.getStr(R.string.key_order_cancel);
            String otkaztim = app.getStr(R.string.key_order_cancel);

            // On acceptance the taximeter points reset and the waiting countdown starts. With
            // show_po_adresu_prinyato 0 there is no dialog: the text is toasted in upper case,
            // every accepting entry except the last is answered with '02:<command>', and state is
            // reset. Example: 'OK:po_adresu_prinyato;sound:3' sends '02:po_adresu_prinyato'.
            if(ot.contains(prinyat) || sms.contains("po_adresu_prinyato")) {
                resetTaxometerPoints();
                startShiftOrPreOrder();
                if(app.getIntSetting("show_po_adresu_prinyato") == 0){
                    try{
                        Toast.makeText(app, ot.toUpperCase(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    try {
                        String sParam = null;
                        String[] mArrLen = sms.split(";");
                        int length = mArrLen.length;

                        for (int i = 0; i < length - 1; i++) {
                            if(mArrLen[i].contains(prinyat) || mArrLen[i].contains("po_adresu_prinyato")) {
                                sParam = mArrLen[i].split(":")[1];
                                sParam = "02:" + sParam;
                                app.sendCommand(sParam);
                            }
                        }
                        resetState();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    return;
                }
            } else if (ot.contains(otkaz) || ot.contains(otkaztim) || sms.contains("ok snyat") || sms.contains("ok otmenen")) {
                if (currAddress == "") {
                    app.mainActivity.showTab("GPRS");
                }
                handleOrderRemoved();
                if (sms.contains("ok otmenen")) {
                    resetState();
                    if (app.taxometrActivity != null) {
                        app.taxometrActivity.d();
                    }
                }
            }
            String[] orderButtons = sms.split(";");
            // An empty text ends here after a reset; any other text counts as a received order.
            if(ot.equals("")){
                resetState();
                return;
            }else{
                app.onOrderReceived();
            }

            String razmer = "";
            // A 'razmer=<rows>x<cols>' entry is removed from the buttons and kept as the grid
            // schema. The new array is one shorter, so the list must carry exactly one such entry.
            if(sms.contains("razmer")) {
                int lengthR = orderButtons.length;
                String[] orderButtonsR = new String[lengthR - 1];
                int placeIndex = 0;
                for (int i = 0; i < lengthR; i++) {
                    if (!orderButtons[i].contains("razmer")) {
                        orderButtonsR[placeIndex] = orderButtons[i];
                        placeIndex++;
                    } else {
                        String[] interim = orderButtons[i].split("=");
                        razmer = interim[1];
                    }
                }
                orderButtons = orderButtonsR;
            }

            String typeOrder1 = "";
            String id_order = "";
            String[] starsButtons = null;
            int interval = 999;
            try{
                // In the JSON form, buttons_stars becomes the button list and buttons the command
                // list for the rating screen, while type, id_order and sound come from their keys.
                // Entries without ':' stay null.
                if(sms.startsWith("{")){
                    JSONObject json = new JSONObject(sms);

                    JSONArray stars = json.getJSONArray("buttons_stars");
                    JSONArray jbuttons = json.getJSONArray("buttons");
                    starsButtons = new String[jbuttons.length()];

                    for (int i = 0; i < jbuttons.length(); i++) {
                        String str = jbuttons.getString(i);
                        if(str.contains(":")) {
                            starsButtons[i] = str;
                        }
                    }


                    int lengthS = stars.length();
                    String[] starsButtons_ = new String[lengthS];

                    for (int i = 0; i < lengthS; i++) {
                        String str = stars.getString(i);
                        if(str.contains(":")) {
                            starsButtons_[i] = str;
                        }
                    }

                    orderButtons = starsButtons_;
                    typeOrder1 = json.getString("type");
                    id_order = json.getString("id_order");
                    interval = json.getInt("sound");

                }
            } catch (Exception e) {
                app.logError(e);
            }


            // A trailing "sound:<n>" entry carries the sound interval and is not a button
            final String siInter = orderButtons[orderButtons.length - 1];
            // Example: 'A:a;B:b;sound:5' leaves ['A:a', 'B:b'] and interval 5. A lone entry is
            // never treated as the sound entry.
            if(orderButtons.length > 1 && siInter.contains("sound:")){
                interval = Integer.parseInt(siInter.split(":")[1]);
                int lengthSI = orderButtons.length - 1;
                String[] orderButtonsSi = new String[lengthSI];
                for(int si = 0; si < orderButtons.length - 1; si++) {
                    orderButtonsSi[si] = orderButtons[si];
                }
                String[] orderButtonsSiCopy = new String[lengthSI];
                orderButtons = orderButtonsSi;
            }

            // The first match wins. The stars type opens the rating screen. A text with ';' parts
            // and a single button opens the choice list. call_prinyat goes to showDialog22. In map
            // mode, accept-type commands use showOrderWithCoords when the 'p' setting holds two
            // coordinates. Two buttons whose first is prinyat or beru_predv use showDialog, and
            // every other count uses showDialog22.
            String pref_p = app.getSetting("p");
            String[] s0Array;
            s0Array = ot.split(";");
            if(typeOrder1.equals("stars")) {
                openRatingActivity(ot, orderButtons, starsButtons, currCoord, interval, id_order);
            }else if (s0Array.length > 1 && orderButtons.length == 1) {
                showChoiceDialog(s0Array, orderButtons[0], currCoord, interval);
            }else if (orderButtons[0].contains("call_prinyat")) {
                showDialog22(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (  app.zakazOnMap &&
                    !pref_p.equals("") && (orderButtons[0].contains("prinyat") ||
                    orderButtons[0].contains("beru_predv") ||
                    orderButtons[0].contains("dau=") ||
                    orderButtons[0].contains("dau_gorb="))) {
                    app.lastOrderCoord = "";
                    // 'p' is stored as '(a,b)'. Exactly two parts are needed; otherwise the normal
                    // offer dialog is used.
                    String trimCoords = app.getSetting("p").replace("(", "").replace(")", "");
                    String [] coordP = trimCoords.split(",");
                    if(coordP != null && coordP.length == 2){
                        app.showOrderWithCoords(this, ot, orderButtons, currCoord, interval, "", "", razmer);
                        return;
                    } else {
                        app.setLastMessage(ot);
                        showDialog(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
                    }
            }else if (orderButtons.length == 2 && (orderButtons[0].contains("prinyat") || orderButtons[0].contains("beru_predv"))) {
                app.setLastMessage(ot);
                showDialog(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length == 2) {
                showDialog22(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length == 3) {
                showDialog22(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length == 1) {
                showDialog22(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length > 3) {
                app.setLastMessage(ot);
                if(razmer.equals("")) {
                    showDialog22(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
                } else {
                    showDialog22(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
                }
            }



        } catch (Exception e) {
            app.logError(e);
        }
    }





    /**
     * Static helper run by invalidateTask, which onResume posts half a second after the screen
     * returns.
     */
    public static void refreshView(Worksheet obj){
        obj.zoomToOverlays();
    }
    /**
     * Configures the osmdroid map: user agent, no zoom buttons, multi-touch, DPI-scaled tiles and
     * the tile source from the application. It then sets zoom 15, centred on the last known
     * location, and wires the compass, visibility, theme and location overlay.
     */
    public void initMap() {
        try	{
            // The user agent is set before any tile is requested, since tile servers may refuse
            // requests that do not identify the app.
            Configuration.getInstance().setUserAgentValue("telsanix.isq");
            mapView = (MapView) findViewById(R.id.mapview);
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);
            mapView.setUseDataConnection(true);
            mapView.setTileSource(app.tileSourceProvider.getTileSource());

            final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
            final TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout);
            final RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
            // Hide the panels while the map is being dragged
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // ACTION_DOWN hides the panels and sets controllerLocked, so location updates
                    // do not move the map mid-drag. ACTION_UP clears it and brings the panels back
                    // only if they were not collapsed with the arrow. Returning false leaves the
                    // gesture itself to the map.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            relativeLayout.setVisibility(View.GONE);
                            tableLayout.setVisibility(View.GONE);
                            controllerLocked = true;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            controllerLocked = false;
                            if(arrowLayout.getVisibility() == View.GONE) {
                                relativeLayout.setVisibility(View.VISIBLE);
                                tableLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
            mapType = app.getSetting("mapType");

            IMapController mapController = mapView.getController();
            ((MapController)mapController).setZoom(15.0);
            Location l = app.getLastLocation();
            if (l != null) {
                ((MapController)mapView.getController()).setCenter(new GeoPoint(
                        l.getLatitude(),
                        l.getLongitude()));
            }

            // The compass provider is always created but started here only when compassEnabled;
            // onResume starts it in either case.
            compassOverlay = new InternalCompassOrientationProvider(this);
            if (compassEnabled) {
                compassOverlay.startOrientationProvider(this);
            }
            updateMapVisibility();
            refreshMapMode();
            addMapOverlay(mapView);

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Creates the markers when no client marker exists yet, and frames them. When app.targetLat is
     * non-zero the order address becomes the marker. Valid client coordinates, unless driverStatus
     * is 4, replace it with a client marker, and the address then gets its own marker if it lies
     * more than 100 away. An existing clientMarker makes the method return at once.
     */
    public synchronized void  updateMarkers() {
        try	{
            if (mapView == null) return;
            if (clientMarker != null) {
                return;
            }
            // Makes sure the location overlay exists, or re-enables it and its following when it
            // already has a fix.
            if(locationOverlay == null || locationOverlay.getMyLocation() == null) {
                if(locationOverlay == null) {
                    addMapOverlay(mapView);
                }
            } else {
                locationOverlay.enableMyLocation();
                locationOverlay.enableFollowLocation();
            }
            String client_coord = app.getSetting("client_coord");
            double addressLat = app.targetLat;
            double addressLon = app.targetLon;

            if (app.targetLat != 0) {
                GeoPoint pointAddress = new GeoPoint(app.targetLat, app.targetLon);
                if (mapView != null && mapView.getRepository() != null && mapView.getRepository().getDefaultMarkerIcon() != null) {
                    if(clientMarker == null) {
                        clientMarker = new Marker(mapView);
                        clientMarker.setIcon(this.getResources().getDrawable(R.mipmap.marker_red3));
                        clientMarker.setPosition(pointAddress);
                        clientMarker.setTitle("Address");
                    } else {
                        clientMarker.setPosition(pointAddress);
                    }
                }
            }
            double longitude = 0;
            double latitude = 0;
            // client_coord is '(a,b)'. The second number becomes the point's latitude and the
            // first its longitude, the same reading that updateMapPosition, updateClientMarker and
            // refreshOrderMarkers use.
            if(app.driverStatus != 4 && !client_coord.equals("") && !client_coord.equals("null") && client_coord.contains(",")) {
                String[] array = client_coord.replace("(", "").replace(")", "").split(",");
                String str = Arrays.toString(array);

                longitude = Double.parseDouble(array[1]);
                latitude = Double.parseDouble(array[0]);

                // A zero in either number means there is no client position.
                if (longitude != 0 && latitude != 0) {
                    GeoPoint pointClient = new GeoPoint (longitude, latitude);
                    clientMarker = new Marker(mapView);
                    clientMarker.setIcon(this.getResources().getDrawable(R.mipmap.pass2));
                    clientMarker.setTitle("Client");
                    clientMarker.setPosition(pointClient);
                }

                // Show the order address separately when it is far from the client
                if (app.targetLat != 0) {
                    double dis = app.distance(app.targetLat, longitude, app.targetLon, latitude);
                    if (dis > 100) {
                        GeoPoint pointAddress = new GeoPoint(app.targetLat, app.targetLon);
                        if (mapView != null && mapView.getRepository() != null) {
                            addressMarker = new Marker(mapView);
                            addressMarker.setIcon(this.getResources().getDrawable(R.mipmap.marker_red3));
                            addressMarker.setPosition(pointAddress);
                            addressMarker.setTitle("Address");
                        }
                        addressMarker.setAnchor(0.5f, 1);
                        mapView.getOverlays().add(addressMarker);
                    }
                }
            }
            // An anchor of (0.5, 1) puts the bottom centre of the pin on the point.
            if(clientMarker != null) {
                clientMarker.setAnchor(0.5f, 1);
                mapView.getOverlays().add(clientMarker);
                zoomToOverlays();
                mapView.postInvalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }


    }

    /**
     * addressText, titleView and actionLayout are the label, clock and panel picked by
     * initTimeViews. countdownTask runs on timer, and driverTask on clockTimer.
     */
    public TextView        addressText;
    public TimerTask     prostoiTask;
    public TextView      titleView;
    public TimerTask     countdownTask;
    public Timer         clockTimer;
    public TimerTask     driverTask;

    /**
     * Starts the preorder time change. The date dialog opens on today, and its positive button
     * opens a time dialog on the current time. onTimeSet then reads the date back from datePicker
     * and sends both. Buttons -2, -3 and -1 are the negative, neutral and positive buttons, and
     * the neutral 'clear' only cancels.
     */
    public void showDatePicker() {
        Calendar calendarInstance =
                Calendar.getInstance(this.calendar.getTimeZone());
        int year = calendarInstance.get(Calendar.YEAR);
        int month = calendarInstance.get(Calendar.MONTH);
        int day = calendarInstance.get(Calendar.DAY_OF_MONTH);
        String string =
                this.app.getResources().getString(telsanix.isq.R.string.cancel);
        String string2 = this.app.getResources().getString(
                telsanix.isq.R.string.clear);
        String string3 =
                this.app.getResources().getString(telsanix.isq.R.string.ok);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                5,
                this,
                year,
                month,
                day);
        this.datePicker = datePickerDialog;
        datePickerDialog.setButton(-2, string,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == -2) {
                            Worksheet.this.datePicker.cancel();
                        }
                    }
                });
        this.datePicker.setButton(-3, string2,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == -3) {
                            Worksheet.this.app.getResources()
                                    .getString(telsanix.isq.R.string.now);
                            Worksheet.this.datePicker.cancel();
                        }
                    }
                });
        this.datePicker.setButton(-1, string3,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == -1) {
                            try {
                                Calendar calendarInstance2 = Calendar
                                        .getInstance(Worksheet.this.calendar
                                                .getTimeZone());
                                int i2 =
                                        calendarInstance2.get(Calendar.HOUR_OF_DAY);
                                int i3 = calendarInstance2.get(Calendar.MINUTE);
                                // A time dialog already on screen is not opened a second time.
                                if (Worksheet.this.timePicker == null ||
                                    !Worksheet.this.timePicker.isShowing()) {
                                    Worksheet worksheet2 = Worksheet.this;
                                    worksheet2.timePicker = new TimePickerDialog(
                                            worksheet2.app.worksheet,
                                            5,
                                            worksheet2.app.worksheet,
                                            i2,
                                            i3,
                                            DateFormat.is24HourFormat(
                                                    worksheet2.app.worksheet));
                                    Worksheet.this.timePicker.show();
                                }
                            } catch (Exception e) {
                                Worksheet.this.app.logError(e);
                            }
                        }
                    }
                });
        this.datePicker.show();
    }


    /**
     * An empty or 'day_map' mode uses the day theme and any other value the night filter; the
     * navigation arrow follows the same choice.
     */
    public void refreshMapMode() {
        String strP = this.app.getSetting("map_view_mode");
        if (!strP.equals("") && !strP.equals("day_map")) {
            updateMapOverlay();
        } else {
            applyMapTheme();
        }
        updateNavigationIcon(this.mapView);
        this.mapView.postInvalidate();
    }

    /**
     * Sets the map, arrow, text block and compass button from map_view_visible and the order
     * state. With the setting empty or 'visible' and an order active, everything shows. With the
     * setting 'hide' and an order active, only the text block shows. Otherwise the map shows only
     * for delivery orders, without arrow or text, and with none everything hides.
     */
    public void updateMapVisibility() {
        if (this.mapView != null) {
            String strP = this.app.getSetting("map_view_visible");
            if ((strP.equals("") || strP.equals("visible")) &&
                !this.app.activeOrder.equals("")) {
                this.mapView.setVisibility(View.VISIBLE);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(View.VISIBLE);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(View.VISIBLE);
            } else if (!strP.equals("hide") ||
                       this.app.activeOrder.equals("")) {
                if (this.app.deliveryOrders.size() > 0) {
                    this.mapView.setVisibility(View.VISIBLE);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(View.INVISIBLE);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(View.GONE);
                } else {
                    this.mapView.setVisibility(View.INVISIBLE);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(View.INVISIBLE);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(View.GONE);
                    ((ImageButton)findViewById(telsanix.isq.R.id.ic_menu_orient)).setVisibility(View.INVISIBLE);
                    return;
                }
            } else {
                this.mapView.setVisibility(View.INVISIBLE);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(View.INVISIBLE);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(View.VISIBLE);
                ((ImageButton)findViewById(telsanix.isq.R.id.ic_menu_orient)).setVisibility(View.INVISIBLE);
                return;
            }
            ((ImageButton)findViewById(telsanix.isq.R.id.ic_menu_orient)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when an order is accepted. It reports the pickup distance, clears the taximeter point
     * flag, stamps the client-in-car time and zeroes the last downtime point.
     */
    public void resetTaxometerPoints() {
        try {
            this.app.log(
                    "05:dist_pod=" + this.app.distPodacha);
            this.app.sendCommand(
                    "05:dist_pod=" + this.app.distPodacha);
            this.app.saveSetting("taxometr_tochka",
                    "false");
            String string = String.valueOf(System.currentTimeMillis());
            this.app.saveSetting(
                    "time_client_v_mashine", string);
            this.app.saveSetting(
                    "last_point_prostoi_lat", "0");
            this.app.saveSetting(
                    "last_point_prostoi_lot", "0");
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Ends downtime with the free seconds from prostoi_t_free. It clears dialogShown, so
     * startDowntime no longer just reshows the old dialog, and reports prostoi_stop with
     * coordinates only when app.isOnline().
     */
    public void stopProstoi() {
        try {
            int freeTime = this.app.getIntSetting(
                    "prostoi_t_free");
            this.app.additionService.stopProstoi(true, freeTime);
            this.dialogShown = false;
            String message = "01:prostoi_stop;" +
                             this.app.locationTracker.getCoordinates();
            this.app.log(message);
            if (this.app.isOnline()) {
                this.app.sendCommand(message);
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Removes each button made by createButtons and nulls its slot, so a second call finds nothing
     * left to remove.
     */
    public void clearDynamicButtons() {
        try {
            TableRow tableRow = (TableRow)findViewById(telsanix.isq.R.id.TableLayout_view);
            if (this.actionButtons != null) {
                for (int i = 0; i < this.actionButtons.length; i++) {
                    if (this.actionButtons[i] != null) {
                        tableRow.removeView(this.actionButtons[i]);
                        this.actionButtons[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * The day look: no colour filter on the tiles, grey background and green lines while tiles
     * load, and no tint on the compass button; updateMapOverlay is the night counterpart.
     */
    public void applyMapTheme() {
        try {
            if (this.mapView == null) {
                return;
            }
            try {
                ((DefaultOverlayManager)this.mapView.getOverlayManager())
                        .getTilesOverlay().setColorFilter(
                                (ColorFilter)null);
                ((DefaultOverlayManager)this.mapView.getOverlayManager())
                        .getTilesOverlay().setLoadingBackgroundColor(android.R.color
                                       .darker_gray);
                ((DefaultOverlayManager)this.mapView.getOverlayManager())
                        .getTilesOverlay().setLoadingLineColor(Color.argb(
                                255, 0, 255,
                                0));
                ((ImageButton)
                         findViewById(telsanix.isq.R.id.ic_menu_orient))
                        .setColorFilter(
                                (ColorFilter)null);
                this.mapView.postInvalidate();
            } catch (Exception e) {
                this.app.logError(e);
            }
        } catch (Exception e2) {
            this.app.logError(e2);
        }
    }

    /**
     * Takes both order markers off the map and nulls them, so the next updateMarkers or
     * updateMapPosition builds them anew.
     */
    public void removeMapOverlays() {
        try {
            if (this.mapView == null) {
                return;
            }
            Marker markerclient = this.clientMarker;
            if (markerclient != null) {
                this.mapView.getOverlays().remove(markerclient);
                this.clientMarker = null;
            }
            Marker markeraddress = this.addressMarker;
            if (markeraddress != null) {
                this.mapView.getOverlays()
                        .remove(markeraddress);
                this.addressMarker = null;
            }
            this.mapView.postInvalidate();
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * If either permission was denied before, a rationale snackbar comes first. Otherwise both are
     * requested with code 113, which onRequestPermissionsResult handles.
     */
    public void requestCameraPermission() {
        Log.i("Worksheet", "CAMERA permission has NOT been granted. Requesting permission.");
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA") ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
            showCameraRationale();
        } else {
            ActivityCompat.requestPermissions(this.app.currentActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 113);
        }
    }

    /**
     * Replays an event the application stored while no screen could show it, and clears it
     * afterwards. It reopens the downtime dialog if the taximeter calculation is running. Saved
     * photo settings are reapplied when online; otherwise the photo panel is hidden.
     */
    public void restoreSavedState() {
        try {
            if (this.app.pendingEvent.length() > 0) {
                try {
                    handleMessage(this.app.pendingEvent,
                                  this.app.pendingEventText, this.app
                                          .pendingEventData, "",
                                  "");
                    this.app.pendingEvent = "";
                } catch (Exception e) {
                    this.app.logError(e);
                }
            }
            if (this.app.additionService != null && this.app.additionService.startcalcprice != 0) {
                showCalculationDialog();
            }
            String val_status = this.app.getSetting("photoset");
            if (!val_status.equals("") && this.app.isOnline()) {
                JSONObject jSONObject = new JSONObject(val_status);
                this.app.applyPhotoSettings(jSONObject);
            } else {
                ((RelativeLayout)findViewById(telsanix.isq.R.id.RelativeLayoutFoto))
                        .setVisibility(View.GONE);
            }
        } catch (Exception e2) {
            this.app.logError(e2);
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each start makes a new ProstoiTask on
     * the same timer, ticking at once and then every second.
     */
    public void startProstoiTimer() {
        try {
            if (this.prostoiTask != null) {
                this.prostoiTask.cancel();
            }
            ProstoiTask showForm = new ProstoiTask(
                    this, this.app.getIntSetting(
                    "prostoi_t_free"));
            this.prostoiTask = showForm;
            this.prostoiTimer.schedule(showForm, 0L, 1000L);
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Chooses the label, clock and panel that show the timers, using the second set when
     * chat_s_klientom is on. The old panel is hidden first, so switching sets leaves no stale
     * panel visible.
     */
    public void initTimeViews() {
        int timeLayoutId;
        LinearLayout bottombarLayout = this.actionLayout;
        if (bottombarLayout != null) {
            bottombarLayout.setVisibility(View.GONE);
        }
        if (this.app.getBooleanSetting(
                "chat_s_klientom")) {
            this.addressText = (TextView)findViewById(telsanix.isq.R.id.textdebug2);
            this.titleView =
                    (TextView)findViewById(telsanix.isq.R.id.texttime2);
            timeLayoutId = telsanix.isq.R.id.RelativeLayoutTime2;
        } else {
            this.addressText =
                    (TextView)findViewById(telsanix.isq.R.id.textdebug);
            this.titleView =
                    (TextView)findViewById(telsanix.isq.R.id.texttime);
            timeLayoutId = telsanix.isq.R.id.RelativeLayoutTime;
        }
        this.actionLayout =
                (LinearLayout)findViewById(timeLayoutId);
    }

    public void readScreenMetrics() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager()
                    .getDefaultDisplay().getMetrics(
                            metrics);
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    // Fits the map view to the client and address markers.
    public final synchronized void zoomToOverlays() {
        // Frames the markers. None gives zoom 15, one gives zoom 15 animated to that marker, and
        // two give their bounding box.
        try {
            if (this.mapView == null) {
                return;
            }
            this.mapView.getZoomLevelDouble();
            ArrayList arrayList = new ArrayList();
            Marker markerclient = this.clientMarker;
            if (markerclient != null) {
                arrayList.add(markerclient);
            }
            Marker markeraddress = this.addressMarker;
            if (markeraddress != null) {
                arrayList.add(markeraddress);
            }
            if (arrayList.size() != 1) {
                // The maxima start at -Double.MAX_VALUE, so negative coordinates are framed too.
                double d = -Double.MAX_VALUE;
                if (arrayList.size() == 0) {
                    this.mapView.getZoomLevelDouble();
                    ((MapController)this.mapView.getController()).setZoom(
                            15.0d);
                    return;
                } else {
                    double d2 = Double.MAX_VALUE;
                    double d3 = Double.MAX_VALUE;
                    double d4 = -Double.MAX_VALUE;
                    for (int i = 0; i < arrayList.size(); i++) {
                        GeoPoint point = ((Marker)arrayList.get(
                                i)).getPosition();
                        double a = point.getLatitude();
                        double b = point.getLongitude();
                        d = Math.max(a, d);
                        d2 = Math.min(a, d2);
                        d4 = Math.max(b, d4);
                        d3 = Math.min(b, d3);
                    }
                    // Example: markers at latitudes 55.70 and 55.75 and longitudes 37.60 and 37.62
                    // give spans of 0.05 and 0.02 and a centre of (55.725, 37.61).
                    double dAbs = Math.abs(d - d2);
                    double dAbs2 = Math.abs(d4 - d3);
                    // A zero span in either direction cannot be fitted, so the map zooms out one
                    // step around the centre. Otherwise it zooms to the span, centres, and backs
                    // off one more level, capped at 18, to leave a margin.
                    if (dAbs == 0.0d || dAbs2 == 0.0d) {
                        ((MapController)this.mapView.getController()).setZoom(
                                this.mapView.getZoomLevelDouble() - 1.0d);
                        ((MapController)this.mapView.getController()).setCenter(
                                new GeoPoint((d + d2) /
                                        2.0d, (d4 + d3) / 2.0d));
                    } else {
                        ((MapController)this.mapView.getController()).zoomToSpan(
                                dAbs, dAbs2);
                        ((MapController)this.mapView.getController()).zoomToSpan(
                                dAbs, dAbs2);
                        ((MapController)this.mapView.getController()).setCenter(
                                new GeoPoint((d + d2) /
                                        2.0d, (d4 + d3) / 2.0d));
                        double iMin = this.mapView.getZoomLevelDouble();
                        ((MapController)this.mapView.getController()).setZoom(
                                Math.min(18.0d, iMin - 1.0d));
                    }
                }
            } else {
                this.mapView.getZoomLevelDouble();
                ((MapController)this.mapView.getController()).setZoom(
                        15.0d);
                ((MapController)this.mapView.getController()).animateTo(
                        ((Marker)arrayList.get(0)).getPosition());
                return;
            }
            // Stamping lastLocationTime holds back onLocationChanged2's rotation for 10 seconds
            // after framing.
            this.mapView.postInvalidate();
            this.lastLocationTime = System.currentTimeMillis();
            this.mapView.getZoomLevelDouble();
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Shows the rationale in a snackbar that stays until acted on, with the text allowed up to 10
     * lines at 20sp. Its OK button requests both permissions with code 113.
     */
    public void showCameraRationale() {
        Log.i("Worksheet",
              "Displaying camera permission rationale to provide additional context.");
        Snackbar snackbarA = Snackbar.make(
                findViewById(telsanix.isq.R.id.main_activity_view),
                telsanix.isq.R.string.permission_camera_rationale, -2);
        snackbarA.setAction(telsanix.isq.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(
                                    Worksheet.this.app.currentActivity,
                                    new String[]{"android.permission.CAMERA",
                                    "android.permission.RECORD_AUDIO"},
                                    113);
                        }
                    });
        TextView textView = (TextView)
                snackbarA.getView().findViewById(telsanix.isq.R.id.snackbar_text);
        if (textView != null) {
            textView.setMaxLines(10);
            textView.setTextSize(2, 20.0f);
        }
        snackbarA.show();
    }

    // Returns true when the storage holds more than 10 MB; otherwise tells the user how many MB are missing.
    public boolean checkFreeStorage() {
        boolean enoughSpace = false;
        try {
            long freeBytes;
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;
            long blockSize;
            String string = Environment.getExternalStorageState();
            // When mounted read-write, the external storage root is used; otherwise the public
            // DCIM folder. storageDir is set in both cases and takePhoto saves into it, so
            // takePhoto must call this first.
            if ("mounted".equals(string)) {
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = true;
            } else if ("mounted_ro".equals(
                    string)) {
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                mExternalStorageAvailable = false;
                mExternalStorageWriteable = false;
            }
            if (mExternalStorageAvailable &&
                mExternalStorageWriteable) {
                this.storageDir =
                        Environment.getExternalStorageDirectory()
                                .getPath();
                StatFs statFs = new StatFs(
                        this.storageDir);
                blockSize = statFs.getBlockSize();
                freeBytes = blockSize * statFs.getAvailableBlocks();
            } else {
                this.storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath();
                StatFs statFs2 = new StatFs(
                        this.storageDir);
                blockSize = statFs2.getBlockSize();
                freeBytes = blockSize * statFs2.getAvailableBlocks();
            }
            // 10485760 bytes is 10 MB (10 * 1024 * 1024). The free space is the block size times the
            // available block count. With 4096-byte blocks and 2000 free blocks that is 8192000 bytes,
            // which is below the limit.
            if (freeBytes > 10485760) {
                enoughSpace = true;
            } else {
                // Integer division: 8192000 free bytes give (10485760 - 8192000) / 1024 / 1024 =
                // 2, since 2.1875 truncates.
                long missingMb = (10485760 - freeBytes) / 1024 /
                            1024;
                // The message is posted to the UI thread, while the check itself returns false at
                // once.
                this.handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!mExternalStorageAvailable ||
                                    !mExternalStorageWriteable) {
                                    Worksheet.this.app
                                            .getStr(
                                                    telsanix.isq.R.string.error);
                                    String string3 = Worksheet.this.app
                                            .getStr(
                                                    telsanix.isq.R.string.phone_does_not_have_enough_free_space);
                                    String string4 = Worksheet.this.app
                                            .getStr(
                                                    telsanix.isq.R.string.by_removing_unnecessary_files);
                                    Worksheet.this.app
                                            .showMessage("Ошибка",
                                               StringUtils
                                                       .newBuilder(string3, " ").append(
                                                               String.valueOf(
                                                                       missingMb)).append(
                                                               " ").append(
                                                               string4).toString(), Worksheet.instance);
                                } else {
                                    String string5 = Worksheet.this.app
                                            .getStr(
                                                    telsanix.isq.R.string.error);
                                    String string6 = Worksheet.this.app
                                            .getStr(
                                                    telsanix.isq.R.string.on_the_flash_card_does_not_have_enough_free_space);
                                    String string7 = Worksheet.this.app
                                            .getStr(
                                                    telsanix.isq.R.string.by_removing_unnecessary_files);
                                    Worksheet.this.app
                                            .showMessage(string5,
                                               StringUtils
                                                       .newBuilder(string6, " ").append(
                                                               String.valueOf(
                                                                       missingMb)).append(
                                                               " ").append(
                                                               string7).toString(),
                                               Worksheet.instance);
                                }
                            }
                        });
            }
        } catch (ActivityNotFoundException unused) {
            // Only ActivityNotFoundException is caught here. Any other exception reaches the
            // caller, where takePhoto's own catch turns it into the shooting toast.
            Toast.makeText(this,
                           this.app.getStr(
                                   telsanix.isq.R.string.your_device_does_not_support_shooting),
                           0).show();
        }
        return enoughSpace;
    }

    /**
     * Opens the address editor with the extra 'hu' set to 'driver'.
     */
    public void openAddressActivity() {
        Intent intent = new Intent(this,
                                   AdressActivity.class);
        intent.putExtra("hu", "driver");
        startActivity(intent);
    }

    /**
     * With the taximeter allowed and no active order, it starts the calculation on a new thread so
     * this UI call returns at once. With an order active, it asks the driver to stop that order
     * first.
     */
    public void onMenuButtonClick() {
        if (!this.app.isTaxometerAllowed()) {
            return;
        }
        if (this.app.activeOrder.equals("")) {
            new Thread() {
                @Override
                public void run() {
                    Worksheet.this.app.startCalculation();
                }
            }.start();
            this.app.log(
                    "нажал кнопку меню на вкладке таксометра Старт расчёт");
        } else {
            String str = this.app.getStr(
                    telsanix.isq.R.string.attention);
            String str2 = this.app.getStr(
                    telsanix.isq.R.string.first_stop_the_order);
            this.app.showMessage(str, str2, this);
        }
    }

    /**
     * Writing '0' to timeStartDriver keeps onCreate from restarting the driver clock.
     */
    public void stopDriverTimers() {
        try {
            this.app.saveSetting(
                    "timeStartDriver", "0");
            Timer timer = this.clockTimer;
            if (timer != null) {
                timer.cancel();
            }
            TimerTask timerTask = this.driverTask;
            if (timerTask != null) {
                timerTask.cancel();
            }
            clearStatusTexts();
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Writing '0' to timeStartShift keeps onCreate from restarting the waiting countdown.
     */
    public void stopShiftTimers() {
        try {
            this.app.saveSetting(
                    "timeStartShift", "0");
            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
            }
            TimerTask timerTask = this.countdownTask;
            if (timerTask != null) {
                timerTask.cancel();
            }
            clearStatusTexts();
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

	/**
	 * Ticks counted by PhotoTimerTask and reset by startPhotoTimer.
	 */
	public int buttonCount;
	/**
	 * Degrees of display rotation, set in onResume and subtracted from the map angle.
	 */
	public int orientationOffset = 0;
	/**
	 * Speed of the last fix in m/s. Below 0.01 the compass sets the map rotation, and from 0.01 up
	 * the GPS bearing does.
	 */
	public float speed;

	/**
	 * Asks to keep the current orientation while the camera runs; onPause sets this activity back
	 * to unspecified.
	 */
	public void lockOrientation() {
		try {
			int orientation = getResources().getConfiguration().orientation;
			app.currentActivity.setRequestedOrientation(orientation);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Returns when an accepted order started. For a command containing 'prinyat' with beru_na_gorb
	 * stored, the stored timestart is used if its id_order matches the text after '='. The stored
	 * value is cleared whenever it is looked at. Example: 'prinyat=42' with {id_order:'42',
	 * timestart:T} returns T; otherwise time comes back unchanged.
	 */
	public long getOrderStartTime(String string, long time) {
		long startTime = time;
		try {
			String e = app.getSetting("beru_na_gorb");
			if (string.contains("prinyat") && !e.equals("")) {
				try {
					String orderid = string.split("=")[1];
					JSONObject jo = new JSONObject(e);
					if (jo.getString("id_order").equals(orderid)) {
						startTime = jo.getLong("timestart");
					}
				} catch (Exception exception) {
					app.logError(exception);
				}

				app.saveSetting("beru_na_gorb", "");
			}
		} catch (Exception exception) {
			app.logError(exception);
		}

		return startTime;
	}

	/**
	 * Returns the command of the last list item whose command equals the chosen one or contains
	 * 'otkaz', or '' if none does. Example: items ['Yes:beru', 'No:otkaz=1'] and the choice
	 * 'Yes:beru' give 'otkaz=1', since the later refusal item also matches. A choice without
	 * exactly one colon can match refusals only.
	 */
	public String matchChoice(String choice, String[] listitems) {
		String msg = "";

		try {

			String[] split = choice.split(":");
			String str = split.length == 2 ? split[1] : "";

			for (int i = 0; i < listitems.length; i++) {
				if (listitems[i].split(":")[1].equals(str) || listitems[i].split(":")[1].contains("otkaz")) {
					msg = listitems[i].split(":")[1];
				}
			}

		} catch (Exception e2) {
			app.logError(e2);
		}

		return msg;
	}

	/**
	 * Moves the single client marker; a lat of 0 means no position. Without a marker yet,
	 * updateMarkers builds one. Otherwise the marker shows the order address at (lat, lon), unless
	 * driverStatus is not 4 and client_coord holds a valid point, which is then shown with the
	 * client icon. The map recentres only while no finger is on it.
	 */
	synchronized public void updateMapPosition(double lat, double lon) {
		try {

			if (lat == 0) {
				return;
			}
			if (mapView == null) {
				return;
			}

			if (clientMarker == null) {
				updateMarkers();
			} else {
				GeoPoint mapPoint = new GeoPoint(lat, lon);
				String mapCoord = app.getSetting("client_coord");
				if (lat != 0) {
					clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
					clientMarker.setTitle("Address");
				}

				if (app.driverStatus == 4) {
					clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
					clientMarker.setTitle("Address");
				} else if (!mapCoord.equals("") && !mapCoord.equals("null") && mapCoord.contains(",")) {
					mapCoord = mapCoord.replace("(", "").replace(")", "");
					String[] fromGeoCoord = mapCoord.split(",");

					double lat_ = Double.parseDouble(fromGeoCoord[1]);
					double log_ = Double.parseDouble(fromGeoCoord[0]);
					if (lat_ != 0 && log_ != 0) {
						mapPoint = new GeoPoint(lat_, log_);
						clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
						clientMarker.setTitle("Client");
					}
				}
				clientMarker.setPosition(mapPoint);
				if (!controllerLocked) {
					IMapController mapController = mapView.getController();
					((MapController) mapController).setCenter(mapPoint);
					((MapController) (mapView.getController())).scrollBy(
							mapView.getScrollX(),
							mapView.getScrollY());
				}

				updateMapVisibility();
				mapView.postInvalidate();

			}
		} catch (Exception e) {
			app.logError(e);
		}
	}



	/**
	 * Rotates the map from the compass only while standing, at speed under 0.01 m/s; when moving,
	 * onLocationChanged uses the GPS bearing. The magnetic heading plus the declination gives true
	 * north. The map angle is 360 minus that, minus the rotation offset, wrapped into 0..360 and
	 * floored to a multiple of 5.
	 */
	@Override
	public void onOrientationChanged(float azimuth, org.osmdroid.views.overlay.compass.IOrientationProvider compassOverlay) {
		if (speed < 0.01) {
			float geo_azimuth;
			GeomagneticField geomagneticField = new GeomagneticField(
					latitude,
					longitude,
					altitude,
					locationTime);
			// Example: a declination of 10 and a heading of 95 give 105, and 360 - 105 = 255; with
			// an offset of 90 that is 165. An angle of 257.3 would floor to 255.
			geo_azimuth = (float) (geomagneticField.getDeclination() + azimuth);
			this.azimuth = geo_azimuth;

			synchronized (this.azimuth) {
				if (this.azimuth > 360) {
					this.azimuth = this.azimuth - 360;
				}
				azimuth = 360 - this.azimuth;
				azimuth = azimuth - orientationOffset;
				if (azimuth < 0) {
					azimuth = azimuth + 360;
				}
				if (azimuth > 360) {
					azimuth = azimuth - 360;
				}
				int azInt = (int) azimuth;
				azInt = azInt / 5;
				azimuth = azInt * 5;
				if (compassEnabled == true) {
					mapView.setMapOrientation(azimuth);
				}

			}
		}
	}


	/**
	 * Shows the driver clock, minutes and seconds since startTime, once a second while an order is
	 * active and driverStatus is 2; after 15 minutes the digits turn red. It also cancels the
	 * waiting countdown's timer and task, so the two never tick together.
	 */
	public void startElapsedTimer(final long startTime) {
		try {
			readScreenMetrics();
			initTimeViews();

			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();

			if (countdownTask != null) {
				countdownTask.cancel();
			}
			if (clockTimer != null) {
				clockTimer.cancel();
			}
			clockTimer = new Timer();
			if (driverTask != null) {
				driverTask.cancel();
			}
			driverTask = new TimerTask() {
				public void run() {
					try {
						// Example: 754000 ms gives 754 s and 12 minutes, so '12:34'. Minutes are
						// not capped, so 125 minutes show as '125'.
						final int before = (int) (System.currentTimeMillis() - startTime);
						int secs = (before / 1000);
						final int mins = (before / 60000);
						String min = String.valueOf(Math.abs(mins));
						String sec = String.valueOf(secs - mins * 60);
						final String msg;
						if (min.length() == 0) {
							min = "00";
						} else if (min.length() == 1) {
							min = "0" + min;
						}
						if (sec.length() == 0) {
							sec = "00";
						} else if (sec.length() == 1) {
							sec = "0" + sec;
						}
						msg = min + ":" + sec;

						if (app.activeOrder.length() > 0) {
							// Views may only change on the UI thread, so the timer thread posts
							// the update. The order state is checked again there, since it may
							// have changed in between.
							handler.post(new Runnable() {
								public void run() {
									try {
										if (app.activeOrder.length() > 0 && app.driverStatus == 2) {
											titleView.setText(msg);
											if (mins > 15) {
												titleView.setTextColor(Color.RED);
											} else {
												titleView.setTextColor(Color.parseColor("#b0b0ff"));
											}
											String delivery_time = app.getStr(R.string.time_delivery);
											addressText.setText(delivery_time + ":");

											actionLayout.setVisibility(View.VISIBLE);
										} else {
											titleView.setText("");
											addressText.setText("");

											actionLayout.setVisibility(View.GONE);
										}
									} catch (Exception e) {
										app.logError(e);
									}
								}
							});
						}

					} catch (Exception e) {
						app.logError(e);
					}
				}
			};
			clockTimer.schedule(driverTask, 0, 1000);
		} catch (Exception e) {
			app.logError(e);
		}
	}




	/**
	 * Shows the waiting countdown from startTime over interval milliseconds, once a second. It
	 * appears only while timers are enabled, driverStatus is 3, the connection is up and an order
	 * is active. Before the end it counts down, and past it it counts up in red.
	 */
	public void startCountdown(final long startTime, final int interval) {
		try {
			initTimeViews();
			updateAddressPanel();

			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();

			if (countdownTask != null) {
				countdownTask.cancel();
			}
			countdownTask = new TimerTask() {
				public void run() {
					try {

						final int before = (int) (System.currentTimeMillis() - startTime);
						final int secs = (before / 1000);
						final int mins = (before / 60000);
						final int seconds = secs - mins * 60;
						// Example: interval 300000 and 70 s elapsed give mins 1, seconds 10,
						// minutes 5 - 1 - 1 = 3 and '03:50', the 230 s left. At 330 s minutes is
						// -1, so the overdue branch shows '00:30', half a minute over.
						final int minutes = interval / 60000 - 1 - mins;
						String min;
						String sec;
						if (minutes < 0) {
							// Overdue: count up past the end of the waiting time
							min = String.valueOf(Math.abs(minutes) - 1);
							sec = String.valueOf(seconds);
						} else {
							min = String.valueOf(Math.abs(minutes));
							sec = String.valueOf(60 - seconds);
						}
						if (min.length() == 0) {
							min = "00";
						} else if (min.length() == 1) {
							min = "0" + min;
						}
						if (sec.length() == 0) {
							sec = "00";
						} else if (sec.length() == 1) {
							sec = "0" + sec;
						}
						final String msg = min + ":" + sec;

						app.getStr(R.string.pre_order);
						if (app.timersEnabled && app.driverStatus == 3 && app.isConnected()) {
							if (app.activeOrder.length() > 0) {
								handler.post(new Runnable() {
									public void run() {
										try {
											if (app.driverStatus == 3 && !app.activeOrder.equals("")) {
												titleView.setText(msg);
												if (minutes < 0) {
													titleView.setTextColor(Color.RED);
												} else {
													titleView.setTextColor(Color.parseColor("#b0b0ff"));
												}
												actionLayout.setVisibility(View.VISIBLE);
												String s = app.getStr(R.string.time_waiting);
												addressText.setText(s);
											} else {
												titleView.setText("");
												addressText.setText("");
												actionLayout.setVisibility(View.GONE);
											}
										} catch (Exception e) {
											app.logError(e);
										}
									}
								});
							}
						}

					} catch (Exception e) {
						app.logError(e);
					}
				}
			};
			timer.schedule(countdownTask, 0, 1000);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Sends the choice from a list dialog. A refusal ('otkaz', 'ne_beru' or 'ne beru') returns
	 * without sending or closing. Otherwise, when a command matched or the list has exactly three
	 * items, it sends '02:close_dialog' for three items or '02:<command>'. It then stops the
	 * pending CommandThread and closes the dialog.
	 */
	public void sendChoice(final DialogInterface dialog, String which, String[] listitems) {
		try {
			String msg = matchChoice(which, listitems);
			if (msg.contains("otkaz") || msg.contains("ne_beru") || msg.contains("ne beru")) {
				return;
			}
			if (msg.length() > 0 || listitems.length == 3) {
				try {
					showPendingMessage();

					if (listitems.length == 3) {
						app.sendCommand("02:close_dialog");
					} else {
						app.sendCommand("02:" + msg);
					}
				} catch (Exception ee) {
					logView.append("encrypt" + ee.getMessage());
					app.logError(ee);
				}

				if (app.commandThread != null) {
					// notify may only be called while holding the thread's monitor, hence the
					// synchronized block; the command is cleared before the thread is woken.
					synchronized (app.commandThread) {
						app.commandThread.command = "";
						app.commandThread.interrupt();
						app.commandThread.notify();
					}
				}

				dialog.dismiss();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Turns the map from a location fix at most every 10 seconds. It follows the GPS bearing when
	 * compassEnabled, goes north-up otherwise, and does nothing while the map is touched. The
	 * location overlay is created first if it is missing.
	 */
	synchronized public void onLocationChanged2(Location location) {
		try {
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			if (mapView == null) {
				return;
			}

			if (locationOverlay == null) {
				addMapOverlay(mapView);
			}

			long currentTime = System.currentTimeMillis();
			if (lastLocationTime == 0 || currentTime - lastLocationTime >= 10000) {
				GeoPoint mapPoint = new GeoPoint(lat, lon);

				if (mapView != null) {
					if (!controllerLocked) {
						if (compassEnabled == true) {
							float x = location.getBearing();
							mapView.setMapOrientation(location.getBearing());
						} else {
							mapView.setMapOrientation(0);
						}

					}
					mapView.postInvalidate();
				}

				lastLocationTime = currentTime;
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Places the dialog's buttons row by row into a grid described as '<rows>x<cols>'. In
	 * landscape the columns double and the rows halve by integer division: '2x3' becomes one row
	 * of 6, and '3x2' one row of 4. Buttons beyond rows times columns are not added.
	 */
	public final void buildButtonGrid(String buttonSchema, int width, int height) {
		try {
			if (buttonSchema.contains("x")) {
				LinearLayout buttonLayout = (LinearLayout) app.currentDialog.findViewById(R.id.buttonLayout);
				buttonLayout.setOrientation(LinearLayout.VERTICAL);

				int numButtons = buttons.length;
				int columns, rows;

				String[] split = buttonSchema.split("x");
				if (width < height) {
					columns = Integer.parseInt(split[1]);
					rows = Integer.parseInt(split[0]);
				} else {
					columns = Integer.parseInt(split[1]) * 2;
					rows = Integer.parseInt(split[0]) / 2;
				}

				// Convert 60sp to pixels
				float textSize = 60;
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());

				// Set layout params
				LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				paramsLinear.gravity = Gravity.CENTER;

				for (int i = 0; i < rows; i++) {
					LinearLayout.LayoutParams params = null;
					LinearLayout linear = new LinearLayout(this);
					linear.setOrientation(LinearLayout.HORIZONTAL);
					linear.setLayoutParams(paramsLinear);
					linear.setWeightSum(columns);

					for (int j = 0; j < columns; j++) {
						// Row-major index counted from 0: row 1, column 2 of a 3-column grid is
						// button 5.
						int index = i * columns + j;
						if (numButtons > index) {
							params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							params.weight = 1.0f;
							params.gravity = Gravity.CENTER;

							buttons[index].setLayoutParams(params);
							buttons[index].setGravity(Gravity.CENTER);
							linear.addView(buttons[index]);
						} else {
							break;
						}
					}
					buttonLayout.addView(linear);
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Dials a single number or offers a choice. Without a comma it needs CALL_PHONE, tells the
	 * server '05:ring_to_disp' when connected, strips the call_manager label and dials the last
	 * '+digits' found, or the remaining text if there is none. With commas, the label-stripped
	 * text is split into a list for app.showPhoneChoice.
	 */
	public void callPhone(String message2, Activity activity) {
		String replace = app.getStr(R.string.call_manager);
		if (!message2.contains(",")) {
			if (app.hasPermission(activity, Manifest.permission.CALL_PHONE)) {

				if (app.isConnected()) {
					app.sendCommand("05:" + "ring_to_disp");
				}

				message2 = message2.replace(replace, "").trim();

				String numText = "";
				Pattern patternUri = Pattern.compile("\\+[0-9]+");
				Matcher matcherUri = patternUri.matcher(message2);
				while (matcherUri.find()) {
					numText = matcherUri.group();
					message2 = numText;
				}

				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + message2));
				startActivity(intent);
			}
		} else {
			message2 = message2.replace(replace, "").trim();
			String[] items = message2.split(",");
			app.showPhoneChoice(replace, items, activity);
		}
	}

	// Segments written as {<params,text=...>} are shown as separately styled TextViews
	public final void setFormattedText(String message, TextView txtView) {
		// The size comes from the order-dialog font preference, default 20; a non-numeric value
		// throws, and nothing is set.
		int font = 0;
		try {
			font = Integer.valueOf(preferences.getString
					(getString(R.string.pref_fontOrderDialog), "20"));
			int formatTagCount;
			ArrayList<String> formatTags = new ArrayList<String>();

			// Each '{<...>}' tag is saved and replaced with '[tv]', the text is split on that
			// marker, and the plain parts and tags are interleaved in order. Example: 'Pay
			// {<b,s=30,text=500>} now' gives the rows 'Pay', 'b,s=30,text=500' and 'now', and the
			// middle row shows '500' in bold at 30sp.
			Pattern patternUri = Pattern.compile("\\{<(.*?)>\\}");
			Matcher matcherUri = patternUri.matcher(message);

			while (matcherUri.find()) {
				formatTags.add(matcherUri.group(1));
				message = message.replace(matcherUri.group(), "[tv]");
			}
			formatTagCount = formatTags.size();

			if (formatTagCount == 0) {
				txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
				txtView.setText(message);
				return;
			}

			String[] split;
			List<String> rows;
			boolean tagsProcessed;
			boolean otherMessage;
			int f = 0;
			int m = 0;

			split = message.split("\\[tv\\]");
			rows = new ArrayList<String>();

			tagsProcessed = false;
			otherMessage = false;
			// Interleave plain text parts with the tagged parts
			do {
				if (m < split.length) {
					String part = split[m];
					if (null != part && !part.trim().equals("")) {
						rows.add(part.trim());
					}
					m++;
				} else {
					otherMessage = true;
				}

				if (f < formatTagCount) {
					rows.add(formatTags.get(f).trim());
					f++;
				} else {
					tagsProcessed = true;
				}
			} while (!otherMessage || !tagsProcessed);


			// The styled rows go into the current order dialog's multi-text panel, so this needs
			// app.currentDialog; the plain view is hidden.
			LinearLayout multyTextView = (LinearLayout) app.currentDialog.findViewById(R.id.contentPanelMultyTextView);
			txtView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			rowParams.bottomMargin = 0;
			rowParams.topMargin = 0;
			rowParams.leftMargin = 0;
			rowParams.rightMargin = 0;

			for (int k = 0; k < rows.size(); k++) {
				TextView tv1 = new TextView(Worksheet.this);

				String row = rows.get(k);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
				tv1.setTextColor(Color.parseColor("#000000"));
				// A styled row reads 'params,text=<text>', with comma-separated params. s= sets
				// the size in sp, cf= the background colour and ct= the text colour, both as hex
				// without '#', and b or i set bold or italic. The size is applied after the loop.
				if (!row.contains(",text=")) {
					tv1.setText(row);

				} else {
					try {
						String[] par = row.split(",text=");
						String[] param = par[0].split(",");
						String text = par[1];
						int numParams = param.length;
						int tempFont = font;
						for (int p = 0; p < numParams; p++) {
							tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
							tv1.setTextColor(Color.parseColor("#000000"));
							if (param[p].contains("s=")) {
								tempFont = Integer.valueOf(param[p].split("=")[1]);

							} else if (param[p].contains("cf=")) {
								tv1.setBackgroundColor(Color.parseColor("#" + param[p].split("=")[1]));
							} else if (param[p].contains("ct=")) {
								tv1.setTextColor(Color.parseColor("#" + param[p].split("=")[1]));
							} else if (param[p].contains("b")) {
								tv1.setTypeface(null, Typeface.BOLD);
							} else if (param[p].contains("i")) {
								tv1.setTypeface(null, Typeface.ITALIC);
							}
						}
						tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, tempFont);
						tv1.setText(text);
					} catch (Exception e) {
						app.logError(e);
					}
				}
				multyTextView.addView(tv1);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Shows a modal alert with a single yes button. Alerts titled with the error string are also
	 * written to the action log, and so is the press of yes.
	 */
	public void showAlert(String title, String message) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(Worksheet.this);
		final String yesLabel = app.getStr(R.string.yes);

		String errorLabel = app.getStr(R.string.error);
		if (title.equals(errorLabel)) {
			app.logAction(errorLabel, message);
		}

		alert_box.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final String label = app.getStr(R.string.pressed_button);
						app.logAction(label, yesLabel);
					}
				});
		alert_box.setInverseBackgroundForced(true);
		AlertDialog alert = alert_box.create();
		alert.show();
	}

    /**
     * The GPS provider behind locationOverlay, created once by addMapOverlay.
     */
    public GpsMyLocationProvider locationProvider;
    public TimerTask clockTask;
    public TimerTask pollTask;
    public int statusCode;


    // Yes/No confirmation; on "yes" sends the taximeter totals together with the given command
    public void showConfirmDialog(String title, String message, String command) {
        try {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            String yes = app.getStr(R.string.yes);
            String no = app.getStr(R.string.no);
            dialog.setTitle(title) .setMessage(message);
            dialog.setCancelable(false);
            dialog.setPositiveButton(yes, new android.content.DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog2, int which)
                {
                    try {
                        // Totals are sent only while connected. A running downtime is stopped
                        // first so its cost is in the totals.
                        if (app.isConnected()) {
                            if (app.additionService.timestartProstoi != 0) {
                                int finishTime = app.getIntSetting("prostoi_t_free");
                                app.additionService.stopProstoi(true, finishTime);
                            }
                            String totalsCommand;
                            // Mode 0 sends the full totals in the format showOrderConfirm builds,
                            // plus price_za_podachu. Mode 1 sends only the downtime price with the
                            // order parameters. Example: command 'x' and a price of 350 start the
                            // string with '01:x=350;S_='.
                            if (app.taxometerStatus == 0) {
                                double priceOrder = app.calculatePrice(false, true);
                                String priceOrderStr = String.valueOf(app.roundPrice(priceOrder));

                                String priceDriverOrderStr = "0";
                                if (app.additionService.calcHelper != null) {
                                    double priceDriverOrder = app.additionService.calcHelper.calcPrice(false, true);
                                    priceDriverOrderStr = String.valueOf(app.roundPrice(priceDriverOrder));
                                }
                                totalsCommand = "01:" + command + "=" + priceOrderStr + ";S_=" + (Math.round(app.distanceSumm)) + ";t_=" + (Math.round(app.timeSumm / 1000.0)) + ";ps=" + (Math.round(app.priceS)) + ";pt=" + (Math.round(app.priceT)) + ";pp=" + (Math.round(app.priceProstoi)) + ";p_sms=" + (app.zaSms) + ";pn=" + (Math.round(app.pricePN)) + ";r=" + (Math.round(app.getTaxDataDouble("price_route", "tax_data"))) + ";s_mg=" + (Math.round(app.additionService.distanceSummMg)) + ";za_zonu=" + (Math.round(app.priceZones))  + ";id_order=" + (app.getSetting("id_order_tek")) + ";cena_s_uchetom_bespl=" + app.calculatePrice(true, true) + ";time_t=" + (app.additionService.timeT/1000) + ";price_za_podachu="+ (app.priceZaPodachu) + ";price_for_driver=" + (priceDriverOrderStr) + ";promo_skidka="+ app.clientPromoPercent + ";" + app.orderParams;
                                app.sendCommand(totalsCommand);
                            } else if (app.taxometerStatus == 1) {
                                app.calculatePrice(false, true);
                                totalsCommand = "01:" + command + ";pp=" + (Math.round(app.priceProstoi)) + ";" + app.orderParams;
                                app.sendCommand(totalsCommand);
                            }
                        }
                        // The timer panel is cleared even when nothing was sent.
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

    /**
     * Opens the star-rating screen, passing as extras the head text, the labels, the commands, the
     * text shown as time, the sound repeat count and the order id.
     */
    public final void openRatingActivity(String headText, String[] buttons, String[] commands, String textMessage, int countSound, String idOrder) {
        Intent ratingActivity = new Intent(instance, RatingStarActivity.class);
        ratingActivity.putExtra("text", headText);
        ratingActivity.putExtra("time", textMessage);
        ratingActivity.putExtra("countPlaySound", countSound);
        ratingActivity.putExtra("dialog_id_order", idOrder);
        ratingActivity.putExtra("textbutton", buttons);
        ratingActivity.putExtra("buttons_command", commands);
        startActivity(ratingActivity);
    }


    /**
     * Shows a navigation prompt for the text in menu item 3. The last '(a,b)' group is cut from
     * the text, and both numbers must parse or no dialog appears. The dialog offers navigate and
     * cancel and counts down 30000 with 'cancel' as the default button.
     */
    public void showNavigateDialog(JSONArray menu) {
        try {
            String dialogText = menu.get(3).toString();
            String text = app.getStr(R.string.navigation) + ":navigate;" + app.getStr(R.string.cancel) + ":cancel";
            String command = "30000:cancel";
            String[] buttons = text.split(";");
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = pattern.matcher(dialogText);
            String latitudeLongitude = "";
            while (matcher.find()) {
                latitudeLongitude = matcher.group(1);
            }
            dialogText = dialogText.replace("(" + latitudeLongitude + ")", "");
            String[] coordinates  = latitudeLongitude.split(",");
            double latitude = Double.parseDouble(coordinates[1]);
            double longitude = Double.parseDouble(coordinates[0]);
            final String shownText = dialogText;   // the chat line arrives on the connection's thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog22(shownText, buttons, command, 0, "","","");
                }
            });
        } catch (JSONException e) {
            app.logError(e);
        } catch (Exception e) {
            app.logError(e);
        }
    }



    /**
     * Creates the GPS provider and the location overlay once, sets the arrow icon, enables
     * following and adds the overlay to the map.
     */
    public synchronized void addMapOverlay(MapView mapView) {
       if (mapView != null) {
           try {
               if (locationProvider == null) locationProvider = new GpsMyLocationProvider(this);
               if (locationProvider != null) {
                   if (locationOverlay == null) locationOverlay = new MyLocationNewOverlay(locationProvider, mapView);
                   updateNavigationIcon(mapView);
				   if (locationOverlay != null) {
                       locationOverlay.enableMyLocation();
                       locationOverlay.enableFollowLocation();
                       mapView.getOverlays().add(locationOverlay);
                       mapView.postInvalidate();
                   }
               }
           } catch (Exception e) {
               app.logError(e);
           }
       }
     }


    /**
     * Touches the start button only when show_start_taxometr_na_pervoi_vkladke is 1. The button is
     * then visible only if asked for, with no active order and no delivery orders.
     */
    public void setStartButtonVisible(boolean visible) {
        if (startButton2 != null && app.getIntSetting("show_start_taxometr_na_pervoi_vkladke") == 1) {
                    if (visible && app.activeOrder.equals("") && app.deliveryOrders.size() == 0) {
                        startButton2.setVisibility(View.VISIBLE);
                    } else {
                        startButton2.setVisibility(View.GONE);
                    }
        }
    }


    /**
     * Replaces the dialog buttons with a three-phase slider: swiping to phase 0 sends the first
     * entry's command and to phase 2 the second's. A swipe counts after more than four move events
     * and a position change over screenWidth / 4, 270 on a 1080-pixel screen. app.sliderActive
     * lets only one swipe send, and a release short of that snaps back to the middle.
     */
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
                    int difference = Math.abs(position1 - position0);

                    // a swipe counts once the finger moved far enough towards an outer phase
                    if ((direction == 0 || direction == 2) && counter > 4 && difference > screenWidth / 4) {

                            if (app.sliderActive) {
                                String command = "", text = "";
                                if (direction == 0) { //Приняли
                                    text = text1;
                                    command = command1;
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // Accepting starts the driver clock from the stored order
                                    // start, if there is one, and persists it for onCreate.
                                    long startTime = getOrderStartTime(command, currentTimeMillis);
                                    startElapsedTimer(startTime);
                                    app.saveSetting("timeStartDriver", String.valueOf(startTime));
                                } else if (direction == 2) { // Отклонить
                                    text = text2;
                                    command = command2;
                                }

                                // Offline, the dialog stays open with an error, so the driver can
                                // swipe again.
                                if (app.isConnected()) {
                                    String str = app.getStr(R.string.pressed_button);
                                    app.logAction(str, text);
                                    try {
                                        showPendingMessage();
                                        app.sendCommand("02:"+ command);
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                    if (app.commandThread != null) {
                                        synchronized (app.commandThread) {
                                            app.commandThread.command = "";
                                            app.commandThread.interrupt();
                                            app.commandThread.notify();
                                        }
                                    }
                                    app.sliderActive = false;
                                    app.timerRunning = false;
                                    dialog.dismiss();
                                }
                                else {
                                    String errorTitle = app.getStr(R.string.error);
                                    String errorMsg = app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                    showAlert(errorTitle, errorMsg);
                                }
                            }
                    } else {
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
     * Shows a list dialog. buttons[0] is the title and the rest are 'label:command' items, while
     * positiveButton is the 'label:command' for the extra button, which the back key also
     * triggers. timeClose is '<ms>:<command>' or 'null'; a value starts a new CommandThread and a
     * DialogCloseTimer with that count. Each answer sends '02:<command>' and stops the pending
     * command thread.
     */
    public void showChoiceDialog(String[] buttons, String positiveButton, String timeClose, int loop) {
        try {
            String[] newButtons = new String[buttons.length - 1];
            String headText = buttons[0];
            for (int i = 1; i < buttons.length; i++) newButtons[i - 1] = buttons[i];
            buttonLabels = newButtons;
            buttonActions = (String[]) buttonLabels.clone();
            for (int i = 0; i < buttonLabels.length; i++) buttonActions[i] = buttonLabels[i].split(":")[0];
            if (!timeClose.equals("null")) app.commandThread = new CommandThread(timeClose, app);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(headText);
            dialog.setCancelable(false);
            dialog.setItems(buttonActions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Offline, the activity is finished before the send is attempted.
                    if (!app.isConnected()) finish();
					try {
                        showPendingMessage();
						app.sendCommand("02:" + buttonLabels[which].split(":")[1]);
                    } catch (Exception e) {
                        logView.append(new StringBuilder("encrypt").append(e.getMessage()).toString());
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
                    // Key code 4 is the back key.
                    if (keyCode != 4) return false;
                    if (!app.isConnected()) finish();
					try {
                        showPendingMessage();
						app.sendCommand("02:" + parts[1]);
                    } catch (Exception e) {
                        logView.append(new StringBuilder("encrypt").append(e.getMessage()).toString());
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
                        logView.append(new StringBuilder("encrypt").append(e.getMessage()).toString());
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
            // The previous alert is dismissed before alertDialog is replaced, so no earlier list
            // stays on screen.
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

    /**
     * Expands the panels hidden by arrowOnClickUp. The arrow's visibility is what the map touch
     * handler checks before restoring the panels.
     */
    public void arrowOnClick(View view) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        TableLayout table = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        layout.setVisibility(View.VISIBLE);
        arrowLayout.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);
    }


    public void arrowOnClickUp(View view) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        TableLayout table = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        layout.setVisibility(View.GONE);
        arrowLayout.setVisibility(View.VISIBLE);
        table.setVisibility(View.GONE);
    }

    /**
     * Lets the application wrap the base context before the activity uses it.
     */
    @Override
    public void attachBaseContext(Context ctx) {
        super.attachBaseContext(((OsmandApplication) ctx.getApplicationContext()).wrapContext(ctx));
    }


    /**
     * Shows the trip clock, '🕐 mm:ss' since startTime, once a second. It appears while the app is
     * visible, the shift is started, the connection is up, an order is active and driverStatus is
     * 4; otherwise the text is blanked. Example: 3725000 ms gives '62:05'.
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
                        if (minuteStr.length() == 0) minute = "00"; else if (minuteStr.length() == 1) minute = "0" + minuteStr;
                         String second = secondStr;
                        if (secondStr.length() == 0) second = "00"; else if (secondStr.length() == 1) second = "0" + secondStr;
                        minuteSecond = minute + ":" + second;
                        if (app.appVisible && app.getSetting("smenastate").equals("start_smena") && app.isConnected() && app.activeOrder.length() > 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        if (app.getSetting("smenastate").equals("start_smena") && !app.activeOrder.equals("") && app.driverStatus == 4) {
                                            app.getStr(R.string.time_working);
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
            // One ProgressDialog is reused across calls, and the back key cancels it.
            if (progressDialog == null) progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.onBackPressed();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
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
	
	/**
	 * Called from the sending thread, so the dialog and panel change on the UI thread. Only the
	 * exact key_photo_sent text counts as success; it cancels the photo countdown and hides the
	 * photo panel.
	 */
	public final void sendPhotoResult(final String kind, final String value) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                    String key_photo_sent_string = app.getStr(R.string.key_photo_sent);
                    if (value.equals(key_photo_sent_string)) {
                        if (task2 != null) task2.cancel();   // the sent photo ends the request's count
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                        layout.setVisibility(View.GONE);
                    }
                    app.showMessage(kind, value, instance);
                } catch (Exception e) {
                    Log.e("toast", " ", e);
                }
            }
        });
    }

	public float heading;
	/**
	 * The bottom sheet with the tapped delivery order's details; refreshOrderMarkers closes it
	 * when that order changes.
	 */
	public PassBottomDialogFragment2 addOrderFragment;
	public Dialog dialog;
	public Timer myTimer;
	public TimerTask counterTimerTask;
	public DatePickerDialog datePickerDialog;
	public TimePickerDialog timePickerDialog;
	public AlertDialog alert = null;


	/**
	 * Yes/No confirmation used when offline. On yes it stops a running downtime and builds the
	 * final totals report, saving it in command_buffer instead of sending it. It then marks
	 * taxometr_tochka and shows a summary dialog. Both taximeter modes build the same report.
	 */
	public void showOrderConfirm(String title, String body, final String command) {
		try {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yesString = app.getStr(R.string.yes);
			String noString = app.getStr(R.string.no);

			builder.setTitle(title)
					.setMessage(body)
					.setCancelable(false)
					.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {


								if (app.additionService.timestartProstoi != 0) {
									int time = app.getIntSetting("prostoi_t_free");
									app.additionService.stopProstoi(true, time);
								}


								if (app.taxometerStatus == 0) {
									double sum = app.calculatePrice(false, true);
									String cena = String.valueOf(app.roundPrice(sum));
									String priceForDriver = "0";

									if (app.additionService.calcHelper != null) {
										sum = app.additionService.calcHelper.calcPrice(false, true);
										priceForDriver = String.valueOf(app.roundPrice(sum));
									}

									// The report is "01:" followed by command=cena, then ";key=value"
									// pairs. Most values are rounded to whole numbers. p_sms and
									// cena_s_uchetom_bespl are sent unrounded. time_t uses integer
									// division, so 59999 ms becomes 59.
									String s = "01:" + command + "=" + cena;
									s += ";S_=" + Math.round(app.distanceSumm);
									s += ";t_=" + Math.round(app.timeSumm / 1000d);
									s += ";ps=" + Math.round(app.priceS);
									s += ";pt=" + Math.round(app.priceT);
									s += ";pp=" + Math.round(app.priceProstoi);
									s += ";p_sms=" + (app.zaSms);
									s += ";pn=" + Math.round(app.pricePN);
									s += ";r=" + Math.round(app.getTaxDataDouble("price_route", "tax_data"));
									s += ";s_mg=" + Math.round(app.additionService.distanceSummMg);
									s += ";za_zonu=" + Math.round(app.priceZones);
									s += ";id_order=" + app.getSetting("id_order_tek");
									s += ";cena_s_uchetom_bespl=" + app.calculatePrice(true,true);
									s += ";time_t=" + app.additionService.timeT / 1000;
									s += ";price_for_driver=" + priceForDriver;
									s += ";promo_skidka=" + String.valueOf(app.clientPromoPercent);
									s += ";" + app.orderParams;


									app.saveSetting("command_buffer", s);

									// '#' separates the summary text, an OK button with sound 0,
									// and a 60000 countdown ending on 'next zakaz'. With a price
									// of 350 it splits into 'итого: 350', 'OK:next zakaz;sound:0'
									// and '60000:next zakaz'.
									String s_="итого: " + cena + "#"
											+ "OK:next zakaz;sound:0#"
											+ "60000"
											+ ":next zakaz";


									app.saveSetting("taxometr_tochka", "true");
									app.showCommandDialog(cena, s_.split("#"));



								} else if (app.taxometerStatus == 1) {
									double sum = app.calculatePrice(false, true);
									String cena = String.valueOf(app.roundPrice(sum));
									String priceForDriver = "0";

									if (app.additionService.calcHelper != null) {
										sum = app.additionService.calcHelper.calcPrice(false, true);
										priceForDriver = String.valueOf(app.roundPrice(sum));
									}

									String s = "01:" + command + "=" + cena;
									s += ";S_=" + Math.round(app.distanceSumm);
									s += ";t_=" + Math.round(app.timeSumm / 1000d);
									s += ";ps=" + Math.round(app.priceS);
									s += ";pt=" + Math.round(app.priceT);
									s += ";pp=" + Math.round(app.priceProstoi);
									s += ";p_sms=" + (app.zaSms);
									s += ";pn=" + Math.round(app.pricePN);
									s += ";r=" + Math.round(app.getTaxDataDouble("price_route", "tax_data"));
									s += ";s_mg=" + Math.round(app.additionService.distanceSummMg);
									s += ";za_zonu=" + Math.round(app.priceZones);
									s += ";id_order=" + app.getSetting("id_order_tek");
									s += ";cena_s_uchetom_bespl=" + app.calculatePrice(true,true);
									s += ";time_t=" + app.additionService.timeT / 1000;
									s += ";price_for_driver=" + priceForDriver;
									s += ";promo_skidka=" + String.valueOf(app.clientPromoPercent);
									s += ";" + app.orderParams;


									app.saveSetting("command_buffer", s);

									String s_="итого: " + cena + "#"
											+ "OK:next zakaz;sound:0#"
											+ "60000"
											+ ":next zakaz";


									app.saveSetting("taxometr_tochka", "true");
									app.showCommandDialog(String.valueOf(cena), s_.split("#"));



								}
								addressText.setText("");
								titleView.setText("");
								titleView.setTextColor(-1);
								actionLayout.setVisibility(View.GONE);
							} catch (Exception ex) {
								app.logError(ex);
							}
						}
					})
					.setNegativeButton(noString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.setInverseBackgroundForced(true);
			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * The black navigation arrow, or the white one with night_map, is used for the moving arrow,
	 * the standing arrow and the person icon alike.
	 */
	public void updateNavigationIcon(MapView view) {
		if (view != null) {
			Bitmap bitmap = ((BitmapDrawable) view.getContext().getResources()
					.getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();
			if (app.getSetting("map_view_mode").equals("night_map")) {
				bitmap = ((BitmapDrawable) view.getContext().getResources()
						.getDrawable(R.drawable.round_navigation_white_48)).getBitmap();
			}
			MyLocationNewOverlay overlay = locationOverlay;
			if (overlay != null) {
				overlay.setDirectionArrow(bitmap, bitmap);
				locationOverlay.setPersonIcon(bitmap);
			}
		}
	}

	/**
	 * Passes the target's longitude first, then its latitude.
	 */
	public void bunnonOnMapClick(View view) {
		SidemenuSampleActivity activity = app.mainActivity;
		if (activity != null) {
			activity.showOnMap(app.targetLon, app.targetLat);
		}
	}

	/**
	 * sound_url is opened in another app as '<sound_url>.mp3' over http; without it, a toast says
	 * the file is missing.
	 */
	public void buttonOnOrderSoundClick(View view) {
		try {
			String soundUrl = app.getSetting("sound_url");
			if (soundUrl != null && !soundUrl.equals("null") && !soundUrl.equals("")) {
				Uri uri = Uri.parse("http://" + soundUrl + ".mp3");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else {
				String message = app.getStr(R.string.audio_file_is_missing);
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * Registering right before opening shows the menu built by onCreateContextMenu.
	 */
	public void buttonSetAdressOnClick(View view) {
		registerForContextMenu(view);
		openContextMenu(view);
	}

	public void buttonfotoOnClick(View v) {
		takePhoto(photoRequestCode);
	}

	/**
	 * Replaces the order text and applies the font preference to it and to the clock; a
	 * non-numeric preference throws only after the text is set.
	 */
	public void setOrderText(String s) {
		try {
			logView.setText(s);
			int miliSec = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog), "20"));
			logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, miliSec);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, miliSec);
		} catch (Exception ex) {
			app.logError(ex);
		}

	}

	/**
	 * On yes, asks the server to blacklist the current order's client when connected; otherwise
	 * explains that a connection is needed.
	 */
	public void showBlacklistDialog(String title, String body) {
		try {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yesString = app.getStr(R.string.yes);
			String noString = app.getStr(R.string.no);

			builder.setTitle(title)
					.setMessage(body)
					.setCancelable(false)
					.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (app.isConnected()) {
								app.sendCommand("bort_black_list_for_driver:" + app.getSetting("id_order_tek"));
							} else {
								String title = app.getStr(R.string.attention);
								String body = app.getStr(R.string.connection_to_the_server_check_your_internet_connection);
								try {
									AlertDialog.Builder builder = new AlertDialog.Builder(Worksheet.this);
									String yesString = app.getStr(R.string.ok);

									builder.setTitle(title)
											.setMessage(body)
											.setCancelable(false)
											.setPositiveButton(yesString,
													null);
									builder.setInverseBackgroundForced(true);
									AlertDialog alert = builder.create();
									alert.show();
								} catch (Exception ex) {
									app.logError(ex);
								}
							}
						}
					})
					.setNegativeButton(noString, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.setInverseBackgroundForced(true);
			alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * Sends an SMS and reports its sent and delivered states to the server through logSmsEvent as
	 * '02:sms=<state>;<extra>'. Two receivers are registered on each call, and each unregisters
	 * only after its success result, so the failure results keep it listening. Both PendingIntents
	 * use request code 0 with FLAG_UPDATE_CURRENT, so a later call updates the extra of an earlier
	 * pending one.
	 */
	public void sendSmsWithStatus(String addressSms, String body, String extra) {
		try {
			String SENT = "SMS_SENT";
			String DELIVERED = "SMS_DELIVERED";


			Intent sentIntent = new Intent(SENT);
			sentIntent.putExtra("extra_key", extra);

			Intent deliveryIntent = new Intent(DELIVERED);
			deliveryIntent.putExtra("extra_key", extra);

			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
					sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
					deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			//---when the SMS has been sent---
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					try {
						String s = "";
						String data = "";

						switch (getResultCode()) {
							case Activity.RESULT_OK:
								s = arg1.getStringExtra("extra_key");
								data = app.getStr(R.string.sent);

								logSmsEvent(data, s);

								unregisterReceiver(this);
								Toast.makeText(getBaseContext(), "SMS " + data + " " + s,
										Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								s = arg1.getStringExtra("extra_key");
								data = "Generic failure";

								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								s = arg1.getStringExtra("extra_key");
								data = "No service";
								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								s = arg1.getStringExtra("extra_key");
								data = "Null PDU";
								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								s = arg1.getStringExtra("extra_key");
								data = "Radio off";
								logSmsEvent(data, s);
								Toast.makeText(getBaseContext(), data, Toast.LENGTH_SHORT).show();
								break;
						}
					} catch (Exception ex) {
						StringWriter errors = new StringWriter();
						ex.printStackTrace(new PrintWriter(errors));
					}
				}
			}, new IntentFilter(SENT));

			//---when the SMS has been delivered---
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					try {
						String s = "";
						String data = "";

						if (getResultCode() == Activity.RESULT_OK) {
							s = arg1.getStringExtra("extra_key");
							data = "DELIVRD";

							logSmsEvent(data, s);

							unregisterReceiver(this);
						} else if (getResultCode() == Activity.RESULT_CANCELED) {
							s = arg1.getStringExtra("extra_key");
							data = "UNDELIV";

							logSmsEvent(data, s);
						} else {
							return;
						}

						Toast.makeText(getBaseContext(), "SMS " + data + " " + s,
								Toast.LENGTH_SHORT).show();
					} catch (Exception ex) {
						StringWriter errors = new StringWriter();
						ex.printStackTrace(new PrintWriter(errors));
					}
				}
			}, new IntentFilter(DELIVERED));

			try {
				SmsManager sms = SmsManager.getDefault();
				if (sentPI == null) sms.sendTextMessage(addressSms, null, body, sentPI, deliveredPI);
				if (deliveredPI == null) sms.sendTextMessage(addressSms, null, body, sentPI, deliveredPI);
				if (sms == null) sms.sendTextMessage(addressSms, null, body, sentPI, deliveredPI);

				// divideMessage splits a long body into parts; one sent and one delivered intent
				// are passed for all of them.
				ArrayList<String> messages = sms.divideMessage(body);
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
				sentIntents.add(sentPI);

				ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
				deliveredIntents.add(deliveredPI);
				sms.sendMultipartTextMessage(addressSms, "", messages, sentIntents, deliveredIntents);

			} catch (Exception ex) {
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				logSmsEvent("sendTextMsg " + errors.toString(), extra);
			}
		} catch (Exception ex) {
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			logSmsEvent(errors.toString(), extra);
		}
	}

	public void chatSKlientomOnClick(View arg0) {//начать чат с клиентом
		Intent newActivity = new Intent(this, ChatClientActivity.class);
		startActivity(newActivity);
	}

	/**
	 * Starts the camera for a full-size photo saved as 'foto' plus the date and time and '.jpg' in
	 * storageDir. checkFreeStorage must run first because it sets storageDir, and without 10 MB
	 * free it only shows a message. app.photoUri keeps the file for encodePhoto.
	 */
	public void takePhoto(int KOD_START_KEMERA_FOTO_POSADKA_NEW_) {
		try {
			app.waitingForResult = true;
			lockOrientation();

			String photoName_ = buildPhotoFileName("foto");

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


			if (checkFreeStorage()) {
				File photo = new File(storageDir, photoName_);
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
				app.photoUri = Uri.fromFile(photo);

				startActivityForResult(i, KOD_START_KEMERA_FOTO_POSADKA_NEW_);
			}
		} catch (Exception ex) {
			Toast toast = Toast.makeText(this, app.getStr(R.string.your_device_does_not_support_shooting), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Rebuilds every order marker from app.orders on each call. It is synchronized
	 * because the markers list and the overlay slot are shared between calls.
	 */
	public synchronized void refreshOrderMarkers(final String type, final String tekOrderId) {
		try {

			RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout1);
			RelativeLayout LayoutTextView2 = (RelativeLayout) findViewById(R.id.LayoutTextView2);

			ImageButton ic_menu_orient = (ImageButton) findViewById(R.id.ic_menu_orient);


			// A bottom sheet showing the order named by tekOrderId closes when that order is
			// deleted or added again.
			if (addOrderFragment != null && addOrderFragment.isAdded()) {
				if (tekOrderId.equals(addOrderFragment.getArguments().getString("id_order"))) {
					if (type.equals("del")) {
						addOrderFragment.dismiss();
						updateMapVisibility();
					} else if (type.equals("add")) {
						addOrderFragment.dismiss();
					}
				}
			}

			// Delivery orders force the map on, without the arrow or text block.
			if (app.deliveryOrders.size()!=0) {
				mapView.setVisibility(View.VISIBLE);
				arrowLayout.setVisibility(View.GONE);
				LayoutTextView2.setVisibility(View.GONE);
				ic_menu_orient.setVisibility(View.VISIBLE);
			}

				// The markers are rebuilt from scratch on each call.
				orderMarkers.clear();

				for (Map.Entry<String, JSONObject> pair : app.deliveryOrders.entrySet()) {
					try {
						JSONObject jO = pair.getValue();
						String p_kuda_ehat = app.getJsonString(jO, "p_kuda_ehat");

						// the destination is stored as "(lat,lon)"
						if (p_kuda_ehat.length() > 0 && p_kuda_ehat.startsWith("(")) {

							String[] parts = p_kuda_ehat.replace("(", "").replace(")", "").split(",");

							if (parts.length == 2) {
								String lat = parts[0];
								String lon = parts[1];
								String orderId = jO.getString("id_order");
								String firma = jO.getString("firma");

								// As with client_coord, the second number becomes the latitude and
								// the first the longitude; an empty or zero second number skips
								// the order.
								if (!lon.equals("") && !lon.equals("0") && !lon.equals("0.0")) {
									double d1 = Double.parseDouble(lon);
									double d2 = Double.parseDouble(lat);

									GeoPoint point = new GeoPoint(d1, d2);
									Drawable contactIcon = getResources().getDrawable(R.drawable.delivery_box);

									OverlayItem mapItem = new OverlayItem(firma, orderId, point);
									mapItem.setMarker(contactIcon);
									orderMarkers.add(mapItem);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}



			// Add the markers overlay to the map
			ItemizedIconOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), orderMarkers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemSingleTapUp(int itemIndex, OverlayItem overlayItem) {

					try {

						String firma = overlayItem.getTitle();
						String id_order = overlayItem.getSnippet();

						firma.equals("");

						// A tap opens the order's details sheet, keyed by the id stored as the
						// item's snippet.
						addOrderFragment = new PassBottomDialogFragment2();
						String infoOrder = app.deliveryOrders.get(id_order).getString("get_info_order");
						infoOrder = app.formatInfo(infoOrder).trim();

						Bundle args = new Bundle();
						args.putString("get_info_order", infoOrder);
						args.putString("p_kuda_ehat", app.deliveryOrders.get(id_order).getString("p_kuda_ehat"));
						args.putString("id_order", app.deliveryOrders.get(id_order).getString("id_order"));
						args.putString("button", app.deliveryOrders.get(id_order).getString("button"));
						args.putString("firma", app.deliveryOrders.get(id_order).getString("firma"));

						addOrderFragment.setArguments(args);
						addOrderFragment.show(Worksheet.instance.getSupportFragmentManager(), "requestPassBottomDialogFragment");

					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					return true;
				}

				@Override
				public boolean onItemLongPress(int itemIndex, OverlayItem overlayItem) {
					return false;
				}
			});
			// The first call appends the overlay and remembers its position. Later calls replace
			// that same slot, so markers are never stacked twice. The slot is looked up from the
			// previous overlay each time, since other overlays may have been removed meanwhile.
			int index = orderOverlay == null ? -1 : mapView.getOverlays().indexOf(orderOverlay);
			if (index == -1) {
				mapView.getOverlays().add(markerOverlay);
			} else {
				mapView.getOverlays().set(index, markerOverlay);
			}
			orderOverlay = markerOverlay;
			overlayIndex = mapView.getOverlays().indexOf(markerOverlay);
			mapView.invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Escapes a string for a quoted JavaScript literal. Backslashes are doubled first, so the
	 * backslashes added by the later steps are not doubled again. Example: it's becomes it\'s, and
	 * a newline becomes the two characters \n.
	 */
	public String escapeForJs(String str) {
		str = Pattern.compile("\\\\").matcher(str).replaceAll("\\\\\\\\");
		str = Pattern.compile("\\n").matcher(str).replaceAll("\\\\n");
		str = Pattern.compile("\\r").matcher(str).replaceAll("\\\\r");
		str = Pattern.compile("\\t").matcher(str).replaceAll("\\\\t");
		str = Pattern.compile("\\00").matcher(str).replaceAll("\\\\0");
		str = Pattern.compile("'").matcher(str).replaceAll("\\\\'");
		str = Pattern.compile("\\\"").matcher(str).replaceAll("\\\\\"");
		return str;
	}

	/**
	 * Reports an SMS state to the server; a failure is only logged.
	 */
	public void logSmsEvent(String data, String s) {
		try {
			app.sendCommand("02:sms=" + data + ";" + s);
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * The name is the prefix, the local time as yyyyMMdd_HHmmss and '.jpg', so two photos within
	 * one second get the same name.
	 */
	public final String buildPhotoFileName(String name) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String photoName_ = name + formatter.format(new Date()) + ".jpg";
		return photoName_;
	}

	/**
	 * Returns the URL-encoded text, or '' if encoding fails or yields null.
	 */
	public String urlEncode(String s) {
		String result = "";
		try {
			String tmp = URLEncoder.encode(s);
			if (tmp == null) {
				app.log("getValue=null");
			} else {
				result = tmp;
			}
		} catch (Exception ex) {
			app.logError(ex);
		}

		return result;
	}

    public String currentTariff = "";


    /**
     * Starts the countdown for a requested photo. The part of command before ':' is the allowed
     * time in milliseconds, saved with the request time for onActivityResult's deadline check.
     * Example: '60000:x' gives 60 seconds; the button reads '(60)' and the ticks start one second
     * later. Less than 1000 ms starts no count.
     */
    public void startPhotoTimer(final String command) {
        try {
            final Timer timerPhoto = new Timer();
            if (task2 != null) task2.cancel();   // a new request ends the earlier count

            buttonCount = 0;

            String CalcTime = command.split(":")[0].toString();
            int seconds = Integer.parseInt(CalcTime) / 1000;

            app.saveSetting("timeFoto", String.valueOf(System.currentTimeMillis()));
            app.saveSetting("timeFotoCommandTime", CalcTime);


            if (seconds > 0) {
                PhotoTimerTask count = new PhotoTimerTask(seconds, timerPhoto);
                timerPhoto.schedule(task2 = count, 1000, 1000);
                showPhotoButton(count, app.getStr(R.string.foto) + " (" + seconds + ")");   // this request's time from the start
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * The current photo countdown, cancelled by a new request or a sent photo.
     */
    public TimerTask task2;


    /**
     * Set by updateClientMarker; onResume posts it once after half a second and clears it.
     */
    public Runnable invalidateTask;

    /**
     * Runs on a background thread. It posts the Base64 photo, its thumbnail, the phone, the photo
     * id and the connection parameters to the server host, then passes the result to
     * sendPhotoResult. A response containing 'ok' counts as sent and clears the stored images;
     * otherwise the error text is chosen from what the response contains.
     */
    public void sendPhoto() {
        try {
            String message;
            String status;
            if (app.getServerHost() != null) {
                String url = "http://" + app.getServerHost() + "/driverService2/sendFoto2.php";
                String scan = app.photoScan;
                String scanName = app.photoScanMini;
                String phone = app.phone;
                String id = app.getSetting("id_foto");

                String code_remote_addres = app.remoteAddr;
                int code_db_port = app.dbPort;
                String code_dbname = app.dbName;

                Uri.Builder builder = new Uri.Builder();

                builder.appendQueryParameter("phone", urlEncode(phone));
                builder.appendQueryParameter("id", urlEncode(id));
                builder.appendQueryParameter("scan", scan);
                builder.appendQueryParameter("scanMini", scanName);

                builder.appendQueryParameter("REMOTE_ADDR", urlEncode(code_remote_addres));
                builder.appendQueryParameter("DB_PORT", urlEncode(String.valueOf(code_db_port)));
                builder.appendQueryParameter("DBNAME", urlEncode(code_dbname));


                String result = app.postRequest(url, builder);
                String error = app.getStr(R.string.error);

                if (result.contains("ok")) {
                    app.photoScan = "";
                    app.photoScanMini = "";
                    message = app.getStr(R.string.message);
                    status = app.getStr(R.string.key_photo_sent);
                } else {
                    message = error;
                    if (result.contains("error") || result.contains("norecord")) {
                        status = app.getStr(R.string.database_error_when_sending);
                    } else if (result.contains("connectionerror")) {
                        status = app.getStr(R.string.connection_error_check_the_internet);
                    } else {
                        status = error + " " + result;
                    }
                }
            } else {
                message = app.getStr(R.string.error);
                status = app.getStr(R.string.select_a_company_in_the_settings);
            }


            final String text = status;

            final String mes = message;

            sendPhotoResult(mes, text);


        } catch (Exception e) {

            app.logError(e);
        }
    }

    /**
     * Starts counting downtime. It is refused when downtime is disabled, except for 'gdu klienta
     * taxometr temp'. Otherwise startcalcprice must be 1, with a recent GPS fix and GPS on, before
     * startProstoi runs. prostoi_start with coordinates is then sent when connected, and the
     * position saved when tracking.
     */
    public void startDowntime(String source) {
        try {
            if (!app.isDowntimeEnabled() && !source.contains("gdu klienta taxometr temp")) {
                String error = app.getStr(R.string.early);
                String message = app.getStr(R.string.calculation_of_downtime_is_not_running);
                app.showMessage(error, message, instance);
                app.log(error + " " + message);
                return;
            }

            // dialogShown means the driver closed the dialog while downtime went on, so the dialog
            // is shown again rather than downtime restarted.
            if (dialogShown) {
                if (currentDialog != null)
                    currentDialog.show();
                return;
            }


            if (app.additionService.startcalcprice == 1) {
                if (app.additionService.gpsRecent) {
                    if (app.additionService.gpsEnabled) {
                        app.additionService.startProstoi();
                    } else {
                        String error2 = app.getStr(R.string.gps_disable);
                        String mes2 = app.getStr(R.string.calculation_of_downtime_possible_first_turn_on_gps);
                        app.showMessage(error2, mes2, instance);
                        app.log("!app.ads.gpsenable " + error2 + " " + mes2);
                        return;
                    }
                } else {
                    String mes2 = app.getStr(R.string.calculation_of_downtime_possible_no_connection_with_satellites);
                    String error2 = app.getStr(R.string.key_no_gps);
                    app.showMessage(error2, mes2, instance);
                    app.log(" !app.ads.isGPSFix " + error2 + " " + mes2);
                    return;
                }
                String command = "01:prostoi_start;" + app.locationTracker.getCoordinates();
                app.log(command);

                if (app.isConnected()) {

                    app.sendCommand(command);
                }

                if (app.trackingEnabled) {
                    app.saveSetting("last_point_prostoi_lat", app.locationTracker.lat);
                    app.saveSetting("last_point_prostoi_lot", app.locationTracker.lon);
                }

            } else {
                String error = app.getStr(R.string.early);
                String message = app.getStr(R.string.taximeter_is_not_running_try_later);
                app.showMessage(error, message, instance);
                app.log(" app.ads.startcalcprice==0 " + error + " " + message);
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * Without a count the update is never suppressed.
     */
    public void showPhotoButton(final String text) {
        showPhotoButton(null, text);
    }

    /** The photo panel with the text, or hidden for ""; nothing once the count that asks is cancelled. */
    public void showPhotoButton(final PhotoTimerTask count, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (count != null && count.cancelled) return;
                    RelativeLayout layoutFoto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                    if (!text.equals("")) {
                        layoutFoto.setVisibility(View.VISIBLE);
                        AppCompatButton foto = (AppCompatButton) findViewById(R.id.buttonfoto);
                        foto.setText(text);
                    } else {
                        layoutFoto.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        });
    }

    /**
     * Moves the client marker to the coordinates in text, '(a,b)' with the second number as
     * latitude. Without a marker yet it calls updateMarkers instead, and with driverStatus 4 the
     * marker becomes the address marker. An address marker is added the first time the client is
     * more than 100 from the target, and only moved after that.
     */
    public void updateClientMarker(String text) {
        synchronized (this) {
            try {
                if (mapView == null) {
                    return;
                }
                if (clientMarker == null) {
                    updateMarkers();
                    return;
                }
                if (app.driverStatus != 4) {

                    if (text.equals("") || text.equals("null") || !text.contains(",")) {
                        return;
                    }

                    String[] coords = text.replace("(", "").replace(")", "").split(",");
                    double latitude = Double.parseDouble(coords[1]);
                    double longitude = Double.parseDouble(coords[0]);


                    if (latitude != 0.0 && longitude != 0.0) {
                        GeoPoint mGeoPoint = new GeoPoint(latitude, longitude);

                        clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                        clientMarker.setPosition(mGeoPoint);
                        clientMarker.setTitle("Client");

                        //Метка адреса
                        if (app.targetLat != 0) {
                            double result = app.distance(app.targetLat, latitude, app.targetLon, longitude);
                            if (result > 100.0) {
                                GeoPoint mGeoPoint2 = new GeoPoint(app.targetLat, app.targetLon);
                                if (addressMarker == null) {

                                    if (mapView != null && mapView.getRepository() != null) {
                                        addressMarker = new Marker(mapView);
                                        addressMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                                        addressMarker.setPosition(mGeoPoint2);
                                        addressMarker.setTitle("Address");
                                    }
                                    addressMarker.setAnchor(0.5F, 1.0F);
                                    //Добавляем на карту метку адреса
                                    mapView.getOverlays().add(addressMarker);
                                } else {
                                    addressMarker.setPosition(mGeoPoint2);
                                }
                            }
                        }

                        if (!controllerLocked) {
                            ((IMapController) mapView.getController()).setCenter(mGeoPoint);
                            ((MapController) mapView.getController()).scrollBy(mapView.getScrollX(), mapView.getScrollY());
                        }

                        // Framing is deferred: onResume posts this runnable once.
                        invalidateTask = new Runnable() {
                            @Override
                            public void run() {
                                refreshView(Worksheet.this);
                            }
                        };

                        mapView.postInvalidate();

                    }

                } else {
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setTitle("Address");
                    mapView.postInvalidate();


                }

            } catch (Exception e) {

                app.logError(e);
            }
        }
    }


    /**
     * Toggles map rotation and persists it in 'orient'. Turning it off sets the map north-up and,
     * on the night map, inverts the button's colours to match.
     */
    public void onClickOrient(View v) {

        ImageButton orient = (ImageButton) findViewById(R.id.ic_menu_orient);

        if (!compassEnabled) {
            compassEnabled = true;
            app.saveSetting("orient", "true");

            orient.setColorFilter(null);
            orient.setImageResource(R.drawable.compass1);

        } else {
            compassEnabled = false;
            app.saveSetting("orient", "false");

            orient.setImageResource(R.drawable.compass2);
            if (app.getSetting("map_view_mode").equals("night_map")) {
                orient.setColorFilter(TilesOverlay.INVERT_COLORS);
            }
            mapView.setMapOrientation(0.0f);
        }

    }

    /**
     * Handles three request codes. 3000 puts the first speech result into the open dialog's input
     * field. photoRequestCode checks the photo deadline, then encodes the photo and sends it on a
     * new thread. 112 only toasts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        app.waitingForResult = false;

        if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {

                try {

                    ArrayList result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);


                    // The first recognition result is used; an empty list throws and is caught
                    // with a toast.
                    currentTariff = (String) result.get(0);

                    if (app.currentDialog != null) {
                        app.currentDialog.show();

                        TextView tariffString = (TextView) app.currentDialog.findViewById(R.id.editInput);
                        tariffString.setText(currentTariff);
                    }


                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
                    app.logError(e);
                }
            }
        }


        try {
            if (requestCode == photoRequestCode) {
                Toast.makeText(getApplicationContext(), "onActivityResult", Toast.LENGTH_SHORT).show();

                if (resultCode == RESULT_OK) {

                    Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();


                    long now = System.currentTimeMillis();
                    long timeFoto = app.getLongSetting("timeFoto");
                    long timeFotoCommandTime = app.getLongSetting("timeFotoCommandTime");


                    // Example: a photo requested with 60000 ms that returns 75000 ms later is
                    // late, so while photoset is empty an alert replaces the upload.
                    long between = now - timeFoto;


                    // the photo came too late unless a photo was already requested again
                    if (between > timeFotoCommandTime && app.getSetting("photoset").equals("")) {
                        String error = app.getStr(R.string.attention);
                        String mes = app.getStr(R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time);
                        showAlert(error, mes);
                    } else {
                        // Encoding runs on the UI thread; only the network send moves to the new
                        // thread.
                        encodePhoto();

                        showProgressDialog(app.getStr(R.string.sending_photos) + "...");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendPhoto();
                                } catch (Exception e) {
                                    app.logError(e);

                                }
                            }
                        });
                        thread.start();
                    }
                }
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
            app.logError(e);
        }
    }


    public String infoText;


    /**
     * Empty: showDatePicker replaces the positive button, and onTimeSet reads the date.
     */
    @Override
    public void onDateSet(DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {

    }


    /**
     * Writes a taximeter figure to the price button on the UI thread, dropping a trailing '.0' or
     * '.00': '12.00' shows '12', and '12.5' stays. If the current text wraps past one line, the
     * size shrinks by 20 pixels first, and again on each later call while it still wraps.
     */
    public void setStatusText(final String status) {
        try {
            final String text;
            if (status.endsWith(".00") || status.endsWith(".0"))
                text = status.replace(".00", "").replace(".0", "");
            else
                text = status;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            int lineCount = priceButton.getLineCount();
                            if (lineCount > 1) {
                                float v = priceButton.getTextSize();
                                priceButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, v - 20);
                                priceButton.setText(text);
                            } else {
                                priceButton.setText(text);
                            }
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * Closes the side menu if it is open, otherwise calls app.goBack. super is not called, so the
     * back key never finishes this activity directly.
     */
    @Override
    public void onBackPressed() {
        try {
            if (app.mainActivity.isOpen()) {
                app.mainActivity.close();
            } else {
                app.goBack();
            }
            return;
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * Opens the taximeter screen with the extra 'back' set to true.
     */
    public void onClickTaxometrPrice(View v) {
        try {
            Intent intent = new Intent(this, TaxometrActivity.class);
            intent.putExtra("back", true);
            startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Clears the current order: the alert, application resources, order data and activeOrder.
     */
    public void resetState() {
        dismissAlert();
        app.releaseResources();
        app.resetOrder();
        app.activeOrder = "";
    }

    /**
     * The map references are nulled so methods called later see mapView as null and return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissAlert();
        app.releaseResources();
        mapView = null;
        locationOverlay = null;
        compassOverlay = null;
    }


    public int seconds = 0;


    /**
     * Builds the order menu. onContextItemSelected handles item ids 1 to 11, and the third
     * argument only sets their order. Items depend on driverStatus, settings and the current map
     * state, so the map items offer the opposite of what is shown now.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // создаем меню
            String createOrderSTR = app.getStr(R.string.action_order);

            String nightMapStr = app.getStr(R.string.nigth_map);
            String dayMapStr = app.getStr(R.string.day_map);

            String hideMapStr = app.getStr(R.string.hide_map);
            String viewMapStr = app.getStr(R.string.view_map);

            String changeTime = app.getStr(R.string.change_the_time);

            String editAdress = app.getStr(R.string.edit_adress);


            String chatMessag = app.getStr(R.string.menu_listen_to_the_order);
            String operator = app.getStr(R.string.message_operator);

            String pause = app.getStr(R.string.pause_taxometr);

            String addBlack = app.getStr(R.string.add_client_to_black_list);
            String WhatsAppStr = app.getStr(R.string.invite_client_whatsapp);


            menu.setHeaderTitle(createOrderSTR); // заголовок меню

            //метка адрес
            if (app.driverStatus == 4) {
                menu.add(0, 1, 1, editAdress);
            }

            if (app.getIntSetting("proslushivat_zakaz") == 1 && !app.getSetting("fname").equals("") && !app.activeOrder.equals(""))
                menu.add(0, 2, 3, chatMessag);

            if (app.getIntSetting("show_button_change_time") == 1)
                menu.add(0, 3, 4, changeTime);

            menu.add(0, 4, 2, operator);

            // The pause item appears only in status 4 with the taximeter allowed and an order
            // active. Its label says next when startcalcprice is 0, and pause otherwise.
            if (app.driverStatus == 4 && app.getIntSetting("razreshit_ispolzovat_taxometr") == 1) {

                String pausetaxometr;

                if (app.additionService != null && app.additionService.startcalcprice == 0 && !app.activeOrder.equals("")) {
                    pausetaxometr = app.getStr(R.string.next);

                    menu.add(0, 5, 5, pausetaxometr);
                } else if (!app.activeOrder.equals("")) {
                    pausetaxometr = app.getStr(R.string.menu_pause_taxometr);
                    menu.add(0, 5, 5, pausetaxometr);
                }

            }


            //Информация о заказе
            if (app.getBooleanSetting("show_button_info_order"))
                menu.add(0, 6, 6, app.getStr(R.string.info_order));

            //Черный список
            if (app.getBooleanSetting("show_button_black_list"))
                menu.add(0, 7, 7, addBlack);

            //Whatsapp
            if ((app.clientPhone.length() > 8) && app.getBooleanSetting("otpravlyat_tel_klienta_driveru")) {
                menu.add(0, 8, 8, WhatsAppStr);
            }

            String theme = app.getSetting("map_view_mode");

            if (!theme.equals("") && !theme.equals("day_map")) {
                menu.add(0, 9, 9, dayMapStr);
            } else {
                menu.add(0, 9, 9, nightMapStr);
            }

            String visible = app.getSetting("map_view_visible");
            if (!visible.equals("") && !visible.equals("visible")) {
                menu.add(0, 10, 10, viewMapStr);
            } else {
                menu.add(0, 10, 10, hideMapStr);

            }

            if (app.driverStatus == 2 && app.arrivalCount > 0) {
                menu.add(0, 11, 11, "Клиент уже в машине");

            }

        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * Runs the chosen menu action and returns false in every case, so the event is not reported as
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == 1) {

                openAddressActivity();

            } else if (item.getItemId() == 2) {

                app.playOrder();
            } else if (item.getItemId() == 3) {

                showDatePicker();

            } else if (item.getItemId() == 4) {
                String text = app.getStr(R.string.download_the_list_of_messages);
                app.showProgress(text, app.mainActivity);

                new ChatMessagesLoader(app);
            } else if (item.getItemId() == 5) {

                // Item 5: with startcalcprice 0 the meter is unpaused and the item relabelled
                // pause_str. Otherwise, with an order active, it is paused and relabelled next.
                if (app.additionService.startcalcprice == 0 && !app.activeOrder.equals("")) {
                    app.additionService.setMeterPaused(false);
                    String title = app.getStr(R.string.pause_str);
                    item.setTitle(title);
                } else if (!app.activeOrder.equals("")) {
                    String title = app.getStr(R.string.next);
                    item.setTitle(title);
                    app.additionService.setMeterPaused(true);
                } else {
                    return false;
                }


            } else if (item.getItemId() == 6) {

                // Item 6 asks the server for the order info only when write-storage permission is
                // held.
                if (app.hasPermission(app.currentActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String id = app.getSetting("id_order_tek");
                    String command = "get_info_order:" + id;
                    app.sendCommand(command);
                }

            } else if (item.getItemId() == 7) {

                //Вывести диалог с подтверждением добавленеия в черный список
                String title = app.getStr(R.string.attention);
                String mes = app.getStr(R.string.are_you_sure);
                showBlacklistDialog(title, mes);


            } else if (item.getItemId() == 8) {


                String phoneNumber = app.clientPhone;
                app.openWhatsApp(phoneNumber,true);


            } else if (item.getItemId() == 9) {

                // Item 9 switches between the day and night maps and saves the new mode; item 10
                // shows or hides the map and saves map_view_visible.
                String type = app.getSetting("map_view_mode");


                if (!type.equals("") && !type.equals("day_map")) {

                    applyMapTheme();

                    app.saveSetting("map_view_mode", "day_map");
                    updateNavigationIcon(mapView);
                    mapView.postInvalidate();

                } else {
                    updateMapOverlay();
                    app.saveSetting("map_view_mode", "night_map");
                    updateNavigationIcon(mapView);
                    mapView.postInvalidate();
                }
            } else if (item.getItemId() == 10) {

                final String visible = app.getSetting("map_view_visible");

                String hideMapStr = app.getStr(R.string.hide_map);

                String viewMapStr = app.getStr(R.string.view_map);

                RelativeLayout arrowLayout1 = (RelativeLayout) findViewById(R.id.arrowLayout1);
                RelativeLayout tv2 = (RelativeLayout) findViewById(R.id.LayoutTextView2);

                if (visible.equals("") || visible.equals("visible")) {

                    mapView.setVisibility(View.INVISIBLE);
                    arrowLayout1.setVisibility(View.INVISIBLE);
                    app.saveSetting("map_view_visible", "hide");

                    mapView.postInvalidate();
                    ImageButton orient = (ImageButton) findViewById(R.id.ic_menu_orient);
                    orient.setVisibility(View.INVISIBLE);
                } else {
                    app.saveSetting("map_view_visible", "visible");
                    mapView.setVisibility(View.VISIBLE);
                    arrowLayout1.setVisibility(View.VISIBLE);

                    ImageButton orient = (ImageButton) findViewById(R.id.ic_menu_orient);
                    orient.setVisibility(View.VISIBLE);

                    mapView.postInvalidate();

                }

            } else if (item.getItemId() == 11) {

                //Notify - клиент в машине

                if (app.isConnected()) {

                    // Item 11 tells the server the client is already in the car, only when
                    // connected.
                    app.sendCommand("klient_v_mashine_srazu");
                    String text = app.getStr(R.string.pressed_button);
                    app.showNotice(text, "klient_v_mashine_srazu");
                    return false;
                } else {
                    String error = app.getStr(R.string.error);
                    String mes = app.getStr(R.string.first_establish_a_connection_with_the_server);
                    app.showMessage(error, mes, this);
                }


            }
        } catch (Exception e) {
            app.logError(e);
        }

        return false;

    }

    // диалог простоя закрыт кнопкой
    public boolean dialogShown = false;
    // флаг, включена ли функция доп. адрес
    public boolean extraAddressEnabled = false;
    public Button[] buttons; // кнопки
    // карта
    public MapView mapView;
    // текущий статус
    public String currentStatus = "";
    // активити на паузе
    public boolean isWaiting = false;
    /**
     * Time of the last fix, passed to GeomagneticField in onOrientationChanged.
     */
    public long locationTime = 0L;

    /**
     * Stores the fix for the compass path. When moving at 0.01 m/s or more with rotation enabled,
     * it turns the map to 360 minus the bearing minus the rotation offset.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mapView == null) {
            return;
        }
        bearing = location.getBearing();
        speed = location.getSpeed();
        latitude = (float) location.getLatitude();
        longitude = (float) location.getLongitude();
        altitude = (float) location.getAltitude();
        locationTime = location.getTime();
        // Example: a bearing of 100 with offset 0 gives 260; a bearing of 3 with offset 90 gives
        // 267, which floors to 265.
        float angle = 360.0F - bearing - orientationOffset;
        if (angle < 0.0F) {
            angle += 360.0F;
        }
        // угол округляется вниз до шага в 5 градусов
        float roundedAngle = (int) ((int) (angle > 360.0F ? angle - 360.0F : angle) / 5.0F) * 5.0F;
        if (speed >= 0.01 && compassEnabled) {
            mapView.setMapOrientation(roundedAngle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isWaiting is true between onPause and onResume.
        isWaiting = true;
        // onResume returns before creating compassOverlay when location permission is missing.
        if (compassOverlay != null) compassOverlay.stopOrientationProvider();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 - запись звука, 113 - камера
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndOpenCamera();
            } else {
                Toast.makeText(this, "Permissions Denied to record audio", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 113) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndOpenCamera();
            } else {
                Toast.makeText(this, "Permissions Denied to CAMERA", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Принимаем время

    @Override

    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        try {
            // DatePicker months start at 0, hence the + 1: month index 2, hour 9 and minute 7
            // format as '-03-' and '09:07'.
            int month = datePicker.getDatePicker().getMonth() + 1;
            int day = datePicker.getDatePicker().getDayOfMonth();
            int year = datePicker.getDatePicker().getYear();

            String dt = String.format("%d-%02d-%02d %02d:%02d", year, month, day, hour, minute);


            // The current order id and the new date and time go to the server in one command.
            String str = "05:order_to_preorder=" + app.getSetting("id_order_tek") + ";dt_pre_order=" + dt;
            app.sendCommand(str);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // При возобновлении активити
    @Override
    public void onResume()
    {
        // Refreshes the screen and restarts the waiting countdown from the persisted shift start.
        // It then posts a pending map framing, records the display rotation for map angles,
        // registers for GPS and network fixes and starts the compass.
        super.onResume();
        isWaiting = false;
        try
        {
            refreshScreen();
            startCountdown(app.getLongSetting("timeStartShift"), app.timeShiftFree);
            if(mapView != null && invalidateTask != null){
                mapView.postDelayed(invalidateTask, 500);
                invalidateTask = null;
            }
        }
        catch (Exception e)
        {
            app.logError(e);
        }
        // On the Android-x86 brand the rotation is not read, and orientationOffset keeps its
        // previous value.
        if(!"Android-x86".equalsIgnoreCase(Build.BRAND)){

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int rotation = display.getRotation();

            String capturedVideoCaption;
            switch (rotation) {
            case Surface.ROTATION_0:
                // Rotation in degrees, subtracted from map angles in onLocationChanged and
                // onOrientationChanged; currentLocation keeps a text naming the case.
                orientationOffset = 0;
                capturedVideoCaption = "ROTATION_0 SCREEN_ORIENTATION_PORTRAIT";
                break;
            case Surface.ROTATION_90:
                orientationOffset = 90;
                capturedVideoCaption = "ROTATION_90 SCREEN_ORIENTATION_LANDSCAPE";
                break;
            case Surface.ROTATION_180:
                orientationOffset = 180;
                capturedVideoCaption = "ROTATION_180 SCREEN_ORIENTATION_REVERSE_PORTRAIT";
                break;
            default:
                orientationOffset = 270; // rotation == 270
                capturedVideoCaption = "ROTATION_270 SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
                break;
            }
            currentLocation = capturedVideoCaption;
        }

        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // Без разрешения на местоположение дальше не идём
            if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A minimum time and distance of 0 ask for every fix.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // Если доступно, также по сети
            if(mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
        catch (Exception e) {
            app.logError(e);
        }

        if (compassOverlay == null)
            compassOverlay = new InternalCompassOrientationProvider(this);

        // Started here whether or not compassEnabled is set; onOrientationChanged checks the flag
        // before turning the map.
        compassOverlay.startOrientationProvider(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items go to the application; returning false leaves normal handling in place.
        app.handleMenuItem(item);
        return false;
    }

    /**
     * Night colours for loading tiles and, while rotation is off, the logo tint on the compass
     * button.
     */
    public void updateMapColors() {
        try {
            if (mapView == null) {
                return;
            }
            ((DefaultOverlayManager) mapView.getOverlayManager()).getTilesOverlay().setLoadingBackgroundColor(getResources().getColor(R.color.telsanix_logo_color));
            ((DefaultOverlayManager) mapView.getOverlayManager()).getTilesOverlay().setLoadingBackgroundColor(android.R.color.black);
            ((DefaultOverlayManager) mapView.getOverlayManager()).getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
            if (!compassEnabled) {
                ((ImageButton) findViewById(R.id.ic_menu_orient)).setColorFilter(getResources().getColor(R.color.telsanix_logo_color));
            }
            mapView.postInvalidate();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Returns true only when an extra address is stored and the current position is more than
     * dist_no_dop_adres from it. A zero latitude or a missing last location gives false. The
     * caller shows its too-close error when this is false and the limit is positive.
     */
    public boolean isExtraAddressTooClose() {
        try {
            double minDistance;
            try {
                minDistance = app.getDoubleSetting("dist_no_dop_adres");
            } catch (Exception e) {
                app.logError(e);
                minDistance = 0.0;
            }
            double extraLat;
            try {
                extraLat = app.getDoubleSetting("dop_adres_lat");
            } catch (Exception e) {
                app.logError(e);
                extraLat = 0.0;
            }
            double extraLon;
            try {
                extraLon = app.getDoubleSetting("dop_adres_lon");
            } catch (Exception e) {
                app.logError(e);
                extraLon = 0.0;
            }
            double distance = app.distance(extraLat, app.getLastLocation().getLatitude(), extraLon, app.getLastLocation().getLongitude());
            if (extraLat == 0.0) {
                return false;
            }
            return distance > minDistance;
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    /**
     * Decides whether an extra address may be added here. With
     * allow_press_dop_address_on_last_point 1, it is allowed before the first press while the
     * buttons include 'taxometr tochka'. Otherwise each route point in goToPoints is checked: any
     * point closer than dist_no_dop_adres forbids it, and the result then follows the last point,
     * false if its x is 0. An empty list or an error allows it.
     */
    public boolean isExtraAddressValid() {
        if (app.getIntSetting("allow_press_dop_address_on_last_point") == 1) {
            if (!app.extraAddressPressed && app.screenButtons.contains("taxometr tochka")) {
                return true;
            }
        }
        try {
            double minDistance;
            try {
                minDistance = app.getDoubleSetting("dist_no_dop_adres");
            } catch (Exception e) {
                app.logError(e);
                minDistance = 0.0;
            }
            boolean valid = true;
            for (int i = 0; i < app.goToPoints.length(); i++) {
                JSONObject point = app.goToPoints.getJSONObject(i);
                double x = point.getDouble("x");
                double y = point.getDouble("y");
                double distance = app.distance(y, app.getLastLocation().getLatitude(), x, app.getLastLocation().getLongitude());
                if (x == 0.0) {
                    valid = false;
                } else {
                    if (distance < minDistance) {
                        return false;
                    }
                    valid = true;
                }
            }
            return valid;
        } catch (Exception e) {
            app.logError(e);
        }
        return true;
    }

    public void startCalculationOnClick(View view) {
        onMenuButtonClick();
    }

    /**
     * For callers on other threads: the panel update runs on the UI thread.
     */
    public void postUpdateAddressPanel() {
        try {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAddressPanel();
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Shows or hides the timer, taximeter and extra-address panels. The timer panel shows when
     * there are buttons and driverStatus is 2 or 3. In status 4 with buttons and the taximeter
     * running or allowed, the taximeter panel shows and the address panel follows
     * extraAddressEnabled, which only the landscape layout sets.
     */
    public void updateAddressPanel() {
        try {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.TableLayoutSetAdress);
            TextView view = (TextView) findViewById(R.id.textViewItogo);
            if (actionLayout != null) {
                if (app.screenButtons.length() > 0 && (app.driverStatus == 2 || app.driverStatus == 3)) {
                    actionLayout.setVisibility(View.VISIBLE);
                } else {
                    actionLayout.setVisibility(View.GONE);
                }
            }
            boolean taximeterEnabled = app.isTaxometerAllowed();
            if ((app.taxometerStatus == 1 || app.isTaxometerAllowed()) && !app.screenButtons.equals("") && app.driverStatus == 4) {
                int taximeterMode = app.taxometerStatus;
                if (controlLayout != null) {
                    controlLayout.setVisibility(View.VISIBLE);
                }
                if (layout != null) {
                    if (extraAddressEnabled) {
                        layout.setVisibility(View.VISIBLE);
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                    if (extraAddressEnabled && view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (controlLayout != null) {
                    controlLayout.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (layout != null) {
                    // Otherwise the address panel shows only for a 'taxometr tochka' button, or
                    // for a 'tochka' button in status 4 with the taximeter running or allowed.
                    if (!app.screenButtons.contains("taxometr tochka")
                            && (!app.screenButtons.contains("tochka") || app.taxometerStatus != 1 && !app.isTaxometerAllowed() || app.driverStatus != 4)) {
                        layout.setVisibility(View.GONE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Posted, so timer threads may call it; the label colour goes back to white.
     */
    public void clearStatusTexts() {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        addressText.setText("");
                        addressText.setTextColor(Color.WHITE);
                        titleView.setText("");
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Opens the downtime dialog with the running time and fare. It offers an extra-address button
     * when dop_adress is set, a button that ends downtime, and one that closes the dialog while
     * downtime continues. ProstoiTask starts before the dialog is replaced and reads currentDialog
     * on each tick, so it fills the new dialog.
     */
    public void showCalculationDialog(){
        try {
            app.updateUi();
            startProstoiTimer();

            if (currentDialog != null)
                currentDialog.dismiss();

            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;

            int height = displayMetrics.heightPixels;

            int dialogWidth = 0;

            String dialogTile = app.getStr(R.string.calculation_of_downtime);

            currentDialog = new Dialog(this);
            // Ширина диалога зависит от ориентации экрана
            if (width > height) {
                // Both orientations use the same layout; only the width differs, at 98, 96 or 90
                // percent as in the order dialogs.
                dialogWidth = ((width * 98) / 100);
                currentDialog.setContentView(R.layout.prostoidialogh);
            } else {
                currentDialog.setContentView(R.layout.prostoidialogh);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dialogWidth = ((width * 96) / 100);
                } else {
                    dialogWidth = ((width * 90) / 100);
                }
            }

            currentDialog.setTitle(dialogTile);
            /*
             * Получаем LinearLayout и изменяем его ширину
             */
            LinearLayout layout = (LinearLayout) currentDialog.findViewById(R.id.mainLayout);
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            layoutParams.width = dialogWidth;
            layout.setLayoutParams(layoutParams);
/**
 * кнопка доп. адреса
 */
            final LinearLayout layoutDopAdres = (LinearLayout) currentDialog.findViewById(R.id.buttonLayoutDopAdress);
            if( app.getDoubleSetting("dop_adress")!=0) {
                layoutDopAdres.setVisibility(View.VISIBLE);
                Button btnDopAdress = (Button) currentDialog.findViewById(R.id.buttonDopAdress);
                btnDopAdress.setBackgroundResource(R.drawable.button_background);
                btnDopAdress.setTextColor(Color.WHITE);
                btnDopAdress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The checks run in order: a route point too close, a previous extra
                            // address too close, then the connection. Only after all three pass is
                            // '05:dop_adress' sent, and with dop_adres_new_ 0 the extra address is
                            // also counted locally.
                            if (!isExtraAddressValid()) {
                                String str = app.getStr(R.string.not_dop_adres_tochka);
                                String title = app.getStr(R.string.error);

                                app.showMessage(title, str, instance);

                                layoutDopAdres.setVisibility(View.GONE);
                                app.log(str);
                            } else if (app.getDoubleSetting("dist_no_dop_adres") > 0 && !isExtraAddressTooClose()) {
                                String str = app.getStr(R.string.too_close_to_the_previous_extra_address);
                                String title = app.getStr(R.string.error);
                                app.showMessage(title, str, instance);
                                layoutDopAdres.setVisibility(View.GONE);
                                app.log(str);
                            } else if (app.isConnected()) {
                                String msg = "05:dop_adress;" + app.locationTracker.getCoordinates();
                                app.sendCommand(msg);

                                if (app.getIntSetting("dop_adres_new_") == 0) {
                                    app.onExtraAddressAdded();
                                }
                            } else {
                                String str = app.getStr(R.string.there_is_no_communication_with_the_server);
                                String title = app.getStr(R.string.error);
                                app.showMessage(title, str, instance);
                            }
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            }else{
                layoutDopAdres.setVisibility(View.GONE);
            }
            /**
             * поехали
             */
            Button btnPoehali = (Button) currentDialog.findViewById(R.id.buttonPoehali);

            btnPoehali.setBackgroundResource(R.drawable.button_background);
            btnPoehali.setTextColor(Color.WHITE);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int height50dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, metrics);

            btnPoehali.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    try {
                        // This button stops downtime and closes the dialog.
                        stopProstoi();
                        app.updateUi();
                    }catch (Exception e) {
                        app.logError(e);
                    }
                    currentDialog.dismiss();
                }
            });
            /**
             * кнопка закрытия диалога
             */
            Button btnDissmis = (Button) currentDialog.findViewById(R.id.buttonDissmis);

            btnDissmis.setBackgroundResource(R.drawable.button_background);
            btnDissmis.setTextColor(Color.WHITE);

            getResources();
            btnPoehali.setHeight(height50dp);
            btnDissmis.setHeight(height50dp);


            btnDissmis.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    try {
                        // Closing keeps downtime running; dialogShown pauses the dialog updates
                        // and makes startDowntime show the dialog again.
                        dialogShown = true;
                        app.updateUi();
                    }catch (Exception e) {
                        app.logError(e);
                    }
                    currentDialog.dismiss();
                }
            });

            currentDialog.setOnKeyListener(new  DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back stops downtime behind the progress indicator but leaves the dialog open
                    // until a button closes it.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        showPendingMessage();
                        stopProstoi();

                        return true;
                    } else {
                        return false; // остальные клавиши не обрабатываем
                    }
                }
            });

            currentDialog.setCancelable(false);
            currentDialog.show();
        }catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Shows the application's progress indicator with currentStatus.
     */
    public void showPendingMessage(){
        app.showProgress(currentStatus, this);
    }

    /**
     * закрытие диалога
     */
    public void  dismissAlert(){
        // Skipped while the activity is finishing.
        try {
            if (alertDialog != null && !instance.isFinishing()) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }catch (Exception e) {
            app.logError(e);
        }
    }




    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    /**
     * Called on acceptance: it stops the driver clock and clears dialogShown. A preorder, whose
     * driver text contains both the pre_order string and 'предв ', starts no countdown. Any other
     * order starts the waiting countdown now and persists its start for onCreate. 'gettime' is
     * sent in both cases.
     */
    public void startShiftOrPreOrder() {
        try
        {
            stopDriverTimers();
            dialogShown = false;
            String tt = app.getStr(R.string.pre_order);
            boolean preOrder = app.driverText.contains(tt) && app.driverText.contains("предв ");

            if(preOrder){
                readScreenMetrics();
            }else{
                long timer = System.currentTimeMillis();

                startCountdown(timer, app.timeShiftFree);

                app.log("endTimeDriver timeShiftFree:"+app.timeShiftFree+"timeStartShift:"+timer);

                app.saveSetting("timeStartShift", String.valueOf(timer));
            }
            app.sendCommand("gettime");
        }catch (Exception e) {
            app.logError(e);
        }

    }

    // Called when the order is taken off this driver (refusal, "ok snyat", "ok otmenen"): the
    // order's timers, map markers and buttons go, and the panels follow the new order state.
    public void handleOrderRemoved() {
        stopShiftTimers();
        stopDriverTimers();
        removeMapOverlays();
        clearDynamicButtons();
        updateAddressPanel();
    }

    // Night map: the night counterpart of applyMapTheme(). The tiles get the night filter, and
    // updateMapColors() sets the loading colours and the orientation button tint.
    public void updateMapOverlay() {
        try {
            if (mapView == null) {
                return;
            }
            ((DefaultOverlayManager) mapView.getOverlayManager()).getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
            updateMapColors();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    // Clears the trip clock of startWorkTimer() once its timer has been stopped.
    public void updateWorkTime() {
        handler.post(new Runnable() {
            public void run() {
                if (timerView != null) {
                    timerView.setText("");
                }
            }
        });
    }

    /**
     * Counts down the seconds left to take the requested photo on the photo button. When they run
     * out the button goes and the timer stops; a photo taken later is refused in onActivityResult.
     * Cancelled (a sent photo, a new request), it stops its timer, and a tick already posted shows nothing.
     */
    public class PhotoTimerTask extends TimerTask {
        public final int seconds;
        public final Timer timer;
        public volatile boolean cancelled;

        public PhotoTimerTask(int seconds, Timer timer) {
            this.seconds = seconds;
            this.timer = timer;
        }

        @Override
        public boolean cancel() {
            // The flag is set before the timer stops, so ticks already posted to the UI thread
            // show nothing.
            cancelled = true;
            timer.cancel();
            return super.cancel();
        }

        @Override
        public void run() {
            // buttonCount is the outer field reset by startPhotoTimer. Example: with 60 seconds
            // the first tick shows '(59)', and the sixtieth hides the panel and stops the timer.
            buttonCount++;
            if (buttonCount >= seconds) {
                timer.cancel();
                showPhotoButton(this, "");
            } else {
                showPhotoButton(this, app.getStr(R.string.foto) + " (" + (seconds - buttonCount) + ")");
            }
        }
    }

    /**
     * Every second while the waiting ("prostoi") dialog is open: the waiting time so far, counted
     * down through the free seconds first, and the fare with it.
     */
    public static class ProstoiTask extends TimerTask {
        public final Worksheet worksheet;
        public final int freeSeconds;

        public ProstoiTask(Worksheet worksheet, int freeSeconds) {
            this.worksheet = worksheet;
            this.freeSeconds = freeSeconds;
        }

        @Override
        public void run() {
            final Dialog dialog = worksheet.currentDialog;
            // Nothing is updated while there is no downtime dialog or while the driver has closed
            // it.
            if (dialog == null || worksheet.dialogShown) {
                return;
            }
            final OsmandApplication app = worksheet.app;
            // Example: 150000 ms of downtime with 180 free seconds gives -30 and '-00:30'; 250000
            // ms gives 70 and '01:10'.
            int seconds = app.timeProstoi / 1000 - freeSeconds;
            final String time = (seconds < 0 ? "-" : "") + String.format("%02d:%02d", Math.abs(seconds) / 60, Math.abs(seconds) % 60);
            final String fare = String.valueOf(app.roundPrice(app.calculatePrice(false, true))) + " " + app.currency;
            worksheet.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The views are updated only while the dialog is visible.
                    if (dialog.isShowing()) {
                        ((TextView) dialog.findViewById(R.id.textSummProstoi)).setText(app.getStr(R.string.time_waiting) + ": " + time);
                        ((TextView) dialog.findViewById(R.id.textSummItogo)).setText(fare);
                    }
                }
            });
        }
    }
}
