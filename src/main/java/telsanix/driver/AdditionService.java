/*
 * Runs the taxi meter as a foreground service. GPS fixes arrive through the listener callbacks and
 * pass through processLocation and processTaxometrPoint. updatePrice then prices each accepted
 * segment by distance or by jam time and keeps the running totals on app. Tariffs arrive through
 * initTaxometr or initTaxometrJSON, and a new order id there resets the trip and starts it again.
 * After each priced point saveState writes the trip as one JSON string, which restoreState reads
 * back when onCreate resumes a trip. A one-second ticker checks satellites and signal, charges jam
 * time when fixes stop, and keeps other programs out of the front during a trip.
 */
package telsanix.driver;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.AdditionService2;
import unnamed.ArrivalNotifierThread;
import unnamed.GpsDisabledNotifier;
import unnamed.GpsLostNotifier;
import unnamed.ProstoiDialogGpsLost;
import unnamed.TariffInitTask;
import unnamed.TaxiMeter;

import telsanix.isq.R;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

public class AdditionService extends Service implements LocationListener, GpsStatus.Listener {

    //последняя полученная локация
    public Location lastLoc;
    /**
     * True once startLocationUpdates has registered for GPS updates; while it stays false the
     * ticker retries the registration every fifth tick.
     */
    public boolean startSystemGPS;
    /**
     * Optional second meter. When set, it gets every fix this service processes and the service
     * stops writing its own price to the taximeter screen. resetTaxometr stops it and sets it back
     * to null, and initTaxometr creates it only when a driver-side price is positive.
     */
    public TaxiMeter calcHelper;
    /**
     * Location stored when the distance anchor is first seeded from the previous fix;
     * checkSatellites replays it when too few satellites are used and calc_price_if_not_gps is 1.
     */
    public Location lastSavedLocation;
    public OsmandApplication app;
    //таймер расчета простоя
    public Timer prostoiTimer;
    /**
     * Current task on prostoiTimer. Each startProstoiTimer call replaces it after cancelling the
     * old one, and stopProstoi cancels it.
     */
    public TimerTask prostoiTask;
    /**
     * Set to this service by startLocationUpdates and passed to requestLocationUpdates, so fixes
     * come back to onLocationChanged.
     */
    public LocationListener listener;
    //таймер обновления времени поездки
    public Timer calcPriceTimer;
    /**
     * Task that refreshes timePassed every period ms while timestart is set. startWrightPrice
     * schedules it and resetCalc cancels it.
     */
    public TimerTask calcPriceTask;
    public SimpleDateFormat myFormat;
    //цена за км за городом
    public double tarifForKmMg;
    /**
     * Highest count of whole 180-second spans without a fix seen while the meter runs; a first fix
     * resets it to 0. For example, 400000 ms since the last fix gives 2.
     */
    public int gpsLostPeriods;
    public TaxometrTicker ticker;
    //разрешенные программы, прочие блокируются
    public List<String> allowedPrograms;
    /**
     * Snapshot from the location manager, refreshed by each checkSatellites call.
     */
    public GpsStatus gpsStatus;
    //расстояние за городом
    public double distanceSummMg;
    /**
     * Tariff id read from the id_tarifa setting when a new order starts; it is passed to the zone
     * lookups and to setZoneTariff.
     */
    public String tarifa;
    //разница часов устройства и GPS
    public long dtime = 0L;
    //период обновления времени поездки
    public long period = 10000L;
    /**
     * Previous fix position, updated at the end of processTaxometrPoint. While both values
     * truncate to 0 no segment is priced, so the first fix after a reset only records a start
     * point.
     */
    public double lastLat = 0.0;
    public double lastLon = 0.0;
    /**
     * Anchor from which each segment's distance is measured. updatePrice moves it only when the
     * segment is not standing, and processTaxometrPoint moves it while the meter is paused, so
     * distance driven during a pause is never charged later.
     */
    public double savelastLa = 0.0;
    public double savelastLo = 0.0;
    public String reserveText = "";
    public String reserveText2 = "";
    //0-нет расчета 1-идет расчет
    public int startcalcprice = 0;
    /**
     * Tariff values set by initTaxometr or initTaxometrJSON, saved in the JSON state by saveState
     * and copied onto app for the price calculation.
     */
    public double tarifMinim = 0.0;
    public double tarifForKm = 0.0;
    public double tarifForHour = 0.0;
    public double tarifMinWait = 0.0;
    public double podacha = 0.0;
    public double predzakaz = 0.0;
    public double skidka = 0.0;
    //время начала поездки
    public long timestart = 0L;
    /**
     * Wall-clock start of the current waiting period. 0 means no wait is running, and
     * updateWaitTime then leaves timeShift as it is.
     */
    public long timestartShift = 0L;
    /**
     * Metres charged so far on this trip, the sum of every dist passed to updatePrice.
     */
    public double distanceSumm = 0.0;
    /**
     * Sum in ms of the segment durations passed to updatePrice; it is compared with app.timeMin
     * and app.timeMinimalkaProbka to decide when the minimum and the jam pricing start.
     */
    public long timeSumm = 0L;
    public int timePassed = 0;
    public int timeShift = 0;
    public int timesumShift = 0;
    public Handler handler = new Handler();
    /**
     * Stored row id, set to -1 by resetTaxometr. stopProstoi writes the state only when it is not
     * -1.
     */
    public long rowId = -1L;
    //последняя точка "lon,lat"
    public String lastPoint = "";
    /**
     * Wall-clock time of the last priced point; each segment's duration is measured from it. A
     * value of 0 is replaced by timestart before use.
     */
    public long told = 0L;
    //начало остановки
    public long vremyaOstanovki = 0L;
    /**
     * Time at which speed rose above minSpeed after a stop; it is cleared whenever speed drops
     * back below minSpeed.
     */
    public long vremyaVipriga = 0L;
    /**
     * Running distance handed to calcDistancePrice, compared with app.mfree to find the segment
     * where the free distance ends.
     */
    public double saveDistSum = 0.0;
    /**
     * Set once app.priceT passes app.limitSummProbki. After that, jam time is charged at
     * app.rubChasAfterLimit per hour instead of tarifForHour.
     */
    public boolean limitSummProbkiOtrabotali = false;
    /**
     * When 1, a segment priced as jam time is also charged for its distance.
     */
    public int odnovremennoSchitatProbki = 0;
    /**
     * Stays 0 until the minimum time app.timeMin has passed or the free distance app.mfree has
     * been used up; at 1 every metre is charged.
     */
    public int minimalkuOtrabotali = 0;
    /**
     * Start of the last move that ended a stop. app.timeAfterMove is measured from it, and it is
     * cleared while a stop is open.
     */
    public long vremyaPoslednegoVipriga = 0L;
    /**
     * Start of the current jam interval. It is set on the first jam-priced segment and cleared
     * when a move ends the stop.
     */
    public long timeSchitaemProbku = 0L;
    /**
     * Id of the order being metered. When either init method receives a different id, the trip is
     * reset and a new one starts.
     */
    public int idorder = 0;
    /**
     * Counts points that passed the speed and clock checks in processTaxometrPoint.
     */
    public int gpscount = 0;
    /**
     * Wall-clock start of the open prostoi, or 0 when none is open. While it is set,
     * processTaxometrPoint prices no segments and only watches for movement.
     */
    public long timestartProstoi = 0L;
    /**
     * Ms of jam time charged on this trip, including time taken over from app.tempTimeProbki.
     */
    public long timeT = 0L;
    /**
     * Ms of the open prostoi, refreshed every second by the prostoi task.
     */
    public int timeProstoi = 0;
    /**
     * Total ms of closed prostoi that was counted, kept equal to app.timesumProstoi when
     * stopProstoi adds to it.
     */
    public int timesumProstoiItog = 0;
    /**
     * False while the GPS provider is disabled; the prostoi task posts GpsDisabledNotifier while
     * it is false.
     */
    public boolean gpsEnabled = true;
    // the GPS state last reported to the server ("gps_enabled" or "gps_disabled")
    public String gpsState = "";
    // height climbed on the current trip and since the service started, in metres
    public double verticalWay;
    public double verticalWayFull;
    /**
     * True when the last fix is younger than gpsTimeoutSec seconds.
     */
    public boolean gpsSignal = false;
    //время получения последних координат
    public long mLastLocationMillis = 0L;
    /**
     * Seconds without a fix after which checkGpsSignal turns gpsSignal off.
     */
    public int gpsTimeoutSec = 30;
    /**
     * True after more than 5 s without a fix; checkSatellites also sets it when fewer than 3
     * satellites are used. While it is set, the prostoi task neither publishes nor saves prostoi
     * time.
     */
    public boolean gpsLost = false;
    /**
     * True when the last fix is younger than 70 s.
     */
    public boolean gpsRecent = false;
    public boolean gpsRecentState = false;
    /**
     * Last fix in the form "xy=(lon,lat);speed", for example "xy=(37.617,55.755);4.2".
     */
    public String lastCoords = "";
    /**
     * Trip distance, in the units of distanceSumm, after which tarifForKmPosleGranici replaces
     * tarifForKm. A value of 0 disables the switch.
     */
    public double granicaSmeniTarifa = 0.0;
    public double tarifForKmPosleGranici = 0.0;
    public String reserveText3 = "";
    /**
     * Cycles from 1 to 8 so that the idle location refresh and the jam check without fixes run
     * once every 8 ticks.
     */
    public int loopcounter = 0;
    /**
     * Counts ticks; the satellite, signal, price and SOS checks run when it reaches 5.
     */
    public int tickCounter = 0;
    /**
     * Wall-clock time of the last fix, unlike the elapsedRealtime value in mLastLocationMillis.
     * The ticker measures gaps between fixes from it, and it is saved in tax data.
     */
    public long mLastLocationMillis2 = 0L;
    /**
     * Time of the last SOS vibration check; the check repeats at most every 30 s.
     */
    public long lastSosCheck = 0L;
    /**
     * Last point counted into app.sumDP while driverStatus is 2; it is saved in tax data so the
     * count continues after a restart.
     */
    public double dslastLa = 0.0;
    public double dslastLo = 0.0;
    /**
     * Keeps the automatic-time warning to a single showing until pricing is allowed again.
     */
    public boolean blockMessageShown = false;

