package telsanix.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.location.LocationListener;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import unnamed.BaseActivity;
import unnamed.MapEventCallback;
import unnamed.MapMarker;
import unnamed.MapPoint;
import unnamed.MapZoomController;
import unnamed.OverlayListImpl;
import unnamed.PermissionHelper;
import unnamed.StringHelper;
import telsanix.driver.OsmandApplication;

public class Worksheet extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, MapEventCallback {
    public static Worksheet instance;
    public String[]        buttonLabels;
    public String[]        buttonActions;
    public TextView        logView;
    public TextView        addressText;
    public OsmandApplication app;
    public int           bottomMarginPx;
    public TimerTask     prostoiTask;
    public Timer         prostoiTimer;
    public Dialog        currentDialog;
    public TextView      titleView;
    public TextView      timerView;
    public Timer         timer;
    public Timer         gpsTimer;
    public TimerTask     countdownTask;
    public Timer         clockTimer;
    public TimerTask     driverTask;
    public LinearLayout          actionLayout;
    public        String         statusText;
    public        DatePickerDialog datePicker;
    public        TimePickerDialog timePicker;
    public MapView mapView;
    public MapMarker clientMarker;
    public MapMarker addressMarker;
    public Button[] actionButtons;
    public Handler handler = new Handler();
    public boolean dialogShown = false;
    public       String      lastError        = "";
    public       String      lastAddress      = "";
    public       boolean     isConfirmed      = false;
    public       AlertDialog alertDialog      = null;
    public       String      currentStatus    = "";
    public       String      lastText         = "";
    public       int         selectedIndex    = 0;
    public       String      pendingMessage   = "";
    public       int         photoRequestCode = 1888;
    public       long        lastLocationTime = 0;
    public       String      currentLocation  = "";
    public Calendar calendar;

