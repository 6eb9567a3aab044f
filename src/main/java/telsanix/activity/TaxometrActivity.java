package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Taxi meter screen. A repeating timer refreshes the fields every updateIntervalMs: c() reads the
 * fare from app.F0.D0 when that is set, and b() reads the same figures from fields on app
 * otherwise.
 */
public class TaxometrActivity extends Activity {
    public TextView tripMinutesText;

    /**
     * Refresh period in milliseconds. a() schedules nothing when this is 0 or less.
     */
    public long updateIntervalMs = 5000;

    public TextView travelMinutesText;
    public TextView basePriceText;
    public TextView costPerDistanceText;
    public TextView pricePerHourText;
    public TextView pricePerMinuteText;
    public TextView pricePerKmText;
    public TextView distanceValueText;
    public TextView totalPriceText;
    public TextView priceText;
    public TextView compensationText;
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

    public RelativeLayout distanceLayout;
    public TextView stopTimeTotalText;
    public TextView shiftMinutesText;
    public TextView probkaPercentText;
    public TextView shiftPercentText;
    public LinearLayout tariffLayout;
    public RelativeLayout taxLayout;
    public TextView priceZonesText;

    private static final int MENU_NEXT = 101;
    private static final int MENU_START_CALCULATION = 103;
    private static final int MENU_STOP_CALCULATION = 104;

    public Timer timer;
    public TimerTask timerTask;
    /**
     * Created with the activity on the main thread, so runnables posted here touch the views on
     * the UI thread, not on the Timer thread.
     */
    public Handler handler = new Handler();
    /**
     * Set in onPause and cleared in onResume. b() and c() check it because a tick already posted
     * to the handler can still run after the screen is paused.
     */
    public boolean paused = false;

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

    public Button startButton;

