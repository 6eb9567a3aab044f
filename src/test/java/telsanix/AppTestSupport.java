/*
 * Base for the Robolectric tests. Before each test it starts a StandInServer on
 * stubs/server/data.properties, points the app's server_host at that server's HTTP port and grants
 * location permissions; after each test it switches the app's connection off and stops the server.
 * The helpers drive the app from its launcher: startLoggedIn saves credentials and the firm's
 * service settings, then follows the launcher to the main screen. To reach the work tab,
 * awaitOnline, runStartedService and the tab opening must come in that order, and the trip helpers
 * build on that tab. idleUntil runs the main looper until a condition holds, and follow builds the
 * activity a screen asked for.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.example.listviewfilter.ui.FirmsActivity;

import sidemenu.SidemenuSampleActivity;
import standin.StandInServer;
import telsanix.activity.OrdersSquareActivity3;
import telsanix.activity.PriceActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.Worksheet;
import telsanix.spectehnika.CheckStoragePermissionsActivity;
import telsanix.driver.OsmandApplication;

/** Starts the stand-in servers on 127.0.0.1 and points the app at them, as a run from the launcher would. */
public abstract class AppTestSupport {
    /**
     * The login that startLoggedIn() uses; it waits for the server's board id, so these must match
     * a driver in the data file.
     */
    public static final String PHONE = "+79001234567";
    public static final String PASSWORD = "secret1";

    public StandInServer server;
    public OsmandApplication app;
    /** The main screen of the last work tab opened. */
    public SidemenuSampleActivity main;

