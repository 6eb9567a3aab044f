package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import sidemenu.SidemenuSampleActivity;
import telsanix.activity.MapInfoOrderActivity;
import telsanix.activity.ViewOrderActivity;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

/** Issue 11 (the two Yandex-map screens) and issue 17 (profile, message to the operator, old firm list, popup). */
@RunWith(RobolectricTestRunner.class)
public class OtherTest extends AppTestSupport {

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
        view.acceptButton.performClick();
        idleUntil(() -> server.clientLines().contains("02:prinyat 501"), 10000);
        assertTrue(view.isFinishing());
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
        c.pause().resume();
        idleUntil(() -> map.overlay.getOverlayItems().size() == 2, 10000);
        assertEquals(55.71, map.overlay.getOverlayItems().get(1).getGeoPoint().getLat(), 1e-6);
    }
}
