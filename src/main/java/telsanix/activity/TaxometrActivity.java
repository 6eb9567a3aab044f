/*
 * Shows a running fare breakdown for the meter and offers controls to start, pause and stop the
 * calculation, with nearly all figures read from the shared application object and its
 * additionService. onResume cancels any running schedule through d() and starts a new one through
 * a(), and onPause cancels it through d(). The paused flag makes a tick that is already queued on
 * the main thread return without drawing. Timer ticks and the public entry points
 * showProstoiDialog, setPrice and onLocation post their view work to handler, so it runs on the
 * main thread. The options menu is rebuilt each time it opens from startcalcprice and
 * screenButtons, and its items act through app and app.additionService.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import sidemenu.SidemenuSampleActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Taxi meter screen. A repeating timer refreshes the fields every updateIntervalMs: c() reads the
 * fare from app.additionService.calcHelper when that is set, and b() reads the same figures from fields on app
 * otherwise.
 */
public class TaxometrActivity extends Activity {
    /**
     * Filled in b() from app.timePassed and in c() from calcHelper.shiftTimeSum, both divided by
     * 60000, so for example 180000 shows as 3.
     */
    public TextView tripMinutesText;

    /**
     * Period between timer ticks in milliseconds. When it is zero or below, a() only logs and
     * schedules nothing. With 5000, the first tick runs at once and the fields refresh every five
     * seconds after that.
     */
    public long updateIntervalMs = 5000;

    /**
     * Shows whole minutes from the waiting seconds, plus the shift amount divided by the
     * per-minute rate when that amount is above zero.
     */
    public TextView travelMinutesText;
    public TextView basePriceText;
    public TextView costPerDistanceText;
    public TextView pricePerHourText;
    public TextView pricePerMinuteText;
    public TextView pricePerKmText;
    /**
     * Shows either the distance sum through app.round with 1, or that sum times 3.28 rounded to a
     * whole number when useFeet is not 0.
     */
    public TextView distanceValueText;
    /**
     * Shows sumDoSkidki, which is made of four parts: the price sum, the waiting charge, the shift
     * amount and the hourly part.
     */
    public TextView totalPriceText;
    /**
     * Written both by each timer tick and by setPrice, so it shows whichever of them ran last.
     */
    public TextView priceText;
    public TextView compensationText;
    /**
     * Visible only while all three promo values on app are nonzero. Both b() and c() re-check this
     * on every tick.
     */
    public RelativeLayout compensationLayout;
    public TextView taxText;
    public TextView zoneAText;
    public TextView zoneBText;
    public TextView probkaSumText;
    public TextView shiftSumText;
    public TextView stopSumText;
    public TextView waitTimeText;
    public TextView extraCountText;
    public TextView extraAmountText;
    public TextView stopTimeText;
    public TextView driveTimeText;
    public TextView probkaTimeText;
    public TextView shiftTimeText;
    public TextView idleTimeText;
    public TextView speedText;
    public TextView probkaCountText;
    public TextView shiftCountText;
    public TextView urgencySumText;
    public TextView smsSumText;
    public TextView stabilityText;
    public TextView costTimeText;
    public TextView unitsTimeText;
    public TextView payTimeText;
    public TextView travelSecText;
    public TextView countProbkaTimeText;
    public TextView speedLabelText;
    public TextView dtText;
    public TextView dsText;
    public TextView s1Text;
    public TextView s2Text;

    /**
     * Hidden when showDistance is 0 and debugMode is off, and visible otherwise. Both b() and c()
     * re-evaluate this on every tick.
     */
    public RelativeLayout distanceLayout;
    public TextView stopTimeTotalText;
    public TextView shiftMinutesText;
    public TextView probkaPercentText;
    public TextView shiftPercentText;
    /**
     * Hidden when app.hideTaxometerTab is 1 and debugMode is off, and shown in every other case.
     */
    public LinearLayout tariffLayout;
    /**
     * This class only ever hides this layout, in both b() and c(). Nothing here sets it back to
     * visible.
     */
    public RelativeLayout taxLayout;
    public TextView priceZonesText;

    /**
     * Each id serves as both group id and item id in a(Menu) and is matched in
     * onOptionsItemSelected. Any other id is passed on to app.handleMenuItem.
     */
    private static final int MENU_NEXT = 101;
    private static final int MENU_START_CALCULATION = 103;
    private static final int MENU_STOP_CALCULATION = 104;

    /**
     * a() replaces this with a fresh Timer on each resume, because d() cancels it and a cancelled
     * java.util.Timer cannot schedule further tasks.
     */
    public Timer timer;
    /**
     * Stays null until a() runs for the first time. d() uses a non-null value as its sign that
     * there is a schedule to cancel.
     */
    public TimerTask timerTask;
    /**
     * Built while the activity is being constructed, on the main thread, so runnables posted here
     * from the timer thread or from other callers run where views may be changed.
     */
    public Handler handler = new Handler();
    /**
     * Set in onPause and cleared in onResume. b() and c() check it first so that a queued tick
     * does nothing after the screen has paused.
     */
    public boolean paused = false;

    /**
     * Both settings are read once in onCreate, so a change takes effect only when the activity is
     * created again.
     */
    public int showDistance, showPriceOnOneTab;
    public TextView penaltyLabel;
    public TextView kmLabel;
    public TextView hourLabel;
    public TextView waitMinLabel;
    public TextView minCostLabel;
    public TextView carFeeLabel;
    public TextView preorderLabel;
    public TextView stopTimeLabelText;
    public TextView shiftTimeLabelText;