    public OsmandApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxometr);

        try {
            app = (OsmandApplication) getApplication();
            // Registers this screen on the application object so other code can reach it.
            app.G0 = this;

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

            app.d(R.string.the_cost_of_the_trip);
            String penalty = app.d(R.string.penalty_to_the_client);
            String forKm = app.d(R.string.for_km);
            String inAHour = app.d(R.string.in_a_hour);
            String waitingMinute = app.d(R.string.for_minute_waiting);
            String minimalCoast = app.d(R.string.minimal_coast);
            String forFeelingACar = app.d(R.string.for_filing_a_car);
            String forPredv = app.d(R.string.for_predv);

            penaltyLabel = findViewById(R.id.LableShtrafSKlienta);
            // Each tariff label gets app.g3 appended in parentheses, e.g. label "X" and g3 "Y"
            // give "X (Y)".
            penaltyLabel.setText(penalty + " (" + app.g3 + ")");
            kmLabel = findViewById(R.id.LabelZaKm);
            kmLabel.setText(forKm + " (" + app.g3 + ")");
            hourLabel = findViewById(R.id.LabelZaChas);
            hourLabel.setText(inAHour + " (" + app.g3 + ")");
            waitMinLabel = findViewById(R.id.LabelZaMinOjidan);
            waitMinLabel.setText(waitingMinute + " (" + app.g3 + ")");
            minCostLabel = findViewById(R.id.LabelZaMinStoimost);
            minCostLabel.setText(minimalCoast + " (" + app.g3 + ")");
            carFeeLabel = findViewById(R.id.LabelZaPodachu);
            carFeeLabel.setText(forFeelingACar + " (" + app.g3 + ")");
            preorderLabel = findViewById(R.id.LabelZaPredv);
            preorderLabel.setText(forPredv + " (" + app.g3 + ")");

            LinearLayout linearLayout = findViewById(R.id.LinearLayoutTaxometr);

            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean res = false;
                    // The long press counts as consumed only when the setting is 1 and app.B()
                    // passes. Otherwise it returns false and the press falls through.
                    if (app.s("allow_long_press_sos") == 1) {
                        if (app.B()) {
                            app.a(app.w);
                            res = true;
                        }
                    }
                    return res;
                }
            });

            // Both settings are read once here, so changes made later are picked up only when the
            // screen is created again.
            showDistance = app.s("pokazivat_voditelu_rasstoyanie_v_puti");
            timer = new Timer();
            showPriceOnOneTab = app.s("show_taxometr_price_on_one_tab");

        } catch (Exception ximp) {
            app.a(ximp);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Every base context is passed through the application before being attached.
        super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).a(newBase));
    }

    /**
     * Fills the meter from the fare fields on app. It does nothing while paused. Any exception is
     * logged and the rest of the fields keep their old values.
     */
    public void b() {
        try {
            if (paused) {
                return;
            }

            // Compensation appears only when g4, f4 and e4 are all nonzero.
            if (app.g4 != 0 && app.f4 != 0 && app.e4 != 0) {
                compensationText.setText(String.valueOf(app.d(app.g4)));
                compensationLayout.setVisibility(View.VISIBLE);
            } else {
                compensationLayout.setVisibility(View.GONE);
            }

            String prW = String.valueOf(app.d(app.a(true, false)));
            priceText.setText(prW);

            basePriceText.setText(String.valueOf(app.d(app.J0)));
            pricePerHourText.setText(String.valueOf(app.K0));
            pricePerMinuteText.setText(String.valueOf(app.L0));
            pricePerKmText.setText(String.valueOf(app.I0));

            zoneAText.setText(String.valueOf(app.M0));
            zoneBText.setText(String.valueOf(app.N0));

            // Both distance checks run in turn and the second one writes the field last, so its
            // text is what is shown. taxLayout is hidden if either check takes its else/zero path,
            // and it is never made visible again here.
            if (app.h > 0) {
                distanceValueText.setText(String.valueOf(app.B3));
            } else {
                double rst = app.a(app.p0, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            }

            if (app.b4 == 0) {
                double rst = app.a(app.p0, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            } else {
                distanceValueText.setText(String.valueOf(app.b4));
            }

            // Waiting time: G2 is in milliseconds and becomes seconds. With G5 == 1 the free
            // allowance J2 (seconds) is subtracted first. For example, G2 = 300000 gives 300 s;
            // with J2 = 120 and G5 == 1 that leaves 180 s.
            double currentProstoi = app.G2;
            currentProstoi = currentProstoi / 1000.0;
            if (app.G5 == 1) {
                currentProstoi = currentProstoi - app.J2;
            }

            double timeProstoiSumm = 0;

            // Waiting is charged only once the seconds reach J2, at L0 per minute. For example,
            // 180 s at L0 = 10 gives 10 * 3 = 30. Below J2 the charge stays 0.
            if (currentProstoi >= app.J2) {
                timeProstoiSumm = app.L0 * (currentProstoi / 60.0);
            }

            long klientPDuremVPuti = app.n4;
            // миллисекунды -> часы
            double klientPDuremVPuti_perevod = klientPDuremVPuti / 3600000.0;

            double klientSumma = app.K0 * klientPDuremVPuti_perevod;

            // The total before discount adds q0, the waiting charge, the shift amount M2 and the
            // hourly part.
            double sumDoSkidki = app.q0 + timeProstoiSumm + app.M2 + klientSumma;
            double s1 = app.a(sumDoSkidki, 1);
            totalPriceText.setText(String.valueOf(s1));
            shiftSumText.setText(String.valueOf(Math.round(app.M2)));

            if (app.M2 > 0) {
                if (app.I) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    // Converts the shift amount into minutes at the per-minute rate. For example,
                    // M2 = 50 and L0 = 10 give 50 / (10/60) = 300. If L0 is 0 the quotient is
                    // Infinity and Math.round returns Long.MAX_VALUE.
                    double SkolkobylostoImnutpuSdvigavMin = (app.M2 / (app.L0 / 60.0));
                    shiftMinutesText.setText(String.valueOf(Math.round(SkolkobylostoImnutpuSdvigavMin)));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                // Travel minutes are waiting seconds / 60 plus M2 / L0. For example, 180 s and M2
                // = 50 at L0 = 10 give 3 + 5 = 8.
                double vremyaVPuti_perevod = (currentProstoi / 60.0) + (app.M2 / app.L0);
                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            } else {
                if (app.I) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    shiftMinutesText.setText(String.valueOf(0));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                double vremyaVPuti_perevod = (currentProstoi / 60.0);

                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            }

            double rstPut = app.P0;
            // P0 is divided by 1000 before it is passed on. For example, 12345 becomes 12.345, and
            // that value goes to app.a with 2 and then to app.b.
            rstPut = rstPut / 1000.0;
            rstPut = app.a(rstPut, 2);
            costPerDistanceText.setText(String.valueOf(app.a(app.b(rstPut), 2)));

            double priceZones = app.m3;
            priceZones = app.a(priceZones, 2);

            priceZonesText.setText(String.valueOf(priceZones));

            // Integer division truncates, so 119999 ms shows as 1 minute.
            tripMinutesText.setText(String.valueOf(app.R0 / 60000));

            waitTimeText.setText(String.valueOf(app.a((app.V0 / 1000.0), 1)));

            extraCountText.setText(String.valueOf(app.T0));
            extraAmountText.setText(String.valueOf(Math.round(app.S0)));

            try {
                if (showDistance == 0 && !app.I) {
                    distanceLayout.setVisibility(View.GONE);
                } else {
                    distanceLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                app.a(e);
            }

            if (app.W2 == 1 && !app.I) {
                tariffLayout.setVisibility(View.GONE);
            } else {
                tariffLayout.setVisibility(View.VISIBLE);
            }

            if (app.I) {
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

                probkaCountText.setText(String.valueOf(app.g1));
                shiftCountText.setText(String.valueOf(app.x2));

                probkaPercentText.setText(String.valueOf(app.O0) + "%");
                shiftPercentText.setText(String.valueOf(app.Y0) + "%");

                // Scaled by 3.6 as from m/s to km/h, e.g. 10 shows as 36.
                speedText.setText(String.valueOf(Math.round(app.f1 * 3.6)));

                // The long division truncates before rounding, so 1999 shows as 1. shiftTimeText
                // divides by 1000.0 instead, so 1500 rounds to 2.
                stopTimeText.setText(String.valueOf(Math.round(app.a1 / 1000L)));
                driveTimeText.setText(String.valueOf(Math.round(app.d1 / 1000L)));
                probkaTimeText.setText(String.valueOf(Math.round(app.Z0 / 1000L)));
                shiftTimeText.setText(String.valueOf(Math.round(app.b1 / 1000.0)));
                idleTimeText.setText(String.valueOf(Math.round(app.e1 / 1000L)));
                stopTimeTotalText.setText(String.valueOf(app.G2 / 1000));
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

            probkaSumText.setText(String.valueOf(Math.round(app.q0)));
            stopSumText.setText(String.valueOf(Math.round(timeProstoiSumm)));

            urgencySumText.setText(String.valueOf(Math.round(app.N2)));
            smsSumText.setText(String.valueOf(app.a(app.f3, 1)));

            stabilityText.setText(String.valueOf(app.a(app.X2, 1)));
        } catch (Exception ximp) {
            app.a(ximp);
        }
    }

    /**
     * Same layout as b(), but the fare figures come from app.F0.D0. Waiting allowance, G2, G5, m3
     * and the debug counters are still read from app. It returns early when D0 is null.
     */
    public void c() {
        try {
            if (paused) {
                return;
            }

            // Guards against D0 being cleared between the timer choosing c() and this call
            // running.
            if (app.F0.D0 == null) {
                return;
            }

            if (app.g4 != 0 && app.f4 != 0 && app.e4 != 0) {
                compensationText.setText(String.valueOf(app.d(app.g4)));
                compensationLayout.setVisibility(View.VISIBLE);
            } else {
                compensationLayout.setVisibility(View.GONE);
            }

            String prW = String.valueOf(app.d(app.F0.D0.a(true, false)));
            priceText.setText(prW);

            basePriceText.setText(String.valueOf(app.d(app.F0.D0.k)));
            pricePerHourText.setText(String.valueOf(app.F0.D0.l));
            pricePerMinuteText.setText(String.valueOf(app.F0.D0.m));
            pricePerKmText.setText(String.valueOf(app.F0.D0.j));

            zoneAText.setText(String.valueOf(app.F0.D0.n));
            zoneBText.setText(String.valueOf(app.F0.D0.H0));

            // As in b(), the second distance check overrides the first, and either one can hide
            // taxLayout.
            if (app.F0.D0.R0 > 0) {
                distanceValueText.setText(String.valueOf(app.F0.D0.t0));
            } else {
                double rst = app.a(app.F0.D0.f0, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            }

            if (app.F0.D0.X0 == 0) {
                double rst = app.a(app.F0.D0.f0, 1);
                distanceValueText.setText(String.valueOf(rst));
                taxLayout.setVisibility(View.GONE);
            } else {
                distanceValueText.setText(String.valueOf(app.F0.D0.X0));
            }

            double currentProstoi = app.G2;
            currentProstoi = currentProstoi / 1000.0;
            if (app.G5 == 1) {
                currentProstoi = currentProstoi - app.J2;
            }

            double timeProstoiSumm = 0;

            // Charged at D0.m per minute once the waiting seconds reach app.J2.
            if (currentProstoi >= app.J2) {
                timeProstoiSumm = app.F0.D0.m * (currentProstoi / 60.0);
            }

            long klientPDuremVPuti = app.F0.D0.V0;
            // миллисекунды -> часы
            double klientPDuremVPuti_perevod = klientPDuremVPuti / 3600000.0;

            double klientSumma = app.F0.D0.l * klientPDuremVPuti_perevod;

            double sumDoSkidki = app.F0.D0.g0 + timeProstoiSumm + app.F0.D0.K0 + klientSumma;
            double s1 = app.a(sumDoSkidki, 1);
            totalPriceText.setText(String.valueOf(s1));
            shiftSumText.setText(String.valueOf(Math.round(app.F0.D0.K0)));

            if (app.F0.D0.K0 > 0) {
                if (app.I) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    // Same conversion as in b(), using D0.m as the per-minute rate. A zero rate
                    // gives Infinity.
                    double SkolkobylostoImnutpuSdvigavMin = (app.F0.D0.K0 / (app.F0.D0.m / 60.0));
                    shiftMinutesText.setText(String.valueOf(Math.round(SkolkobylostoImnutpuSdvigavMin)));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                double vremyaVPuti_perevod = (currentProstoi / 60.0) + (app.F0.D0.K0 / app.F0.D0.m);
                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            } else {
                if (app.I) {
                    shiftMinutesText.setVisibility(View.VISIBLE);
                    shiftMinutesText.setText(String.valueOf(0));
                } else {
                    shiftMinutesText.setVisibility(View.GONE);
                }

                double vremyaVPuti_perevod = (currentProstoi / 60.0);

                travelMinutesText.setText(String.valueOf(Math.round(vremyaVPuti_perevod)));
            }

            double rstPut = app.F0.D0.j0;
            rstPut = rstPut / 1000.0;
            rstPut = app.a(rstPut, 2);
            costPerDistanceText.setText(String.valueOf(app.a(app.b(rstPut), 2)));

            double priceZones = app.m3;
            priceZones = app.a(priceZones, 2);

            priceZonesText.setText(String.valueOf(priceZones));

            tripMinutesText.setText(String.valueOf(app.F0.D0.u / 60000));

            waitTimeText.setText(String.valueOf(app.a((app.F0.D0.a0 / 1000.0), 1)));

            extraCountText.setText(String.valueOf(app.F0.D0.Z));
            extraAmountText.setText(String.valueOf(Math.round(app.F0.D0.Y)));

            try {
                if (showDistance == 0 && !app.I) {
                    distanceLayout.setVisibility(View.GONE);
                } else {
                    distanceLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                app.a(e);
            }

            if (app.W2 == 1 && !app.I) {
                tariffLayout.setVisibility(View.GONE);
            } else {
                tariffLayout.setVisibility(View.VISIBLE);
            }

            if (app.I) {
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

                probkaCountText.setText(String.valueOf(app.g1));
                shiftCountText.setText(String.valueOf(app.x2));

                probkaPercentText.setText(String.valueOf(app.O0) + "%");
                shiftPercentText.setText(String.valueOf(app.Y0) + "%");

                speedText.setText(String.valueOf(Math.round(app.f1 * 3.6)));

                stopTimeText.setText(String.valueOf(Math.round(app.a1 / 1000L)));
                driveTimeText.setText(String.valueOf(Math.round(app.d1 / 1000L)));
                probkaTimeText.setText(String.valueOf(Math.round(app.Z0 / 1000L)));
                shiftTimeText.setText(String.valueOf(Math.round(app.b1 / 1000.0)));
                idleTimeText.setText(String.valueOf(Math.round(app.e1 / 1000L)));
                stopTimeTotalText.setText(String.valueOf(app.G2 / 1000));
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

            probkaSumText.setText(String.valueOf(Math.round(app.F0.D0.g0)));
            stopSumText.setText(String.valueOf(Math.round(timeProstoiSumm)));

            urgencySumText.setText(String.valueOf(Math.round(app.F0.D0.n0)));
            smsSumText.setText(String.valueOf(app.a(app.F0.D0.Y0, 1)));

            stabilityText.setText(String.valueOf(app.a(app.F0.D0.p0, 1)));
        } catch (Exception ximp) {
            app.a(ximp);
        }
    }

    public void endOrderOnClick(View v) {
        app.s0();
    }

    /**
     * Acts only when getPrice is true. The start button is shown only when the one-tab price
     * setting is nonzero and app.F0.l is 0; in every other case it is hidden. When getPrice is
     * false the button is left as it is.
     */
    public void a(boolean getPrice) {
        try {
            if (getPrice) {
                if (showPriceOnOneTab == 0) {
                    startButton.setVisibility(View.GONE);
                } else if (app.F0.l == 0) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception ximp) {
            app.a(ximp);
        }
    }


    public void startCalculationOnClick(View v) {
        // The calculation in app.L0() runs on a new thread so it does not block the UI. While m1
        // is true a warning is shown and nothing is started.
        if (!app.m1) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    app.L0();
                }
            };
            thread.start();
            app.N("нажал кнопку меню на вкладке таксометра Старт расчёт");
        } else {
            String warnin = app.d(R.string.attention);
            String first_stope = app.d(R.string.first_stop_the_order);
            app.b(warnin, first_stope, this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        a(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so its items follow the current state of F0.l
        // and a2.
        super.onPrepareOptionsMenu(menu);
        a(menu);
        return true;
    }

    public void a(Menu menu) {
        // Clearing first stops items being added twice, since this runs from both create and
        // prepare.
        menu.clear();

        menu.add(MENU_START_CALCULATION, MENU_START_CALCULATION, 0, app.d(R.string.menu_start_calculation));

        // The MENU_NEXT item is left out when a2 is empty. Its label is "next" when F0.l is 0 and
        // "pause" otherwise.
        if (app.F0.l == 0 && !app.a2.equals("")) {
            menu.add(MENU_NEXT, MENU_NEXT, 0, app.d(R.string.next));
        } else if (!app.a2.equals("")) {
            menu.add(MENU_NEXT, MENU_NEXT, 0, app.d(R.string.pause_str));
        }

        menu.add(MENU_STOP_CALCULATION, MENU_STOP_CALCULATION, 0, app.d(R.string.menu_stop_calculation));
    }

    @Override
    public void onBackPressed() {
        // Normal back navigation happens only when the launching intent carries "back" = true.
        // Otherwise app.h() handles it.
        boolean back = getIntent().getBooleanExtra("back", false);
        if (!back) {
            app.h();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before a() schedules the first tick, so that immediate tick is not skipped.
        paused = false;

        try {
            // The start button check runs only when a2 contains "taxometr tochka".
            if (app.a2.contains("taxometr tochka")) {
                a(true);
            } else {
                a(false);
            }

            a();

        } catch (Exception g) {
            app.a(g);
        }
    }

    /**
     * (Re)starts the refresh. d() cancels any running timer first, so two timers never post
     * updates together.
     */
    public void a() {
        try {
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
                                    // Updates run only while app.F0.l == 1; otherwise the tick is
                                    // just logged. D0 decides between the c() and b() sources.
                                    if (app.F0 != null && app.F0.l == 1) {
                                        if (app.F0.D0 != null) {
                                            c();
                                        } else {
                                            b();
                                        }
                                    } else {
                                        app.N("if(app.TaxAct!=null&&app.ads!=null&&app.ads.startcalcprice==1)");
                                    }
                                } catch (Exception ximp) {
                                    app.a(ximp);
                                }
                            }
                        });
                    }
                };
                if (timer != null && timerTask != null) {
                    // A fresh Timer is needed because one that has been cancelled throws
                    // IllegalStateException on schedule. The delay of 0 makes the first refresh
                    // immediate.
                    timer = new Timer();
                    timer.schedule(timerTask, 0, updateIntervalMs);
                } else {
                    if (timer == null) {
                        timer = new Timer();
                        timer.schedule(timerTask, 0, updateIntervalMs);
                        app.N("timer==null");
                    } else {
                        if (timerTask != null) {
                            return;
                        }
                        app.N("tTask==null");
                    }
                }
            } else {
                app.N("if (interval > 0)");
            }
        } catch (Exception ximp) {
            app.a(ximp);
        }
    }

    /**
     * Stops the refresh. Cancelling the Timer ends its thread, so a() must create a new one.
     * IllegalStateException is ignored; other errors are logged.
     */
    public void d() {
        try {
            if (timerTask != null) {
                timerTask.cancel();
                timer.cancel();
            }
        } catch (IllegalStateException ximp) {
        } catch (Exception ximp) {
            app.a(ximp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before cancelling so that a tick already queued on the handler is ignored.
        paused = true;

        d();
    }
}