    @Before
    public void startServer() {
        // A relative path, resolved against the working directory the tests run in.
        server = new StandInServer(Paths.get("stubs/server/data.properties"));
        server.setLogger(null);
        server.start();
        app = (OsmandApplication) RuntimeEnvironment.getApplication();
        // Only the HTTP port is saved here; startLoggedIn gives the socket port later through
        // configureService.
        app.saveSetting("server_host", "127.0.0.1:" + server.httpPort());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void stopServer() {
        // The connection is switched off and the stop state applied while the server is still
        // running.
        app.connectionEnabled = false;
        app.applyStopState();
        server.stop();
    }

    /** Starts the app from its launcher with a driver of firm 1 and his credentials saved, as after logging in. */
    public SidemenuSampleActivity startLoggedIn(String phone, String password) {
        return startLoggedIn(phone, password, "taxi_test", "1", "Такси Тест");
    }

    /** Starts the app from its launcher with the given driver's firm (data.properties) and credentials saved, as after logging in. */
    public SidemenuSampleActivity startLoggedIn(String phone, String password, String db, String firmId, String firmName) {
        // Credentials and firm are saved before the launcher starts, which makes the start look
        // like one that follows a login.
        app.saveCredentials(phone, password, true);
        app.saveSetting("numfirm", firmId);
        // Both the socket address and the firm's web address point at the server started for this
        // test.
        app.configureService(db, firmId, "127.0.0.1:" + server.socketPort(), "", server.webAddress(firmId), server.socketPort(), "", firmName);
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

    /** The test driver's start, once online. */
    public SidemenuSampleActivity startLoggedIn() {
        SidemenuSampleActivity main = startLoggedIn(PHONE, PASSWORD);
        awaitOnline();
        return main;
    }

    /** Waits until the line is online and the stand-in's state (its board id, after the login answer) is in. */
    void awaitOnline() {
        // boardId stays empty until the login answer arrives, so being connected is not enough on
        // its own.
        idleUntil(() -> app.isConnected() && !app.boardId.isEmpty(), 15000);
    }

    Worksheet openWorkTab() {
        return openWorkTab(PHONE, PASSWORD, "taxi_test", "1", "Такси Тест");
    }

    /** The work tab of the given driver of the given firm (data.properties), from the app's start. */
    Worksheet openWorkTab(String phone, String password, String db, String firmId, String firmName) {
        // Sets the main field that finishTrip later reads; the other ways of starting leave it
        // unset.
        main = startLoggedIn(phone, password, db, firmId, firmName);
        awaitOnline();
        // The app asks for the service only once authorised, so this call must come after
        // awaitOnline.
        runStartedService();
        main.openTab("GPRS");
        return follow(main, Worksheet.class);
    }

    /** Creates the location service the app asked for once authorised, as the system would. */
    void runStartedService() {
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 15000);
        Intent i = shadowOf(app).getNextStartedService();
        // The service is built from the intent the app started and given one start command with
        // flags 0 and start id 1.
        Robolectric.buildService(telsanix.driver.AdditionService.class, i).create().startCommand(0, 1);
    }

    /** The work screen with the given order offered by the stand-in and accepted. */
    Worksheet acceptedOrder(String id) {
        Worksheet w = openWorkTab();
        // The "Обед" status button shows that the work screen is ready before the order is
        // offered.
        idleUntil(() -> button(w, "Обед") != null, 15000);
        assertTrue(server.offerOrder(PHONE, id));
        // The offer dialog's accept button carries a countdown, so dialogButton matches it by
        // prefix.
        idleUntil(() -> dialogButton("Принять") != null, 15000);
        dialogButton("Принять").performClick();
        idleUntil(() -> button(w, "На месте") != null, 10000);
        return w;
    }

    /** Order 1001 offered and accepted on the work tab, the driver at the client and the client aboard: the meter runs and gets GPS fixes. */
    Worksheet startTrip() {
        Worksheet w = acceptedOrder("1001");
        // the server's tariff (data.properties tariff.1) arrives with the order id in field 14
        idleUntil(() -> app.additionService.startcalcprice == 1 && app.tarifForKm == 30, 10000);
        assertEquals("1001", app.getSetting("id_order_tek"));
        // Arrival and boarding are pressed in order, each after waiting for its button to appear;
        // boarding makes the app send "01:start_working".
        button(w, "На месте").performClick();
        idleUntil(() -> button(w, "Клиент в машине") != null, 10000);
        button(w, "Клиент в машине").performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:start_working")), 10000);
        idleUntil(() -> app.additionService.startSystemGPS, 15000);   // the service's ticker asks for GPS updates
        return w;
    }

    /** The driver ends the trip and confirms it: the final price page that follows. */
    PriceActivity finishTrip(Worksheet w) {
        idleUntil(() -> button(w, "Завершить") != null, 10000);
        button(w, "Завершить").performClick();
        // The latest AlertDialog is the end confirmation, and its positive button confirms it.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents started in between are
        // read and dropped until the price page's one arrives. The array lets the lambda keep that
        // intent. main must have been set by openWorkTab.
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(PriceActivity.class.getName()), 15000);   // past the work tab's refresh
        return Robolectric.buildActivity(PriceActivity.class, next[0]).setup().get();
    }

    static List<Button> buttons(View v) {
        List<Button> out = new ArrayList<>();
        // Only the button's own visibility is checked, so a visible Button inside a hidden group
        // is still returned.
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) out.add((Button) v);
        if (v instanceof ViewGroup) {
            // The search is depth-first in child order, which decides which button button and
            // dialogButton find first.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(buttons(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    public static Button button(Worksheet w, String label) {
        for (Button b : buttons(w.getWindow().getDecorView())) {
            // The label must match exactly, and the first button in tree order wins. null means no
            // such button yet, which callers poll on.
            if (b.getText().toString().equals(label)) return b;
        }
        return null;
    }