    /**
     * a(boolean) sets its visibility from showPriceOnOneTab and startcalcprice.
     */
    public Button startButton;

    /**
     * Assigned first in onCreate. b(), c(), the menu, the dialog and the click handlers all read
     * and act through it.
     */
    public OsmandApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxometr);

        // All setup sits in one try block. An exception stops the rest of setup and is logged, and
        // any views that were not yet bound stay null.
        try {
            app = (OsmandApplication) getApplication();
            // Puts this instance on app, so code holding app can reach setPrice, onLocation and
            // showProstoiDialog.
            app.taxometrActivity = this;

            startButton = findViewById(R.id.start_taxometr);

            tariffLayout = findViewById(R.id.LinearLayoutTarif);
            distanceLayout = findViewById(R.id.rasstVPuti);

            travelMinutesText = findViewById(R.id.textView1);
            tripMinutesText = findViewById(R.id.textView2);
            costPerDistanceText = findViewById(R.id.textView3);
            distanceValueText = findViewById(R.id.textView10);

            totalPriceText = findViewById(R.id.textView9);
            priceText = findViewById(R.id.textView11);
            compensationText = findViewById(R.id.textViewKompensacia);
            compensationLayout = findViewById(R.id.RelativeLayoutKompensacia);
            taxText = findViewById(R.id.textViewTax);

            basePriceText = findViewById(R.id.textView5);
            pricePerHourText = findViewById(R.id.textView6);
            pricePerMinuteText = findViewById(R.id.textView7);
            pricePerKmText = findViewById(R.id.textView8);

            zoneAText = findViewById(R.id.textView12);
            zoneBText = findViewById(R.id.textView13);

            probkaPercentText = findViewById(R.id.textView14);
            shiftPercentText = findViewById(R.id.textView18);
            probkaSumText = findViewById(R.id.summProbki);
            shiftSumText = findViewById(R.id.summShift);

            stopSumText = findViewById(R.id.summProstoi);
            stopTimeTotalText = findViewById(R.id.timeProstoi);
            shiftMinutesText = findViewById(R.id.timeShift);

            waitTimeText = findViewById(R.id.textView15);
            extraCountText = findViewById(R.id.textView16);
            extraAmountText = findViewById(R.id.textView17);

            stopTimeText = findViewById(R.id.textView19);
            driveTimeText = findViewById(R.id.textView22);
            probkaTimeText = findViewById(R.id.textView20);
            shiftTimeText = findViewById(R.id.textView21);
            idleTimeText = findViewById(R.id.textView23);

            speedText = findViewById(R.id.textView24);
            probkaCountText = findViewById(R.id.textView25);
            shiftCountText = findViewById(R.id.textView26);
            urgencySumText = findViewById(R.id.summaSrochnost);
            smsSumText = findViewById(R.id.summaSMS);
            stabilityText = findViewById(R.id.neustoika);

            stopTimeLabelText = findViewById(R.id.tvtimeProstoi);
            shiftTimeLabelText = findViewById(R.id.tvtimeShift);

            costTimeText = findViewById(R.id.timeSkolkoStoim);
            unitsTimeText = findViewById(R.id.timeSkolkoEdim);
            payTimeText = findViewById(R.id.timeVipriga);
            travelSecText = findViewById(R.id.timeInWaySec);
            countProbkaTimeText = findViewById(R.id.timeSchitaemProbku);
            speedLabelText = findViewById(R.id.V);
            dtText = findViewById(R.id.dt);
            dsText = findViewById(R.id.ds);
            s1Text = findViewById(R.id.S1);
            s2Text = findViewById(R.id.S2);

            taxLayout = findViewById(R.id.RelativeLayoutTax);
            priceZonesText = findViewById(R.id.priceZones);

            app.getStr(R.string.the_cost_of_the_trip);
            String penalty = app.getStr(R.string.penalty_to_the_client);
            String forKm = app.getStr(R.string.for_km);
            String inAHour = app.getStr(R.string.in_a_hour);
            String waitingMinute = app.getStr(R.string.for_minute_waiting);
            String minimalCoast = app.getStr(R.string.minimal_coast);
            String forFeelingACar = app.getStr(R.string.for_filing_a_car);
            String forPredv = app.getStr(R.string.for_predv);

            // Each label gets its resource text with app.currency in parentheses; the pattern is
            // noted at the first label below.
            penaltyLabel = findViewById(R.id.LableShtrafSKlienta);
            // Each tariff label gets app.currency appended in parentheses, e.g. label "X" and currency "Y"
            // give "X (Y)".
            penaltyLabel.setText(penalty + " (" + app.currency + ")");
            kmLabel = findViewById(R.id.LabelZaKm);
            kmLabel.setText(forKm + " (" + app.currency + ")");
            hourLabel = findViewById(R.id.LabelZaChas);
            hourLabel.setText(inAHour + " (" + app.currency + ")");
            waitMinLabel = findViewById(R.id.LabelZaMinOjidan);
            waitMinLabel.setText(waitingMinute + " (" + app.currency + ")");
            minCostLabel = findViewById(R.id.LabelZaMinStoimost);
            minCostLabel.setText(minimalCoast + " (" + app.currency + ")");
            carFeeLabel = findViewById(R.id.LabelZaPodachu);
            carFeeLabel.setText(forFeelingACar + " (" + app.currency + ")");
            preorderLabel = findViewById(R.id.LabelZaPredv);
            preorderLabel.setText(forPredv + " (" + app.currency + ")");

            LinearLayout linearLayout = findViewById(R.id.LinearLayoutTaxometr);

            // A long press anywhere on this layout can trigger the SOS menu action, depending on
            // the checks inside.
            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press. It stays false, and the press passes
                    // on, when the setting is not 1, the app is not connected, or app.menu is
                    // null.
                    boolean res = false;
                    if (app.getIntSetting("allow_long_press_sos") == 1) {
                        if (app.isConnected() && app.menu != null) {
                            // The SOS action runs by looking up the MENU_SOS item in app.menu and
                            // handing it to app.handleMenuItem.
                            app.handleMenuItem(app.menu.findItem(SidemenuSampleActivity.MENU_SOS));
                            res = true;
                        }
                    }
                    return res;
                }
            });

            showDistance = app.getIntSetting("pokazivat_voditelu_rasstoyanie_v_puti");
            // This Timer stays unused until a(). The first d() call skips cancelling it because
            // timerTask is still null, and a() then replaces it.
            timer = new Timer();
            showPriceOnOneTab = app.getIntSetting("show_taxometr_price_on_one_tab");

        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the app field is not set yet. The application is reached
        // through newBase.getApplicationContext() instead, and the cast throws if it is not an
        // OsmandApplication.
        super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
    }

    /**
     * Refreshes every field from values on app and app.additionService. The timer calls this on
     * the main thread when startcalcprice is 1 and calcHelper is null. Any exception stops the
     * rest of the refresh and is passed to app.logError.
     */
    public void b() {
        try {
            // The check is needed because a tick posted just before onPause can still run after
            // it.
            if (paused) {
                return;
            }

            // Compensation appears only when promoDiscount, clientPromoPercent and promoLimit are all nonzero.
            if (app.promoDiscount != 0 && app.clientPromoPercent != 0 && app.promoLimit != 0) {
                compensationText.setText(String.valueOf(app.roundPrice(app.promoDiscount)));
                compensationLayout.setVisibility(View.VISIBLE);
            } else {
                compensationLayout.setVisibility(View.GONE);
            }

            // Passes the result of app.calculatePrice(true, false) through app.roundPrice.
            // setPrice may overwrite this text between ticks.
            String prW = String.valueOf(app.roundPrice(app.calculatePrice(true, false)));
            priceText.setText(prW);

            basePriceText.setText(String.valueOf(app.roundPrice(app.tarifMinim)));
            pricePerHourText.setText(String.valueOf(app.tarifForHour));
            pricePerMinuteText.setText(String.valueOf(app.tarifMinWait));
            pricePerKmText.setText(String.valueOf(app.tarifForKm));

            // Shows podacha and predzakaz exactly as held, without rounding.
            zoneAText.setText(String.valueOf(app.podacha));
            zoneBText.setText(String.valueOf(app.predzakaz));

            // When useFeet is above 0, distanceSumm is multiplied by 3.28 and rounded, so 1000
            // shows as 3280. Otherwise the value goes through app.round with 1 and taxLayout is
            // hidden.
            if (app.useFeet > 0) {
                distanceValueText.setText(String.valueOf(Math.round(app.distanceSumm * 3.28)));
            } else {
                double rst = app.round(app.distanceSumm, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            }

            // This check runs after the one above, so its text is what remains. For a negative
            // useFeet, the block above hides taxLayout and this else branch then writes the 3.28
            // value.
            if (app.useFeet == 0) {
                double rst = app.round(app.distanceSumm, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            } else {
                distanceValueText.setText(String.valueOf(Math.round(app.distanceSumm * 3.28)));
            }

            // Waiting time: timesumProstoi is in milliseconds and becomes seconds. With subtractFreeIdle == 1 the free
            // allowance prostoiFreeSec (seconds) is subtracted first. For example, timesumProstoi = 300000 gives 300 s;
            // with prostoiFreeSec = 120 and subtractFreeIdle == 1 that leaves 180 s.
            double currentProstoi = app.timesumProstoi;
            currentProstoi = currentProstoi / 1000.0;
            if (app.subtractFreeIdle == 1) {
                currentProstoi = currentProstoi - app.prostoiFreeSec;
            }

            // Stays 0 while the free allowance is not passed, so stopSumText then shows 0.
            double timeProstoiSumm = 0;

            // Waiting is charged only once the seconds reach prostoiFreeSec (or, once subtracted, pass 0), at tarifMinWait per
            // minute. For example, 180 s at tarifMinWait = 10 gives 10 * 3 = 30. Below that point the charge stays 0.
            if (app.subtractFreeIdle == 1 ? currentProstoi > 0 : currentProstoi >= app.prostoiFreeSec) {
                timeProstoiSumm = app.tarifMinWait * (currentProstoi / 60.0);
            }

            // For example, 1800000 is 0.5 after dividing by 3600000.0, and at tarifForHour = 200
            // the hourly part klientSumma comes to 100.
            long klientPDuremVPuti = app.additionService.timeT;
            // миллисекунды -> часы
            double klientPDuremVPuti_perevod = klientPDuremVPuti / 3600000.0;

            double klientSumma = app.tarifForHour * klientPDuremVPuti_perevod;

            // The total before discount adds priceS, the waiting charge, the shift amount priceShiftPredz and the
            // hourly part.
            double sumDoSkidki = app.priceS + timeProstoiSumm + app.priceShiftPredz + klientSumma;
            // With priceS = 100, a waiting charge of 30, priceShiftPredz = 50 and an hourly part
            // of 100, sumDoSkidki is 280. That sum then passes through app.round with 1.
            double s1 = app.round(sumDoSkidki, 1);
            totalPriceText.setText(String.valueOf(s1));
            shiftSumText.setText(String.valueOf(Math.round(app.priceShiftPredz)));

            // This branch sets both the debug-only shiftMinutesText and travelMinutesText. With no
            // positive shift amount, both use the waiting time alone.
            if (app.priceShiftPredz > 0) {
                if (app.debugMode) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    // Converts the shift amount into minutes at the per-minute rate. For example,
                    // priceShiftPredz = 50 and tarifMinWait = 10 give 50 / (10/60) = 300. If tarifMinWait is 0 the quotient is
                    // Infinity and Math.round returns Long.MAX_VALUE.
                    double SkolkobylostoImnutpuSdvigavMin = (app.priceShiftPredz / (app.tarifMinWait / 60.0));
                    shiftMinutesText.setText(String.valueOf(Math.round(SkolkobylostoImnutpuSdvigavMin)));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                // Travel minutes are waiting seconds / 60 plus priceShiftPredz / tarifMinWait. For example, 180 s and priceShiftPredz
                // = 50 at tarifMinWait = 10 give 3 + 5 = 8.
                double vremyaVPuti_perevod = (currentProstoi / 60.0) + (app.priceShiftPredz / app.tarifMinWait);
                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            } else {
                // In debugMode a zero shift amount shows as 0 rather than hiding the field.
                if (app.debugMode) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    shiftMinutesText.setText(String.valueOf(0));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                double vremyaVPuti_perevod = (currentProstoi / 60.0);

                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            }

            double rstPut = app.distanceSumm;
            // distanceSumm is divided by 1000 before it is passed on. For example, 12345 becomes 12.345, and
            // that value is rounded to 2 decimals.
            rstPut = rstPut / 1000.0;
            rstPut = app.round(rstPut, 2);
            costPerDistanceText.setText(String.valueOf(app.round(rstPut, 2)));

            // priceZones is read from app here and also in c().
            double priceZones = app.priceZones;
            priceZones = app.round(priceZones, 2);

            priceZonesText.setText(String.valueOf(priceZones));

            tripMinutesText.setText(String.valueOf(app.timePassed / 60000));

            // timesumShift is divided by 1000.0 and passed to app.round with 1, so 4500 becomes
            // 4.5 before rounding.
            waitTimeText.setText(String.valueOf(app.round((app.timesumShift / 1000.0), 1)));

            // extraCountText shows zonePatch.length(), and extraAmountText shows pricePN rounded
            // to a whole number.
            extraCountText.setText(String.valueOf(app.zonePatch.length()));
            extraAmountText.setText(String.valueOf(Math.round(app.pricePN)));

            // This visibility check has its own try block, so a failure here is logged while the
            // rest of the refresh still runs.
            try {
                if (showDistance == 0 && !app.debugMode) {
                    distanceLayout.setVisibility(View.GONE);
                } else {
                    distanceLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                app.logError(e);
            }

            if (app.hideTaxometerTab == 1 && !app.debugMode) {
                tariffLayout.setVisibility(View.GONE);
            } else {
                tariffLayout.setVisibility(View.VISIBLE);
            }

            // debugMode switches all diagnostic fields together. Only the first group below also
            // receives new text; the labels and the fields from costTimeText to s2Text only change
            // visibility.
            if (app.debugMode) {
                probkaCountText.setVisibility(View.VISIBLE);
                shiftCountText.setVisibility(View.VISIBLE);

                probkaPercentText.setVisibility(View.VISIBLE);
                shiftPercentText.setVisibility(View.VISIBLE);

                speedText.setVisibility(View.VISIBLE);

                stopTimeText.setVisibility(View.VISIBLE);
                driveTimeText.setVisibility(View.VISIBLE);
                probkaTimeText.setVisibility(View.VISIBLE);
                shiftTimeText.setVisibility(View.VISIBLE);
                idleTimeText.setVisibility(View.VISIBLE);
                stopTimeTotalText.setVisibility(View.VISIBLE);

                stopTimeLabelText.setVisibility(View.VISIBLE);
                shiftTimeLabelText.setVisibility(View.VISIBLE);

                costTimeText.setVisibility(View.VISIBLE);
                unitsTimeText.setVisibility(View.VISIBLE);
                payTimeText.setVisibility(View.VISIBLE);
                travelSecText.setVisibility(View.VISIBLE);
                countProbkaTimeText.setVisibility(View.VISIBLE);
                speedLabelText.setVisibility(View.VISIBLE);
                dtText.setVisibility(View.VISIBLE);
                dsText.setVisibility(View.VISIBLE);
                s1Text.setVisibility(View.VISIBLE);
                s2Text.setVisibility(View.VISIBLE);

                // Even in b(), these counters come from additionService, because gpscount and
                // gpsLostPeriods are not held on app.
                probkaCountText.setText(String.valueOf(app.additionService.gpscount));
                shiftCountText.setText(String.valueOf(app.additionService.gpsLostPeriods));

                probkaPercentText.setText(String.valueOf(app.skidka) + "%");
                shiftPercentText.setText(String.valueOf(app.skidka2) + "%");

                // app.speed is multiplied by 3.6 and rounded, so 10 shows as 36. Outside
                // debugMode, only onLocation writes this field, and the field stays hidden.
                speedText.setText(String.valueOf(Math.round(app.speed * 3.6)));

                stopTimeText.setText(String.valueOf(Math.round(app.timeStopped / 1000L)));
                driveTimeText.setText(String.valueOf(Math.round(app.timeMoving / 1000L)));
                probkaTimeText.setText(String.valueOf(Math.round(app.timeJam / 1000L)));
                // timeAfterMove is divided by 1000.0 before rounding, so it rounds to the nearest
                // whole number; for example, 2600 shows as 3.
                shiftTimeText.setText(String.valueOf(Math.round(app.timeAfterMove / 1000.0)));
                idleTimeText.setText(String.valueOf(Math.round(app.timeSinceLastPoint / 1000L)));
                stopTimeTotalText.setText(String.valueOf(app.timesumProstoi / 1000));
            } else {
                probkaCountText.setVisibility(View.GONE);
                shiftCountText.setVisibility(View.GONE);

                probkaPercentText.setVisibility(View.GONE);
                shiftPercentText.setVisibility(View.GONE);

                speedText.setVisibility(View.GONE);

                stopTimeText.setVisibility(View.GONE);
                driveTimeText.setVisibility(View.GONE);
                probkaTimeText.setVisibility(View.GONE);
                shiftTimeText.setVisibility(View.GONE);
                idleTimeText.setVisibility(View.GONE);
                stopTimeTotalText.setVisibility(View.GONE);

                stopTimeLabelText.setVisibility(View.GONE);
                shiftTimeLabelText.setVisibility(View.GONE);

                costTimeText.setVisibility(View.GONE);
                unitsTimeText.setVisibility(View.GONE);
                payTimeText.setVisibility(View.GONE);
                travelSecText.setVisibility(View.GONE);
                countProbkaTimeText.setVisibility(View.GONE);
                speedLabelText.setVisibility(View.GONE);
                dtText.setVisibility(View.GONE);
                dsText.setVisibility(View.GONE);
                s1Text.setVisibility(View.GONE);
                s2Text.setVisibility(View.GONE);
            }

            // probkaSumText shows priceS, the same value that opens sumDoSkidki. stopSumText shows
            // the waiting charge computed above.
            probkaSumText.setText(String.valueOf(Math.round(app.priceS)));
            stopSumText.setText(String.valueOf(Math.round(timeProstoiSumm)));

            // priceNakrutka is rounded to a whole number, while zaSms and neustoika go through
            // app.round with 1.
            urgencySumText.setText(String.valueOf(Math.round(app.priceNakrutka)));
            smsSumText.setText(String.valueOf(app.round(app.zaSms, 1)));

            stabilityText.setText(String.valueOf(app.round(app.neustoika, 1)));
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Same layout as b(), but the fare figures come from app.additionService.calcHelper. Waiting allowance, timesumProstoi, subtractFreeIdle, priceZones
     * and the debug counters are still read from app. It returns early when calcHelper is null.
     */
    public void c() {
        try {
            if (paused) {
                return;
            }

            // Guards against calcHelper being cleared between the timer choosing c() and this call
            // running.
            if (app.additionService.calcHelper == null) {
                return;
            }

            // The promo values are still read from app here, not from calcHelper, so the
            // compensation row behaves exactly as in b().
            if (app.promoDiscount != 0 && app.clientPromoPercent != 0 && app.promoLimit != 0) {
                compensationText.setText(String.valueOf(app.roundPrice(app.promoDiscount)));
                compensationLayout.setVisibility(View.VISIBLE);
            } else {
                compensationLayout.setVisibility(View.GONE);
            }

            // calcHelper.calcPrice(true, false) takes the place of app.calculatePrice(true,
            // false), and app.roundPrice still formats the result.
            String prW = String.valueOf(app.roundPrice(app.additionService.calcHelper.calcPrice(true, false)));
            priceText.setText(prW);

            basePriceText.setText(String.valueOf(app.roundPrice(app.additionService.calcHelper.minimalTarif)));
            pricePerHourText.setText(String.valueOf(app.additionService.calcHelper.tarifPerHour));
            pricePerMinuteText.setText(String.valueOf(app.additionService.calcHelper.tarifMinWait));
            pricePerKmText.setText(String.valueOf(app.additionService.calcHelper.tarifPerKm));

            zoneAText.setText(String.valueOf(app.additionService.calcHelper.pickupFee));
            zoneBText.setText(String.valueOf(app.additionService.calcHelper.preorderFee));

            // Same unit handling as in b(), applied to calcHelper.distanceSum. The second check
            // below again decides the final text.
            if (app.useFeet > 0) {
                distanceValueText.setText(String.valueOf(Math.round(app.additionService.calcHelper.distanceSum * 3.28)));
            } else {
                double rst = app.round(app.additionService.calcHelper.distanceSum, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            }

            if (app.useFeet == 0) {
                double rst = app.round(app.additionService.calcHelper.distanceSum, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            } else {
                distanceValueText.setText(String.valueOf(Math.round(app.additionService.calcHelper.distanceSum * 3.28)));
            }

            // Waiting time still comes from app.timesumProstoi, app.subtractFreeIdle and
            // app.prostoiFreeSec. Only the per-minute rate applied below comes from calcHelper.
            double currentProstoi = app.timesumProstoi;
            currentProstoi = currentProstoi / 1000.0;
            if (app.subtractFreeIdle == 1) {
                currentProstoi = currentProstoi - app.prostoiFreeSec;
            }

            double timeProstoiSumm = 0;

            // Charged at calcHelper.tarifMinWait per minute once the waiting seconds reach app.prostoiFreeSec (or, once
            // subtracted, pass 0).
            if (app.subtractFreeIdle == 1 ? currentProstoi > 0 : currentProstoi >= app.prostoiFreeSec) {
                timeProstoiSumm = app.additionService.calcHelper.tarifMinWait * (currentProstoi / 60.0);
            }

            // timeCharged takes the place of timeT from b(). It is divided by 3600000.0 and priced
            // at calcHelper.tarifPerHour.
            long klientPDuremVPuti = app.additionService.calcHelper.timeCharged;
            // миллисекунды -> часы
            double klientPDuremVPuti_perevod = klientPDuremVPuti / 3600000.0;

            double klientSumma = app.additionService.calcHelper.tarifPerHour * klientPDuremVPuti_perevod;

            // Same four-part sum as in b(), with priceSum and preorderShiftPrice in the places of
            // priceS and priceShiftPredz.
            double sumDoSkidki = app.additionService.calcHelper.priceSum + timeProstoiSumm + app.additionService.calcHelper.preorderShiftPrice + klientSumma;
            double s1 = app.round(sumDoSkidki, 1);
            totalPriceText.setText(String.valueOf(s1));
            shiftSumText.setText(String.valueOf(Math.round(app.additionService.calcHelper.preorderShiftPrice)));

            // Same branch as in b(), keyed on preorderShiftPrice. The travel minutes add
            // preorderShiftPrice divided by calcHelper.tarifMinWait to the waiting minutes.
            if (app.additionService.calcHelper.preorderShiftPrice > 0) {
                if (app.debugMode) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    // Same conversion as in b(), using calcHelper.tarifMinWait as the per-minute rate. A zero rate
                    // gives Infinity.
                    double SkolkobylostoImnutpuSdvigavMin = (app.additionService.calcHelper.preorderShiftPrice / (app.additionService.calcHelper.tarifMinWait / 60.0));
                    shiftMinutesText.setText(String.valueOf(Math.round(SkolkobylostoImnutpuSdvigavMin)));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                double vremyaVPuti_perevod = (currentProstoi / 60.0) + (app.additionService.calcHelper.preorderShiftPrice / app.additionService.calcHelper.tarifMinWait);
                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            } else {
                if (app.debugMode) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    shiftMinutesText.setText(String.valueOf(0));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                double vremyaVPuti_perevod = (currentProstoi / 60.0);

                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            }

            // Same scaling as in b(): calcHelper.distanceSum is divided by 1000.0, so 12345
            // becomes 12.345 before app.round with 2.
            double rstPut = app.additionService.calcHelper.distanceSum;
            rstPut = rstPut / 1000.0;
            rstPut = app.round(rstPut, 2);
            costPerDistanceText.setText(String.valueOf(app.round(rstPut, 2)));

            double priceZones = app.priceZones;
            priceZones = app.round(priceZones, 2);

            priceZonesText.setText(String.valueOf(priceZones));

            // Trip minutes come from calcHelper.shiftTimeSum and wait seconds from
            // calcHelper.shiftElapsed, where b() uses app.timePassed and app.timesumShift.
            tripMinutesText.setText(String.valueOf(app.additionService.calcHelper.shiftTimeSum / 60000));

            waitTimeText.setText(String.valueOf(app.round((app.additionService.calcHelper.shiftElapsed / 1000.0), 1)));

            // zonePatchArray and pricePN from calcHelper take the places of app.zonePatch and
            // app.pricePN.
            extraCountText.setText(String.valueOf(app.additionService.calcHelper.zonePatchArray.length()));
            extraAmountText.setText(String.valueOf(Math.round(app.additionService.calcHelper.pricePN)));

            try {
                if (showDistance == 0 && !app.debugMode) {
                    distanceLayout.setVisibility(View.GONE);
                } else {
                    distanceLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                app.logError(e);
            }

            if (app.hideTaxometerTab == 1 && !app.debugMode) {
                tariffLayout.setVisibility(View.GONE);
            } else {
                tariffLayout.setVisibility(View.VISIBLE);
            }

            // This diagnostic block matches the one in b() exactly. It still reads app and
            // additionService, not calcHelper.
            if (app.debugMode) {
                probkaCountText.setVisibility(View.VISIBLE);
                shiftCountText.setVisibility(View.VISIBLE);

                probkaPercentText.setVisibility(View.VISIBLE);
                shiftPercentText.setVisibility(View.VISIBLE);

                speedText.setVisibility(View.VISIBLE);

                stopTimeText.setVisibility(View.VISIBLE);
                driveTimeText.setVisibility(View.VISIBLE);
                probkaTimeText.setVisibility(View.VISIBLE);
                shiftTimeText.setVisibility(View.VISIBLE);
                idleTimeText.setVisibility(View.VISIBLE);
                stopTimeTotalText.setVisibility(View.VISIBLE);

                stopTimeLabelText.setVisibility(View.VISIBLE);
                shiftTimeLabelText.setVisibility(View.VISIBLE);

                costTimeText.setVisibility(View.VISIBLE);
                unitsTimeText.setVisibility(View.VISIBLE);
                payTimeText.setVisibility(View.VISIBLE);
                travelSecText.setVisibility(View.VISIBLE);
                countProbkaTimeText.setVisibility(View.VISIBLE);
                speedLabelText.setVisibility(View.VISIBLE);
                dtText.setVisibility(View.VISIBLE);
                dsText.setVisibility(View.VISIBLE);
                s1Text.setVisibility(View.VISIBLE);
                s2Text.setVisibility(View.VISIBLE);

                probkaCountText.setText(String.valueOf(app.additionService.gpscount));
                shiftCountText.setText(String.valueOf(app.additionService.gpsLostPeriods));

                probkaPercentText.setText(String.valueOf(app.skidka) + "%");
                shiftPercentText.setText(String.valueOf(app.skidka2) + "%");

                speedText.setText(String.valueOf(Math.round(app.speed * 3.6)));

                stopTimeText.setText(String.valueOf(Math.round(app.timeStopped / 1000L)));
                driveTimeText.setText(String.valueOf(Math.round(app.timeMoving / 1000L)));
                probkaTimeText.setText(String.valueOf(Math.round(app.timeJam / 1000L)));
                shiftTimeText.setText(String.valueOf(Math.round(app.timeAfterMove / 1000.0)));
                idleTimeText.setText(String.valueOf(Math.round(app.timeSinceLastPoint / 1000L)));
                stopTimeTotalText.setText(String.valueOf(app.timesumProstoi / 1000));
            } else {
                probkaCountText.setVisibility(View.GONE);
                shiftCountText.setVisibility(View.GONE);

                probkaPercentText.setVisibility(View.GONE);
                shiftPercentText.setVisibility(View.GONE);

                speedText.setVisibility(View.GONE);

                stopTimeText.setVisibility(View.GONE);
                driveTimeText.setVisibility(View.GONE);
                probkaTimeText.setVisibility(View.GONE);
                shiftTimeText.setVisibility(View.GONE);
                idleTimeText.setVisibility(View.GONE);
                stopTimeTotalText.setVisibility(View.GONE);

                stopTimeLabelText.setVisibility(View.GONE);
                shiftTimeLabelText.setVisibility(View.GONE);

                costTimeText.setVisibility(View.GONE);
                unitsTimeText.setVisibility(View.GONE);
                payTimeText.setVisibility(View.GONE);
                travelSecText.setVisibility(View.GONE);
                countProbkaTimeText.setVisibility(View.GONE);
                speedLabelText.setVisibility(View.GONE);
                dtText.setVisibility(View.GONE);
                dsText.setVisibility(View.GONE);
                s1Text.setVisibility(View.GONE);
                s2Text.setVisibility(View.GONE);
            }

            // priceSum, priceMarkup, smsFee and penalty from calcHelper take the places of priceS,
            // priceNakrutka, zaSms and neustoika from b().
            probkaSumText.setText(String.valueOf(Math.round(app.additionService.calcHelper.priceSum)));
            stopSumText.setText(String.valueOf(Math.round(timeProstoiSumm)));

            urgencySumText.setText(String.valueOf(Math.round(app.additionService.calcHelper.priceMarkup)));
            smsSumText.setText(String.valueOf(app.round(app.additionService.calcHelper.smsFee, 1)));

            stabilityText.setText(String.valueOf(app.round(app.additionService.calcHelper.penalty, 1)));
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /** The downtime dialog that AdditionService recolours and closes (layout prostoidialogh). */
    public Dialog prostoiDialog;
    /** Downtime is being counted; AdditionService clears it when the car moves off. */
    public boolean prostoiActive;

    /** AdditionService starts counting downtime with a GPS fix: the dialog shows its sums. */
    public void showProstoiDialog() {
        // Each call builds a new Dialog and stores it in prostoiDialog, so setPrice only updates
        // the most recent one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    prostoiDialog = new Dialog(TaxometrActivity.this);
                    prostoiDialog.setContentView(R.layout.prostoidialogh);
                    prostoiDialog.setTitle(app.getStr(R.string.calculation_of_downtime));
                    // buttonPoehali leaves the dialog open. Only buttonDissmis dismisses it, and
                    // that button leaves prostoiActive unchanged.
                    prostoiDialog.findViewById(R.id.buttonPoehali).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // "Let's go": the downtime ends, is charged and told to the server, as from the work screen's dialog.
                            app.worksheet.stopProstoi();
                            prostoiActive = false;
                        }
                    });
                    prostoiDialog.findViewById(R.id.buttonDissmis).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            prostoiDialog.dismiss();
                        }
                    });
                    // The flag is set only after both buttons are wired. An exception earlier in
                    // this runnable leaves it unchanged and goes to app.logError.
                    prostoiActive = true;
                    prostoiDialog.show();
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        });
    }

    /** The fare AdditionService computed (when there is no driver meter): the page and an open downtime dialog show it. */
    public void setPrice(final String price) {
        // Posted to handler, so any thread may call this. The dialog texts change only while
        // prostoiDialog exists and is showing. For example, a price of "250" with currency "X"
        // gives "250 X" as the total.
        handler.post(new Runnable() {
            @Override
            public void run() {
                priceText.setText(price);
                if (prostoiDialog != null && prostoiDialog.isShowing()) {
                    ((TextView) prostoiDialog.findViewById(R.id.textSummProstoi)).setText(String.valueOf(app.roundPrice(app.priceProstoi)));
                    ((TextView) prostoiDialog.findViewById(R.id.textSummItogo)).setText(price + " " + app.currency);
                }
            }
        });
    }

    /** A GPS fix while the page is shown: the speed line follows it. */
    public void onLocation(final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Location.getSpeed() is in metres per second, so multiplying by 3.6 gives km/h
                // and 10 m/s shows as 36. In debugMode the next tick overwrites this with
                // app.speed.
                speedText.setText(String.valueOf(Math.round(location.getSpeed() * 3.6)));
            }
        });
    }

    public void endOrderOnClick(View v) {
        // Ignores v and passes control to app.returnToMain().
        app.returnToMain();
    }

    /**
     * Acts only when getPrice is true. The start button is shown only when the one-tab price
     * setting is nonzero and app.additionService.startcalcprice is 0; in every other case it is hidden. When getPrice is
     * false the button is left as it is.
     */
    public void a(boolean getPrice) {
        try {
            if (getPrice) {
                if (showPriceOnOneTab == 0) {
                    startButton.setVisibility(View.GONE);
                } else if (app.additionService.startcalcprice == 0) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * onOptionsItemSelected calls this with a null v, which works because v is never read.
     */
    public void startCalculationOnClick(View v) {
        // The calculation in app.startCalculation() runs on a new thread so it does not block the UI. While orderInProgress
        // is true a warning is shown and nothing is started.
        if (!app.orderInProgress) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    app.startCalculation();
                }
            };
            thread.start();
            // The log call runs on the calling thread right after start(), so it does not wait for
            // the calculation to finish.
            app.log("нажал кнопку меню на вкладке таксометра Старт расчёт");
        } else {
            String warnin = app.getStr(R.string.attention);
            String first_stope = app.getStr(R.string.first_stop_the_order);
            // Passes this activity with the two resource texts, so the warning is shown over this
            // screen.
            app.showMessage(warnin, first_stope, this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Builds the items once at creation. onPrepareOptionsMenu then rebuilds them each time the
        // menu opens.
        a(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so its items follow the current state of startcalcprice
        // and screenButtons.
        super.onPrepareOptionsMenu(menu);
        a(menu);
        return true;
    }

    public void a(Menu menu) {
        // clear() must come first because this method runs from both onCreateOptionsMenu and
        // onPrepareOptionsMenu. Without it, each opening would add the items again.
        menu.clear();

        // Every item has order 0, so items appear in the order they are added: start, then next or
        // pause, then stop.
        menu.add(MENU_START_CALCULATION, MENU_START_CALCULATION, 0, app.getStr(R.string.menu_start_calculation));

        // The MENU_NEXT item is left out when screenButtons is empty. Its label is "next" when startcalcprice is 0 and
        // "pause" otherwise.
        if (app.additionService.startcalcprice == 0 && !app.screenButtons.equals("")) {
            menu.add(MENU_NEXT, MENU_NEXT, 0, app.getStr(R.string.next));
        } else if (!app.screenButtons.equals("")) {
            menu.add(MENU_NEXT, MENU_NEXT, 0, app.getStr(R.string.pause_str));
        }

        menu.add(MENU_STOP_CALCULATION, MENU_STOP_CALCULATION, 0, app.getStr(R.string.menu_stop_calculation));
    }

    /**
     * Start does what the start button does; next and pause go on with the meter or pause it, as
     * the work screen's menu item does; stop ends the calculation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_START_CALCULATION) {
            startCalculationOnClick(null);
        } else if (item.getItemId() == MENU_NEXT) {
            // A nonzero startcalcprice passes true and a zero one passes false. This pairs with
            // the pause and next labels chosen in a(Menu).
            app.additionService.setMeterPaused(app.additionService.startcalcprice != 0);
        } else if (item.getItemId() == MENU_STOP_CALCULATION) {
            app.additionService.resetCalc();
        } else {
            // Any other id is handed to app.handleMenuItem, and its boolean result is returned as
            // this method's answer.
            return app.handleMenuItem(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Normal back navigation happens only when the launching intent carries "back" = true.
        // Otherwise app.goBack() handles it.
        boolean back = getIntent().getBooleanExtra("back", false);
        if (!back) {
            app.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // paused is cleared before the new schedule starts, so the tick that runs at once can
        // draw.
        paused = false;

        try {
            // The start button check runs only when screenButtons contains "taxometr tochka".
            if (app.screenButtons.contains("taxometr tochka")) {
                a(true);
            } else {
                a(false);
            }

            // Restarts the refresh schedule through a(), which first cancels any old one through
            // d().
            a();

        } catch (Exception g) {
            app.logError(g);
        }
    }

    public void a() {
        try {
            // d() cancels any task still scheduled, so repeated resumes do not leave several tasks
            // ticking on separate timers.
            d();

            if (updateIntervalMs > 0) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // обновление UI можно делать только так
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Updates run only while app.additionService.startcalcprice == 1; otherwise the tick is
                                    // just logged. calcHelper decides between the c() and b() sources.
                                    if (app.additionService != null && app.additionService.startcalcprice == 1) {
                                        if (app.additionService.calcHelper != null) {
                                            c();
                                        } else {
                                            b();
                                        }
                                    } else {
                                        app.log("if(app.TaxAct!=null&&app.ads!=null&&app.ads.startcalcprice==1)");
                                    }
                                } catch (Exception e) {
                                    app.logError(e);
                                }
                            }
                        });
                    }
                };
                // timerTask was assigned just above, so this branch runs whenever timer is
                // non-null. A fresh Timer is needed because d() may have cancelled the old one.
                // schedule(task, 0, period) runs the first tick at once and then every
                // updateIntervalMs.
                if (timer != null && timerTask != null) {
                    timer = new Timer();
                    timer.schedule(timerTask, 0, updateIntervalMs);
                } else {
                    if (timer == null) {
                        timer = new Timer();
                        timer.schedule(timerTask, 0, updateIntervalMs);
                        app.log("timer==null");
                    } else {
                        if (timerTask != null) {
                            return;
                        }
                        app.log("tTask==null");
                    }
                }
            } else {
                app.log("if (interval > 0)");
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void d() {
        try {
            // The timer is cancelled only together with timerTask. Before the first a() call,
            // timerTask is null and nothing is cancelled.
            if (timerTask != null) {
                timerTask.cancel();
                timer.cancel();
            }
        } catch (IllegalStateException e) {
        } catch (Exception e) {
            // Only exceptions other than IllegalStateException reach this call; that one is caught
            // above and ignored.
            app.logError(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // paused is set before d(), so a tick already posted to handler returns at once in b() or
        // c() instead of drawing over a paused screen.
        paused = true;

        d();
    }
}
