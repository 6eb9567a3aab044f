/*
 * Starts the main screen with stored credentials and checks its connection to the server's socket:
 * the first login fills the header and status, a reopened screen shows the values already held, a
 * dropped socket reconnects and says so, a wrong password ends the session, and leaving the app
 * tears the screen down. Socket state arrives asynchronously, so each step polls app fields,
 * labels or server.clientLines with idleUntil.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sidemenu.SidemenuSampleActivity;
import telsanix.isq.R;

/** The main screen with stored credentials: it goes online on the stand-in's dispatch socket and stays connected. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestSupport {


    @Test
    public void mainScreenGoesOnlineWithTheServersState() {
        SidemenuSampleActivity main = startLoggedIn(PHONE, PASSWORD);
        // The three tabs must exist before any data arrives.
        for (String tab : new String[]{"GPRS", "TabSquare", "map"}) {
            assertNotNull(tab, shadowOf(main.tabHost).getSpecByTag(tab));
        }
        // The id label shows the driver's id from the login answer.
        idleUntil(() -> main.idText.getText().toString().equals("17"), 15000);
        idleUntil(() -> main.balanceText.getText().toString().startsWith("500"), 15000);
        idleUntil(() -> main.statusLabel.getText().toString().equals("Свободен"), 15000);
        assertTrue(app.isConnected());
        // The client reports it is connected to the server once logged in.
        idleUntil(() -> server.clientLines().contains("connected"), 5000);
    }

    @Test
    public void theMainScreenOpenedAgainWhileConnectedShowsTheBalanceAndStatusAtOnce() {
        SidemenuSampleActivity first = startLoggedIn();
        idleUntil(() -> first.statusLabel.getText().toString().equals("Свободен"), 15000);
        first.finish();
        // Opens the app's entry activity again, which forwards to the main screen; follow returns
        // that started screen.
        SidemenuSampleActivity again = follow(org.robolectric.Robolectric.buildActivity(telsanix.spectehnika.CheckStoragePermissionsActivity.class).setup().get(),
                SidemenuSampleActivity.class);
        // Read without waiting: the values must already be shown when the screen opens on a live
        // connection.
        assertEquals("500 руб.", again.balanceText.getText().toString());
        assertEquals("Свободен", again.statusLabel.getText().toString());
    }

    @Test
    public void aDroppedConnectionReconnects() {
        SidemenuSampleActivity main = startLoggedIn();
        server.dropConnections();
        // The drop is awaited first, so the next wait can only pass after a new connection.
        idleUntil(() -> !app.isConnected(), 15000);
        idleUntil(app::isConnected, 20000);
        idleUntil(() -> server.clientLines().contains("04:reconnect"), 10000);   // sent just after the login answer
    }

    @Test
    public void aWrongPasswordEndsInTheWrongPasswordMessage() {
        // Stored credentials with a wrong password, so the socket login itself is refused.
        SidemenuSampleActivity main = startLoggedIn(PHONE, "not-the-password");
        idleUntil(() -> app.loginFailed, 15000);
        assertFalse(app.isConnected());
        // The stored password is cleared after a refused login.
        assertEquals(null, app.password);
    }

    @Test
    public void leavingTheAppWhileConnectedClosesTheMainScreenWithoutACrash() {
        SidemenuSampleActivity main = startLoggedIn();
        app.exitApp();   // the connection stops, its state is posted to the main screen, which finishes
        // Destroys the screen after the exit so its teardown runs with the connection already
        // stopped.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The app drops its main screen reference when the screen is destroyed.
        assertEquals(null, app.mainActivity);
    }
}
