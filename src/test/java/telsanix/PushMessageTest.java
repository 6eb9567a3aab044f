/*
 * Checks what the app does with incoming push messages. It may answer over the socket, save and
 * show an announcement, ignore a message for another firm, or ask for a password on the driver
 * form. push builds the intent FCM would deliver and passes it straight to a newly created
 * messaging service, so each message goes through the service's own intent handling. The tests
 * then run the main looper with idleUntil until the effect appears, or fail once the timeout runs
 * out.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.driverActivity;
import telsanix.driver.MyFirebaseMessagingService;

/** Push messages handed to the service as the host hands them (an intent with the message's extras). */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTestSupport {


    /** A notification message as FCM delivers it: gcm.n.* keys plus the data keys. */
    void push(String type, String title, String body, String payload) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", title).putExtra("gcm.n.body", body)
                .putExtra("from", "1234567890");
        // type and payload are added only when given, so null leaves the key out of the intent
        // instead of setting it to an empty value.
        if (type != null) intent.putExtra("type", type);
        if (payload != null) intent.putExtra("payload", payload);
        // Each push gets a new service instance, built by Robolectric so that create has run
        // before handleIntent.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.handleIntent(intent);
    }

    /**
     * Reads the standard message view of an AlertDialog; a dialog without that view makes this
     * throw NullPointerException.
     */
    static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void checkTokenIsAnsweredOverTheSocket() {
        startLoggedIn();
        push("check_token", "token", "rnd4711", null);
        // Passes only when the server has received this exact line, carrying the push body;
        // idleUntil fails after 10 seconds otherwise.
        idleUntil(() -> server.clientLines().contains("04:check_rnd=rnd4711"), 10000);
    }

    @Test
    public void aMessageForThisFirmIsSavedAndShownOnTheMainScreen() throws Exception {
        SidemenuSampleActivity main = startLoggedIn(PHONE, PASSWORD);
        int saved = app.announcements.length();
        // The body contains {x}, which the expected text lacks, so the app has to remove it before
        // both showing and saving the message.
        push(null, "Диспетчер", "Завтра {x}собрание в 10:00", "{\"id_firm\":\"1\"}");
        // The wait requires the message text as well as a showing dialog, so a dialog left from
        // logging in does not end the wait early.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && messageOf(ShadowDialog.getLatestDialog()).startsWith("Завтра"), 10000);
        assertEquals("Завтра собрание в 10:00", messageOf(ShadowDialog.getLatestDialog()));
        assertEquals(saved + 1, app.announcements.length());
        // Column 3 of the newly appended announcement row holds the cleaned message text.
        assertEquals("Завтра собрание в 10:00", app.announcements.getJSONArray(saved).getString(3));
    }

    @Test
    public void aMessageForAnotherFirmIsIgnored() {
        startLoggedIn(PHONE, PASSWORD);
        int saved = app.announcements.length();
        // Clears the recorded dialogs, so that a null latest dialog afterwards means nothing was
        // shown.
        ShadowDialog.reset();
        push(null, "Другая фирма", "Не для нас", "{\"id_firm\":\"2\"}");
        // Nothing is expected to appear, so a single idle is enough to run the work the push
        // posted on the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(saved, app.announcements.length());
        assertTrue(ShadowDialog.getLatestDialog() == null || !messageOf(ShadowDialog.getLatestDialog()).equals("Не для нас"));
    }

    @Test
    public void getPassAsksThePasswordOnTheDriverForm() {
        // The driver form is started on its own, without logging in first.
        driverActivity form = Robolectric.buildActivity(driverActivity.class).setup().get();
        push("GET_PASS", "Пароль", "Сейчас вам позвонят с паролем", null);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals("Сейчас вам позвонят с паролем", messageOf(ShadowDialog.getLatestDialog()));
    }
}
