package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sidemenu.SidemenuSampleActivity;
import unnamed.TaxiMeter;


import telsanix.activity.PriceActivity;
import telsanix.activity.RatingStarActivity;
import telsanix.isq.R;

/** The taximeter, the fare rules and the final price page. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest extends AppTestSupport {

    SidemenuSampleActivity startConnected() {
        SidemenuSampleActivity main = startLoggedIn();
        runStartedService();
        return main;
    }

    /** Opens the taximeter page from the side menu. */
    telsanix.activity.TaxometrActivity openTaximeter(SidemenuSampleActivity main) {
        android.widget.ListView list = main.findViewById(R.id.side_menu);
        int item = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(app.getStr(R.string.menu_taximeter))) item = i;
        }
        shadowOf(list).performItemClick(item);
        return follow(main, telsanix.activity.TaxometrActivity.class);
    }

    /** A GPS fix at the given latitude on the meridian of order 1001, fed through the location manager; the meter's last fix is moved a minute back first. */
    void fixAfterAMinute(double lat, float speed) {
        if (app.additionService.told != 0) app.additionService.told -= 60_000;   // the first fix only sets the start
        android.location.Location l = new android.location.Location("gps");
        l.setLatitude(lat);
        l.setLongitude(37.6095);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.locationManager).simulateLocation(l);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @Test
    public void aTripOnTheServersTariffIsChargedForDistanceJamAndWaitingAndItsReportOpensThePricePage() {
        telsanix.activity.Worksheet w = startTrip();
        telsanix.activity.TaxometrActivity t = openTaximeter(main);

        // 0.0089817 degrees north is 1000 m of meridian at 55.77 N: two minutes at 60 km/h, then a minute standing in a jam
        fixAfterAMinute(55.7611, 16.7f);
        fixAfterAMinute(55.7700817, 16.7f);
        fixAfterAMinute(55.7790634, 16.7f);
        fixAfterAMinute(55.7790634, 0f);
        fixAfterAMinute(55.7790634, 0f);
        assertEquals(2000, app.distanceSumm, 0.5);
        // minimum 100 + 2 km x 30 = 60 + 1 min of jam at 600 an hour = 10: 170
        idleUntil(() -> t.priceText.getText().toString().equals("170"), 10000);

        // waiting, two minutes at 10 a minute, adds 20
        idleUntil(() -> button(w, "Ожидание") != null, 10000);
        button(w, "Ожидание").performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:prostoi_start")), 10000);
        for (int step = 1; step <= 6; step++) {   // its start is moved back 20 s at a time (a larger jump reads as a changed clock)
            int waited = step * 20_000;
            app.additionService.timestartProstoi = System.currentTimeMillis() - waited;
            idleUntil(() -> app.additionService.timeProstoi >= waited, 10000);
        }
        t.prostoiDialog.findViewById(R.id.buttonPoehali).performClick();   // the taximeter page's waiting dialog: "Let's go"
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:prostoi_stop")), 10000);
        idleUntil(() -> t.priceText.getText().toString().equals("190"), 10000);

        PriceActivity price = finishTrip(w);
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:taxometr tochka=")), 10000);
        String report = server.clientLines().stream().filter(l -> l.startsWith("01:taxometr tochka=")).findFirst().get();
        assertTrue(report, report.startsWith("01:taxometr tochka=190.0;S_=2000;") && report.contains(";pp=20;") && report.contains(";id_order=1001;"));
        assertEquals("190", ((TextView) price.findViewById(R.id.price)).getText().toString());
        assertEquals("190", app.priceSpeaker.amount);   // the final price is spoken, not the dialog's time limit
        price.buttonOK(null);
        idleUntil(() -> server.clientLines().contains("02:ok=1001"), 10000);
    }

    @Test
    public void afterTheFinalPriceTheServerAsksToRateTheClientAndGetsTheStars() {
        telsanix.activity.Worksheet w = startTrip();
        finishTrip(w).buttonOK(null);
        android.content.Intent[] next = new android.content.Intent[1];
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(RatingStarActivity.class.getName()), 15000);
        RatingStarActivity rating = Robolectric.buildActivity(RatingStarActivity.class, next[0]).setup().get();
        assertEquals("1001", rating.dialogIdOrder);
        android.widget.ListView criteria = rating.findViewById(R.id.list);
        android.view.View first = criteria.getAdapter().getView(0, null, criteria);
        ((android.widget.RatingBar) first.findViewById(R.id.rating_bar_star)).setRating(4);
        rating.buttons[0].performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("02:ok=1001;vezhlivost=4")), 10000);
    }

    @Test
    public void finishedOfflineTheReportIsKeptAndSentWhenTheConnectionIsBack() {
        telsanix.activity.Worksheet w = startTrip();
        fixAfterAMinute(55.7611, 16.7f);
        fixAfterAMinute(55.7700817, 16.7f);   // 1 km: minimum 100 + 30
        idleUntil(() -> button(w, "Завершить") != null, 10000);
        server.dropConnections();
        idleUntil(() -> !app.isConnected(), 15000);
        button(w, "Завершить").performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.getSetting("command_buffer"), app.getSetting("command_buffer").startsWith("01:taxometr tochka=130.0;S_=1000;"));
        android.content.Intent total = shadowOf(app).getNextStartedActivity();   // the total is shown at once
        PriceActivity price = Robolectric.buildActivity(PriceActivity.class, total).setup().get();
        assertEquals("130.0", ((TextView) price.findViewById(R.id.price)).getText().toString());
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("crypt:01:taxometr tochka=130.0;S_=1000;")), 20000);
        idleUntil(() -> app.getSetting("command_buffer").isEmpty(), 10000);   // the server's lmsg: confirms it
    }

    @Test
    public void thePausedMeterChargesNoneOfThePause() {
        telsanix.activity.Worksheet w = startTrip();
        telsanix.activity.TaxometrActivity t = openTaximeter(main);
        fixAfterAMinute(55.7611, 16.7f);
        w.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(5));   // the work screen's menu: pause
        assertTrue(app.taxometrPaused);
        fixAfterAMinute(55.7700817, 16.7f);   // 1 km driven while paused
        app.additionService.told -= 600_000;   // and ten minutes
        w.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(5));   // resume: the meter counts from here and now
        assertFalse(app.taxometrPaused);
        fixAfterAMinute(55.7772671, 16.7f);   // 800 m
        fixAfterAMinute(55.7772671, 0f);
        fixAfterAMinute(55.7772671, 0f);
        assertEquals(800, app.distanceSumm, 0.5);
        // minimum 100 + 0.8 km x 30 = 24 + one minute of jam at 600 an hour after the resume: 134
        idleUntil(() -> t.priceText.getText().toString().equals("134"), 10000);
    }

    @Test
    public void theTaximeterPagesMenuPausesGoesOnAndStopsTheMeter() {
        startTrip();
        telsanix.activity.TaxometrActivity t = openTaximeter(main);
        assertTrue(shadowOf(t).clickMenuItem(101));   // pause
        assertTrue(app.taxometrPaused);
        assertEquals(0, app.additionService.startcalcprice);
        assertTrue(shadowOf(t).clickMenuItem(101));   // next
        assertFalse(app.taxometrPaused);
        assertEquals(1, app.additionService.startcalcprice);
        assertTrue(shadowOf(t).clickMenuItem(104));   // stop calculation
        assertEquals(0, app.additionService.startcalcprice);
    }

    @Test
    public void withTrackingOnEachFixIsReportedAndDuringTheTripWithTheOrderAndItsFare() {
        startTrip();
        idleUntil(() -> app.trackingEnabled, 10000);   // the stand-in asks for this driver's track at login
        fixAfterAMinute(55.7611, 16.7f);   // the first after the login: the position alone
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("00;(37.6095,55.7611);16.7;0.0;{")), 10000);
        fixAfterAMinute(55.7700817, 16.7f);
        fixAfterAMinute(55.7700817, 0f);
        // each fix, before the meter takes it: order, fare, time part, distance, distance part, waiting part
        idleUntil(() -> server.clientLines().contains("00;(37.6095,55.770082);16.7;0.0;1001;100.0;0;0;0;0;{}"), 10000);
        idleUntil(() -> server.clientLines().contains("00;(37.6095,55.770082);0.0;0.0;1001;130.0;0;1000;30;0;{}"), 10000);
    }

    @Test
    public void theTaximeterPageShowsTheTariffTheServerSent() {
        SidemenuSampleActivity main = startConnected();
        // minimum 100, per km 30, per hour 600, per waiting minute 10, pickup 50; order 1001 at index 14
        server.sendToDriver(PHONE, "var:t:100,30,600,10,50,0,0,5,10,0,0,0,0,0,1001,0,0,0,0,0,0", true);
        idleUntil(() -> app.tarifForKm == 30, 10000);
        telsanix.activity.TaxometrActivity t = openTaximeter(main);
        idleUntil(() -> t.pricePerKmText.getText().toString().equals("30.0"), 10000);
        assertEquals("100.0", t.basePriceText.getText().toString());
        assertEquals("10.0", t.pricePerMinuteText.getText().toString());
    }

    @Test
    public void theDriversMeterRestoresTheTariffItSavedForItsOrder() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        // field 14 is the order, 23 to 25 the out-of-town rate, the border and the rate past it
        m.parseParams("100,30,600,10,0,0,0,5,10,0,0,0,0,0,1001,0,0,0,0,0,0,,0,20,10000,25".split(",", -1));
        TaxiMeter restored = new TaxiMeter(app, 1001);   // as after a restart
        restored.loadState("1001");
        assertEquals(25, restored.tarifPerKmAfterBorder, 1e-9);
        assertEquals(10_000, restored.tarifSwitchDistance, 1e-9);
    }

    @Test
    public void distanceIsFreeUpToTheFreeDistanceThenChargedPerKm() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.freeDistance = 2000;
        assertEquals(0, m.calcDistancePrice(1800, 30), 1e-9);   // within the free 2 km
        assertEquals(9, m.calcDistancePrice(500, 30), 1e-9);    // only the 300 m beyond: 0.3 km x 30
        assertEquals(30, m.calcDistancePrice(1000, 30), 1e-9);  // then in full: 1 km x 30
    }

    @Test
    public void theFareAddsMinimumDistanceWaitingAndSmsFeeThenTheSteppedDiscount() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.minimalTarif = 100;
        m.currentPrice = 50;
        m.tarifMinWait = 10;
        m.smsFee = 5;
        m.discountStart = 150;
        m.discountAmount = 20;
        app.timesumProstoi = 300_000;   // 300 s waiting, 120 s free, the free part subtracted: 3 min x 10 = 30
        app.prostoiFreeSec = 120;
        app.subtractFreeIdle = 1;
        // 50 + 100 + 30 = 180 > minimum, so + 5 SMS fee = 185 >= 150 + 20, so 185 - 20 = 165
        assertEquals(165, m.calcPrice(false, false), 1e-9);
    }

    @Test
    public void atTheMinimumNoSmsFeeIsAddedAndTheSteppedDiscountCapsAtItsStart() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.minimalTarif = 100;
        m.smsFee = 5;
        m.discountStart = 90;
        m.discountAmount = 20;
        app.timesumProstoi = 60_000;   // 60 s waiting is below the 120 s free
        app.prostoiFreeSec = 120;
        m.tarifMinWait = 10;
        // 100 is not above the minimum: no SMS fee; 90 <= 100 < 110: the price is capped at 90
        assertEquals(90, m.calcPrice(false, false), 1e-9);
    }

    @Test
    public void thePriceIsRoundedToTheTariffsDecimalsThenTheFirms() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.currentPrice = 123.456;
        app.saveSetting("round_price_number", "1");
        m.roundPriceNumber = 2;
        assertEquals(123.5, m.calcPrice(false, false), 1e-9);   // 123.46, then 123.5
        m.roundPriceNumber = 0;
        assertEquals(123.0, m.calcPrice(false, false), 1e-9);   // 123, then 123.0
    }

    @Test
    public void theSecondDiscountCutsTheMeterSumAndThePercentDiscountTheMinimum() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.currentPrice = 200;
        m.secondDiscount = 10;
        m.pickupFee = 30;
        m.minimalTarif = 100;
        m.discountPercent = 20;
        // 200 - 10 % = 180, + pickup 30, + minimum 100 - 20 % = 80: 290
        assertEquals(290, m.calcPrice(false, false), 1e-9);
    }

    @Test
    public void standingPastTheJamIntervalIsChargedByTheHourAndMovingByTheKm() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.tarifPerKm = 30;
        m.tarifPerHour = 600;
        m.sampleInterval = 30;
        m.sampleLimit = 1000;
        double edge = 5 / 3.6;   // 5 km/h
        long t0 = System.currentTimeMillis();
        m.updateTrack(60_000, 1000, t0, 16.7, 55.77, 37.6, edge, 0, "55.77", "37.6", "16.7", false);            // 1 km: 30
        m.updateTrack(20_000, 0, t0 + 20_000, 0, 55.77, 37.6, edge, 0, "55.77", "37.6", "0", false);           // stopped 20 s, within 30 s: 0
        m.updateTrack(60_000, 0, t0 + 80_000, 0, 55.77, 37.6, edge, 0, "55.77", "37.6", "0", false);           // a further minute: 600 / 60 = 10
        assertEquals(30, m.priceSum, 1e-9);
        assertEquals(10, m.priceTime, 1e-9);
        assertEquals(40, m.currentPrice, 1e-9);
    }

    @Test
    public void pastTheBorderAndOutOfTheCityOtherKmRatesApplyAndKmBeyondTheZoneAreCharged() {
        TaxiMeter m = new TaxiMeter(app, 1001);
        m.tarifPerKm = 30;
        m.tarifPerKmAfterBorder = 25;
        m.tarifSwitchDistance = 10_000;
        m.tarifPerKmMg = 20;
        m.distanceSum = 9_800;
        assertEquals(30, m.getTarifForDistance(100), 1e-9);   // 9.9 km: the city rate
        assertEquals(25, m.getTarifForDistance(500), 1e-9);   // 10.3 km: past the 10 km border
        app.vgorode = 2;
        assertEquals(20, m.getTarifForDistance(100), 1e-9);   // out of the city
        m.minimalTarif = 100;
        m.maxZoneDistance = 3000;
        // minimum 100 + 3 km beyond the city's pickup zone x 20 = 60: 160
        assertEquals(160, m.calcPrice(false, false), 1e-9);
    }
}
