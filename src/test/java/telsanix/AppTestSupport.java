package telsanix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sidemenu.SidemenuSampleActivity;
import standin.StandInServer;
import telsanix.spectehnika.CheckStoragePermissionsActivity;
import telsanix.driver.OsmandApplication;

/** Starts the stand-in servers on 127.0.0.1 and points the app at them, as a run from the launcher would. */
public abstract class AppTestSupport {
    public static final String PHONE = "+79001234567";
    public static final String PASSWORD = "secret1";

    public StandInServer server;
    public OsmandApplication app;

    @Before
    public void startServer() {
        server = new StandInServer(Paths.get("stubs/server/data.properties"));
        server.setLogger(null);
        server.start();
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        app.saveSetting("server_host", "127.0.0.1:" + server.httpPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void stopServer() {
        app.connectionEnabled = false;
        app.applyStopState();
        server.stop();
    }

    /** Starts the app from its launcher with a driver's firm and credentials saved, as after logging in. */
    public SidemenuSampleActivity startLoggedIn(String phone, String password) {
        app.saveCredentials(phone, password, true);
        app.saveSetting("numfirm", "1");
        app.configureService("taxi_test", "1", "127.0.0.1:" + server.socketPort(), "", server.webAddress("1"), server.socketPort(), "", "Такси Тест");
        CheckStoragePermissionsActivity launcher = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        SidemenuSampleActivity main = follow(launcher, SidemenuSampleActivity.class);
        // Robolectric's TabHost keeps the tab specs but adds no indicator views; a real one adds one per tab with its title.
        for (int i = 0; i < 3; i++) {
            TextView title = new TextView(main);
            title.setId(android.R.id.title);
            main.tabHost.getTabWidget().addView(title);
        }
        return main;
    }

    /** The test driver's start, once the line is online. */
    public SidemenuSampleActivity startLoggedIn() {
        SidemenuSampleActivity main = startLoggedIn(PHONE, PASSWORD);
        idleUntil(app::isConnected, 15000);
        return main;
    }

    /**
     * Runs the main looper, and its clock, until the condition holds (network answers come from
     * other threads). A busy machine gets at least 30 s.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 30000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getName() + ", got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