    /**
     * Detects a change of the device clock by comparing the current GPS-minus-device offset with
     * dtime, the offset recorded at the first fix. A difference over 60 s is logged, clears
     * app.priceT unless keepPrice is set, and sets dtime to 0 so the next processLocation records
     * a new baseline; the caller then drops the segment. For example, dtime -2000 and a new offset
     * of 63000 differ by 65000 ms, so true is returned. With skip set, or dtime at 0, it returns
     * false without checking.
     */
    public boolean checkTime(Location location, boolean skip, boolean keepPrice) {
        if (skip) {
            return false;
        }
        try {
            if (dtime != 0L) {
                long offset = getTimeOffset(location);
                long abs = Math.abs(dtime - offset);
                if (abs > 60000L) {
                    String changed = app.getStr(R.string.changed_time_of);
                    String notTaken = app.getStr(R.string.time_is_not_taken_into_calculation);
                    String message = changed + " " + String.valueOf(abs) + " " + notTaken;
                    app.log(message + " getDtime=" + String.valueOf(offset) + " dtime=" + dtime);
                    if (!keepPrice) {
                        app.priceT = 0.0;
                    }
                    dtime = 0L;
                    return true;
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    /**
     * Handles one fix for the whole app. It flags a mocked fix, forwards the fix to mylmGPS and
     * the open screens, records its time and text form, and then hands it to processTaxometrPoint
     * for pricing. fromCheck is true for fixes replayed by checkSatellites and makes checkTime
     * skip its clock test. A null location is ignored.
     */
    public void processLocation(Location location, boolean fromCheck) {
        if (location == null) {
            return;
        }
        try {
            boolean mock = false;
            if (!app.debugMode) {
                // On API 18 and above the location reports a mock provider itself; on older
                // systems any mock_location setting other than "0" counts. A mocked fix only shows
                // a message and processing continues. debugMode skips the test.
                if (app.sdkVersion > 17) {
                    try {
                        if (Build.VERSION.SDK_INT >= 18) {
                            mock = location.isFromMockProvider();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        mock = !Settings.Secure.getString(getApplicationContext().getContentResolver(), "mock_location")
                                .equals("0");
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            }
            if (mock) {
                String message = getResources().getString(R.string.mock_coord);
                app.showMessage(message, "");
            }
            // mylmGPS and lastLoc get the fix before the zero test below, so they also see fixes
            // with a 0 latitude or longitude, which are never priced.
            app.mylmGPS.onLocationChanged(location);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            lastLoc = location;
            if (latitude == 0.0 || longitude == 0.0) {
                return;
            }
            try {
                if (app.worksheet != null && !app.worksheet.isWaiting) {
                    app.worksheet.updateMapPosition(location.getLatitude(), location.getLongitude());
                }
                if (app.taxometrActivity != null && !app.taxometrActivity.paused) {
                    app.taxometrActivity.onLocation(location);
                }
                app.updatePosition(latitude, longitude);
            } catch (Exception e) {
                app.logError(e);
            }
            // Only the first fix after dtime was cleared sets a new baseline.
            initTimeOffset(location);
            // elapsedRealtime does not follow changes of the wall clock and is what checkGpsSignal
            // measures against. The wall-clock copy is used by the ticker's jam check.
            mLastLocationMillis = SystemClock.elapsedRealtime();
            mLastLocationMillis2 = System.currentTimeMillis();
            String latText = Double.toString(round(location.getLatitude(), 6));
            String lonText = Double.toString(round(location.getLongitude(), 6));
            String speedText = Double.toString(round(location.getSpeed(), 2));
            String lat = latText.replace(",", ".");
            lastCoords = "xy=(" + lonText.replace(",", ".") + "," + lat + ");" + speedText.replace(",", ".");
            processTaxometrPoint(location, fromCheck);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Runs every fifth tick and derives the signal flags from the age of the last fix. Two
     * thresholds apply: gpsSignal needs a fix younger than gpsTimeoutSec, while gpsLost turns on
     * after only 5 s. For example, 12 s without a fix leaves gpsSignal true but sets gpsLost, and
     * an open prostoi dialog is switched to the GPS-lost state.
     */
    public void checkGpsSignal() {
        long sinceFix = SystemClock.elapsedRealtime() - mLastLocationMillis;
        this.gpsSignal = sinceFix < gpsTimeoutSec * 1000;
        if (sinceFix > 5000L) {
            gpsLost = true;
            if (app.taxometrActivity != null && app.taxometrActivity.prostoiDialog != null
                    && app.taxometrActivity.prostoiDialog.isShowing()) {
                app.taxometrActivity.handler.post(new ProstoiDialogGpsLost(this));
            }
        } else {
            gpsLost = false;
            showProstoiCalculating();
        }
        long sinceFix2 = SystemClock.elapsedRealtime() - mLastLocationMillis;
        gpsRecent = sinceFix2 < 70000L;
        // Whole 180-second spans since the fix; gpsLostPeriods only grows, and only while the
        // meter runs.
        int periods = (int) sinceFix2 / 180000;
        if (periods > gpsLostPeriods && this.startcalcprice == 1) {
            gpsLostPeriods = periods;
        }
        try {
            if (!gpsRecent) {
                if (gpsRecentState) {
                    gpsRecentState = false;
                }
            } else if (!gpsRecentState) {
                gpsRecentState = true;
            }
        } catch (Exception e) {
            app.logError(e);
        }
        boolean signal = this.gpsSignal;
        long prostoiStart = timestartProstoi;
        // With signal and no prostoi open, the prostoi dialog text is refreshed. Without signal
        // while a prostoi is open, the main screen is told the GPS was lost.
        if (signal) {
            if (prostoiStart == 0L) {
                showProstoiCalculating();
            }
        } else if (prostoiStart != 0L) {
            SidemenuSampleActivity activity = app.mainActivity;
            if (activity != null) {
                activity.handler.post(new GpsLostNotifier(this));
            }
        }
    }

    /**
     * Clears everything a finished trip left behind: the stored keys for extra addresses, route
     * prices and the point, the JSON state, the local counters through initVar, and the taxometer
     * database rows. The second meter, if present, has its counters zeroed and its timer
     * cancelled. It is saved before and after its point keys are cleared, then dropped so the next
     * trip can build a new one. All steps share one try, so a failure skips the steps after it.
     */
    public void resetTaxometr() {
        try {
            app.log("ads resetTaxometr()");
            app.removeSetting("sprashivat_pro_vstrechn");
            app.removeTaxData("najali_dop_adress", "tax_data");
            app.removeTaxData("price_route", "tax_data");
            app.removeTaxData("fix_price_route", "tax_data");
            app.removeTaxData("fix_price_podacha", "tax_data");
            app.removeSetting("tochka_gdu_lat");
            app.removeSetting("tochka_gdu_lon");
            app.removeTaxData("tmp_price_podacha", "tax_data");
            app.removeTaxData("tmp_price_route", "tax_data");
            app.removeTaxData("tmp_id_cur_zones", "tax_data");
            app.saveSetting("calcPriceTochka", "false");
            app.saveSetting("tochka_najata", "false");
            rowId = -1L;
            // An empty JSON state makes onCreate skip restoreState on the next start.
            app.putTaxData("jsonTaxometr", "", "jsonTaxometr");
            initVar();
            // A false result is only logged and the reset continues.
            if (!app.getTaxometerDb().deleteAll()) {
                app.log("deleteAllTaxometr()=false");
            }
            app.removeTaxData("priceZonesDopAdres", "tax_data");
            app.log("resetTaxometr()");
            if (calcHelper != null) {
                TaxiMeter meter = calcHelper;
                try {
                    meter.out("calcPrice()");
                    meter.calcStarted = 0;
                    meter.startTimestamp = 0L;
                    meter.shiftTimeSum = 0;
                    meter.timeShift = 0;
                    meter.shiftElapsed = 0;
                    if (meter.timer != null) {
                        meter.timer.cancel();
                    }
                } catch (Exception e) {
                    meter.osmandApp.logError(e);
                }
                calcHelper.saveTaxometr();
                TaxiMeter meter2 = calcHelper;
                meter2.clearKey2("tochka_gdu_lat");
                meter2.clearKey2("tochka_gdu_lon");
                meter2.clearKey2("dslastLa");
                meter2.clearKey2("dslastLo");
                meter2.clearKey2("sumDP");
                calcHelper.saveTaxometr();
                calcHelper = null;
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Registers the service on app and resumes a trip only when the setServiceRun setting is true;
     * otherwise app.finishServices is called. With a stored JSON state the trip is rebuilt through
     * restoreState, and the second meter is loaded from its order-specific state under
     * id_order_tek. The ticker starts in both cases, first running after 1 s.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            app = (OsmandApplication) getApplication();
            app.additionService = this;
            myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            boolean continuetaxirun;
            try {
                continuetaxirun = app.getBooleanSetting("setServiceRun");
            } catch (Exception e1) {
                app.logError(e1);
                continuetaxirun = false;
            }
            if (continuetaxirun) {
                startSystemGPS = startLocationUpdates();
                app.log("AdditionService onCreate");
                // Only a non-empty stored state is restored.
                if (!app.getTaxDataString("jsonTaxometr", "jsonTaxometr").equals("")) {
                    restoreState();
                    if (calcHelper != null) {
                        String idorder2 = app.getSetting("id_order_tek");
                        calcHelper.loadState(idorder2);
                    } else {
                        String idorder1 = app.getSetting("id_order_tek");
                        // The second meter's state is stored under "jsonTaxometr" plus the order
                        // id. A non-numeric id makes Integer.valueOf throw, which the outer catch
                        // logs.
                        if (!app.getTaxDataString("jsonTaxometr", "jsonTaxometr" + idorder1).equals("")) {
                            calcHelper = new TaxiMeter(app, Integer.valueOf(idorder1).intValue());
                            calcHelper.loadState(idorder1);
                        }
                    }
                    app.log("AdditionService onCreate jsonTaxometr readRowTaxometr");
                }
                // Without a main screen, the service is started through startTaxometrService.
                if (app.mainActivity == null) {
                    startTaxometrService();
                }
            } else {
                app.finishServices();
            }
            ticker = new TaxometrTicker();
            handler.postDelayed(ticker, 1000L);
            loopcounter = 0;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * A first fix sets the signal flags at once instead of waiting for the next checkGpsSignal,
     * and clears gpsLostPeriods.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
            gpsSignal = true;
            gpsRecent = true;
            gpsRecentState = true;
            gpsLostPeriods = 0;
        }
    }

    /**
     * Only the GPS provider is handled. The server is told of the change only when app reports it
     * is online.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = false;
            if (app.isOnline()) {
                app.sendCommand("05:gps_disabled");
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = true;
            if (app.isOnline()) {
                app.sendCommand("05:gps_enabled");
            }
            // Registration is retried here when it failed before.
            if (!startSystemGPS) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Starts the per-second task that measures the open prostoi from timestartProstoi.
     * prostoiTimer must already hold a fresh Timer, because a cancelled Timer takes no new tasks;
     * startProstoi and restoreState create one before calling. The method first restores lastLat
     * and lastLon from lastPoint. It then shows the prostoi dialog when there is a signal, or
     * tells the main screen the GPS is lost.
     */
    public void startProstoiTimer() {
        try {
            if (lastPoint != "") {
                // lastPoint is "lon,lat", so index 1 is the latitude and index 0 the longitude.
                String[] coords = lastPoint.split(",");
                if (coords.length == 2) {
                    lastLat = app.parseDouble(coords[1]);
                    lastLon = app.parseDouble(coords[0]);
                }
            }
            if (gpsSignal) {
                if (app.taxometrActivity != null && (app.taxometrActivity.prostoiDialog == null
                        || !app.taxometrActivity.prostoiDialog.isShowing())) {
                    app.taxometrActivity.showProstoiDialog();
                }
            } else {
                SidemenuSampleActivity activity = app.mainActivity;
                if (activity != null) {
                    activity.handler.post(new GpsLostNotifier(this));
                }
            }
            // Only one prostoi task runs at a time; the old one is cancelled before the new one is
            // made.
            if (prostoiTask != null) {
                prostoiTask.cancel();
            }
            prostoiTask = new TimerTask() {
                @Override
                public void run() {
                    // The task keeps firing after timestartProstoi becomes 0 but does nothing
                    // until stopProstoi cancels it.
                    if (timestartProstoi != 0L) {
                        if (!gpsEnabled) {
                            app.mainActivity.handler.post(new GpsDisabledNotifier(AdditionService.this));
                        }
                        long currentTimeMillis = System.currentTimeMillis();
                        // Measured on the wall clock, so a clock change shows up as a jump in
                        // elapsed.
                        int elapsed = diffMillis(timestartProstoi, currentTimeMillis);
                        //защита от перевода часов
                        if (diffMillis((long) timeProstoi, (long) elapsed) < 30000) {
                            // Taken only when elapsed exceeds the previous value by less than
                            // 30000 ms. A forward jump of 30 s or more moves the start to now
                            // instead, and the next tick measures from there. For example,
                            // previous 5000 and elapsed 40000 reset the start, and timeProstoi
                            // keeps 5000 until the next tick.
                            timeProstoi = elapsed;
                            // While gpsLost is set, timeProstoi still advances, but
                            // app.timeProstoi and the saved state do not.
                            if (!gpsLost) {
                                app.timeProstoi = elapsed;
                                saveState();
                            }
                        } else {
                            timestartProstoi = currentTimeMillis;
                            app.log("\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u043f\u0435\u0440\u0435\u0432\u0435\u043b \u0432\u0440\u0435\u043c\u044f \u043f\u0440\u0438 \u0440\u0430\u0441\u0441\u0447\u0435\u0442\u0435 \u043f\u0440\u043e\u0441\u0442\u043e\u044f");
                        }
                    }
                }
            };
            // First run at once, then every second.
            prostoiTimer.schedule(prostoiTask, 0L, 1000L);
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * Starts this service when app reports it is not running, and sets setServiceRun so that
     * onCreate resumes the trip after a restart. When it is already running, only the service
     * state flag is updated.
     */
    public void startTaxometrService() {
        try {
            boolean running = app.isServiceRunning(false);
            if (!running) {
                app.prepareService();
                startService(new Intent(this, AdditionService.class));
                try {
                    app.saveSetting("setServiceRun", "true");
                } catch (Exception e1) {
                    app.logError(e1);
                }
            } else {
                app.setServiceState(false);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Picks the per-km tariff for a segment of dist metres. The first match wins: a non-zero
     * app.fixTarifForKm, the km table row for the trip distance including this segment,
     * tarifForKmMg when app.vgorode is 2, and otherwise tarifForKm, or tarifForKmPosleGranici past
     * the border.
     */
    public double getTarifForKm(double dist) {
        double fixTarif = app.fixTarifForKm;
        if (fixTarif != 0.0) {
            return fixTarif;
        }
        double tablePrice = getKmTablePrice(distanceSumm + dist);
        if (tablePrice != -1.0) {
            return tablePrice;
        }
        int vgorode = app.vgorode;
        double tarif;
        if (vgorode != 2) {
            double total = distanceSumm + dist;
            boolean afterBorder;
            try {
                // For example, a border at 10000 with distanceSumm 9900 and dist 200 gives 10100,
                // so the after-border tariff applies if it is non-zero and differs from
                // tarifForKm.
                afterBorder = granicaSmeniTarifa != 0.0 && total > granicaSmeniTarifa && vgorode != 2
                        && tarifForKmPosleGranici != 0.0 && tarifForKm != tarifForKmPosleGranici;
            } catch (Exception e) {
                app.logError(e);
                afterBorder = false;
            }
            tarif = afterBorder ? tarifForKmPosleGranici : tarifForKm;
        } else {
            tarif = tarifForKmMg;
        }
        double fixTarif2 = app.fixTarifForKm;
        return fixTarif2 != 0.0 ? fixTarif2 : tarif;
    }

    /**
     * Loads a tariff from the positional array sent for an order. Indices 0 to 20 are required;
     * later ones are optional and read as 0, "" or false when missing. If index 14 holds a
     * different order id, all trip state is reset first, and once the tariffs are set a new trip
     * starts with zeroed counters, a new timestart and a restarted time task. For the same order
     * only the tariff values are replaced, so the running trip continues with them.
     */
    public void initTaxometr(String[] arrStr2) {
        try {
            // Empty required fields become "0" so the parse calls get a number. An array with
            // fewer than 21 elements throws here, and the outer catch abandons the whole load.
            for (int i = 7; i <= 20; i++) {
                if (arrStr2[i].length() == 0) {
                    arrStr2[i] = "0";
                }
            }
            // Index 14 is the order id that decides between a new trip and a tariff update.
            int idorder1 = app.parseInt(arrStr2[14]);
            app.log("value15=" + idorder1 + " idorder=" + idorder + " new startcalcprice=" + startcalcprice);
            if (idorder1 != idorder) {
                app.resetOrder();
                resetCalc();
                resetTaxometr();
                resetGpsPoints();
            }
            this.tarifMinim = app.parseDouble(arrStr2[0]);
            app.log("initTaxometr tarifMinim=" + this.tarifMinim + " arrStr2[0]=" + arrStr2[0]);
            tarifForKm = app.adjustTariff(app.parseDouble(arrStr2[1]));
            tarifForHour = app.parseDouble(arrStr2[2]);
            tarifMinWait = app.parseDouble(arrStr2[3]);
            podacha = app.parseDouble(arrStr2[4]);
            predzakaz = app.parseDouble(arrStr2[5]);
            this.skidka = app.parseDouble(arrStr2[6]);
            app.minspeed = app.parseInt(arrStr2[7]);
            app.intervalProbki = app.parseInt(arrStr2[8]);
            int mfree = app.parseInt(arrStr2[9]);
            // Indices 10, 12 and 13 arrive in seconds and are kept in ms; timeShiftFree is also
            // saved as a setting for later use.
            app.timeMin = app.parseInt(arrStr2[10]) * 1000;
            app.skidka2 = app.parseInt(arrStr2[11]);
            app.timeUp = app.parseInt(arrStr2[12]) * 1000;
            app.timeShiftFree = app.parseInt(arrStr2[13]) * 1000;
            app.saveSetting("timeShiftFree", String.valueOf(app.timeShiftFree));
            app.limitSummProbki = app.parseInt(arrStr2[15]);
            app.rubChasAfterLimit = app.parseInt(arrStr2[16]);
            double priceShiftPredz = app.parseDouble(arrStr2[17]);
            app.priceNakrutka = app.parseDouble(arrStr2[18]);
            app.zaSms = app.parseDouble(arrStr2[19]);
            app.neustoika = app.parseDouble(arrStr2[20]);
            // Index 21 is optional; without it app.defaultService is used.
            app.slugba = arrStr2.length > 21 ? arrStr2[21] : app.defaultService;
            app.timeMinimalkaProbka = getIntFromArray(arrStr2, 22) * 1000;
            tarifForKmMg = app.adjustTariff(getDoubleFromArray(arrStr2, 23));
            granicaSmeniTarifa = getDoubleFromArray(arrStr2, 24);
            tarifForKmPosleGranici = app.adjustTariff(getDoubleFromArray(arrStr2, 25));
            odnovremennoSchitatProbki = getIntFromArray(arrStr2, 26);
            app.nakrutkaZaTochku = getIntFromArray(arrStr2, 27);
            app.fixPrice = getDoubleFromArray(arrStr2, 28);
            app.radiusOtTochkiB = getDoubleFromArray(arrStr2, 29);
            app.poinBX = getDoubleFromArray(arrStr2, 30);
            app.poinBY = getDoubleFromArray(arrStr2, 31);
            String tmpstr = arrStr2.length > 32 ? arrStr2[32] : "";
            app.saveSetting("uspel", tmpstr);
            app.fixPrice2 = getDoubleFromArray(arrStr2, 33);
            app.startSkidki = getDoubleFromArray(arrStr2, 35);
            app.razmerSkidki = getDoubleFromArray(arrStr2, 36);
            app.plus = getDoubleFromArray(arrStr2, 37);
            app.optionFix = getDoubleFromArray(arrStr2, 39);
            app.optionProc = getDoubleFromArray(arrStr2, 40);
            app.bespl = getDoubleFromArray(arrStr2, 41);
            app.bonus = getDoubleFromArray(arrStr2, 42);
            app.roundPriceNumberTarif = getIntFromArray(arrStr2, 43);
            app.priceForGibrid = getDoubleFromArray(arrStr2, 46);
            app.mMinimalkaForDriver = getDoubleFromArray(arrStr2, 47);
            app.priceKmForDriver = getDoubleFromArray(arrStr2, 48);
            app.priceGibridForDriver = getDoubleFromArray(arrStr2, 49);
            app.putTaxData("round_price_number_tarif", String.valueOf(app.roundPriceNumberTarif), "tax_data");
            // The second meter is created only when one of the driver-side prices is positive and
            // none exists yet.
            if ((app.mMinimalkaForDriver > 0.0 || app.priceKmForDriver > 0.0 || app.priceGibridForDriver > 0.0)
                    && calcHelper == null) {
                calcHelper = new TaxiMeter(app, idorder);
            }
            // Promo fields are read only from arrays with more than 53 elements.
            if (arrStr2.length > 53) {
                app.clientPromoPercent = getDoubleFromArray(arrStr2, 53);
                app.promoLimit = getDoubleFromArray(arrStr2, 54);
            }
            app.tarifMinim = this.tarifMinim;
            app.tarifForKm = tarifForKm;
            app.tarifForHour = tarifForHour;
            app.tarifMinWait = tarifMinWait;
            app.predzakaz = predzakaz;
            app.skidka = this.skidka;
            app.podacha = podacha;
            app.extraPrice = 0.0;
            // Written before the new-trip branch so that restoreTariffs and restoreTaxometr find
            // the same values after a restart.
            saveTariffs();
            // The reset above ran while idorder still held the old id; inside this branch idorder
            // takes the new one.
            if (idorder1 != idorder) {
                if (arrStr2.length > 50) {
                    app.kRegOrderPrice = getDoubleFromArray(arrStr2, 50);
                }
                app.routeTarif = getBoolFromArray(arrStr2, 38);
                app.putTaxData("routeTarif", String.valueOf(app.routeTarif), "tax_data");
                app.mfree = mfree;
                app.priceShiftPredz = priceShiftPredz;
                app.putTaxData("priceShiftPredz", String.valueOf(app.priceShiftPredz), "tax_data");
                new ArrivalNotifierThread(app);
                tarifa = app.getSetting("id_tarifa");
                app.priceN = app.getTaxDataDouble("price_n", "tax_data");
                limitSummProbkiOtrabotali = false;
                app.zonesStartTarif = 0.0;
                if (tarifForKm == 0.0) {
                    app.sendCommand("05 log = tarifForKmNew = 0");
                }
                //начали расчет новой поездки
                startcalcprice = 1;
                idorder = idorder1;
                timestart = System.currentTimeMillis();
                // resetCalc cancelled the previous Timer, and a cancelled Timer rejects new tasks,
                // so a new one must exist before startWrightPrice schedules on it.
                calcPriceTimer = new Timer();
                startWrightPrice();
                app.priceS = 0.0;
                app.priceT = 0.0;
                app.priceProstoi = 0.0;
                app.timesumProstoi = 0;
                app.pricePN = 0.0;
                app.saveSetting("pricePN", "0");
                app.curPrice = 0.0;
                distanceSumm = 0.0;
                app.distanceSumm = 0.0;
                distanceSummMg = 0.0;
                timeT = 0L;
                app.putTaxData("timeT", "0", "tax_data");
                app.putTaxData("distanceSummMg", String.valueOf(distanceSummMg), "tax_data");
                app.timePassed = 0;
                // Recomputes app.timesumShift with the new free waiting time.
                updateWaitTime();
                try {
                    saveState();
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            if (calcHelper != null) {
                // The second meter reads its own fields from the same array.
                calcHelper.parseParams(arrStr2);
            }
            try {
                new TariffInitTask(app);
            } catch (Exception e) {
                app.logError(e);
            }
            try {
                // Comma-separated parts of package names that the ticker lets stay in front during
                // a trip. An empty setting keeps the previous list.
                String list_allowed_programs = app.getSetting("list_allowed_programs");
                if (list_allowed_programs.length() > 0) {
                    allowedPrograms = Arrays.asList(list_allowed_programs.split(","));
                }
            } catch (Exception e1) {
                app.logError(e1);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Follows the same flow as initTaxometr, but takes values by name from a JSON object; a
     * missing key gives 0 or "" and is logged. It also reports the start to the server with the
     * current track when online. For a new order it loads the km table and sets the zone tariff.
     * It does not create or update the second meter.
     */
    public void initTaxometrJSON(JSONObject object) {
        try {
            int idorder1 = getJsonInt("id_order", object);
            String id = getJsonString("id", object);
            if (app.isOnline()) {
                try {
                    app.sendCommand("05:taxometr_start=" + id + ";" + app.mylmGPS.getTrackString());
                } catch (Exception e1) {
                    app.logError(e1);
                }
            }
            app.log("value15=" + idorder1 + " idorder=" + idorder + " new startcalcprice=" + startcalcprice);
            // A different order id resets the trip before the new values are read, as in
            // initTaxometr.
            if (idorder1 != idorder) {
                app.resetOrder();
                resetCalc();
                resetTaxometr();
                resetGpsPoints();
            }
            tarifMinim = getJsonDouble("minimalka", object);
            tarifForKm = app.adjustTariff(getJsonDouble("rub_km", object));
            tarifForHour = getJsonDouble("rub_chas", object);
            tarifMinWait = getJsonDouble("rub_min_ogidaniya", object);
            podacha = getJsonDouble("podacha", object);
            predzakaz = getJsonDouble("predzakaz", object);
            this.skidka = getJsonDouble("skidka", object);
            app.minspeed = getJsonInt("taxometr_speed_probka", object);
            app.intervalProbki = getJsonInt("taxometr_time_probka", object);
            int mfree = getJsonInt("m_minimalka", object);
            app.timeMin = getJsonInt("time_minimalka", object) * 1000;
            app.skidka2 = getJsonInt("skidka2", object);
            app.timeUp = getJsonInt("time_up", object) * 1000;
            app.timeShiftFree = getJsonInt("besplatnoe_ogidanie", object) * 1000;
            app.saveSetting("timeShiftFree", String.valueOf(app.timeShiftFree));
            app.limitSummProbki = getJsonInt("max_nakrutka_za_probki", object);
            app.rubChasAfterLimit = getJsonInt("rub_chas_after_limit", object);
            double priceShiftPredz = getJsonDouble("priceShiftPredz", object);
            app.priceNakrutka = getJsonDouble("priceNakrutka", object);
            app.zaSms = getJsonDouble("zasms", object);
            app.neustoika = getJsonDouble("neustoika", object);
            app.slugba = getJsonString("slugba", object);
            app.timeMinimalkaProbka = getJsonInt("time_minimalka_probka", object) * 1000;
            tarifForKmMg = getJsonDouble("rub_km_mejgorod1", object);
            granicaSmeniTarifa = getJsonDouble("granica_tarifa", object);
            tarifForKmPosleGranici = getJsonDouble("rub_km_posle_granici", object);
            odnovremennoSchitatProbki = getJsonInt("probeg_v_probkah", object);
            app.nakrutkaZaTochku = getJsonDouble("cena_prostoya", object);
            app.fixPrice = getJsonDouble("fix_price", object);
            app.radiusOtTochkiB = getJsonInt("radius_ot_tochki_b", object);
            app.poinBX = getJsonInt("poinbx", object);
            app.poinBY = getJsonInt("poinby", object);
            app.saveSetting("uspel", getJsonString("uspel", object));
            app.fixPrice2 = getJsonInt("fix_price2", object);
            app.startSkidki = getJsonDouble("start_skidki", object);
            app.razmerSkidki = getJsonDouble("razmer_skidki", object);
            app.plus = getJsonDouble("plus", object);
            app.optionFix = getJsonDouble("option_fix", object);
            app.optionProc = getJsonDouble("option_proc", object);
            app.bespl = getJsonDouble("bespl", object);
            app.bonus = getJsonDouble("bonus", object);
            app.priceForGibrid = getJsonDouble("price_for_gibrid", object);
            app.roundPriceNumberTarif = getJsonInt("round_price_number_tarif", object);
            app.tarifMinim = tarifMinim;
            app.tarifForKm = tarifForKm;
            app.tarifForHour = tarifForHour;
            app.tarifMinWait = tarifMinWait;
            app.predzakaz = predzakaz;
            app.skidka = this.skidka;
            app.podacha = podacha;
            app.extraPrice = 0.0;
            // The km table used by getKmTablePrice is loaded here, and saveTariffs stores it for
            // restarts.
            app.jsonKmTable = getJsonString("json_km_table", object);
            app.log("initTaxometrJSON():" + app.jsonKmTable);
            saveTariffs();
            if (idorder1 != idorder) {
                boolean routetarif;
                try {
                    // A missing or non-boolean routetarif counts as false.
                    routetarif = object.getBoolean("routetarif");
                } catch (Exception e1) {
                    app.logError(e1);
                    routetarif = false;
                }
                app.routeTarif = routetarif;
                app.putTaxData("routeTarif", String.valueOf(app.routeTarif), "tax_data");
                app.mfree = mfree;
                app.priceShiftPredz = priceShiftPredz;
                app.putTaxData("priceShiftPredz", String.valueOf(app.priceShiftPredz), "tax_data");
                new ArrivalNotifierThread(app);
                tarifa = app.getSetting("id_tarifa");
                app.priceN = app.getTaxDataDouble("price_n", "tax_data");
                limitSummProbkiOtrabotali = false;
                app.zonesStartTarif = 0.0;
                // zonesStartTarif is cleared just before, so the zone tariff for the new trip
                // starts from zero.
                app.setZoneTariff(tarifa, app.idCurZones);
                if (tarifForKm == 0.0) {
                    app.sendCommand("05 log = tarifForKmNew = 0");
                }
                //начали расчет новой поездки
                startcalcprice = 1;
                idorder = idorder1;
                timestart = System.currentTimeMillis();
                calcPriceTimer = new Timer();
                startWrightPrice();
                app.priceS = 0.0;
                app.priceT = 0.0;
                app.priceProstoi = 0.0;
                app.timesumProstoi = 0;
                app.pricePN = 0.0;
                app.saveSetting("pricePN", "0");
                app.curPrice = 0.0;
                distanceSumm = 0.0;
                app.distanceSumm = 0.0;
                distanceSummMg = 0.0;
                timeT = 0L;
                app.putTaxData("timeT", "0", "tax_data");
                app.putTaxData("distanceSummMg", String.valueOf(distanceSummMg), "tax_data");
                app.timePassed = 0;
                updateWaitTime();
                try {
                    saveState();
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            try {
                new TariffInitTask(app);
            } catch (Exception e) {
                app.logError(e);
            }
            try {
                String list_allowed_programs = app.getSetting("list_allowed_programs");
                if (list_allowed_programs.length() > 0) {
                    allowedPrograms = Arrays.asList(list_allowed_programs.split(","));
                }
            } catch (Exception e1) {
                app.logError(e1);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //расстояние подачи до ближайшей точки, не больше dist_podacha_for_address
    public final double getDistPodacha(double latitude, double longitude) {
        // Works only outside town (app.vgorode 2) when pickup points exist. Each point is
        // "(lat,lon)", and entries that do not split into two parts are skipped. For example,
        // points 1200 m and 800 m away with a cap of 1000 give 800; if no entry parses, the cap is
        // returned. In every other case, and on any error, the result is 0.
        double minDist = Double.MAX_VALUE;
        try {
            int length = app.podachaPoints.length;
            if (app.vgorode == 2 && length > 0) {
                for (int i = 0; i < length; i++) {
                    String[] coords = app.podachaPoints[i].replace("(", "").replace(")", "").split(",");
                    if (coords.length == 2) {
                        double pointLat = Double.parseDouble(coords[0]);
                        double pointLon = Double.parseDouble(coords[1]);
                        double dist = app.distance(latitude, pointLat, longitude, pointLon);
                        if (minDist > dist) {
                            minDist = dist;
                        }
                    }
                }
                return minDist > app.distPodachaForAddress ? app.distPodachaForAddress : minDist;
            }
            return 0.0;
        } catch (Exception e) {
            app.logError(e);
            return 0.0;
        }
    }

    public double round(double value, int digits) {
        return app.round(value, digits);
    }

    /**
     * An empty string gives 0 silently; a missing key or a non-number is logged and also gives 0.
     */
    public double getJsonDouble(String key, JSONObject object) {
        double value = 0.0;
        try {
            String string = object.getString(key);
            if (!string.equals("")) {
                value = Double.valueOf(string);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * An index past the end, or a null or empty entry, gives 0; a value that app.parseDouble
     * rejects is logged and gives 0.
     */
    public double getDoubleFromArray(String[] arr, int index) {
        double value = 0.0;
        try {
            if (arr.length > index) {
                String s = arr[index];
                if (s != null && !s.equals("")) {
                    value = app.parseDouble(s);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Returns to minus from in ms as an int; the result is negative when to is earlier.
     */
    public int diffMillis(long from, long to) {
        int round;
        try {
            round = Math.round(to - from);
        } catch (Exception e) {
            app.logError(e);
            round = 0;
        }
        return round;
    }

    /**
     * GPS fix time minus device time in ms; positive when the device clock is behind the GPS.
     */
    public long getTimeOffset(Location location) {
        long offset;
        try {
            offset = location.getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            app.logError(e);
            offset = 0L;
        }
        return offset;
    }

    /** The driver pauses the meter or lets it go on (the work screen's and the taximeter page's menus). */
    public void setMeterPaused(boolean paused) {
        // Resuming sets told to now, so the paused interval does not enter the next segment's
        // duration. Pausing sets startcalcprice to 0, and processTaxometrPoint then keeps moving
        // the anchor without pricing. The state is saved at once so a restart keeps the pause.
        if (!paused) {
            told = System.currentTimeMillis();
        }
        startcalcprice = paused ? 0 : 1;
        if (calcHelper != null) {
            calcHelper.setCalcStarted(startcalcprice);
        }
        app.taxometrPaused = paused;
        app.saveSetting("taxometr_pausa", String.valueOf(paused));
        saveState();
    }

    /**
     * Stops the running trip clock. The meter is marked stopped and unpaused, timestart and the
     * wait counters are cleared, and the time task and its Timer are cancelled. A cancelled Timer
     * cannot be reused, so the init methods and restoreState create a new one.
     */
    public void resetCalc() {
        try {
            app.log("calcPrice()");
            startcalcprice = 0;
            app.taxometrPaused = false;
            timestart = 0L;
            timePassed = 0;
            if (calcPriceTask != null) {
                calcPriceTask.cancel();
            }
            timeShift = 0;
            timesumShift = 0;
            if (calcPriceTimer != null) {
                calcPriceTimer.cancel();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Prices one accepted segment and records it. timeDelta is ms since told, dist the metres
     * moved, and speed and minSpeed are in m/s. It first updates the stop and move timestamps and
     * the derived times on app. It then chooses distance pricing or jam-time pricing, adds the
     * result to app.priceS or app.priceT, and finally sends or stores a track line and saves the
     * state.
     */
    public void updatePrice(double timeDelta, double dist, long now, double speed, double latitude, double longitude,
            double minSpeed, double bearing, String latText, String lonText, String speedText, boolean standing) {
        try {
            app.speed = speed;
            // A standing segment leaves the anchor in place, so drift while standing is measured
            // again from the same point next time.
            if (!standing) {
                savelastLa = latitude;
                savelastLo = longitude;
            }
            if (speed < minSpeed) {
                vremyaVipriga = 0L;
            }
            // A stop opens on the first slow segment and keeps its start until a move ends it.
            if (vremyaOstanovki == 0L && speed < minSpeed) {
                vremyaOstanovki = now;
                app.timeAfterMove = 0L;
            }
            // A move is tracked only while a stop is open.
            if (vremyaVipriga == 0L && speed > minSpeed && vremyaOstanovki > 0L) {
                vremyaVipriga = now;
            }
            // The stop ends once speed has stayed above minSpeed for longer than app.timeUp ms.
            // With no move tracked, vremyaVipriga is 0 and now minus 0 always passes, so any fast
            // segment without an open stop keeps the state cleared.
            if (speed > minSpeed && now - vremyaVipriga > app.timeUp) {
                vremyaOstanovki = 0L;
                if (vremyaVipriga != 0L) {
                    vremyaPoslednegoVipriga = vremyaVipriga;
                }
                vremyaVipriga = 0L;
                timeSchitaemProbku = 0L;
            }
            if (vremyaOstanovki > 0L) {
                app.timeStopped = now - vremyaOstanovki;
                vremyaPoslednegoVipriga = 0L;
            } else {
                app.timeStopped = 0L;
            }
            if (vremyaVipriga > 0L) {
                app.timeMoving = now - vremyaVipriga;
            } else {
                app.timeMoving = 0L;
            }
            if (vremyaPoslednegoVipriga > 0L) {
                app.timeAfterMove = now - vremyaPoslednegoVipriga;
            } else {
                app.timeAfterMove = 0L;
            }
            if (timeSchitaemProbku > 0L) {
                app.timeJam = now - timeSchitaemProbku;
            } else {
                app.timeJam = 0L;
            }
            String zoneInfo = app.zoneInfo(latitude, longitude, tarifa, dist);
            app.distPodacha = getDistPodacha(latitude, longitude);
            double tarif = getTarifForKm(dist);
            app.tarifForKm = tarif;
            String debug;
            double priceDist;
            double priceTime;
            // Distance pricing applies when the tariff is non-zero and either the clock is not
            // valid, the stop is younger than intervalProbki seconds, or the car is faster than
            // minSpeed. For example, with intervalProbki 60 a stop 30 s old still gives distance
            // pricing, while 90 s and still slow goes to the jam branch. A zero tariff always goes
            // to the jam branch.
            if ((!app.isTimeValid() || now <= vremyaOstanovki + app.intervalProbki * 1000 || !(speed <= minSpeed))
                    && tarif != 0.0) {
                debug = "7,";
                priceDist = calcDistancePrice(dist, tarif);
                priceTime = 0.0;
            } else {
                //стоим в пробке
                debug = "t,";
                // The jam start is kept across segments until a move clears it.
                if (timeSchitaemProbku == 0L) {
                    timeSchitaemProbku = now;
                }
                // The minimum time counts as used once total segment time exceeds app.timeMin.
                if ((double) timeSumm + timeDelta > app.timeMin && minimalkuOtrabotali == 0) {
                    minimalkuOtrabotali = 1;
                    debug = debug + "minimalkuOtrabotali=1,";
                }
                int distCounted;
                // Until total segment time passes timeMinimalkaProbka, slow segments are still
                // priced by distance.
                if (!((double) timeSumm + timeDelta > app.timeMinimalkaProbka)) {
                    debug = debug + "5,";
                    priceDist = calcDistancePrice(dist, tarif);
                    distCounted = 1;
                    priceTime = 0.0;
                } else if (app.mainActivity != null) {
                    if (app.isJamCalcEnabled()) {
                        if (!limitSummProbkiOtrabotali) {
                            debug = debug + "1,";
                            // Spreads the hourly tariff over the segment: 600 per hour for 10000
                            // ms gives 600 / 3600 * 10 = 1.667.
                            priceTime = tarifForHour / 3600.0 * timeDelta / 1000.0;
                        } else {
                            debug = debug + "2,";
                            priceTime = (double) app.rubChasAfterLimit / 3600.0 * timeDelta / 1000.0;
                        }
                        timeT = (long) ((double) timeT + timeDelta);
                    } else {
                        priceTime = 0.0;
                    }
                    priceDist = 0.0;
                    distCounted = 0;
                } else {
                    if (!limitSummProbkiOtrabotali) {
                        debug = debug + "3,";
                        priceTime = tarifForHour / 3600.0 * timeDelta / 1000.0;
                    } else {
                        debug = debug + "4,";
                        priceTime = (double) app.rubChasAfterLimit / 3600.0 * timeDelta / 1000.0;
                    }
                    timeT = (long) ((double) timeT + timeDelta);
                    priceDist = 0.0;
                    distCounted = 0;
                }
                // Distance is added on top of jam time when odnovremennoSchitatProbki is 1 and
                // this segment has no distance charge yet.
                if (odnovremennoSchitatProbki == 1 && distCounted == 0) {
                    debug = debug + "6,";
                    priceDist = calcDistancePrice(dist, tarif);
                }
            }
            timeSumm = (long) ((double) timeSumm + timeDelta);
            app.timeSumm = timeSumm;
            // app.tempTimeProbki is jam time the ticker measured while no fixes arrived. Its
            // hourly price replaces this segment's price when it is larger. For example, 120000 ms
            // at 600 per hour gives 20; if the segment came to 3, priceTime becomes 20 and timeT
            // grows by 120000. It is cleared and saved either way.
            if (app.takeTimeIfNoGps == 1 && app.tempTimeProbki != 0L) {
                //время в пробке без координат
                double jamPrice = (double) app.tempTimeProbki / 3.6E06 * tarifForHour;
                debug = debug + "ttp=" + String.valueOf(round((double) app.tempTimeProbki / 3.6E06, 3)) + ",priceS="
                        + String.valueOf(round(priceDist, 3)) + ",priceT=" + String.valueOf(round(priceTime, 3)) + ",";
                if (priceDist + priceTime < jamPrice) {
                    debug = debug + "prt=" + jamPrice + ",";
                    timeT += app.tempTimeProbki;
                    priceTime = jamPrice;
                }
                app.tempTimeProbki = 0L;
                app.putTaxData("tempTimeProbki", String.valueOf(app.tempTimeProbki), "tax_data");
            }
            distanceSumm += dist;
            // Out-of-town distance is kept separately and saved at once.
            if (app.vgorode == 2) {
                distanceSummMg += dist;
                app.putTaxData("distanceSummMg", String.valueOf(distanceSummMg), "tax_data");
            }
            lastPoint = lonText + "," + latText;
            app.priceS += priceDist;
            app.priceExtraSum += 0.0;
            app.priceT += priceTime;
            // The limit is checked after adding, so the segment that crosses it is still charged
            // at the normal rate.
            if (app.priceT > app.limitSummProbki && !limitSummProbkiOtrabotali) {
                limitSummProbkiOtrabotali = true;
                debug = debug + "limitSummProbkiOtrabotali=true,";
            }
            app.curPrice = round(app.priceT + app.priceS, 6);
            app.distanceSumm = distanceSumm;
            told = now;
            // The board id is read from idbort when missing. "-1" marks a failed read and "-2" an
            // empty setting, so the track line never carries an empty id.
            if (app.getBoardId().equals("")) {
                try {
                    app.setBoardId(app.getSetting("idbort"));
                } catch (Exception e) {
                    app.setBoardId("-1");
                    app.logError(e);
                }
            }
            if (app.getBoardId().equals("")) {
                app.setBoardId("-2");
            }
            double price = round(app.calculatePrice(true, false), 3);
            // Verbose tariff details go into the track line only when shortLog is 0.
            String details = app.shortLog == 0
                    ? "mfree=" + String.valueOf(app.mfree) + " minimalkuOtrabotali=" + String.valueOf(minimalkuOtrabotali)
                    + " tarifForKm=" + String.valueOf(tarif) + " vgorode=" + String.valueOf(app.vgorode) + " tax_stat="
                    + app.taxometerStatus + " priceZonesDopAdres=" + app.priceZonesExtraAddress + " fix_price_route="
                    + app.fixPriceRoute + " fix_price_podacha=" + app.fixPricePodacha + " price_podacha="
                    + app.getPickupPrice() + " price_route=" + app.priceRoute + " id_start_zones=" + app.idStartZones
                    + " id_cur_zones=" + app.idCurZones + " dist_podacha=" + app.distPodacha + " price_za_podachu="
                    + app.priceZaPodachu + " dist_podacha_for_address=" + app.distPodachaForAddress + " otl=" + debug
                    + " "
                    : "";
            // Semicolon-separated fields: segment ms, metres, time price, distance price, trip
            // metres, app.priceS, trip seconds, app.priceT, total price, driver status, speed,
            // board id and call sign, followed by the details, debug info and zone info.
            String trackLine = String.valueOf(round(timeDelta, 3)) + ";" + String.valueOf(round(dist, 3)) + ";"
                    + String.valueOf(round(priceTime, 3)) + ";" + String.valueOf(round(priceDist, 3)) + ";"
                    + String.valueOf(round(distanceSumm, 3)) + ";" + String.valueOf(round(app.priceS, 3)) + ";"
                    + String.valueOf(round((double) timeSumm / 1000.0, 3)) + ";"
                    + String.valueOf(round(app.priceT, 3)) + ";" + String.valueOf(price) + ";"
                    + String.valueOf(app.driverStatus) + ";" + speedText + ";" + app.getBoardId() + ";"
                    + app.callSign + ";" + details + app.debugInfo() + " " + zoneInfo;
            // The screen shows this price only when no second meter is running.
            if (app.taxometrActivity != null && calcHelper == null) {
                String priceText = String.valueOf(app.roundPrice(price));
                app.taxometrActivity.setPrice(priceText);
            }
            // Online with a session, a trek line is sent if sendTrack is on, and nothing is sent
            // or stored if it is off. Offline, the line is kept through saveTrack.
            if (app.isOnline() && app.sessionKey.length() > 0) {
                if (app.sendTrack && lastPoint != null && lastPoint.trim().length() != 0) {
                    String date = myFormat.format(new Date());
                    String trek = "trek:" + getIdOrder() + ";" + date + ";" + lastPoint + ";" + trackLine;
                    app.sendCommand(trek);
                }
            } else if (lastPoint != null && lastPoint.trim().length() != 0) {
                app.saveTrack(String.valueOf(getIdOrder()), lastPoint, trackLine);
            }
            // The state is saved after every priced point so a restart loses at most the current
            // segment.
            saveState();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Turns one fix into a priced segment. While driverStatus is 2 it first counts sumDP. It
     * returns early when the meter is stopped or pricing is blocked by a missing automatic time.
     * It then measures the distance from the anchor and the time since told. The segment goes to
     * updatePrice only with no prostoi open, at 200 km/h or less, with no clock change and, when
     * filtering is on, enough movement. Otherwise it is dropped, or during a prostoi it can end
     * the prostoi.
     */
    public void processTaxometrPoint(Location location, boolean fromCheck) {
        try {
            double speed = location.getSpeed();
            String latText = Double.toString(app.round(location.getLatitude(), 6));
            String lonText = Double.toString(app.round(location.getLongitude(), 6));
            String speedText = Double.toString(app.round(speed, 2));
            double bearing = location.getBearing();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String lat = latText.replace(",", ".");
            String lon = lonText.replace(",", ".");
            String speedValue = speedText.replace(",", ".");
            if (app.driverStatus == 2) {
                // The first fix with status 2 only seeds the start point for sumDP.
                if ((int) dslastLa == 0 && (int) dslastLo == 0) {
                    app.log("if((((int)dslastLa)==0&&((int)dslastLo)==0))");
                    dslastLa = latitude;
                    dslastLo = longitude;
                    app.putTaxData("dslastLa", String.valueOf(latitude), "tax_data");
                    app.putTaxData("dslastLo", String.valueOf(dslastLo), "tax_data");
                } else {
                    double dist = app.distance(dslastLa, latitude, dslastLo, longitude);
                    // Distance is added only when both it and the reported speed are non-zero;
                    // otherwise the start point stays, so small moves add up against it.
                    if (dist != 0.0 && speed != 0.0) {
                        app.sumDP += dist;
                        String sumDP = String.valueOf(Math.round(app.sumDP));
                        app.saveSetting("sumDP", sumDP);
                        dslastLa = latitude;
                        dslastLo = longitude;
                        app.putTaxData("dslastLa", String.valueOf(latitude), "tax_data");
                        app.putTaxData("dslastLo", String.valueOf(dslastLo), "tax_data");
                    }
                }
            }
            // With the meter stopped, nothing below runs, and lastLat and lastLon are not updated.
            if (this.startcalcprice != 1) {
                if (app.taxometrPaused) {   // the distance driven while paused is not charged
                    savelastLa = latitude;
                    savelastLo = longitude;
                }
                return;
            }
            // While app.isTimeValid() is false and requireAutoTime is 1, nothing is priced. The
            // warning and the date settings screen appear once, and an open prostoi is closed
            // without counting.
            if (!app.isTimeValid() && app.requireAutoTime == 1) {
                //расчет заблокирован до включения автоматической даты и времени
                if (!blockMessageShown) {
                    try {
                        final String blockedTitle = app.getStr(R.string.calculation_of_the_taximeter_is_blocked);
                        final String blockedHint = app.getStr(R.string.set_the_phone_settings_auto_detection_date_and_time);
                        Toast.makeText(this, blockedTitle + " " + blockedHint, Toast.LENGTH_SHORT).show();
                        app.log(blockedTitle + " " + blockedHint);
                        blockMessageShown = true;
                        app.openSettings(app.dateTimeSettings());
                        if (app.mainActivity != null) {
                            app.mainActivity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        app.showMessage(blockedTitle, blockedHint, app.mainActivity);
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
                if (timestartProstoi != 0L) {
                    stopProstoi(false, app.getIntSetting("prostoi_t_free"));
                }
                return;
            }
            blockMessageShown = false;
            long currentTimeMillis = System.currentTimeMillis();
            // The first segment of a trip is measured from timestart.
            if (told == 0L) {
                told = timestart;
            }
            long elapsed = diffMillis(told, currentTimeMillis);
            app.timeSinceLastPoint = elapsed;
            // No segment is formed without a previous fix.
            if (!((int) lastLat == 0 && (int) lastLon == 0)) {
                // An unset anchor starts at the previous fix.
                if (savelastLa == 0.0 && savelastLo == 0.0) {
                    savelastLa = lastLat;
                    savelastLo = lastLon;
                    lastSavedLocation = location;
                    app.log("savelastLa:" + savelastLa + "savelastLo:" + savelastLo);
                }
                double fullDist = app.distance(savelastLa, latitude, savelastLo, longitude);
                if (Double.isNaN(fullDist) || Double.isInfinite(fullDist)) {
                    app.log("Double.isNaN(dist)||Double.isInfinite(dist)");
                    return;
                }
                double dist = 0.0;
                boolean standing;
                // A non-zero distance with speed 0 counts as standing: dist becomes 0 and the
                // anchor stays, so once the car moves, the whole distance from the anchor is
                // charged.
                if (fullDist != 0.0 && speed == 0.0) {
                    standing = true;
                } else {
                    dist = fullDist;
                    standing = false;
                }
                try {
                    long currentTimeMillis1 = System.currentTimeMillis();
                    // The start zone is detected only during the first 40 s of the trip and only
                    // while none is known.
                    if (app.idStartZones.equals("") && currentTimeMillis1 - timestart < 40000L) {
                        app.detectStartZone(tarifa, location);
                    }
                    // An extra point is counted once; calcPriceTochka is then cleared and saved.
                    if (app.calcPriceTochka && isExtraPointPassed()) {
                        app.calcPriceTochka = false;
                        app.countExtraPoint();
                        app.saveSetting("calcPriceTochka", "false");
                        app.log("\u0437\u0430\u0441\u0447\u0438\u0442\u0430\u043b\u0438 \u0434\u043e\u043f \u0442\u043e\u0447\u043a\u0443 lat="
                                + app.mylmGPS.latitude + " lon=" + app.mylmGPS.longitude);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
                double elapsedTime = elapsed;
                // Segment speed in m/s from the anchor distance: 50 m in 5000 ms gives 10 m/s, or
                // 36 km/h.
                double calcSpeed = dist / elapsedTime * 1000.0;
                // app.minspeed is in km/h; 10 km/h gives 2.78 m/s.
                double minSpeed = app.minspeed / 3.6;
                app.lastDist = dist;
                if (timestartProstoi == 0L) {
                    double speedKmh = calcSpeed * 3.6;
                    // A segment faster than 200 km/h is dropped, and told and the anchor are kept,
                    // so the next segment covers the longer time from the same anchor.
                    if (!(speedKmh > 200.0)) {
                        // After a clock change, told moves to now and the anchor stays, so the
                        // interval across the change is not charged as time.
                        if (!checkTime(location, fromCheck, false)) {
                            gpscount++;
                            // A move shorter than both minMoveDist and minMoveTime returns before
                            // told, lastLat and lastLon are updated, so it joins the next segment.
                            if (app.filterShortMoves == 1 && (dist < app.minMoveDist && elapsed < app.minMoveTime)) {
                                return;
                            }
                            updatePrice(elapsedTime, dist, currentTimeMillis, calcSpeed, latitude, longitude, minSpeed,
                                    bearing, lat, lon, speedValue, standing);
                        } else {
                            told = currentTimeMillis;
                            app.log("checkTime() return true");
                        }
                    } else {
                        app.log("\u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c " + speedKmh + ">200");
                    }
                } else if (dist > app.prostoiMaxDist) {
                    //водитель сдвинулся, простой останавливаем
                    stopProstoi(true, app.getIntSetting("prostoi_t_free"));
                    // This runs after stopProstoi has closed a prostoi with counting because the
                    // car moved more than app.prostoiMaxDist from the anchor.
                    if (app.taxometrActivity != null) {
                        app.taxometrActivity.prostoiActive = false;
                    }
                    if (app.mainActivity != null) {
                        app.mainActivity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String title = app.getStr(R.string.message);
                                    String moveMore = app.getStr(R.string.you_move_more);
                                    String stopped = app.getStr(R.string.downtime_calculation_is_stopped);
                                    String meters = app.getStr(R.string.metrov);
                                    double maxDist = app.prostoiMaxDist;
                                    // The distance shown is converted to feet with a factor of
                                    // 3.28 when useFeet is 1.
                                    if (app.useFeet == 1) {
                                        maxDist *= 3.28;
                                    }
                                    app.showMessage(title, moveMore + " " + String.valueOf(maxDist) + " " + meters + " "
                                            + stopped, app.mainActivity);
                                } catch (Exception e) {
                                    app.logError(e);
                                }
                            }
                        });
                    }
                } else {
                    app.zoneInfo(latitude, longitude, tarifa, dist);
                    told = currentTimeMillis;
                }
            }
            lastLat = latitude;
            lastLon = longitude;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Posted to the main screen's handler; without a main screen nothing is shown.
     */
    public void showToast(final String message) {
        try {
            if (app.mainActivity != null) {
                app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(app, message, Toast.LENGTH_LONG).show();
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
     * Closes the open prostoi and decides whether its time counts. It cancels the prostoi task and
     * Timer, clears timestartProstoi, and adds the time to the totals when it reaches
     * app.prostoiFreeSec and count is true. With freeMode 0 each prostoi is measured alone;
     * otherwise the total already counted plus this one is measured. A clock change found by
     * checkTime, which keeps the price, skips counting. Finally the dialog is closed.
     */
    public void stopProstoi(boolean count, int freeMode) {
        try {
            if (prostoiTask != null) {
                prostoiTask.cancel();
            }
            if (prostoiTimer != null) {
                prostoiTimer.cancel();
            }
            timestartProstoi = 0L;
            String message;
            if (!checkTime(lastLoc, false, true)) {
                if (freeMode == 0) {
                    // Example with prostoiFreeSec 180 and freeMode 0: a 120000 ms prostoi adds
                    // nothing, and 300000 ms with count true adds 300000. With count false and at
                    // least 180 s, app.timeProstoi is added and the not-counted message is shown.
                    if (timeProstoi / 1000 < app.prostoiFreeSec || !count) {
                        if (timeProstoi / 1000 >= app.prostoiFreeSec && !count) {
                            timesumProstoiItog += app.timeProstoi;
                            app.timesumProstoi += app.timeProstoi;
                            message = app.getStr(R.string.amount_is_not_counted);
                            app.log(message);
                            showToast(message);
                        }
                    } else {
                        timesumProstoiItog = timesumProstoiItog + timeProstoi;
                        app.timesumProstoi = timesumProstoiItog;
                    }
                } else if ((app.timesumProstoi + timeProstoi) / 1000 < app.prostoiFreeSec || !count) {
                    if ((app.timesumProstoi + timeProstoi) / 1000 >= app.prostoiFreeSec && !count) {
                        timesumProstoiItog += app.timeProstoi;
                        app.timesumProstoi += app.timeProstoi;
                        message = app.getStr(R.string.amount_is_not_counted);
                        app.log(message);
                        showToast(message);
                    }
                } else {
                    timesumProstoiItog = timesumProstoiItog + timeProstoi;
                    app.timesumProstoi = timesumProstoiItog;
                }
            } else {
                message = app.getStr(R.string.amount_is_not_counted2);
                app.log(message);
                showToast(message);
            }
            timeProstoi = 0;
            // The state is written only when a row id is set.
            if (rowId != -1L) {
                saveState();
            }
            if (app.taxometrActivity != null && app.taxometrActivity.prostoiDialog != null
                    && app.taxometrActivity.prostoiDialog.isShowing()) {
                app.taxometrActivity.prostoiDialog.dismiss();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //цена за км по таблице json_km_table, -1 если таблицы нет
    public double getKmTablePrice(double dist) {
        // Keys of the table are distance thresholds and values are prices per km. Rows are scanned
        // from the last one read back to the first, and the first threshold below dist wins. For
        // example, with {"0":30,"5000":25} read in that order, 7000 gives 25, and with optionProc
        // 80 it gives 20. A dist at or below every threshold, an empty table, "null" or a parse
        // error gives -1.
        try {
            ArrayList<double[]> list = new ArrayList<>();
            if (!app.jsonKmTable.equals("") && !app.jsonKmTable.equals("null")) {
                JSONObject table = new JSONObject(app.jsonKmTable);
                Iterator<String> keys = table.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    list.add(new double[]{Double.valueOf(key).doubleValue(),
                            Double.valueOf(table.getString(key)).doubleValue()});
                }
                for (int i = list.size() - 1; i >= 0; i--) {
                    double[] row = list.get(i);
                    if (dist > row[0]) {
                        if (app.optionProc > 0.0) {
                            return row[1] * app.optionProc / 100.0;
                        }
                        return row[1];
                    }
                }
            }
            return -1.0;
        } catch (Exception e) {
            app.logError(e);
            return -1.0;
        }
    }

    /**
     * Prices dist metres at tarif per km and applies the free distance app.mfree. saveDistSum
     * grows on every call, even when nothing is charged. Inside the free distance and before
     * minimalkuOtrabotali, nothing is charged, except the part of app.fixTarifForKm above the base
     * tariff, which is also left in app.tarifForKm. With uchitivatMinimalkuZaGorodom at 1,
     * out-of-town segments are always charged at tarifForKmMg.
     */
    public double calcDistancePrice(double dist, double tarif) {
        double prevSum = saveDistSum;
        double newSum = prevSum + dist;
        saveDistSum = newSum;
        if (app.uchitivatMinimalkuZaGorodom == 1) {
            if (app.vgorode == 2) {
                return tarifForKmMg * dist / 1000.0;
            }
            if (!(newSum > app.mfree) && minimalkuOtrabotali != 1) {
                return 0.0;
            }
        } else if (!(newSum > app.mfree) && minimalkuOtrabotali != 1) {
            // For example, a fixed 40 against a table price of 30 charges 10 per km, so 50 m cost
            // 0.5.
            double price = 0.0;
            if (app.fixTarifForKm > 0.0) {
                double tablePrice = getKmTablePrice(distanceSumm + dist);
                if (tablePrice != -1.0) {
                    double fixTarif = app.fixTarifForKm;
                    if (fixTarif > tablePrice) {
                        price = (app.tarifForKm = fixTarif - tablePrice) * dist / 1000.0;
                    }
                    return price;
                }
                double fixTarif = app.fixTarifForKm;
                double baseTarif;
                if (app.vgorode != 2) {
                    baseTarif = this.tarifForKm;
                    if (!(fixTarif > baseTarif)) {
                        return price;
                    }
                } else {
                    if (!(fixTarif > this.tarifForKm)) {
                        return price;
                    }
                    baseTarif = tarifForKmMg;
                }
                price = (app.tarifForKm = fixTarif - baseTarif) * dist / 1000.0;
            }
            return price;
        }
        double sum = saveDistSum;
        int mfree = app.mfree;
        // Every segment is charged in full except the one that crosses mfree while
        // minimalkuOtrabotali is still 0.
        if (!(sum > mfree) || !(prevSum <= mfree) || minimalkuOtrabotali != 0) {
            return dist * tarif / 1000.0;
        }
        //считаем только расстояние сверх бесплатного
        double price = (sum - mfree) * tarif / 1000.0;
        // Example: mfree 2000, previous sum 1900 and dist 300 give a sum of 2200, so only 200 m
        // are charged, 6 at 30 per km, and from here on every metre counts.
        minimalkuOtrabotali = 1;
        return price;
    }

    /**
     * Whole seconds from from to to; the ms difference is divided as a long first, so 1999 ms
     * gives 1.
     */
    public int diffSeconds(long from, long to) {
        int round;
        try {
            round = Math.round((to - from) / 1000L);
        } catch (Exception e) {
            app.logError(e);
            round = 0;
        }
        return round;
    }

    /**
     * An empty string gives 0 silently; a missing key or a non-integer such as "1.5" is logged and
     * gives 0.
     */
    public int getJsonInt(String key, JSONObject object) {
        int value = 0;
        try {
            String string = object.getString(key);
            if (!string.equals("")) {
                value = Integer.valueOf(string);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Records dtime only while it is unset. An offset of exactly 0 is stored as -1, so it is not
     * taken for unset. It is saved as the dtime setting, which restoreState reads back.
     */
    public void initTimeOffset(Location location) {
        try {
            if (dtime == 0L) {
                if ((dtime = getTimeOffset(location)) == 0L) {
                    dtime = -1L;
                }
                app.saveSetting("dtime", String.valueOf(dtime));
                app.log("dtime=" + String.valueOf(dtime));
            }
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * True when the current mylmGPS position is farther than dist_no_dop_adres from the saved
     * point tochka_lat and tochka_lon. For example, 450 m against a limit of 300 gives true. An
     * unreadable setting counts as 0, and a point latitude of 0 gives false.
     */
    public boolean isExtraPointPassed() {
        double maxDist;
        try {
            maxDist = app.getDoubleSetting("dist_no_dop_adres");
        } catch (Exception e) {
            app.logError(e);
            maxDist = 0.0;
        }
        try {
            double pointLat;
            try {
                pointLat = app.getDoubleSetting("tochka_lat");
            } catch (Exception e) {
                app.logError(e);
                pointLat = 0.0;
            }
            double pointLon;
            try {
                pointLon = app.getDoubleSetting("tochka_lon");
            } catch (Exception e) {
                app.logError(e);
                pointLon = 0.0;
            }
            double dist = app.distance(pointLat, app.mylmGPS.latitude, pointLon, app.mylmGPS.longitude);
            if (pointLat == 0.0) {
                return false;
            }
            return dist > maxDist;
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    /**
     * Only the exact text "t" gives true; anything else, a missing index or null gives false.
     */
    public boolean getBoolFromArray(String[] arr, int index) {
        boolean value = false;
        try {
            if (arr.length > index) {
                String s = arr[index];
                if (s != null && s.equals("t")) {
                    value = true;
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * Uses Integer.parseInt, so "1.0" is logged and gives 0, as does a missing, null or empty
     * entry.
     */
    public int getIntFromArray(String[] arr, int index) {
        int value = 0;
        try {
            if (arr.length > index) {
                String s = arr[index];
                if (s != null && !s.equals("")) {
                    value = Integer.parseInt(s);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * An empty string gives 0 silently; a missing key or a non-number is logged and gives 0.
     */
    public long getJsonLong(String key, JSONObject object) {
        long value = 0L;
        try {
            String string = object.getString(key);
            if (!string.equals("")) {
                value = Long.valueOf(string);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return value;
    }

    /**
     * When idorder is 0 or -1, the id_order_tek setting is read and returned if it is not empty;
     * otherwise the field is returned as text.
     */
    public synchronized String getIdOrder() {
        String s = "";
        if (idorder == -1 || idorder == 0) {
            s = app.getSetting("id_order_tek");
            app.log("idorder=" + String.valueOf(idorder) + " id_order_tek=" + s);
        }
        if (idorder == -1 || idorder == 0) {
            if (s != "") {
                return s;
            }
            app.log("id_order_tek=" + s);
        }
        return String.valueOf(idorder);
    }

    /**
     * A missing key is logged and gives "".
     */
    public String getJsonString(String key, JSONObject object) {
        String string;
        try {
            string = object.getString(key);
        } catch (Exception e) {
            app.logError(e);
            string = "";
        }
        return string;
    }

    /**
     * Runs every fifth tick. Without the fine location permission it opens the permission screen.
     * Otherwise it counts the satellites and those used in the fix and shows both on the main
     * screen. With fewer than 3 used, it can replay a stored fix so pricing goes on. With 3 or
     * more while the driver status text says there is no GPS, it tries the last known GPS fix.
     */
    public void checkSatellites() {
        try {
            if (app.hasPermission(app.mainActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                Iterable<GpsSatellite> satellites = (gpsStatus = app.locationManager.getGpsStatus(null)).getSatellites();
                int secondsSinceCoords = 0;
                int total;
                int used;
                if (satellites != null) {
                    Iterator<GpsSatellite> iterator = satellites.iterator();
                    total = 0;
                    used = 0;
                    while (iterator.hasNext()) {
                        GpsSatellite satellite = iterator.next();
                        total++;
                        if (satellite.usedInFix()) {
                            used++;
                        }
                    }
                } else {
                    total = 0;
                    used = 0;
                }
                final String totalText = String.valueOf(total);
                final String usedText = String.valueOf(used);
                String noGps = app.getStr(R.string.key_no_gps).toLowerCase();
                if (app.mainActivity != null) {
                    app.mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                app.mainActivity.setSatellites(totalText, usedText);
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
                }
                // gpsLost is set here only when app reports it is online.
                if (used < 3) {
                    if (app.isOnline() && !gpsLost) {
                        gpsLost = true;
                    }
                    // The replayed fix is the anchor's stored location if any, otherwise the last
                    // known one; the second meter gets it with fromCheck true.
                    if (app.getIntSetting("calc_price_if_not_gps") == 1) {
                        Location location;
                        String message;
                        if (lastSavedLocation != null) {
                            location = lastSavedLocation;
                            message = "getLocation savelastLocation last_loc:" + location.toString();
                        } else {
                            location = app.getLastLocation();
                            message = "getLocation getLastKnownLocation last_loc:" + location.toString();
                        }
                        app.log(message);
                        processLocation(location, false);
                        if (calcHelper != null) {
                            calcHelper.processLocation(location, true);
                        }
                    }
                } else if (used >= 3 && app.driverStatusText.toLowerCase().equals(noGps)) {
                    //спутники есть, а статус "нет GPS": берем последние известные координаты
                    Location location = app.getLastLocation();
                    // Branch for 3 or more satellites while the driver status text equals the
                    // no-GPS text.
                    String locationText = "null";
                    long age = -1L;
                    boolean fromMockProvider;
                    if (location != null) {
                        if (Build.VERSION.SDK_INT >= 18) {
                            fromMockProvider = location.isFromMockProvider();
                        } else {
                            fromMockProvider = false;
                        }
                        locationText = location.toString();
                        age = getTimeOffset(location);
                        // Accepted only from the "gps" provider with an age under 300000, where
                        // age is getTimeOffset, the fix time minus the device time.
                        if (location.getProvider() != null && location.getProvider().equals("gps") && age < 300000L) {
                            app.mylmGPS.updateLocation(location);
                            processLocation(location, true);
                            if (calcHelper != null) {
                                calcHelper.processLocation(location, true);
                            }
                            app.log("\u043f\u043e\u0441\u0447\u0438\u0442\u0430\u043b\u0438 \u043f\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u043d\u0438\u043c \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u0438\u044f\u043c gps mock:"
                                    + fromMockProvider);
                        }
                    } else {
                        fromMockProvider = false;
                    }
                    app.log("\u0437\u0430\u0444\u0438\u043a\u0441\u0438\u0440\u043e\u0432\u0430\u043d\u043e " + usedText
                            + " \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u043e\u0432, \u0441\u0442\u0430\u0442\u0443\u0441 \u0443 \u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f "
                            + app.driverStatusText + " \u043f\u043e\u0441\u043b \u043a\u043e\u043e\u0440\u0434:" + locationText + " mock:"
                            + fromMockProvider
                            + " \u0441\u0432\u0435\u0436\u0435\u0441\u0442\u044c \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442:"
                            + age + " \u043c\u0441");
                    long currentTimeMillis = System.currentTimeMillis();
                    // secondsSinceCoords stays 0 until a wall-clock fix time exists.
                    int sinceTaxometr = diffSeconds(mLastLocationMillis2, currentTimeMillis);
                    if (mLastLocationMillis2 == 0L) {
                        app.log("\u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043e\u0442 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0430 \u043d\u0435\u0442");
                    } else {
                        secondsSinceCoords = sinceTaxometr;
                    }
                    if (secondsSinceCoords > app.maxCoordsAgeSec) {
                        int over = secondsSinceCoords - app.maxCoordsAgeSec;
                        app.log("\u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0435 \u043e\u0442 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0430 \u0441\u0442\u0430\u0440\u0435\u0435 "
                                + app.maxCoordsAgeSec + " \u0441\u0435\u043a \u043d\u0430 " + String.valueOf(over));
                    }
                    String message;
                    // Returns without logging when the listener has an update time; the message is
                    // logged only when it has none or mylmGPS is null.
                    if (app.mylmGPS != null) {
                        diffSeconds(app.mylmGPS.lastUpdateTime, currentTimeMillis);
                        if (app.mylmGPS.lastUpdateTime != 0L) {
                            return;
                        }
                        message = "\u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043e\u0442 \u0441\u043b\u0443\u0448\u0430\u0442\u0435\u043b\u044f \u043d\u0435\u0442";
                    } else {
                        message = "app.mylmGPS==null";
                    }
                    app.log(message);
                }
            } else {
                app.context.startActivity(new Intent(app.context, CheckStoragePermissionsActivity.class));
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Registers for GPS fixes every 1000 ms with no minimum distance, and for satellite status.
     * Without the fine location permission it opens the permission screen with
     * FLAG_ACTIVITY_NEW_TASK, which a start from a service context needs, and returns false. It
     * also returns false when no "gps" provider exists. A disabled provider clears gpsEnabled but
     * still gets the request. Exceptions are logged and true is returned.
     */
    public boolean startLocationUpdates() {
        try {
            if (!app.hasPermission(app.mainActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                app.context.startActivity(new Intent(app.context, CheckStoragePermissionsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return false;
            }
            listener = this;
            app.locationManager = (LocationManager) getSystemService("location");
            app.locationManager.addGpsStatusListener(this);
            loadDriverStatus();
            List<String> providers = app.locationManager.getProviders(false);
            int hasGps = 0;
            for (int i = 0; i < providers.size(); i++) {
                if (providers.get(i).equals("gps")) {
                    hasGps = 1;
                }
            }
            if (!app.locationManager.isProviderEnabled("gps")) {
                gpsEnabled = false;
            }
            if (hasGps == 0) {
                return false;
            }
            app.locationManager.requestLocationUpdates("gps", 1000L, 0.0F, listener);
        } catch (Exception e) {
            app.logError(e);
        }
        return true;
    }

    /**
     * app.timesumShift is the waiting time beyond the free part and can be negative. For example,
     * timeShift 300000 with timeShiftFree 180000 gives 120000.
     */
    public void updateWaitTime() {
        if (timestartShift != 0L) {
            long currentTimeMillis = System.currentTimeMillis();
            timeShift = diffMillis(timestartShift, currentTimeMillis);
        }
        app.timesumShift = timeShift - app.timeShiftFree;
    }

    /**
     * Zeroes the per-trip counters, timestamps and anchors, and writes zero values for the stored
     * tax data keys. lastLat and lastLon become 0, so the next fix only seeds the start point.
     * mLastLocationMillis keeps its value but is saved.
     */
    public void initVar() {
        distanceSumm = 0.0;
        timestart = 0L;
        told = 0L;
        lastPoint = "";
        lastLat = 0.0;
        lastLon = 0.0;
        distanceSummMg = 0.0;
        timeT = 0L;
        app.putTaxData("distanceSummMg", "0", "tax_data");
        app.fixTarifSum = 0.0;
        app.fixTarifForKm = 0.0;
        timestartShift = 0L;
        timeShift = 0;
        savelastLa = 0.0;
        savelastLo = 0.0;
        timeSumm = 0L;
        timePassed = 0;
        timesumShift = 0;
        vremyaOstanovki = 0L;
        vremyaVipriga = 0L;
        saveDistSum = 0.0;
        minimalkuOtrabotali = 0;
        vremyaPoslednegoVipriga = 0L;
        timeSchitaemProbku = 0L;
        timestartProstoi = 0L;
        timesumProstoiItog = 0;
        timeProstoi = 0;
        mLastLocationMillis2 = 0L;
        app.putTaxData("mLastLocationMillis2", String.valueOf(0L), "tax_data");
        app.putTaxData("mLastLocationMillis", String.valueOf(mLastLocationMillis), "tax_data");
        app.putTaxData("tempTimeProbki", "0", "tax_data");
        app.putTaxData("distanceSummMg", "0", "tax_data");
        app.putTaxData("timeT", "0", "tax_data");
        app.tempTimeProbki = 0L;
        app.extraPrice = 0.0;
        app.log("initVar()");
    }

    /**
     * Rebuilds the trip from the JSON written by saveState, then derives what is not stored.
     * timePassed and timeProstoi come from the wall clock, and the prostoi and time tasks get new
     * Timers when their start times are set. After that, restoreTariffs, restoreZones and
     * restoreTaxometr overlay values from tax data, and dtime, pricePN and the pause flag come
     * from settings. A broken JSON string is logged together with its text, and the later steps
     * still run.
     */
    public void restoreState() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            String json = app.getTaxDataString("jsonTaxometr", "jsonTaxometr");
            try {
                if (!json.equals("")) {
                    JSONObject object = new JSONObject(json);
                    rowId = getJsonLong("rowIdTaxometr", object);
                    timestart = getJsonLong("timestart", object);
                    timestartShift = getJsonLong("timestartShift", object);
                    told = getJsonLong("told", object);
                    vremyaOstanovki = getJsonLong("vremyaOstanovki", object);
                    vremyaVipriga = getJsonLong("vremyaVipriga", object);
                    timeSumm = getJsonLong("timeSumm", object);
                    timestartProstoi = getJsonLong("timestartProstoi", object);
                    timeSchitaemProbku = getJsonLong("timeSchitaemProbku", object);
                    app.timesumShift = getJsonInt("timesumShift", object);
                    app.intervalProbki = getJsonInt("intervalProbki", object);
                    app.mfree = getJsonInt("mfree", object);
                    app.timeMin = getJsonInt("timeMin", object);
                    app.skidka2 = getJsonInt("skidka2", object);
                    app.timeUp = getJsonInt("timeUp", object);
                    idorder = getJsonInt("idorder", object);
                    minimalkuOtrabotali = getJsonInt("minimalkuOtrabotali", object);
                    app.limitSummProbki = getJsonInt("limitSummProbki", object);
                    app.timesumProstoi = getJsonInt("timesumProstoi", object);
                    startcalcprice = getJsonInt("startcalcprice", object);
                    distanceSumm = getJsonDouble("distanceSumm", object);
                    tarifMinim = getJsonDouble("tarifMinim", object);
                    tarifForKm = getJsonDouble("tarifForKm", object);
                    tarifForHour = getJsonDouble("tarifForHour", object);
                    tarifMinWait = getJsonDouble("tarifMinWait", object);
                    this.podacha = getJsonDouble("podacha", object);
                    this.predzakaz = getJsonDouble("predzakaz", object);
                    this.skidka = getJsonDouble("skidka", object);
                    app.priceS = getJsonDouble("priceS", object);
                    app.priceT = getJsonDouble("priceT", object);
                    app.curPrice = getJsonDouble("curPrice", object);
                    app.minspeed = getJsonDouble("minspeed", object);
                    saveDistSum = getJsonDouble("saveDistSum", object);
                    lastPoint = getJsonString("lastpoint", object);
                    // restoreTaxometr later overwrites timeT from the tax data key timeT.
                    timeT = getJsonInt("timesumShift", object);
                    app.priceZaPodachu = getJsonDouble("price_za_podachu", object);
                    app.distanceSumm = distanceSumm;
                    // This copies the app value read from JSON just above into the field
                    // timesumShift.
                    timesumShift = app.timesumShift;
                    timesumProstoiItog = app.timesumProstoi;
                    // timePassed is measured again from timestart, so time while the service was
                    // down counts.
                    if (timestart != 0L) {
                        timePassed = diffMillis(timestart, currentTimeMillis);
                        app.timePassed = timePassed;
                        app.timeNtcStart = app.getLongSetting("timentc_start");
                        app.timesecNtc = app.getIntSetting("timesecNTC");
                    }
                    if (lastPoint != "") {
                        String[] coords = lastPoint.split(",");
                        if (coords.length == 2) {
                            lastLat = app.parseDouble(coords[1]);
                            lastLon = app.parseDouble(coords[0]);
                        }
                    }
                    if (timestartShift != 0L) {
                        updateWaitTime();
                    }
                    // timeProstoi is computed before the timer starts, so the first tick's 30 s
                    // jump check compares against the time already passed.
                    if (timestartProstoi != 0L) {
                        timeProstoi = diffMillis(timestartProstoi, currentTimeMillis);
                        prostoiTimer = new Timer();
                        startProstoiTimer();
                    }
                    // A new Timer is needed because Timers do not survive a restart and a
                    // cancelled one takes no tasks.
                    if (timestart != 0L) {
                        calcPriceTimer = new Timer();
                        startWrightPrice();
                    }
                    app.setTariff(tarifMinim, tarifForKm, tarifForHour, tarifMinWait, this.podacha, this.predzakaz,
                            this.skidka, app.minspeed, app.intervalProbki, app.mfree);
                    app.log("readRowTaxometr json tarifMinim=" + tarifMinim);
                }
            } catch (Exception e) {
                app.log("jsonTaxometr:" + json);
                app.logError(e);
            }
            // These run after the JSON state, so values they load, such as tarifForKm, replace the
            // ones read above.
            restoreTariffs();
            restoreZones();
            restoreTaxometr();
            dtime = app.getLongSetting("dtime");
            app.pricePN = app.getDoubleSetting("pricePN");
            app.taxometrPaused = app.getBooleanSetting("taxometr_pausa");
            app.log("readRowTaxometr dtime=" + String.valueOf(dtime));
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Clears the sumDP start point and total, both in storage and in memory, so counting starts
     * fresh on the next status 2 fix.
     */
    public void resetGpsPoints() {
        app.removeSetting("tochka_gdu_lat");
        app.removeSetting("tochka_gdu_lon");
        app.removeTaxData("dslastLa", "tax_data");
        app.removeTaxData("dslastLo", "tax_data");
        app.removeSetting("sumDP");
        dslastLa = 0.0;
        dslastLo = 0.0;
        app.sumDP = 0.0;
    }

    public void loadDriverStatus() {
        try {
            app.driverStatus = app.getIntSetting("driver_status");
            app.getLongSetting("told2");
            app.getDoubleSetting("savelastLa2");
            app.getDoubleSetting("savelastLo2");
            app.getDoubleSetting("distanceSumm2");
            app.getLongSetting("timeSumm2");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Reloads tarifForKmMg and tarifForKm from tax data. A stored 0 keeps the current value and,
     * when online, reports the zero to the server with the date. A failure while reading the first
     * value skips the second.
     */
    public void restoreTariffs() {
        try {
            double savedTarifMg = app.getTaxDataDouble("tarifForKmMg", "tax_data");
            if (savedTarifMg != 0.0) {
                tarifForKmMg = savedTarifMg;
            } else {
                try {
                    String date = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(new Date());
                    if (app.isOnline()) {
                        app.sendCommand("05 log=" + date + " tarifForKmMgNew=0");
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        } catch (Exception e) {
            app.logError(e);
            return;
        }
        try {
            double savedTarif = app.getTaxDataDouble("tarifForKm", "tax_data");
            if (savedTarif == 0.0) {
                try {
                    String date = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(new Date());
                    if (app.isOnline()) {
                        app.sendCommand("05 log=" + date + " tarifForKmNew=0");
                    }
                    return;
                } catch (Exception e) {
                    app.logError(e);
                    return;
                }
            }
            tarifForKm = savedTarif;
            app.tarifForKm = savedTarif;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void restoreTaxometr() {
        try {
            app.distPodachaForAddress = app.getDoubleSetting("dist_podacha_for_address");
            granicaSmeniTarifa = app.getTaxDataDouble("granicaSmeniTarifa", "tax_data");
            tarifForKmPosleGranici = app.getTaxDataDouble("tarifForKmPosleGranici", "tax_data");
            odnovremennoSchitatProbki = app.getTaxDataInt("odnovremenno_schitat_probki_i_rasstoyanie", "tax_data");
            app.priceShiftPredz = app.getTaxDataDouble("priceShiftPredz", "tax_data");
            app.priceNakrutka = app.getTaxDataDouble("priceNakrutka", "tax_data");
            app.zaSms = app.getTaxDataDouble("zaSMS", "tax_data");
            app.poinBY = app.getTaxDataDouble("poinBY", "tax_data");
            app.poinBX = app.getTaxDataDouble("poinBX", "tax_data");
            app.nakrutkaZaTochku = app.getTaxDataDouble("nakrutka_za_tochku", "tax_data");
            app.fixPrice = app.getTaxDataDouble("fix_price", "tax_data");
            app.priceForGibrid = app.getTaxDataDouble("price_for_gibrid", "tax_data");
            app.mMinimalkaForDriver = app.getTaxDataDouble("m_minimalka_for_driver", "tax_data");
            app.priceGibridForDriver = app.getTaxDataDouble("price_gibrid_for_driver", "tax_data");
            app.priceKmForDriver = app.getTaxDataDouble("price_km_for_driver", "tax_data");
            app.clientPromoPercent = app.getTaxDataDouble("client_promo_percent", "tax_data");
            app.promoLimit = app.getTaxDataDouble("promo_limit", "tax_data");
            app.fixPrice2 = app.getTaxDataDouble("fix_price2", "tax_data");
            app.neustoika = app.getTaxDataDouble("neustoika", "tax_data");
            app.slugba = app.getTaxDataString("slugba", "tax_data");
            app.radiusOtTochkiB = app.getTaxDataDouble("radius_ot_tochki_B", "tax_data");
            app.timeMinimalkaProbka = app.getTaxDataInt("timeMin2", "tax_data");
            app.uchitivatMinimalkuZaGorodom = app.getIntSetting("uchitivat_minimalku_za_gorodom");
            app.priceZonesExtraAddress = app.getTaxDataDouble("priceZonesDopAdres", "tax_data");
            app.startSkidki = app.getTaxDataDouble("start_skidki", "tax_data");
            app.razmerSkidki = app.getTaxDataDouble("razmer_skidki", "tax_data");
            mLastLocationMillis = app.getTaxDataLong("mLastLocationMillis", "tax_data");
            mLastLocationMillis2 = app.getTaxDataLong("mLastLocationMillis2", "tax_data");
            app.tempTimeProbki = app.getTaxDataLong("tempTimeProbki", "tax_data");
            distanceSummMg = app.getTaxDataDouble("distanceSummMg", "tax_data");
            timeT = app.getTaxDataLong("timeT", "tax_data");
            app.idStartZones = app.getTaxDataString("id_start_zones", "tax_data");
            try {
                if (!app.getSetting("id_zone_patch").equals("")) {
                    app.zonePatch = new JSONArray(app.getSetting("id_zone_patch"));
                }
            } catch (Exception e) {
                app.logError(e);
            }
            app.priceRoute = app.getTaxDataDouble("price_route", "tax_data");
            app.extraAddressPressed = app.getTaxDataBool("najali_dop_adress", "tax_data");
            app.fixPriceRoute = app.getTaxDataDouble("fix_price_route", "tax_data");
            app.priceN = app.getTaxDataDouble("price_n", "tax_data");
            app.plus = app.getTaxDataDouble("plus", "tax_data");
            dslastLa = app.getTaxDataDouble("dslastLa", "tax_data");
            dslastLo = app.getTaxDataDouble("dslastLo", "tax_data");
            app.jsonKmTable = app.getTaxDataString("json_km_table", "tax_data");
            app.log("restoreTaxometr():" + app.jsonKmTable);
            app.calcPriceTochka = app.getBooleanSetting("calcPriceTochka");
            if (app.tableRoutes == null) {
                String routes = app.getSetting("tableRoutes");
                if (routes != null && !routes.equals("")) {
                    try {
                        if (app.tableRoutes == null) {
                            app.tableRoutes = new JSONObject(routes);
                            app.log("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0438 \u0442\u0430\u0431\u043b\u0438\u0446\u0443 \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u0432 \u0438\u0437 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a");
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            }
            app.optionFix = app.getTaxDataDouble("option_fix", "tax_data");
            app.optionProc = app.getTaxDataDouble("option_proc", "tax_data");
            app.routeTarif = app.getTaxDataBool("routeTarif", "tax_data");
            app.bespl = app.getTaxDataDouble("bespl", "tax_data");
            app.bonus = app.getTaxDataDouble("bonus", "tax_data");
            try {
                app.goToPoints = new JSONArray(app.getSetting("goToPoints"));
            } catch (Exception e) {
                app.logError(e);
            }
            app.fixPricePodacha = app.getTaxDataDouble("fix_price_podacha", "tax_data");
            app.tmpPricePodacha = app.getTaxDataDouble("tmp_price_podacha", "tax_data");
            app.tmpPriceRoute = app.getTaxDataDouble("tmp_price_route", "tax_data");
            app.tmpIdCurZones = app.getTaxDataString("tmp_id_cur_zones", "tax_data");
            app.distDoAdresaTrue = app.getTaxDataBool("dist_do_adresa_true", "tax_data");
            app.roundPriceNumber = app.getIntSetting("round_price_number");
            app.roundPriceNumberTarif = app.getTaxDataInt("round_price_number_tarif", "tax_data");
            app.kRegOrderPrice = app.getTaxDataDouble("k_reg_order_price", "tax_data");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void restoreZones() {
        try {
            app.zonesStartTarif = app.getTaxDataDouble("zonesStartTarif", "tax_data");
            app.priceZonesKm = app.getTaxDataDouble("priceZonesKm", "tax_data");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Binding returns a new stub each time; none of this service's state is reached through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AdditionService2.AdditionServiceStub() {};
    }

    /**
     * Unregisters the service from app, stops the ticker, removes the location listeners and
     * cancels both timers. Anything not saved by the last saveState is lost.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.log("AdditionService:onDestroy");
        app.additionService = null;
        handler.removeCallbacks(ticker);
        // Updates and the status listener are removed only when a location manager was set.
        if (app.locationManager != null) {
            app.locationManager.removeUpdates(this);
            app.locationManager.removeGpsStatusListener(this);
        }
        if (prostoiTimer != null) {
            prostoiTimer.cancel();
        }
        if (calcPriceTimer != null) {
            calcPriceTimer.cancel();
        }
    }

    /**
     * Each fix goes through this service first, then through the second meter when one exists.
     */
    @Override
    public void onLocationChanged(Location location) {
        processLocation(location, false);
        TaxiMeter meter = calcHelper;
        if (meter != null) {
            meter.processLocation(location, false);
        }
    }

    /**
     * Runs the service in the foreground with the background-service notification. START_STICKY
     * lets the system recreate the service, and onCreate then decides from setServiceRun whether
     * to resume.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("AdditionService onStartCommand");
        Notification notification = app.createNotification(app.getStr(R.string.background_service), 0);
        startForeground(app.notificationId, notification);
        return START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        try {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                case LocationProvider.AVAILABLE:
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        System.currentTimeMillis();
                    }
                    break;
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Writes the tariff values under the keys that restoreTariffs and restoreTaxometr read back; a
     * key renamed in one place must be renamed in the other.
     */
    public void saveTariffs() {
        try {
            app.putTaxData("tarifForKmMg", String.valueOf(tarifForKmMg), "tax_data");
            app.putTaxData("tarifForKm", String.valueOf(tarifForKm), "tax_data");
            app.putTaxData("granicaSmeniTarifa", String.valueOf(granicaSmeniTarifa), "tax_data");
            app.putTaxData("tarifForKmPosleGranici", String.valueOf(tarifForKmPosleGranici), "tax_data");
            app.putTaxData("odnovremenno_schitat_probki_i_rasstoyanie", String.valueOf(odnovremennoSchitatProbki), "tax_data");
            app.putTaxData("priceShiftPredz", String.valueOf(app.priceShiftPredz), "tax_data");
            app.putTaxData("priceNakrutka", String.valueOf(app.priceNakrutka), "tax_data");
            app.putTaxData("zaSMS", String.valueOf(app.zaSms), "tax_data");
            app.putTaxData("poinBY", String.valueOf(app.poinBY), "tax_data");
            app.putTaxData("poinBX", String.valueOf(app.poinBX), "tax_data");
            app.putTaxData("nakrutka_za_tochku", String.valueOf(app.nakrutkaZaTochku), "tax_data");
            app.putTaxData("fix_price", String.valueOf(app.fixPrice), "tax_data");
            app.putTaxData("price_for_gibrid", String.valueOf(app.priceForGibrid), "tax_data");
            app.putTaxData("m_minimalka_for_driver", String.valueOf(app.mMinimalkaForDriver), "tax_data");
            app.putTaxData("price_gibrid_for_driver", String.valueOf(app.priceGibridForDriver), "tax_data");
            app.putTaxData("price_km_for_driver", String.valueOf(app.priceKmForDriver), "tax_data");
            app.putTaxData("client_promo_percent", String.valueOf(app.clientPromoPercent), "tax_data");
            app.putTaxData("promo_limit", String.valueOf(app.promoLimit), "tax_data");
            app.putTaxData("fix_price2", String.valueOf(app.fixPrice2), "tax_data");
            app.putTaxData("radius_ot_tochki_B", String.valueOf(app.radiusOtTochkiB), "tax_data");
            app.putTaxData("slugba", String.valueOf(app.slugba), "tax_data");
            app.putTaxData("timeMin2", String.valueOf(app.timeMinimalkaProbka), "tax_data");
            app.putTaxData("neustoika", String.valueOf(app.neustoika), "tax_data");
            app.putTaxData("start_skidki", String.valueOf(app.startSkidki), "tax_data");
            app.putTaxData("razmer_skidki", String.valueOf(app.razmerSkidki), "tax_data");
            app.putTaxData("plus", String.valueOf(app.plus), "tax_data");
            app.putTaxData("option_fix", String.valueOf(app.optionFix), "tax_data");
            app.putTaxData("option_proc", String.valueOf(app.optionProc), "tax_data");
            app.putTaxData("bespl", String.valueOf(app.bespl), "tax_data");
            app.putTaxData("bonus", String.valueOf(app.bonus), "tax_data");
            // A null table is stored as "null", which getKmTablePrice treats as no table.
            app.putTaxData("json_km_table", String.valueOf(app.jsonKmTable), "tax_data");
            app.putTaxData("k_reg_order_price", String.valueOf(app.kRegOrderPrice), "tax_data");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Schedules the timePassed refresh every period ms on calcPriceTimer, which the caller must
     * have created fresh. A period of 0 or less schedules nothing.
     */
    public void startWrightPrice() {
        try {
            if (calcPriceTask != null) {
                calcPriceTask.cancel();
            }
            if (period > 0L) {
                calcPriceTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (timestart != 0L) {
                            long currentTimeMillis = System.currentTimeMillis();
                            timePassed = diffMillis(timestart, currentTimeMillis);
                            app.timePassed = timePassed;
                        }
                    }
                };
                calcPriceTimer.schedule(calcPriceTask, 0L, period);
            }
        } catch (ParseException e) {
            app.logError(e);
        }
    }

    /**
     * Posts to the taximeter screen's handler, because the dialog may only be changed on its
     * thread. It runs only while the prostoi dialog is showing, and resets its title and text
     * colours to the calculating state.
     */
    public final void showProstoiCalculating() {
        if (app.taxometrActivity != null && app.taxometrActivity.prostoiDialog != null
                && app.taxometrActivity.prostoiDialog.isShowing()) {
            app.taxometrActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = app.getStr(R.string.calculation_of_downtime);
                        app.taxometrActivity.prostoiDialog.setTitle(title);
                        TextView view = (TextView) app.taxometrActivity.prostoiDialog.findViewById(R.id.textSummProstoi);
                        ((TextView) app.taxometrActivity.prostoiDialog.findViewById(R.id.textSummItogo))
                                .setTextColor(-16777216);
                        view.setTextColor(-16777216);
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
        }
    }

    /**
     * Closes any open prostoi, counting it, before opening a new one with a new Timer, so two
     * prostoi tasks never run together.
     */
    public void startProstoi() {
        try {
            stopProstoi(true, app.getIntSetting("prostoi_t_free"));
            timestartProstoi = System.currentTimeMillis();
            prostoiTimer = new Timer();
            startProstoiTimer();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Writes the whole trip state as one JSON string under jsonTaxometr, with keys that
     * restoreState reads back; a key changed here must change there too. Writes taking over 1 s
     * are logged.
     */
    public void saveState() {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            JSONObject object = new JSONObject();
            object.put("rowIdTaxometr", rowId);
            object.put("distanceSumm", distanceSumm);
            object.put("timestart", timestart);
            object.put("lastpoint", lastPoint);
            object.put("tarifMinim", tarifMinim);
            object.put("tarifForKm", tarifForKm);
            object.put("tarifForHour", tarifForHour);
            object.put("tarifMinWait", tarifMinWait);
            object.put("podacha", podacha);
            object.put("predzakaz", predzakaz);
            object.put("skidka", skidka);
            object.put("timesumShift", app.timesumShift);
            object.put("timestartShift", timestartShift);
            object.put("startcalcprice", this.startcalcprice);
            object.put("priceS", app.priceS);
            object.put("priceT", app.priceT);
            object.put("curPrice", app.curPrice);
            object.put("told", told);
            object.put("minspeed", app.minspeed);
            object.put("intervalProbki", app.intervalProbki);
            object.put("vremyaOstanovki", vremyaOstanovki);
            object.put("saveDistSum", saveDistSum);
            object.put("mfree", app.mfree);
            object.put("timeMin", app.timeMin);
            object.put("skidka2", app.skidka2);
            object.put("timeUp", app.timeUp);
            // The order id is stored as text from getIdOrder and parsed back by getJsonInt.
            object.put("idorder", getIdOrder());
            object.put("vremyaVipriga", vremyaVipriga);
            object.put("minimalkuOtrabotali", minimalkuOtrabotali);
            object.put("timeSumm", timeSumm);
            object.put("limitSummProbki", app.limitSummProbki);
            object.put("timesumProstoi", app.timesumProstoi);
            object.put("timestartProstoi", timestartProstoi);
            object.put("timeSchitaemProbku", timeSchitaemProbku);
            object.put("timesumProstoiItog", timesumProstoiItog);
            object.put("timeT", timeT);
            object.put("price_za_podachu", app.priceZaPodachu);
            app.putTaxData("jsonTaxometr", object.toString(), "jsonTaxometr");
            long currentTimeMillis1 = System.currentTimeMillis();
            long duration = currentTimeMillis1 - currentTimeMillis;
            System.out.println("updateTaxometr()=false json time=" + String.valueOf(duration));
            if (duration > 1000L) {
                app.log("\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u0438 \u0432 json. "
                        + String.valueOf(duration) + " \u043c\u0441");
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //выполняется раз в секунду
    public class TaxometrTicker implements Runnable {

        /**
         * Called every second on the service's handler and reschedules itself as the last step.
         * Every fifth tick it checks the signal and price. It also either refreshes an idle
         * location or charges jam time when fixes stop, and it keeps other programs out of the
         * front during a trip.
         */
        @Override
        public void run() {
            try {
                //раз в 5 тиков проверяем спутники и сигнал
                if (tickCounter >= 5) {
                    // Runs every fifth tick; the first time about 6 s after start, because
                    // tickCounter starts at 0.
                    if (!startSystemGPS) {
                        startSystemGPS = startLocationUpdates();
                    }
                    checkSatellites();
                    checkGpsSignal();
                    if (app.taxometrActivity != null && startcalcprice == 1 && app.sessionKey.length() > 0) {
                        String priceText = String.valueOf(app.roundPrice(app.calculatePrice(true, false)));
                        // Trailing zeros are dropped, so "120.0" shows as "120".
                        if (priceText.endsWith(".00") || priceText.endsWith(".0")) {
                            priceText = priceText.replace(".00", "").replace(".0", "");
                        }
                        if (app.taxometrActivity != null && calcHelper == null) {
                            app.taxometrActivity.setPrice(priceText);
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    if (lastSosCheck == 0L) {
                        lastSosCheck = currentTimeMillis;
                    }
                    // With vibrate_when_sos_pressed on and sosCommand at stop_sos, the device
                    // vibrates for 300 ms once every 30 s.
                    if (currentTimeMillis - lastSosCheck >= 30000L) {
                        String sosCommand = app.getSetting("sosCommand");
                        if (app.getIntSetting("vibrate_when_sos_pressed") == 1 && sosCommand.equals("stop_sos")
                                && app.vibrator != null) {
                            app.vibrator.vibrate(300L);
                        }
                        lastSosCheck = currentTimeMillis;
                    }
                    tickCounter = 0;
                }
                tickCounter++;
                // The jam check without fixes runs only when takeTimeIfNoGps is 1, the meter runs
                // and there is a session. Otherwise, with refreshIdleLocation on and the meter
                // stopped, the last known location is passed to mylmGPS every 8 ticks.
                if (app.takeTimeIfNoGps != 1 || startcalcprice != 1 || app.sessionKey.length() <= 0) {
                    if (app.refreshIdleLocation == 1 && startcalcprice == 0) {
                        try {
                            if (loopcounter == 0 || loopcounter >= 8) {
                                Location location = app.getLastLocation();
                                if (location != null) {
                                    app.mylmGPS.onLocationChanged(location);
                                }
                                loopcounter = 0;
                            }
                            loopcounter++;
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                } else if (loopcounter != 0 && loopcounter < 8) {
                    // Between checks the counter only advances, so the jam check runs once every 8
                    // ticks.
                    loopcounter++;
                } else {
                    //считаем время в пробке, если координаты долго не приходят
                    try {
                        // Jam time is measured here when more than 10 s have passed since the last
                        // fix and the trip is older than timeMinimalkaProbka.
                        long currentTimeMillis = System.currentTimeMillis();
                        // Without a wall-clock fix, the gap is measured from the last known fix if
                        // it is newer than timestart, otherwise from timestart.
                        if (mLastLocationMillis2 == 0L) {
                            Location location = app.getLastLocation();
                            if (location.getTime() > timestart) {
                                mLastLocationMillis2 = location.getTime();
                            } else {
                                mLastLocationMillis2 = timestart;
                            }
                        }
                        if (currentTimeMillis - mLastLocationMillis2 > 10000L
                                && currentTimeMillis - timestart > app.timeMinimalkaProbka) {
                            // The gap is counted from the later of the last fix and the end of
                            // timeMinimalkaProbka. With timestart 0, 300 s minimum and the last
                            // fix at 400 s, now 420 s gives 20000 ms; with the last fix at 200 s,
                            // now 320 s gives 320000 - 300000 = 20000 ms. The value replaces the
                            // previous one and is taken by the next updatePrice.
                            if (timestart + app.timeMinimalkaProbka - mLastLocationMillis2 < 0L) {
                                app.tempTimeProbki = currentTimeMillis - mLastLocationMillis2;
                            } else {
                                app.tempTimeProbki = currentTimeMillis - (timestart + app.timeMinimalkaProbka);
                            }
                            try {
                                Location location = app.getLastLocation();
                                if (location != null) {
                                    double latitude = location.getLatitude();
                                    String coords = String.valueOf(location.getLongitude()) + ","
                                            + String.valueOf(latitude);
                                    String priceT = String.valueOf(Math.round(app.priceT));
                                    // The line is sent only with a known location; without one it
                                    // is only logged, with 0,0 as coordinates.
                                    String line = "00;(" + coords + ");0;0;" + getIdOrder() + ";"
                                            + String.valueOf(app.calculatePrice(false, false)) + ";" + priceT + ";"
                                            + Math.round(app.distanceSumm) + ";" + Math.round(app.priceS) + ";"
                                            + Math.round(app.priceProstoi) + ";" + app.mylmGPS.buildLogEntry(location, -1.0);
                                    app.sendCommand(line);
                                } else {
                                    String coords = String.valueOf(0) + "," + String.valueOf(0);
                                    String priceT = String.valueOf(Math.round(app.priceT));
                                    String line = "00;(" + coords + ");0;0;" + getIdOrder() + ";"
                                            + String.valueOf(app.calculatePrice(false, false)) + ";" + priceT + ";"
                                            + Math.round(app.distanceSumm) + ";" + Math.round(app.priceS) + ";"
                                            + Math.round(app.priceProstoi) + ";" + app.mylmGPS.buildLogEntry(location, -1.0);
                                    app.log(line);
                                }
                            } catch (Exception e) {
                                app.logError(e);
                            }
                            // Saved so a restart keeps the gap and the pending jam time.
                            app.putTaxData("mLastLocationMillis2", String.valueOf(mLastLocationMillis2), "tax_data");
                            app.putTaxData("mLastLocationMillis", String.valueOf(mLastLocationMillis), "tax_data");
                            app.putTaxData("tempTimeProbki", String.valueOf(app.tempTimeProbki), "tax_data");
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    // Restarts the cycle at 1, so the next check comes 8 ticks later.
                    loopcounter = 0;
                    loopcounter++;
                }
                //блокировка сторонних программ во время поездки
                if (startcalcprice == 1 && app.blockPrograms == 1 && app.sessionKey.length() > 0 && !app.debugMode) {
                    // Applies only while the meter runs with blockPrograms at 1, a session and
                    // debugMode off.
                    try {
                        String packageName = app.getForegroundPackage();
                        // This app's own package is never blocked.
                        if (!packageName.equals(getPackageName())) {
                            int blocked = 1;
                            // A foreground package stays if its name contains any allowed entry.
                            // With no list, every other non-empty package brings the main screen
                            // back.
                            for (int i = 0; allowedPrograms != null && i < allowedPrograms.size(); i++) {
                                if (packageName.contains(allowedPrograms.get(i))) {
                                    blocked = 0;
                                }
                            }
                            if (blocked != 0 && !packageName.equals("")) {
                                app.openActivity(SidemenuSampleActivity.class);
                                app.log("\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d \u043f\u0430\u043a\u0435\u0442:"
                                        + packageName);
                            }
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
                // Rescheduled only when the steps above do not throw to the outer catch.
                handler.postDelayed(this, 1000L);
            } catch (Exception e) {
                app.logError(e);
            }
        }
    }

    /** The order's fixed price, 0 while the trip is metered. */
    public double getStaticCost() {
        return app.fixPrice;
    }
}