    /** A button of the dialog on screen with the given label. */
    public static Button dialogButton(String label) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and only while it is showing.
        if (d == null || !d.isShowing()) return null;
        for (Button b : buttons(d.getWindow().getDecorView())) {
            if (b.getText().toString().startsWith(label)) return b;   // the countdown adds " (<seconds>)"
        }
        return null;
    }

    /** Drags an offer slider from its middle to its start, as the driver's swipe does. */
    static void swipeToStart(View slider) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        // Six moves go from half the width down to zero in steps of a tenth, 50 ms apart. With a
        // 200 px wide slider, x goes 100, 80, 60, 40, 20, 0 at t+50 up to t+300.
        for (int i = 5; i >= 0; i--) {
            slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50 * (6 - i), android.view.MotionEvent.ACTION_MOVE, slider.getWidth() * i / 10f, y, 0));
        }
        // The up event at x 0 and t+400 ends the drag at the start.
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, 0, y, 0));
    }

    SquareActivity openSquares(SidemenuSampleActivity main) {
        main.selectTab("TabSquare");
        return follow(main, SquareActivity.class);
    }

    /** A district's order list, as the server answered it. */
    OrdersSquareActivity3 openDistrict(SidemenuSampleActivity main, String name) {
        // Waits first for the app's list of district names from the server, then for the opened
        // screen's own list.
        idleUntil(() -> app.squareNames.contains(name), 15000);
        SquareActivity squares = openSquares(main);
        idleUntil(() -> squares.names.contains(name), 5000);
        squares.cells.get(squares.names.indexOf(name)).performClick();
        // The district's order list is started from the main screen after the server answers.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
        return follow(main, OrdersSquareActivity3.class);
    }

    /** The firm list (started with the given intent) once the server's firms are in it, with the named firm tapped. */
    static FirmsActivity pickFirm(Intent intent, String name) {
        FirmsActivity firms = Robolectric.buildActivity(FirmsActivity.class, intent).setup().get();
        idleUntil(() -> firms.listView.getAdapter() != null && firms.listView.getAdapter().getCount() > 0, 10000);
        int position = 0;
        // The search has no bound: if no firm name ends with the given text, get runs past the end
        // and throws IndexOutOfBoundsException.
        while (!firms.firmItems.get(position).get("name").endsWith(name)) {
            position++;
        }
        // The position also serves as the item id.
        firms.listView.performItemClick(firms.listView, position, position);
        return firms;
    }

    /** The second driver of the data file sends the lines on its own socket, in the stand-in's line protocol, and reads until a line holds the text. */
    void otherDriverSends(String awaited, String... lines) throws Exception {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", server.socketPort())) {
            // Each read waits at most 10 s, and a silent socket throws SocketTimeoutException out
            // of the method.
            socket.setSoTimeout(10000);
            unnamed.MessageCipher cipher = new unnamed.MessageCipher("secret2");
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
            java.io.OutputStream out = socket.getOutputStream();
            // The first line, sent as plain text, names the second driver. Every line after it is
            // encrypted and ended with a newline.
            out.write("+79007654321:token:thread:other\n".getBytes("UTF-8"));
            for (String line : lines) out.write((cipher.encrypt(line) + "\n").getBytes("UTF-8"));
            long end = System.currentTimeMillis() + 10000;   // the stand-in's keep-alive lines keep each read within its timeout
            // The loop stops at the deadline or when the server closes the stream, and then the
            // method fails with an AssertionError.
            for (String got; System.currentTimeMillis() < end && (got = in.readLine()) != null; ) {
                try {
                    if (cipher.decrypt(got).contains(awaited)) return;
                } catch (Exception plainLine) {
                    // keep-alive and hotorders: lines are not encrypted
                }
            }
        }
        throw new AssertionError("no line with " + awaited);
    }

    /**
     * Runs the main looper, and its clock, until the condition holds (network answers come from
     * other threads). A busy machine gets at least 30 s.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The timeout is raised to at least 30 s, so a 10000 ms request waits up to 30000 ms.
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 30000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper's clock on by 20 ms and sleeps 20 ms of real time.
            // Delayed main-thread tasks and background network threads both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs the tasks already queued when the condition came true, before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing start, or a start of another activity, fails with the intent (or null) in the
        // message.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getName() + ", got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
