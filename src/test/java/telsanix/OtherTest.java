/*
 * Robolectric tests for the yandexmapkit-based offer and map-tab screens, the offer screen's
 * answers, the driver profile with its password requests, model and firm pickers, a Firebase push,
 * the popup window and the timed message screen. Most screens are built directly with
 * Robolectric.buildActivity from a hand-made Intent; others are followed from the activity that
 * started them. Outcomes are read from the server's received lines, from markers on the embedded
 * osmdroid map and from the latest dialog's message. Because several screens keep a static
 * instance, the @After method clears them so each test starts without them.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.FirmsActivityOld;
import telsanix.activity.MapInfoOrderActivity;
import telsanix.activity.MessageActivity;
import telsanix.activity.OrdersSquareActivity3;
import telsanix.activity.myPreferencesActivity;
import telsanix.activity.driverActivity;
import telsanix.activity.modelActivity;
import telsanix.activity.myPopupWindow;
import telsanix.driver.MyFirebaseMessagingService;
import telsanix.isq.R;
import telsanix.activity.ViewOrderActivity;
import telsanix.activity.Worksheet;

/** The two Yandex-map screens, the profile, the message to the operator, the old firm list and the popup. */
@RunWith(RobolectricTestRunner.class)
public class OtherTest extends AppTestSupport {

    /** The screens' static instances outlive a test (nothing destroys them): later tests start without them. */
    @org.junit.After
    public void forgetScreens() {
        driverActivity.instance = null;
        MessageActivity.instance = null;
        ViewOrderActivity.instance = null;
        MapInfoOrderActivity.instance = null;
        FirmsActivityOld.instance = null;
        modelActivity.instance = null;
    }