    public void showDatePicker() {
        // The date shown defaults to today in the time zone of this.calendar. Calendar must be set
        // before this is called.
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

        // 5 is passed as the theme resource id. The activity itself receives onDateSet.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                5,
                this,
                year,
                month,
                day);
        this.datePicker = datePickerDialog;
        // The button ids -2, -3 and -1 are DialogInterface.BUTTON_NEGATIVE, BUTTON_NEUTRAL and
        // BUTTON_POSITIVE. Each listener checks its own id before acting.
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
                            // The looked-up string is discarded, so this button only closes the
                            // dialog.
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
                                // A time picker is opened only when none is currently showing, so
                                // repeated OK taps do not stack dialogs. The time picker reports
                                // back to app.activeWorksheet, not necessarily this instance.
                                if (Worksheet.this.timePicker == null ||
                                    !Worksheet.this.timePicker.isShowing()) {
                                    Worksheet worksheet2 = Worksheet.this;
                                    worksheet2.timePicker = new TimePickerDialog(
                                            worksheet2.app.activeWorksheet,
                                            5,
                                            worksheet2.app.activeWorksheet,
                                            i2,
                                            i3,
                                            DateFormat.is24HourFormat(
                                                    worksheet2.app.activeWorksheet));
                                    Worksheet.this.timePicker.show();
                                }
                            } catch (Exception e) {
                                Worksheet.this.app.logException(e);
                            }
                        }
                    }
                });
        this.datePicker.show();
    }


    public void refreshMapMode() {
        String strP = this.app.getSetting("map_view_mode");
        // An empty setting counts as the day theme.
        if (!strP.equals("") && !strP.equals("day_map")) {
            updateMapOverlay();
        } else {
            // This clears the tile colour filter and restores default loading colours, undoing any
            // night tint.
            applyMapTheme();
        }
        updateNavigationIcon(this.mapView);
        this.mapView.postInvalidate();
    }

    public void updateMapVisibility() {
        if (this.mapView != null) {
            String strP = this.app.getSetting("map_view_visible");
            // The map shows when the setting is unset or "visible" and there is a current order.
            // The "hide" setting with an active order hides the map but keeps LayoutTextView2.
            if ((strP.equals("") || strP.equals("visible")) &&
                !this.app.currentOrder.equals("")) {
                this.mapView.setVisibility(0);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(0);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(0);
            } else if (!strP.equals("hide") ||
                       this.app.currentOrder.equals("")) {
                // Without an active order, or with any other setting value, the map stays visible
                // only while orderPoints is non-empty, with arrow and text panel hidden.
                if (this.app.orderPoints.size() > 0) {
                    this.mapView.setVisibility(0);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(4);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(8);
                } else {
                    this.mapView.setVisibility(4);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(4);
                    ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(8);
                    ((ImageButton)findViewById(telsanix.isq.R.id.ic_menu_orient)).setVisibility(4);
                    return;
                }
            } else {
                this.mapView.setVisibility(4);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.arrowLayout1)).setVisibility(4);
                ((RelativeLayout)findViewById(telsanix.isq.R.id.LayoutTextView2)).setVisibility(0);
                ((ImageButton)findViewById(telsanix.isq.R.id.ic_menu_orient)).setVisibility(4);
                return;
            }
            ((ImageButton)findViewById(telsanix.isq.R.id.ic_menu_orient)).setVisibility(0);
        }
    }

    public void resetTaxometerPoints() {
        try {
            this.app.writeLog(
                    "05:dist_pod=" + this.app.pickupDistance);
            this.app.sendToServer(
                    "05:dist_pod=" + this.app.pickupDistance);
            this.app.saveValue("taxometr_tochka",
                    "false");
            // The moment the client is in the car is stored as epoch milliseconds in string form.
            String string = String.valueOf(System.currentTimeMillis());
            this.app.saveValue(
                    "time_client_v_mashine", string);
            // The last idle point is reset to "0","0" so the next idle measurement starts fresh.
            this.app.saveValue(
                    "last_point_prostoi_lat", "0");
            this.app.saveValue(
                    "last_point_prostoi_lot", "0");
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

    public void stopProstoi() {
        try {
            // The free idle allowance is read on every stop, so a changed setting applies to the
            // next stop.
            int freeTime = this.app.getIntSetting(
                    "prostoi_t_free");
            this.app.taxometer.stopIdle(true, freeTime);
            this.dialogShown = false;
            String message = "01:prostoi_stop;" +
                             this.app.gpsTracker.getCoordinates();
            this.app.writeLog(message);
            // The stop is always written to the local log, but sent to the server only when
            // online.
            if (this.app.isOnline()) {
                this.app.sendToServer(message);
            }
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

    public void clearDynamicButtons() {
        try {
            TableRow tableRow = (TableRow)findViewById(telsanix.isq.R.id.TableLayout_view);
            // Every removed button's slot is nulled, so calling this again is harmless.
            if (this.actionButtons != null) {
                for (int i = 0; i < this.actionButtons.length; i++) {
                    if (this.actionButtons[i] != null) {
                        tableRow.removeView(this.actionButtons[i]);
                        this.actionButtons[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

    public void applyMapTheme() {
        try {
            if (this.mapView == null) {
                return;
            }
            try {
                ((OverlayListImpl)this.mapView.getOverlayManager())
                        .getTileLayer().setColorFilter(
                                (ColorFilter)null);
                ((OverlayListImpl)this.mapView.getOverlayManager())
                        .getTileLayer().setLoadingBackgroundColor(android.R.color
                                       .darker_gray);
                ((OverlayListImpl)this.mapView.getOverlayManager())
                        .getTileLayer().setLoadingLineColor(Color.argb(
                                255, 0, 255,
                                0));
                ((ImageButton)
                         findViewById(telsanix.isq.R.id.ic_menu_orient))
                        .setColorFilter(
                                (ColorFilter)null);
                this.mapView.postInvalidate();
            } catch (Exception e) {
                this.app.logException(e);
            }
        } catch (Exception e2) {
            this.app.logException(e2);
        }
    }

    public void removeMapOverlays() {
        try {
            if (this.mapView == null) {
                return;
            }
            // Each marker is removed from the overlays and its field nulled, so the zoom logic
            // sees no stale markers.
            MapMarker markerclient = this.clientMarker;
            if (markerclient != null) {
                this.mapView.getOverlays().remove(markerclient);
                this.clientMarker = null;
            }
            MapMarker markeraddress = this.addressMarker;
            if (markeraddress != null) {
                this.mapView.getOverlays()
                        .remove(markeraddress);
                this.addressMarker = null;
            }
            this.mapView.postInvalidate();
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

    public void requestCameraPermission() {
        Log.i("Worksheet", "CAMERA permission has NOT been granted. Requesting permission.");
        if (PermissionHelper.shouldShowRationale(this, "android.permission.CAMERA") ||
            PermissionHelper.shouldShowRationale(this, "android.permission.RECORD_AUDIO")) {
            showCameraRationale();
        } else {
            // Request code 113 must match the one handled in the permission result callback. The
            // rationale path uses the same code.
            PermissionHelper.requestPermissions(this.app.currentActivity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 113);
        }
    }

    public void restoreSavedState() {
        try {
            // A queued event is replayed first, then the calculation dialog reopens if the
            // taxometer is not in state 0.
            if (this.app.pendingEvent.length() > 0) {
                try {
                    handleMessage(this.app.pendingEvent,
                                  this.app.pendingEventText, this.app
                                          .pendingEventData, "",
                                  "");
                } catch (Exception e) {
                    this.app.logException(e);
                }
            }
            if (this.app.taxometer != null && this.app.taxometer.runState != 0) {
                showCalculationDialog();
            }
            String val_status = this.app.getValue("photoset");
            // Photo settings are applied only when both stored and online; otherwise the photo
            // panel is hidden.
            if (!val_status.equals("") && this.app.isOnline()) {
                JSONObject jSONObject = new JSONObject(val_status);
                this.app.applyPhotoSettings(jSONObject);
            } else {
                ((RelativeLayout)findViewById(telsanix.isq.R.id.RelativeLayoutFoto))
                        .setVisibility(8);
            }
        } catch (Exception e2) {
            this.app.logException(e2);
        }
    }

    public void startProstoiTimer() {
        try {
            // The old task is cancelled before rescheduling so two idle tasks never tick together.
            // prostoiTimer must already exist, or the null is caught and logged.
            if (this.prostoiTask != null) {
                this.prostoiTask.cancel();
            }
            ProstoiTask showForm = new ProstoiTask(
                    this, this.app.getIntSetting(
                    "prostoi_t_free"));
            this.prostoiTask = showForm;
            // The task starts immediately and then repeats every 1000 ms.
            this.prostoiTimer.schedule(showForm, 0L, 1000L);
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

    public void initTimeViews() {
        int timeLayoutId;
        LinearLayout bottombarLayout = this.actionLayout;
        if (bottombarLayout != null) {
            // The previous layout is hidden before the reference is replaced, so only the newly
            // chosen one can be shown later.
            bottombarLayout.setVisibility(8);
        }
        // The client-chat setting switches to the second set of address, time and layout views.
        if (this.app.isSettingOn(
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
            this.app.logException(e);
        }
    }

    // Fits the map view to the client and address markers.
    public final synchronized void zoomToOverlays() {
        try {
            if (this.mapView == null) {
                return;
            }
            this.mapView.getZoomLevelDouble();
            ArrayList arrayList = new ArrayList();
            MapMarker markerclient = this.clientMarker;
            if (markerclient != null) {
                arrayList.add(markerclient);
            }
            MapMarker markeraddress = this.addressMarker;
            if (markeraddress != null) {
                arrayList.add(markeraddress);
            }
            // Exactly one marker centres on it at fixed zoom 15. No markers only sets zoom 15
            // without moving. Two markers fit the bounding box of both.
            if (arrayList.size() != 1) {
                // Double.MIN_VALUE is the smallest positive double, not the most negative. As a
                // starting maximum it only works while latitudes and longitudes are positive. For
                // negative coordinates the max stays at MIN_VALUE and the box spans to near zero.
                double d = Double.MIN_VALUE;
                if (arrayList.size() == 0) {
                    this.mapView.getZoomLevelDouble();
                    ((MapZoomController)this.mapView.getController()).setZoom(
                            15.0d);
                    return;
                } else {
                    double d2 = Double.MAX_VALUE;
                    double d3 = Double.MAX_VALUE;
                    double d4 = Double.MIN_VALUE;
                    for (int i = 0; i < arrayList.size(); i++) {
                        MapPoint point = ((MapMarker)arrayList.get(
                                i)).getPosition();
                        double a = point.getLatitude();
                        double b = point.getLongitude();
                        d = Math.max(a, d);
                        d2 = Math.min(a, d2);
                        d4 = Math.max(b, d4);
                        d3 = Math.min(b, d3);
                    }
                    double dAbs = Math.abs(d - d2);
                    double dAbs2 = Math.abs(d4 - d3);
                    // Two markers sharing a latitude or longitude give a zero span. zoomToSpan is
                    // skipped in that case, and the map zooms out one level around the midpoint
                    // instead.
                    if (dAbs == 0.0d || dAbs2 == 0.0d) {
                        ((MapZoomController)this.mapView.getController()).setZoom(
                                this.mapView.getZoomLevelDouble() - 1.0d);
                        ((MapZoomController)this.mapView.getController()).setCenter(
                                new MapPoint((d + d2) /
                                        2.0d, (d4 + d3) / 2.0d));
                    } else {
                        ((MapZoomController)this.mapView.getController()).zoomToSpan(
                                dAbs, dAbs2);
                        ((MapZoomController)this.mapView.getController()).zoomToSpan(
                                dAbs, dAbs2);
                        ((MapZoomController)this.mapView.getController()).setCenter(
                                new MapPoint((d + d2) /
                                        2.0d, (d4 + d3) / 2.0d));
                        // After fitting, the map zooms out one level for margin, capped at 18.
                        // Fitting to zoom 16.4 ends at 15.4, and fitting to 20 ends at 18.
                        double iMin = this.mapView.getZoomLevelDouble();
                        ((MapZoomController)this.mapView.getController()).setZoom(
                                Math.min(18.0d, iMin - 1.0d));
                    }
                }
            } else {
                this.mapView.getZoomLevelDouble();
                ((MapZoomController)this.mapView.getController()).setZoom(
                        15.0d);
                ((MapZoomController)this.mapView.getController()).animateTo(
                        ((MapMarker)arrayList.get(0)).getPosition());
                return;
            }
            this.mapView.postInvalidate();
            // This is reached only in the two-marker path; the zero- and one-marker paths return
            // earlier without updating it.
            this.lastLocationTime = System.currentTimeMillis();
            this.mapView.getZoomLevelDouble();
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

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
                            PermissionHelper.requestPermissions(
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
        boolean val_device = false;
        try {
            long carcolor2;
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;
            long blockSize;
            String string = Environment.getExternalStorageState();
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
                this.pendingMessage =
                        Environment.getExternalStorageDirectory()
                                .getPath();
                StatFs statFs = new StatFs(
                        this.pendingMessage);
                blockSize = statFs.getBlockSize();
                // Both operands are long, so the product cannot overflow int on large volumes.
                carcolor2 = blockSize * statFs.getBlockCount();
            } else {
                this.pendingMessage = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath();
                StatFs statFs2 = new StatFs(
                        this.pendingMessage);
                blockSize = statFs2.getBlockSize();
                carcolor2 = blockSize * statFs2.getBlockCount();
            }
            // 10485760 bytes is 10 MB (10 * 1024 * 1024). The total is the block size times the
            // block count, so it is the capacity of the volume, not its free space. With 4096-byte
            // blocks and 2000 blocks that is 8192000 bytes, which is below the limit.
            if (carcolor2 > 10485760) {
                val_device = true;
            } else {
                // This is the shortfall in whole megabytes, and integer division drops the
                // fraction. For 8192000 bytes the result is (10485760 - 8192000) / 1024 / 1024 =
                // 2.
                long missingMb = (10485760 - carcolor2) / 1024 /
                            1024;
                // The alert is posted to the handler so it is shown on the thread that created the
                // handler. This method itself may run elsewhere and only returns the boolean.
                this.handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // This flag covers both "not mounted" and "mounted read-only".
                                // Only this branch uses the phone-storage wording and the
                                // hardcoded title, and it computes the error string without using
                                // it.
                                if (!mExternalStorageAvailable ||
                                    !mExternalStorageWriteable) {
                                    Worksheet.this.app
                                            .resString(
                                                    telsanix.isq.R.string.error);
                                    String string3 = Worksheet.this.app
                                            .resString(
                                                    telsanix.isq.R.string.phone_does_not_have_enough_free_space);
                                    String string4 = Worksheet.this.app
                                            .resString(
                                                    telsanix.isq.R.string.by_removing_unnecessary_files);
                                    Worksheet.this.app
                                            .showAlert("Ошибка",
                                               StringHelper
                                                       .builderOf(string3, " ").append(
                                                               String.valueOf(
                                                                       missingMb)).append(
                                                               " ").append(
                                                               string4).toString(), Worksheet.instance);
                                } else {
                                    String string5 = Worksheet.this.app
                                            .resString(
                                                    telsanix.isq.R.string.error);
                                    String string6 = Worksheet.this.app
                                            .resString(
                                                    telsanix.isq.R.string.on_the_flash_card_does_not_have_enough_free_space);
                                    String string7 = Worksheet.this.app
                                            .resString(
                                                    telsanix.isq.R.string.by_removing_unnecessary_files);
                                    Worksheet.this.app
                                            .showAlert(string5,
                                               StringHelper
                                                       .builderOf(string6, " ").append(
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
            Toast.makeText(this,
                           this.app.resString(
                                   telsanix.isq.R.string.your_device_does_not_support_shooting),
                           0).show();
        }
        return val_device;
    }

    public void openAddressActivity() {
        Intent intent = new Intent(this,
                                   AdressActivity.class);
        intent.putExtra("hu", "driver");
        startActivity(intent);
    }

    public void onMenuButtonClick() {
        if (!this.app.isTaxometerAllowed()) {
            return;
        }
        // Calculation starts on a background thread. While an order is running, the user is asked
        // to stop it first.
        if (!this.app.orderInProgress) {
            new Thread() {
                @Override
                public void run() {
                    Worksheet.this.app.startCalculation();
                }
            }.start();
            this.app.writeLog(
                    "нажал кнопку меню на вкладке таксометра Старт расчёт");
        } else {
            String str = this.app.resString(
                    telsanix.isq.R.string.attention);
            String str2 = this.app.resString(
                    telsanix.isq.R.string.first_stop_the_order);
            this.app.showAlert(str, str2, this);
        }
    }

    public void stopDriverTimers() {
        try {
            // The start time is reset to "0" before cancelling. A cancelled Timer cannot be
            // rescheduled, so a new one is needed before reuse.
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
            clearMessages();
        } catch (Exception e) {
            this.app.logException(e);
        }
    }

    public void stopShiftTimers() {
        try {
            // This mirrors stopDriverTimers but for the shift timer and countdown task.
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
            clearMessages();
        } catch (Exception e) {
            this.app.logException(e);
        }
    }


}
