package telsanix.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import unnamed.ActivityCallbacks;
import unnamed.BaseActivity;
import unnamed.Colors;
import unnamed.CompassOverlay;
import unnamed.OverlayPaintManager;
import unnamed.PermissionChecker;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity  implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, ActivityCallbacks {
    public OsmandApplication app;
    public Handler handler = new Handler();
    // диалог простоя закрыт кнопкой
    public boolean dialogShown = false;
    // флаг, включена ли функция доп. адрес
    public boolean extraAddressEnabled = false;
    public Button[] buttons; // кнопки
    public LinearLayout actionLayout;
    public Button[] actionButtons;
    // карта
    public MapView mapView;
    public static Worksheet instance;
    public Dialog currentDialog;
    public TimerTask timerTask;
    public TimerTask clockTask;
    public int counter = 0;
    public int bottomMarginPx;

    public int screenWidth = 0;
    public String lastStatus = "";
    public String lastError = "";
    public String lastAddress = "";
    public String lastAddress2 = "";

    public DatePickerDialog datePicker;

    public String statusText;

    public AlertDialog alertDialog = null;
    // текущий статус
    public String currentStatus = "";
    public String lastText = "";
    // активити на паузе
    public boolean isWaiting = false;

    public TextView titleView;

    public TextView addressText;

    public RelativeLayout controlLayout;
    public TextView timerView;
    public Timer timer;

    // поворачивать карту по направлению движения
    public boolean rotateMap;
    public float speed;
    public float bearing;
    public float latitude = 0.0F;
    public float longitude = 0.0F;
    public float altitude = 0.0F;
    public long locationTime = 0L;
    public CompassOverlay compassOverlay = null;

    @Override
    public void onLocationChanged(Location location) {
        // Position fields are not updated until the map exists, so fixes arriving before that are
        // dropped entirely.
        if (mapView == null) {
            return;
        }
        bearing = location.getBearing();
        speed = location.getSpeed();
        latitude = (float) location.getLatitude();
        longitude = (float) location.getLongitude();
        altitude = (float) location.getAltitude();
        locationTime = location.getTime();
        // Heading is measured clockwise, map orientation counter-clockwise, so the bearing is
        // negated and the display rotation subtracted. Example: bearing 30, offset 90 gives
        // 360-30-90 = 240.
        float angle = 360.0F - bearing - orientationOffset;
        // With bearing up to 360 and offset up to 270 the angle can drop to -270; one +360 brings
        // it back into 0..360.
        if (angle < 0.0F) {
            angle += 360.0F;
        }
        // угол округляется вниз до шага в 5 градусов
        float roundedAngle = (int) ((int) (angle > 360.0F ? angle - 360.0F : angle) / 5.0F) * 5.0F;
        // The map is turned only while moving, since a standing device reports a bearing of 0 and
        // would snap the map north.
        if (speed >= 0.01 && rotateMap) {
            mapView.setMapOrientation(roundedAngle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isWaiting = true;
        // compassOverlay is created in onResume, which always runs before onPause, so it is not
        // null here.
        compassOverlay.stop();
        // Any orientation lock is released while paused.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 - запись звука, 113 - камера
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
            } else {
                Toast.makeText(this, "Permissions Denied to record audio", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 113) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted();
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

        // datePicker must be set before this time dialog is shown; otherwise the null access is
        // caught and only logged.
        try {
            // DatePicker months are zero-based, so 1 is added. Example: picking 5 March 2024 at
            // 9:07 gives "2024-03-05 09:07".
            int month = datePicker.getDatePicker().getMonth() + 1;
            int day = datePicker.getDatePicker().getDayOfMonth();
            int year = datePicker.getDatePicker().getYear();

            String dt = String.format("%d-%02d-%02d %02d:%02d", year, month, day, hour, minute);


            // The current order id is sent with the new pre-order time in the server's "05:"
            // key=value;key=value form.
            String str = "05:order_to_preorder=" + app.getPref("id_order_tek") + ";dt_pre_order=" + dt;
            app.sendToServer(str);
        } catch (Exception e) {
            app.logException(e);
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
        super.onResume();
        isWaiting = false;
        try
        {
            refreshScreen();
            startCountdown(app.countdownStart, app.countdownLength);
            // invalidateTask is posted once and then cleared, so it runs only on the first resume
            // after it was set.
            if(mapView != null && invalidateTask != null){
                mapView.postDelayed(invalidateTask, 500);
                invalidateTask = null;
            }
        }
        catch (Exception e)
        {
            app.logException(e);
        }
        // Display rotation is skipped on Android-x86 builds, leaving orientationOffset at its
        // previous value.
        if(!"Android-x86".equalsIgnoreCase(Build.BRAND)){

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int rotation = display.getRotation();

            String capturedVideoCaption;
            switch (rotation) {
            case Surface.ROTATION_0:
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
                // The default branch covers Surface.ROTATION_270, the only value left.
                orientationOffset = 270; // rotation == 270
                capturedVideoCaption = "ROTATION_270 SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
                break;
            }
            // currentLocation only receives the rotation label here, not a position.
            currentLocation = capturedVideoCaption;
        }

        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // Без разрешения на местоположение дальше не идём
            if(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Minimum time and distance of 0 mean every fix is delivered; onLocationChanged does
            // its own filtering.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // Если доступно, также по сети
            if(mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        }
        catch (Exception e) {
            app.logException(e);
        }

        // The overlay is created once and reused across resumes; onPause stops it and this call
        // restarts it.
        if (compassOverlay == null)
            compassOverlay = new CompassOverlay(this);

        compassOverlay.start(this);
    }

    public int orientationOffset = 0;
    public String currentLocation = "";


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        app.onMenuItemSelected(item);
        return false;
    }

    /**
     * The first loading background colour is replaced by the second call straight away.
     */
    public void updateMapColors() {
        try {
            if (mapView == null) {
                return;
            }
            ((OverlayPaintManager) mapView.getOverlayManager()).getTilesOverlay().setLoadingBackgroundColor(Colors.accent);
            ((OverlayPaintManager) mapView.getOverlayManager()).getTilesOverlay().setLoadingBackgroundColor(android.R.color.black);
            ((OverlayPaintManager) mapView.getOverlayManager()).getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
            // The orientation button is tinted with the accent colour only when map rotation is
            // off.
            if (!rotateMap) {
                ((ImageButton) findViewById(R.id.ic_menu_orient)).setColorFilter(Colors.accent);
            }
            mapView.postInvalidate();
        } catch (Exception e) {
            app.logException(e);
        }
    }

    /**
     * Each setting that fails to read falls back to 0 after logging, so a missing distance limit
     * is 0.
     */
    public boolean isExtraAddressTooClose() {
        try {
            double minDistance;
            try {
                minDistance = app.getDoubleSetting("dist_no_dop_adres");
            } catch (Exception e) {
                app.logException(e);
                minDistance = 0.0;
            }
            double extraLat;
            try {
                extraLat = app.getDoubleSetting("dop_adres_lat");
            } catch (Exception e) {
                app.logException(e);
                extraLat = 0.0;
            }
            double extraLon;
            try {
                extraLon = app.getDoubleSetting("dop_adres_lon");
            } catch (Exception e) {
                app.logException(e);
                extraLon = 0.0;
            }
            // The argument order is (lat1, lat2, lon1, lon2), matching the call in
            // isExtraAddressValid.
            double distance = app.distance(extraLat, app.myLocation.latitude, extraLon, app.myLocation.longitude);
            // A latitude of 0 means no previous extra address was stored, so the result is false.
            if (extraLat == 0.0) {
                return false;
            }
            // This returns true when far enough away, despite the method name; the caller negates
            // it to detect "too close".
            return distance > minDistance;
        } catch (Exception e) {
            app.logException(e);
        }
        return false;
    }

    public boolean isExtraAddressValid() {
        // When the setting is 1, an extra address is allowed at a "taxometr tochka" point until it
        // has been pressed once.
        if (app.getIntSetting("allow_press_dop_address_on_last_point") == 1) {
            OsmandApplication application = app;
            if (!application.extraAddressPressed && application.orderState.contains("taxometr tochka")) {
                return true;
            }
        }
        try {
            double minDistance;
            try {
                minDistance = app.getDoubleSetting("dist_no_dop_adres");
            } catch (Exception e) {
                app.logException(e);
                minDistance = 0.0;
            }
            boolean valid = true;
            // Points with x == 0 mark the result invalid, but a later point with coordinates
            // resets it to valid, so only the last point decides. Any point closer than
            // minDistance fails at once. An empty route returns true.
            for (int i = 0; i < app.routePoints.length(); i++) {
                JSONObject point = app.routePoints.getJSONObject(i);
                double x = point.getDouble("x");
                double y = point.getDouble("y");
                // x holds longitude and y latitude.
                double distance = app.distance(y, app.myLocation.latitude, x, app.myLocation.longitude);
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
            app.logException(e);
        }
        // A parse or distance error lets the extra address through rather than blocking it.
        return true;
    }

    public void startCalculationOnClick(View view) {
        startCalculation();
    }

    /**
     * Dispatches to the handler's thread, so this may be called from background threads that
     * cannot touch views.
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
            app.logException(e);
        }
    }

    public void updateAddressPanel() {
        try {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.TableLayoutSetAdress);
            TextView view = (TextView) findViewById(R.id.textViewItogo);
            if (actionLayout != null) {
                // Action buttons are shown only for order statuses 2 and 3 with a non-empty order
                // state.
                if (app.orderState.length() > 0 && (app.orderStatus == 2 || app.orderStatus == 3)) {
                    actionLayout.setVisibility(View.VISIBLE);
                } else {
                    actionLayout.setVisibility(View.GONE);
                }
            }
            boolean taximeterEnabled = app.taximeterEnabled;
            // The taximeter controls appear only for status 4, when the taximeter is on by mode or
            // by flag.
            if (app.driverState != null && (app.driverState.taximeterMode == 1 || app.taximeterEnabled) && !app.orderState.equals("") && app.orderStatus == 4) {
                int taximeterMode = app.driverState.taximeterMode;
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
                    // Outside the taximeter branch the extra-address panel still shows on a
                    // "taxometr tochka" point, or on any "tochka" point with the taximeter active
                    // and status 4.
                    if (!app.orderState.contains("taxometr tochka")
                            && (!app.orderState.contains("tochka") || app.driverState.taximeterMode != 1 && !app.taximeterEnabled || app.orderStatus != 4)) {
                        layout.setVisibility(View.GONE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            app.logException(e);
        }
    }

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
                        app.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logException(e);
        }
    }

    public void showCalculationDialog(){
        try {
            app.updateState();
            startProstoiTimer();

            // Only one calculation dialog is kept; the old one is dismissed before the field is
            // replaced.
            if (currentDialog != null)
                currentDialog.dismiss();

            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int width = displayMetrics.widthPixels;

            int height = displayMetrics.heightPixels;

            int dialogWidth = 0;

            String dialogTile = app.getResString(R.string.calculation_of_downtime);

            currentDialog = new Dialog(this);
            // Ширина диалога зависит от ориентации экрана
            if (width > height) {
                // Example: in landscape at 1920 px wide the dialog is 1881 px. In portrait on API
                // 23+ at 1080 px it is 1036 px, and 972 px below that.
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
            // The extra-address button is shown only when the "dop_adress" setting is non-zero.
            if( app.getDoubleSetting("dop_adress")!=0) {
                layoutDopAdres.setVisibility(View.VISIBLE);
                Button btnDopAdress = (Button) currentDialog.findViewById(R.id.buttonDopAdress);
                btnDopAdress.setBackgroundResource(R.drawable.button_background);
                btnDopAdress.setTextColor(Color.WHITE);
                btnDopAdress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!isExtraAddressValid()) {
                                String str = app.getResString(R.string.not_dop_adres_tochka);
                                String title = app.getResString(R.string.error);

                                app.showMessageDialog(title, str, instance);

                                // After a rejection the button is hidden for as long as this
                                // dialog stays open.
                                layoutDopAdres.setVisibility(View.GONE);
                                app.log(str);
                            } else if (app.checkExtraAddressDistance && !isExtraAddressTooClose()) {
                                String str = app.getResString(R.string.too_close_to_the_previous_extra_address);
                                String title = app.getResString(R.string.error);
                                app.showMessageDialog(title, str, instance);
                                layoutDopAdres.setVisibility(View.GONE);
                                app.log(str);
                            } else if (app.isConnected()) {
                                String msg = "05:dop_adress;" + app.myLocation.toServerString();
                                app.sendToServer(msg);

                                // With "dop_adres_new_" at 0 the address counts as added locally
                                // at once, without waiting for the server.
                                if (app.getIntSetting("dop_adres_new_") == 0) {
                                    app.onExtraAddressAdded();
                                }
                            } else {
                                String str = app.getResString(R.string.there_is_no_communication_with_the_server);
                                String title = app.getResString(R.string.error);
                                app.showMessageDialog(title, str, instance);
                            }
                        } catch (Exception e) {
                            app.logException(e);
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
            // Scaled by SP units, so the height follows both density and the user's font scale.
            final int height50dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, metrics);

            btnPoehali.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    try {
                        stopProstoi();
                        app.updateState();
                    }catch (Exception e) {
                        app.logException(e);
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
                        // Records that the driver closed the dialog without starting off; this
                        // does not stop downtime.
                        dialogShown = true;
                        app.updateState();
                    }catch (Exception e) {
                        app.logException(e);
                    }
                    currentDialog.dismiss();
                }
            });

            currentDialog.setOnKeyListener(new  DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back does not close the dialog; it shows the pending status and stops the
                    // downtime timer, and the dialog itself cannot be cancelled.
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
            app.logException(e);
        }
    }

    public void showPendingMessage(){
        app.showStatus(currentStatus, app.statusTarget);
    }

    public Runnable invalidateTask;

    /**
     * закрытие диалога
     */
    public void  dismissAlert(){
        try {
            // The dismiss is skipped once the activity is finishing, so it never targets a window
            // that is already being torn down.
            if (alertDialog != null && !instance.isFinishing()) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }catch (Exception e) {
            app.logException(e);
        }
    }




    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void startShiftOrPreOrder() {
        try
        {
            stopDriverTimers();
            dialogShown = false;
            String tt = app.getResString(R.string.pre_order);
            // It counts as a pre-order only if the description contains both the localized label
            // and the literal "предв ".
            boolean preOrder = app.orderDescription.contains(tt) && app.orderDescription.contains("предв ");

            if(preOrder){
                readScreenMetrics();
            }else{
                long timer = System.currentTimeMillis();

                // A new shift counts down from now over the free shift time. The start is stored
                // in both state and preferences so it can be read back later.
                startCountdown(timer, app.shiftFreeTime);

                app.log("endTimeDriver timeShiftFree:"+app.shiftFreeTime+"timeStartShift:"+timer);

                app.driverState.shiftStartTime = timer;
                app.setPref("timeStartShift", String.valueOf(timer));
            }
            // The server time is requested in both the pre-order and the shift case.
            app.requestFromServer("gettime");
        }catch (Exception e) {
            app.logException(e);
        }

    }


}
