/*
 * Robolectric tests drive the settings screen and other side-menu screens of a logged-in main
 * screen. Each test checks that a choice either changes local state, such as font size, language,
 * stored password or request counters, or reaches the test server as a client line. Each test
 * starts from startLoggedIn and opens a screen through openMenu, which clicks the menu row and
 * follows the started intent. It then waits with idleUntil for messages, dialogs or server lines.
 * The static helpers latestMessage, press and waitForMessage all act on the most recent dialog, so
 * a step that opens another dialog changes what they read.
 */
package telsanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import android.database.Cursor;
import android.widget.ListView;

import org.robolectric.fakes.RoboMenuItem;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.ChoiceOptionActivity;
import telsanix.activity.DebugActivity;
import telsanix.activity.HistoryActivity;
import telsanix.activity.RatingActivity;
import telsanix.activity.RatingStarActivity;
import telsanix.activity.myPreferencesActivity;
import telsanix.activity.FeedbackActivity;
import telsanix.activity.SettingsActivity;
import telsanix.isq.R;
import unnamed.SettingsFragment;

/** The settings screen from the main screen's side menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Before
    public void showLog() {
        // Sends Robolectric's captured log to standard output before each test, so the app's log
        // appears in the test run's output.
        ShadowLog.stream = System.out;
    }


    /** Opens a side-menu row by its title, as the user does (some rows load the screen's data first). */
    static <T extends android.app.Activity> T openMenu(SidemenuSampleActivity main, int title, Class<T> screen) {
        // Clearing the queue first means the intent peeked below can only be one that this click
        // started, not one left over from an earlier screen.
        shadowOf(main).clearNextStartedActivities();
        // The row is found by its displayed text; indexOf gives -1 when the title is not in the
        // menu.
        int row = main.menu.titles.indexOf(main.app.getStr(title));
        main.menu.list.performItemClick(main.menu.list, row, row);
        // Polls for up to 10000 ms until a start intent is queued, instead of assuming the click
        // starts the screen at once.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        return follow(main, screen);
    }

    SettingsFragment openSettings(SidemenuSampleActivity main) {
        SettingsActivity settings = openMenu(main, R.string.menu_settings, SettingsActivity.class);
        // Runs the main looper's queued work so the activity's fragment has built its preference
        // screen before it is asserted non-null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settings.s.getPreferenceScreen());
        // Returns the fragment held in the activity's field s, whose preferences the tests click
        // and change directly.
        return settings.s;
    }

    static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog has been shown, so waitForMessage keeps polling
        // instead of failing on null.
        return d == null ? "" : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    /** Presses a button of the latest dialog (framework or AppCompat). */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The framework and AppCompat dialog classes share no type, so the cast is chosen by a
        // runtime check; any other dialog type fails the cast in the else branch.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        }
        // Idling the main looper lets the click handler and anything it posts run before the
        // caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForMessage(String text) {
        // A prefix match also accepts a message with text after it, as in the SMS case, which
        // checks only the first word.
        idleUntil(() -> latestMessage().startsWith(text), 10000);
    }

    @Test
    public void aFontSizeIsKeptAndUsedByTheMainScreen() {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        // callChangeListener only runs the listener and returns whether the change is accepted;
        // setValue below stores the value, as the framework does after an accepted change.
        assertTrue(s.menuFontSizePref.callChangeListener("22"));
        s.menuFontSizePref.setValue("22");
        // getTextSize is in pixels, so dividing by scaledDensity gives the size back in sp; for
        // example, 22 sp at scaledDensity 2 reads as 44 px, which divides back to 22.
        assertEquals(22f, main.statusLabel.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // Opening the screen a second time checks that the value was stored and shown as the
        // summary, not just held by the first fragment.
        SettingsFragment again = openSettings(main);
        assertEquals("22", again.menuFontSizePref.getSummary().toString());
    }

    @Test
    public void thePasswordChangeGoesToTheServerAndIsUsedFromThenOn() {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        s.changePassPref.performClick();
        // The dialog with the old and new password fields is taken from the fragment's
        // passwordDialog field.
        Dialog dialog = s.passwordDialog;
        ((EditText) dialog.findViewById(R.id.editTextOldPass)).setText(PASSWORD);
        ((EditText) dialog.findViewById(R.id.editTextNewPass)).setText("newpass9");
        dialog.findViewById(R.id.buttonOk).performClick();
        waitForMessage(app.getStr(R.string.password_changed));
        // The change must reach the server as a client line with command 05 and the new password.
        idleUntil(() -> server.clientLines().contains("05 new_pass=newpass9"), 10000);
        assertEquals("newpass9", app.getSetting(app.getString(R.string.pr_password)));
        // The drop and reconnect show which password is used from then on: isConnected must go
        // false, then true again within 20 s.
        server.dropConnections();
        idleUntil(() -> !app.isConnected(), 15000);
        idleUntil(app::isConnected, 20000);
    }

    @Test
    public void aPasswordRequestBySmsIsAnsweredAndCounted() {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        s.sendPasswordPref.performClick();
        // Two presses in a row: the neutral button of the latest dialog, then the positive button
        // of whichever dialog is latest after it.
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("SMS");
        // A successful request raises the stored counter from 0 to 1.
        assertEquals(1, app.getIntSetting("count_request_password"));
    }

    @Test
    public void theFifthPasswordRequestInADayIsRefusedAndAPhoneIsNormalised() {
        SidemenuSampleActivity main = startLoggedIn();
        // Four earlier requests, the last one a second ago, put the day's count at its limit, so
        // the next click is refused.
        app.saveSetting("count_request_password", "4");
        app.saveSetting("date_request_password", String.valueOf(System.currentTimeMillis() - 1000));
        SettingsFragment s = openSettings(main);
        s.sendPasswordPref.performClick();
        waitForMessage(app.getStr(R.string.exceeded_the_number_of_attempts_of_requesting));
        // Moving the stored date back by 86400000 ms plus 1, just over a day, lets the next click
        // count as the first of a new day.
        app.saveSetting("date_request_password", String.valueOf(System.currentTimeMillis() - 86400001L));
        // A login written with spaces, brackets and dashes must end up in the same form as PHONE
        // before the request.
        app.saveSetting(app.getString(R.string.pr_login), "8 (900) 123-45-67");
        s.sendPasswordPref.performClick();
        assertEquals(PHONE, app.phone);
        // The counter starts again at 1 instead of becoming 5.
        assertEquals(1, app.getIntSetting("count_request_password"));
        assertEquals(app.getStr(R.string.choose_receive_password), latestMessage());
    }

    @Test
    public void feedbackArrivesAtTheServer() {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        s.feedbackPref.performClick();
        // The settings activity starts the feedback screen, so it is followed from there rather
        // than from the main screen.
        FeedbackActivity feedback = follow(s.getActivity(), FeedbackActivity.class);
        feedback.emailField.setText("driver@example.com");
        feedback.messageField.setText("Всё работает");
        // The click handler is called directly with a null view.
        feedback.buttonSendMessageOnClick(null);
        waitForMessage(app.getStr(R.string.posting));
    }

    @Test
    public void anUpdateDownloadsAndReachesTheInstaller() throws Exception {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        shadowOf(s.getActivity()).clearNextStartedActivities();
        // Gives the files directory's file system 1000 blocks, with 500 free and 500 available, so
        // StatFs queries on it report space.
        ShadowStatFs.registerStats(app.getFilesDir().getPath(), 1000, 500, 500);
        app.showUpdateDialog(app.getStr(R.string.upgrade_the_program), app.getUpdateUrl(), s.getActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        // The installer intent appears only after the download, so the wait is longer than
        // elsewhere.
        idleUntil(() -> shadowOf(s.getActivity()).peekNextStartedActivity() != null, 15000);
        Intent install = shadowOf(s.getActivity()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());   // a file is handed to the installer through the app's provider
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Stripping the /updates/ prefix maps the content URI back to a file under getFilesDir,
        // whose bytes are compared with the package file on disk.
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/updclient/telsanix.isq.apk")),
                java.nio.file.Files.readAllBytes(app.getFilesDir().toPath().resolve(install.getData().getPath().substring("/updates/".length()))));   // the server's package
    }

    @Test
    public void theWorkModeGoesToTheServer() {
        SidemenuSampleActivity main = startLoggedIn();
        idleUntil(() -> app.getIntSetting("allow_blig") == 1, 10000);   // with the firm's settings
        SettingsFragment s = openSettings(main);
        // The mode preference must be enabled once the firm's settings have arrived, which is why
        // the test waits above.
        assertTrue(s.modePref.isEnabled());
        String blig = app.getStr(R.string.blig);
        // The localized mode name serves both as the new value and, after the change, as the
        // summary shown.
        assertTrue(s.modePref.callChangeListener(blig));
        idleUntil(() -> server.clientLines().contains("05 blig"), 10000);
        assertEquals(blig, s.modePref.getSummary().toString());
    }

    SidemenuSampleActivity chooseLanguage(SidemenuSampleActivity main, String language) {
        SettingsFragment s = openSettings(main);
        // The restart intent is started on the application, so the application's queue is the one
        // cleared and read.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(s.langPref.callChangeListener(language));
        // An accepted language change finishes the current main screen.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SidemenuSampleActivity.class.getName(), next.getComponent().getClassName());
        // Builds a fresh main screen from that intent, so its resources use the new locale.
        return Robolectric.buildActivity(SidemenuSampleActivity.class, next).setup().get();
    }

    @Test
    public void aNewLanguageRestartsTheMainScreenInIt() {
        SidemenuSampleActivity uzbek = chooseLanguage(startLoggedIn(), "Ozbek");
        // The new screen's first configured locale must be uz-UZ.
        assertEquals("uz-UZ", uzbek.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        assertTrue(uzbek.menu.titles.toString(), uzbek.menu.titles.contains("Sozlamalar"));
        // [А-я] is a Cyrillic letter range, so any menu row containing such a letter fails the
        // check.
        assertFalse(uzbek.menu.titles.toString(), uzbek.menu.titles.toString().matches(".*[А-я].*"));   // no row stays Russian
    }

    @Test
    public void theDriversActionsAreListedInTheHistory() {
        // main here is the inherited field, not a local screen as in the other tests.
        acceptedOrder("1001");
        HistoryActivity history = openMenu(main, R.string.menu_history, HistoryActivity.class);
        ListView list = history.findViewById(R.id.list);
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        // Columns 1 and 3 of the first history row, joined with a colon, must read as the
        // pressed_button label and the button's text.
        assertEquals(app.getStr(R.string.pressed_button) + ": Принять", row.getString(1) + ": " + row.getString(3));
        // The history screen handles a menu item with id -1 and empties the list.
        assertTrue(history.onContextItemSelected(new RoboMenuItem(-1)));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void inDebugModeTheAppsLogIsListedInTheDebugLog() {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        // Turning debug on opens a dialog; text is typed into its userInput field and confirmed
        // with the positive button.
        s.debugPref.callChangeListener(true);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.userInput)).setText("2486");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.debugMode);
        // A drop and reconnect run while debug mode is on, and then the debug screen's list must
        // have at least one row.
        server.dropConnections();
        idleUntil(() -> !app.isConnected(), 15000);
        idleUntil(app::isConnected, 20000);
        DebugActivity debug = openMenu(main, R.string.menu_debug, DebugActivity.class);
        ListView list = debug.findViewById(R.id.listDebug);
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void theDriversRatingComesFromTheServer() {
        SidemenuSampleActivity main = startLoggedIn();
        RatingActivity rating = openMenu(main, R.string.menu_rating, RatingActivity.class);
        // The header joins the localized overall-rating label and the total with one space.
        assertEquals(app.getStr(R.string.overall_rating) + " 17", rating.headerView.getText().toString());
        assertEquals(2, ((ListView) rating.findViewById(R.id.listRating)).getAdapter().getCount());
        // Each rating item is a map; its ost key holds the left-orders label followed by the
        // count.
        assertEquals(app.getStr(R.string.left_orders) + " 3", rating.ratingItems.get(0).get("ost"));
    }

    @Test
    public void theOlderSettingsScreenKeepsAFontSizeAndTheVolume() {
        SidemenuSampleActivity main = startLoggedIn();
        // The older screen is built directly rather than through the menu, while main stays
        // running so its label shows the change.
        myPreferencesActivity old = Robolectric.buildActivity(myPreferencesActivity.class).setup().get();
        assertTrue(old.fontSizeMenuPref.getOnPreferenceChangeListener().onPreferenceChange(old.fontSizeMenuPref, "24"));
        old.fontSizeMenuPref.setValue("24");
        assertEquals(24f, main.statusLabel.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertNotNull(old.volumePref);
        assertTrue(old.volumePref.getOnPreferenceChangeListener().onPreferenceChange(old.volumePref, "50"));
        assertEquals(5, ((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).getStreamVolume(app.audioStream));   // the bar is ten times the level
        // A newly built screen reads the stored value back, so the value must have been persisted.
        assertEquals("24", Robolectric.buildActivity(myPreferencesActivity.class).setup().get().fontSizeMenuPref.getValue());
    }

    @Test
    public void theDriversOptionsComeFromTheServerAndTheCheckedOnesAreSavedThere() {
        SidemenuSampleActivity main = startLoggedIn();
        ChoiceOptionActivity options = openMenu(main, R.string.menu_options, ChoiceOptionActivity.class);
        assertEquals(2, options.tariffContainer.getChildCount());
        // The option check boxes are looked up by numeric view id; this one must arrive checked.
        android.widget.CheckBox baggage = options.findViewById(107);
        assertTrue(baggage.isChecked());
        // Clicking view 3 must check box 103, so the clicked view and its box have different ids.
        options.findViewById(3).performClick();
        assertTrue(((android.widget.CheckBox) options.findViewById(103)).isChecked());
        options.SaveOnClick(null);
        // The saved options reach the server as a comma list that also ends in a comma.
        idleUntil(() -> server.driverOptions(PHONE).equals("3,7,"), 10000);
    }

    @Test
    public void feedbackWantsAValidEmailAndAMessage() {
        // The screen is built with the namePHP extra set to sendMessageDirector, without opening
        // it through the menu.
        Intent intent = new Intent(app, FeedbackActivity.class).putExtra("namePHP", "sendMessageDirector");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        feedback.emailField.setText("not-an-email");
        feedback.messageField.setText("Текст");
        // An email address without the usual form is refused before anything is sent.
        feedback.buttonSendMessageOnClick(null);
        assertEquals(app.getStr(R.string.email_is_invalid), latestMessage());
        feedback.emailField.setText("");
        // With the email empty and the message only spaces, the blank_email message is the one
        // shown.
        feedback.messageField.setText("  ");
        feedback.buttonSendMessageOnClick(null);
        assertEquals(app.getStr(R.string.blank_email), latestMessage());
    }

    @Test
    public void aWrongOldPasswordChangesNothing() {
        SidemenuSampleActivity main = startLoggedIn();
        SettingsFragment s = openSettings(main);
        s.changePassPref.performClick();
        ((EditText) s.passwordDialog.findViewById(R.id.editTextOldPass)).setText("wrong");
        ((EditText) s.passwordDialog.findViewById(R.id.editTextNewPass)).setText("newpass9");
        s.passwordDialog.findViewById(R.id.buttonOk).performClick();
        waitForMessage(app.getStr(R.string.invalid_password));
        // The stored password stays the one used to log in.
        assertEquals(PASSWORD, app.getPassword());
        // No client line starts with 05 new_pass, so nothing reached the server.
        assertTrue(server.clientLines().stream().noneMatch(l -> l.startsWith("05 new_pass")));
    }

    @Test
    public void whenTheCountdownEndsTheDefaultAnswerIsSentOnce() {
        SidemenuSampleActivity main = startLoggedIn();
        // The time extra pairs 2000 with ok=1001, the command this test expects once the countdown
        // ends; the array extras give one criterion and two label:command buttons.
        Intent intent = new Intent(app, RatingStarActivity.class).putExtra("text", "Оцените клиента").putExtra("time", "2000:ok=1001")
                .putExtra("countPlaySound", 0).putExtra("dialog_id_order", "1001")
                .putExtra("textbutton", new String[]{"Вежливость:polite"}).putExtra("buttons_command", new String[]{"Готово:ok=1001", "Жалоба:bad=1001"});
        org.robolectric.android.controller.ActivityController<RatingStarActivity> screen = Robolectric.buildActivity(RatingStarActivity.class, intent).setup();
        RatingStarActivity rating = screen.get();
        // finished is a field of the screen, polled until the countdown has run out.
        idleUntil(() -> rating.finished, 10000);
        idleUntil(() -> server.clientLines().contains("02:ok=1001"), 10000);
        // Tearing the screen down afterwards must not send the answer a second time.
        screen.pause().stop().destroy();
        app.sendCommand("getorders:Центр");   // sent after anything closing the screen sent
        idleUntil(() -> server.clientLines().contains("getorders:Центр"), 10000);
        // Exactly one line starting with 02: must have reached the server, so the teardown did not
        // repeat the answer.
        assertEquals(1, server.clientLines().stream().filter(l -> l.startsWith("02:")).count());
    }

    @Test
    public void aCallRequestForAnUnknownPhoneFailsAndIsNotCounted() {
        SidemenuSampleActivity main = startLoggedIn();
        // The login is replaced with a number for which the request must fail.
        app.saveSetting(app.getString(R.string.pr_login), "+79005550000");
        SettingsFragment s = openSettings(main);
        s.sendPasswordPref.performClick();
        // The negative button is pressed here, where the SMS test pressed the neutral one.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitForMessage(app.getStr(R.string.could_not_ask_for_a_password));
        // A failed request leaves the counter at 0.
        assertEquals(0, app.getIntSetting("count_request_password"));
    }
}
