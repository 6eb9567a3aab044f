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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import sidemenu.SidemenuSampleActivity;
import telsanix.activity.FirmsActivityOld;
import telsanix.activity.MapInfoOrderActivity;
import telsanix.activity.MessageActivity;
import telsanix.activity.driverActivity;
import telsanix.activity.modelActivity;
import telsanix.activity.myPopupWindow;
import telsanix.driver.MyFirebaseMessagingService;
import telsanix.isq.R;
import telsanix.activity.ViewOrderActivity;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

/** Issue 11 (the two Yandex-map screens) and issue 17 (profile, message to the operator, old firm list, popup). */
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

    SidemenuSampleActivity startLoggedIn() {
        app.saveCredentials(PHONE, PASSWORD, true);
        app.configureService("taxi_test", "1", "127.0.0.1:" + server.socketPort(), "", "127.0.0.1:" + server.httpPort(), server.socketPort(), "", "Такси Тест");
        CheckStoragePermissionsActivity launcher = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        SidemenuSampleActivity main = follow(launcher, SidemenuSampleActivity.class);
        idleUntil(app::isConnected, 15000);
        return main;
    }

    /** The GPS listener gets a fix, as the location manager would deliver it. */
    void gpsFix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        app.mylmGPS.onLocationChanged(l);
    }

    /** Lets the map's 300 ms glide run (the looper's clock moves only when told to). */
    static boolean glide() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    Intent offer(String gotoLat, String gotoLon) {
        return new Intent(app, ViewOrderActivity.class)
                .putExtra("text", "Ленина 1 Подача 5 мин")
                .putExtra("textbutton1", "Беру:prinyat 501")
                .putExtra("textbutton2", "Не беру:otkaz 501")
                .putExtra("cena", "150")
                .putExtra("distance", "2 км")
                .putExtra("countPlaySound", 0)
                .putExtra("time", "30000:501")
                .putExtra("commandTime", "")
                .putExtra("gotoLat", gotoLat)
                .putExtra("gotoLon", gotoLon);
    }

    @Test
    public void theOfferShowsPassengerAndCarFittedAndAcceptGoesToTheServer() {
        startLoggedIn();
        gpsFix(55.70, 37.50);
        ViewOrderActivity view = Robolectric.buildActivity(ViewOrderActivity.class, offer("55.80", "37.70")).setup().get();
        assertEquals("Ленина 1", ((android.widget.TextView) view.findViewById(telsanix.isq.R.id.tochka1)).getText().toString());
        assertEquals("Подача 5 мин", ((android.widget.TextView) view.findViewById(telsanix.isq.R.id.distance)).getText().toString());
        assertEquals("Беру", view.acceptButton.getText().toString());
        assertEquals(2, view.overlay.getOverlayItems().size());
        assertEquals(55.80, view.passItem.getGeoPoint().getLat(), 1e-6);
        assertEquals(55.70, view.carItem.getGeoPoint().getLat(), 1e-6);
        idleUntil(() -> glide() && Math.abs(view.mapController.getMapModel().getPosition().toGeoPoint().getLat() - 55.75) < 1e-3, 10000);
        assertTrue(view.overlayManager.prepareDraw().keySet().containsAll(java.util.Arrays.asList(view.passItem, view.carItem)));
        view.acceptButton.performClick();
        idleUntil(() -> server.clientLines().contains("02:prinyat 501"), 10000);
        assertTrue(view.isFinishing());
    }

    @Test
    public void anAnswerWithoutConnectionShowsTheErrorAndAGetAnswerGoesAs05() {
        ViewOrderActivity offline = Robolectric.buildActivity(ViewOrderActivity.class, offer("", "")).setup().get();
        offline.declineButton.performClick();
        idleUntil(() -> dialogMessage().equals(app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost)), 5000);
        assertTrue(offline.isFinishing());
        startLoggedIn();
        Intent intent = offer("55.80", "37.70").putExtra("textbutton1", "Беру:get&501&5");
        ViewOrderActivity view = Robolectric.buildActivity(ViewOrderActivity.class, intent).setup().get();
        view.acceptButton.performClick();
        idleUntil(() -> server.clientLines().contains("05:get;501;5"), 10000);
    }

    @Test
    public void theDriversMapCentresOnHimAndRefreshesTheOrders() throws Exception {
        gpsFix(55.70, 37.50);
        ActivityController<MapInfoOrderActivity> c = Robolectric.buildActivity(MapInfoOrderActivity.class).setup();
        MapInfoOrderActivity map = c.get();
        assertEquals(55.70, map.mapController.getMapModel().getPosition().toGeoPoint().getLat(), 1e-6);
        idleUntil(() -> map.overlay.getOverlayItems().size() == 1, 10000);
        app.mapOrders.put("601", new JSONObject().put("id_order", "601")
                .put("addresses", "[{\"coord_y\":\"55.71\",\"coord_x\":\"37.51\"}]"));
        app.mapOrders.put("602", new JSONObject().put("id_order", "602").put("addresses", "[]"));
        c.pause().resume();
        idleUntil(() -> map.overlay.getOverlayItems().size() == 2, 10000);
        assertEquals(55.71, map.overlay.getOverlayItems().get(1).getGeoPoint().getLat(), 1e-6);
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    static android.view.View firstButton(android.view.View v) {
        if (v instanceof android.widget.Button) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View b = firstButton(((android.view.ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    driverActivity openProfile() {
        return Robolectric.buildActivity(driverActivity.class).setup().get();
    }

    @Test
    public void theProfileAsksForThePasswordBySmsOnceTheFirmsSettingsArrive() {
        driverActivity profile = openProfile();
        profile.phoneEdit.setText("8 900 123-45-67");
        profile.smsButton.performClick();
        idleUntil(() -> dialogMessage().startsWith("SMS"), 10000);
        assertEquals("SMS с паролем отправлено на номер " + PHONE, dialogMessage());
        assertEquals("Такси Тест", app.firmName);
    }

    @Test
    public void anUnknownPhoneGetsNoPasswordAndTheFirmCanHideTheSmsButton() {
        app.saveSetting("hide_sms_button", "1");
        driverActivity profile = openProfile();
        assertEquals(android.view.View.GONE, profile.smsButton.getVisibility());
        assertEquals(android.view.View.VISIBLE, profile.callButton.getVisibility());
        profile.phoneEdit.setText("+79990000000");
        profile.callButton.performClick();
        idleUntil(() -> dialogMessage().equals(app.getStr(R.string.could_not_ask_for_a_password)), 10000);
    }

    @Test
    public void aModelPickedInTheModelListFillsTheProfile() {
        driverActivity profile = openProfile();
        profile.modelEdit.performClick();
        modelActivity models = follow(profile, modelActivity.class);
        models.searchText.setText("Лада Гранта");
        firstButton(models.getWindow().getDecorView()).performClick();
        assertEquals("Лада Гранта", profile.modelEdit.getText().toString());
        assertTrue(models.isFinishing());
    }

    @Test
    public void aGetPassPushAsksAndOrdersTheCall() {
        driverActivity profile = openProfile();
        app.phone = PHONE;
        Bundle data = new Bundle();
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
    public void theOldFirmListSwitchesTheAppAndTheProfilesCity() {
        driverActivity profile = openProfile();
        String host = "127.0.0.1:" + server.httpPort();
        app.firmNames = new String[]{"Москва", "Бишкек"};
        app.firmNumbers = new String[]{"1", "2"};
        app.companyNames = new String[]{"Такси Тест", "Второе такси"};
        app.firmHosts = new String[]{"taxi_test", "taxi_second"};
        app.firmCodes = new String[]{"127.0.0.1:" + server.socketPort(), "127.0.0.1:" + server.socketPort()};
        app.firmUrls = new String[]{host, host};
        app.firmPorts = new String[]{"" + server.socketPort(), "" + server.socketPort()};
        app.firmKeys = new String[]{"", ""};
        app.callBasePhones = new String[]{"+70000000001", "+996000000002"};
        FirmsActivityOld firms = Robolectric.buildActivity(FirmsActivityOld.class).setup().get();
        android.widget.ListView list = firms.findViewById(R.id.listPredz);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list, 1, 1);
        assertEquals("Бишкек", profile.cityText.getText().toString());
        assertEquals("2", app.getSetting("numfirm"));
        assertTrue(firms.isFinishing());
    }

    @Test
    public void aMessageToTheOperatorGoesOutWithItsCommand() {
        startLoggedIn();
        Intent intent = new Intent(app, MessageActivity.class).putExtra("messages", new String[]{"Еду", "Стою в пробке"});
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        android.widget.ListView list = message.findViewById(R.id.messageList);
        list.performItemClick(list, 1, 1);
        idleUntil(() -> server.clientLines().contains("02:chat_otvet=Стою в пробке"), 10000);
        assertTrue(message.isFinishing());
    }

    @Test
    public void thePopupClosesItselfOrOpensTheMainScreenFromItsLink() {
        myPopupWindow screen = Robolectric.buildActivity(myPopupWindow.class).setup().get();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!popup.isShowing());
        Robolectric.buildActivity(myPopupWindow.class).setup();
        PopupWindow second = shadowOf(app).getLatestPopupWindow();
        second.getContentView().findViewById(R.id.url).performClick();
        assertTrue(!second.isShowing());
        assertEquals(SidemenuSampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTimedMessageCountsDownOnItsCloseButtonThenClosesWithTheDefaultAnswer() {
        startLoggedIn();
        Intent intent = new Intent(app, MessageActivity.class).putExtra("time", "2000:77");
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        idleUntil(() -> message.closeButton.getText().toString().startsWith(app.getStr(R.string.close) + " ("), 5000);
        idleUntil(() -> server.clientLines().contains("02:77"), 10000);
        idleUntil(message::isFinishing, 5000);
    }

    @Test
    public void aFirmPickedInTheFirmListGoesIntoTheProfile() {
        driverActivity profile = openProfile();
        com.example.listviewfilter.ui.FirmsActivity firms = Robolectric.buildActivity(com.example.listviewfilter.ui.FirmsActivity.class).setup().get();
        idleUntil(() -> firms.listView.getAdapter() != null && firms.listView.getAdapter().getCount() > 1, 10000);
        int position = 0;
        while (!firms.firmItems.get(position).get("name").endsWith("Второе такси")) {
            position++;
        }
        firms.listView.performItemClick(firms.listView, position, position);
        idleUntil(() -> profile.cityText.getText().toString().equals("2"), 10000);
        assertEquals("2", app.getSetting("numfirm"));
    }

    @Test
    public void theMapTypeChosenInTheMenuIsKeptAndAnUnknownOneFallsBackToTheScheme() {
        app.saveSetting("mapType", "OSM");
        MapInfoOrderActivity first = Robolectric.buildActivity(MapInfoOrderActivity.class).setup().get();
        assertEquals("map", first.mapController.currentLayer.requestName);
        assertEquals(app.getStr(R.string.scheme), app.getSetting("mapType"));
        shadowOf(first).clickMenuItem(2);
        assertEquals("sat", first.mapController.currentLayer.requestName);
        MapInfoOrderActivity again = Robolectric.buildActivity(MapInfoOrderActivity.class).setup().get();
        assertEquals("sat", again.mapController.currentLayer.requestName);
    }
}
