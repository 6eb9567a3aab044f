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
import telsanix.activity.SquareActivity;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

/** Districts, their free orders, taking one, the map tab and pre-orders, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestSupport {

    SidemenuSampleActivity startLoggedIn() {
        app.saveCredentials(PHONE, PASSWORD, true);
        app.configureService("taxi_test", "1", "127.0.0.1:" + server.socketPort(), "", "127.0.0.1:" + server.httpPort(), server.socketPort(), "", "Такси Тест");
        CheckStoragePermissionsActivity launcher = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        SidemenuSampleActivity main = follow(launcher, SidemenuSampleActivity.class);
        idleUntil(app::isConnected, 15000);
        return main;
    }

    SquareActivity openSquares(SidemenuSampleActivity main) {
        main.selectTab("TabSquare");
        return follow(main, SquareActivity.class);
    }

    static String shown(SquareActivity squares, String name) {
        int i = squares.names.indexOf(name);
        return i < 0 ? null : squares.valueViews.get(i).getText().toString();
    }

    @Test
    public void theDistrictsShowTheServersCounts() {
        SidemenuSampleActivity main = startLoggedIn();
        idleUntil(() -> app.squareNames.contains("Вокзал"), 15000);
        SquareActivity squares = openSquares(main);
        idleUntil(() -> "2".equals(shown(squares, "Центр")), 5000);
        assertEquals("1", shown(squares, "Вокзал"));
    }
}
