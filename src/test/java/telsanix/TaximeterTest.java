package telsanix;

import static org.junit.Assert.assertEquals;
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
import telsanix.isq.R;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

/** Issue 8: the taximeter, the fare rules and the final price page. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest extends AppTestSupport {

    SidemenuSampleActivity startConnected() {
        app.saveCredentials(PHONE, PASSWORD, true);
        app.configureService("taxi_test", "1", "127.0.0.1:" + server.socketPort(), "", "127.0.0.1:" + server.httpPort(), server.socketPort(), "", "Такси Тест");
        CheckStoragePermissionsActivity launcher = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        SidemenuSampleActivity main = follow(launcher, SidemenuSampleActivity.class);
        idleUntil(app::isConnected, 15000);
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 15000);
        Robolectric.buildService(telsanix.driver.AdditionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return main;
    }

    @Test
    public void finishingAnAcceptedOrderSendsTheMetersReportAndTheFinalCostOpensThePricePage() {
        SidemenuSampleActivity main = startConnected();
        main.openTab("GPRS");
        telsanix.activity.Worksheet w = follow(main, telsanix.activity.Worksheet.class);
        assertTrue(server.offerOrder(PHONE, "1001"));
        idleUntil(() -> WorksheetTest.dialogButton("Принять") != null, 15000);
        WorksheetTest.dialogButton("Принять").performClick();
        idleUntil(() -> WorksheetTest.button(w, "На месте") != null, 10000);
        WorksheetTest.button(w, "На месте").performClick();
        idleUntil(() -> WorksheetTest.button(w, "Клиент в машине") != null, 10000);
        WorksheetTest.button(w, "Клиент в машине").performClick();
        idleUntil(() -> WorksheetTest.button(w, "Завершить") != null, 10000);
        WorksheetTest.button(w, "Завершить").performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:taxometr tochka=")), 10000);
        String report = server.clientLines().stream().filter(l -> l.startsWith("01:taxometr tochka=")).findFirst().get();
        assertTrue(report, report.contains(";S_=") && report.contains(";id_order="));
        android.content.Intent[] next = new android.content.Intent[1];
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(PriceActivity.class.getName()), 15000);   // past the work tab's refresh
        PriceActivity price = Robolectric.buildActivity(PriceActivity.class, next[0]).setup().get();
        // no tariff was sent, so the meter reports 0 and the server charges the order's price
        assertTrue(((TextView) price.findViewById(R.id.price)).getText().toString().contains("300"));
        price.buttonOK(null);
        idleUntil(() -> server.clientLines().contains("02:ok=1001"), 10000);
    }

    @Test
    public void theTaximeterPageShowsTheTariffTheServerSent() {
        SidemenuSampleActivity main = startConnected();
        // minimum 100, per km 30, per hour 600, per waiting minute 10, pickup 50; order 1001 at index 14
        server.sendToDriver(PHONE, "var:t:100,30,600,10,50,0,0,5,10,0,0,0,0,0,1001,0,0,0,0,0,0", true);
        idleUntil(() -> app.tarifForKm == 30, 10000);
        android.widget.ListView list = main.findViewById(R.id.side_menu);
        int item = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(app.getStr(R.string.menu_taximeter))) item = i;
        }
        shadowOf(list).performItemClick(item);
        telsanix.activity.TaxometrActivity t = follow(main, telsanix.activity.TaxometrActivity.class);
        idleUntil(() -> t.pricePerKmText.getText().toString().equals("30.0"), 10000);
        assertEquals("100.0", t.basePriceText.getText().toString());
        assertEquals("10.0", t.pricePerMinuteText.getText().toString());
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
}