    /** The GPS listener gets a fix, as the location manager would deliver it. */
    void gpsFix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        app.mylmGPS.onLocationChanged(l);
    }

    /** The markers the Yandex map shows (on its osmdroid map), as "lat,lon". */
    static java.util.List<String> markers(ru.yandex.yandexmapkit.MapView map) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (org.osmdroid.views.overlay.Overlay o : map.osmMap.getOverlays()) {
            if (o instanceof org.osmdroid.views.overlay.Marker) {
                org.osmdroid.util.GeoPoint p = ((org.osmdroid.views.overlay.Marker) o).getPosition();
                // Locale.US with four decimals gives strings like "55.7611,37.6095" that do not
                // depend on the default locale's decimal separator.
                out.add(String.format(java.util.Locale.US, "%.4f,%.4f", p.getLatitude(), p.getLongitude()));
            }
        }
        return out;
    }

    @Test
    public void withTheYandexMapAnOfferOpensTheYandexOfferWithPassengerAndCarAndIsAnswered() {
        // The scheme map type selects the yandexmapkit screens, and its tiles then come from the
        // local HTTP server.
        app.saveSetting("mapType", app.getStr(R.string.scheme));
        app.saveSetting("osm_tile_server", "http://127.0.0.1:" + server.httpPort() + "/osm/");
        app.getPrefs().edit().putBoolean(app.getString(R.string.pr_zakaz_na_karte), true).commit();
        Worksheet w = openWorkTab();
        // The fix comes before the offer, so the offer screen can place the car marker at
        // 55.70,37.50 next to the passenger point.
        gpsFix(55.70, 37.50);
        assertTrue(server.offerOrder(PHONE, "1001"));
        idleUntil(() -> shadowOf(w).peekNextStartedActivity() != null, 15000);
        ViewOrderActivity view = follow(w, ViewOrderActivity.class);
        // The markers are added asynchronously, so the test waits until both the passenger and car
        // markers are present.
        idleUntil(() -> markers(view.mapView).containsAll(java.util.Arrays.asList("55.7611,37.6095", "55.7000,37.5000")), 10000);
        assertEquals(app.getSetting("osm_tile_server"),
                ((org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) view.mapView.osmMap.getTileProvider().getTileSource()).getBaseUrl());
        assertEquals("Принять", view.acceptButton.getText().toString());
        // after 2 s both are fitted: the map moves to their middle and shows both
        idleUntil(() -> Math.abs(view.mapView.osmMap.getMapCenter().getLatitude() - 55.73055) < 1e-3, 10000);
        assertTrue(view.mapView.osmMap.getBoundingBox().contains(55.7611, 37.6095) && view.mapView.osmMap.getBoundingBox().contains(55.70, 37.50));
        view.acceptButton.performClick();
        idleUntil(() -> server.clientLines().contains("02:prinyat=1001"), 10000);
        assertTrue(view.isFinishing());
    }

    Intent offer(String gotoLat, String gotoLon) {
        // Each textbutton entry is label:command. "get&501&5" goes out as "05:get;501;5", with '&'
        // turned into ';'.
        return new Intent(app, ViewOrderActivity.class)
                .putExtra("text", "Ленина 1 Подача 5 мин")
                .putExtra("textbutton", new String[] {"Беру:get&501&5", "Не беру:otkaz 501"})
                .putExtra("cena", "150")
                .putExtra("distance", "2 км")
                .putExtra("countPlaySound", 0)
                .putExtra("time", "30000:501")
                .putExtra("commandTime", "")
                .putExtra("gotoLat", gotoLat)
                .putExtra("gotoLon", gotoLon);
    }

    @Test
    public void anAnswerWithoutConnectionShowsTheErrorAndAGetAnswerGoesAs05() {
        // Built before any login, so there is no connection; the decline shows the lost-connection
        // error and the screen still finishes.
        ViewOrderActivity offline = Robolectric.buildActivity(ViewOrderActivity.class, offer("", "")).setup().get();
        offline.declineButton.performClick();
        idleUntil(() -> dialogMessage().equals(app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost)), 5000);
        assertTrue(offline.isFinishing());
        // Logs in for the second screen, so its accept reaches the server.
        startLoggedIn();
        ViewOrderActivity view = Robolectric.buildActivity(ViewOrderActivity.class, offer("55.80", "37.70")).setup().get();
        view.acceptButton.performClick();
        idleUntil(() -> server.clientLines().contains("05:get;501;5"), 10000);
    }

    @Test
    public void withTheYandexMapTheMapTabCentresOnTheDriverAndShowsTheFreeOrders() {
        app.saveSetting("mapType", app.getStr(R.string.scheme));
        app.saveSetting("osm_tile_server", "http://127.0.0.1:" + server.httpPort() + "/osm/");
        SidemenuSampleActivity main = startLoggedIn();
        gpsFix(55.70, 37.50);
        main.selectTab("map");
        MapInfoOrderActivity map = follow(main, MapInfoOrderActivity.class);
        // The map tab opens centred on the last GPS fix, 55.70.
        assertEquals(55.70, map.mapView.osmMap.getMapCenter().getLatitude(), 1e-4);
        // the driver and the stand-in's free orders of firm 1, placed by the screen's refresh (at once, then every 10 s)
        idleUntil(() -> markers(map.mapView).containsAll(java.util.Arrays.asList("55.7000,37.5000", "55.7611,37.6095", "55.7520,37.5915", "55.7430,37.5660")), 20000);
    }

    static String dialogMessage() {
        // Returns an empty string when there is no dialog or no message view, so predicates can
        // call equals or startsWith without null checks.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    driverActivity openProfile() {
        // setup() runs create, start and resume, so the profile's views and listeners are ready.
        return Robolectric.buildActivity(driverActivity.class).setup().get();
    }

    @Test
    public void theProfileAsksForThePasswordBySmsOnceTheFirmsSettingsArrive() {
        driverActivity profile = openProfile();
        pickFirm(null, "Такси Тест");
        profile.phoneEdit.setText("8 900 123-45-67");
        profile.smsButton.performClick();
        idleUntil(() -> dialogMessage().startsWith("SMS"), 10000);
        // The message shows the number in PHONE's form, so the typed "8 900 123-45-67" is
        // normalised before it is sent.
        assertEquals("SMS с паролем отправлено на номер " + PHONE, dialogMessage());
        assertEquals("Такси Тест", app.firmName);
    }

    @Test
    public void anUnknownPhoneGetsNoPasswordAndTheFirmCanHideTheSmsButton() {
        // Saved before the profile opens so the screen hides the SMS button when it is created and
        // keeps the call button.
        app.saveSetting("hide_sms_button", "1");
        driverActivity profile = openProfile();
        assertEquals(android.view.View.GONE, profile.smsButton.getVisibility());
        assertEquals(android.view.View.VISIBLE, profile.callButton.getVisibility());
        profile.phoneEdit.setText("+79990000000");
        profile.callButton.performClick();
        // This number is not known to the server, so the call request ends in the could-not-ask
        // error.
        idleUntil(() -> dialogMessage().equals(app.getStr(R.string.could_not_ask_for_a_password)), 10000);
    }

    @Test
    public void theFirmsModelsAreListedAndOnePickedFillsTheProfile() {
        startLoggedIn();
        idleUntil(() -> !app.getSetting("model").isEmpty(), 10000);   // with the firm's settings
        driverActivity profile = openProfile();
        profile.modelEdit.performClick();
        modelActivity models = follow(profile, modelActivity.class);
        // The filter "ki" leaves one model, and clicking it writes "Kia Rio" into the profile and
        // closes the list.
        models.searchText.setText("ki");
        assertEquals(1, models.listView.getAdapter().getCount());
        models.listView.performItemClick(models.listView.getAdapter().getView(0, null, models.listView), 0, 0);
        assertEquals("Kia Rio", profile.modelEdit.getText().toString());
        assertTrue(models.isFinishing());
    }

    @Test
    public void aGetPassPushAsksAndOrdersTheCall() {
        driverActivity profile = openProfile();
        // The push is handled for the driver set in app.phone.
        app.phone = PHONE;
        Bundle data = new Bundle();
        // These gcm.n keys are how a RemoteMessage built from a Bundle carries its notification
        // title and body; "type" is passed as a data field.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Пароль");
        data.putString("gcm.n.body", "Позвоним и продиктуем пароль");
        data.putString("type", "GET_PASS");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        idleUntil(() -> dialogMessage().equals("Позвоним и продиктуем пароль"), 5000);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogMessage().startsWith("Звонок"), 10000);
    }

    @Test
    public void theOldSettingsRegistrationOpensTheProfileWhoseCityListsTheServersFirms() {
        OrdersSquareActivity3 district = openDistrict(startLoggedIn(), "Центр");
        // Menu item 99 opens the old settings screen.
        shadowOf(district).clickMenuItem(99);
        myPreferencesActivity old = follow(district, myPreferencesActivity.class);
        old.sendPasswordPref.getOnPreferenceClickListener().onPreferenceClick(old.sendPasswordPref);
        // The neutral button of the password dialog opens the profile.
        SettingsTest.press(Dialog.BUTTON_NEUTRAL);
        driverActivity profile = follow(old, driverActivity.class);
        profile.cityText.performClick();
        idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null, 10000);
        FirmsActivityOld firms = follow(profile, FirmsActivityOld.class);
        android.widget.ListView list = firms.findViewById(R.id.listPredz);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second firm; its name fills the city field and its number 2 is saved as
        // numfirm.
        list.performItemClick(list, 1, 1);
        assertEquals("Второе такси", profile.cityText.getText().toString());
        assertEquals("2", app.getSetting("numfirm"));
        assertTrue(firms.isFinishing());
    }

    @Test
    public void thePopupClosesItselfOrOpensTheMainScreenFromItsLink() {
        myPopupWindow screen = Robolectric.buildActivity(myPopupWindow.class).setup().get();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Five seconds of main-looper time pass, and the popup closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!popup.isShowing());
        Robolectric.buildActivity(myPopupWindow.class).setup();
        PopupWindow second = shadowOf(app).getLatestPopupWindow();
        // Clicking the link view closes the second popup and starts the main screen.
        second.getContentView().findViewById(R.id.url).performClick();
        assertTrue(!second.isShowing());
        assertEquals(SidemenuSampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTimedMessageCountsDownOnItsCloseButtonThenClosesWithTheDefaultAnswer() {
        startLoggedIn();
        // The part after the colon, 77, is the default answer, sent as "02:77" when the countdown
        // ends.
        Intent intent = new Intent(app, MessageActivity.class).putExtra("time", "2000:77");
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // The close button shows the remaining time in brackets while it counts down.
        idleUntil(() -> message.closeButton.getText().toString().startsWith(app.getStr(R.string.close) + " ("), 5000);
        idleUntil(() -> server.clientLines().contains("02:77"), 10000);
        idleUntil(message::isFinishing, 5000);
    }

    @Test
    public void aFirmPickedInTheFirmListGoesIntoTheProfile() {
        driverActivity profile = openProfile();
        pickFirm(null, "Второе такси");
        // Picking a firm fills the city field with the firm's number, not its name, and saves it
        // as numfirm.
        idleUntil(() -> profile.cityText.getText().toString().equals("2"), 10000);
        assertEquals("2", app.getSetting("numfirm"));
    }

    @Test
    public void theMapTypeChosenInTheMenuIsKeptAndAnUnknownOneFallsBackToTheScheme() {
        app.saveSetting("mapType", "OSM");
        // This screen does not keep OSM: on creation it replaces it with the scheme type.
        MapInfoOrderActivity first = Robolectric.buildActivity(MapInfoOrderActivity.class).setup().get();
        assertEquals(app.getStr(R.string.scheme), app.getSetting("mapType"));
        // Menu item 2 chooses the satellite type, and the next screen opens with it.
        shadowOf(first).clickMenuItem(2);
        MapInfoOrderActivity again = Robolectric.buildActivity(MapInfoOrderActivity.class).setup().get();
        assertEquals(app.getStr(R.string.satellite), again.mapType);
    }
}
