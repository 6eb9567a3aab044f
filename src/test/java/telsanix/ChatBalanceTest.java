/*
 * Drives a logged-in main screen against the inherited server and checks the bonus shop, spoken
 * amounts, the chat clip and the GPS track. Socket answers arrive asynchronously, so each test
 * polls app fields or the server's logged client lines with idleUntil. The shop tests go through
 * openShop, which taps the side menu's bonus row and follows the started activity, and tap, which
 * clicks a list row and returns the newest dialog. The amount tests share say, which records both
 * what the media player is handed and which clip files the server is asked for, and rebuilds the
 * spoken word sequence from the two.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.BonusActivity;
import telsanix.activity.Worksheet;
import telsanix.isq.R;
import unnamed.VoicePlayer;

/** Balance and bonus shop, spoken amounts and the GPS track, from a connected main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatBalanceTest extends AppTestSupport {


    /** The side menu's bonus row: the goods are fetched, then the shop opens. */
    BonusActivity openShop(SidemenuSampleActivity main) {
        // The row position comes from the localized title's place in the menu's titles list, not
        // from a fixed index.
        main.menu.list.performItemClick(null, main.menu.titles.indexOf(app.getStr(R.string.menu_bonus)), 0);
        // The shop activity is started only once the goods have come back, so this waits up to 15
        // seconds for a started intent before following it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
        return follow(main, BonusActivity.class);
    }

    static Dialog tap(BonusActivity shop, int row) {
        ListView list = shop.findViewById(R.id.bonusList);
        // The row view is built from the adapter because the list has no laid-out children here;
        // position and id are both passed as the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Idling the main looper runs the click handler, so its dialog is shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns the latest dialog shown, which may be an earlier one if the click showed none.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPurchaseOverTheBalanceIsRefusedAndNothingIsSent() {
        SidemenuSampleActivity main = startLoggedIn("+79007654321", "secret2");
        // This account starts at 50, while the next test's comments give row 0 a price of 100, so
        // buying it must be refused.
        idleUntil(() -> main.balanceText.getText().toString().equals("50 руб."), 15000);
        Dialog refused = tap(openShop(main), 0);
        assertEquals(app.getStr(R.string.your_account_has_insufficient_funds),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // No client line starts with the shop command prefix, so the refusal happened on the
        // device and no request was sent.
        assertFalse(server.clientLines().stream().anyMatch(l -> l.startsWith("05:shop")));
    }

    /** Buys the good of a row of a newly opened shop. */
    void buy(SidemenuSampleActivity main, int row) {
        ((AlertDialog) tap(openShop(main), row)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void goodsThatCanBeRefusedAreReservedAndTheRestOfTheBalanceIsPaidForAnother() {
        SidemenuSampleActivity main = startLoggedIn();
        // This account starts at 500, the amount the three purchases below are traced against.
        idleUntil(() -> main.balanceText.getText().toString().equals("500 руб."), 15000);
        buy(main, 0);   // 100, can be refused: reserved
        buy(main, 2);   // 60, can be refused: reserved
        // With 100 + 60 = 160 reserved, 500 − 160 = 340 is free, and 300 fits in it, so this good
        // is paid.
        buy(main, 1);   // 300 of the 340 not reserved: paid
        // Only the paid good lowers the balance: 500 − 300 = 200; the reserves stay inside it.
        idleUntil(() -> main.balanceText.getText().toString().equals("200 руб."), 15000);
        BonusActivity shop = openShop(main);
        assertEquals(3, ((ListView) shop.findViewById(R.id.bonusList)).getAdapter().getCount());
        // The reserve is the sum of the two refusable goods, 100 + 60.
        assertEquals(160.0, shop.reservedAmount, 0.001);
        assertEquals(app.getStr(R.string.bonus_bought), shop.bonusItems.get(2).get("state"));
        ((AlertDialog) tap(shop, 0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // refused: its reserve is freed
        // Each poll reopens the shop and so refetches its goods; freeing row 0's 100 leaves 160 −
        // 100 = 60 reserved.
        idleUntil(() -> openShop(main).reservedAmount == 60.0, 15000);   // the shop as the server lists it after the refusal
        // Freeing a reserve leaves the balance as it was, since that money was never taken from
        // it.
        assertEquals("200 руб.", main.balanceText.getText().toString());
    }

    @Test
    public void anAmountIsSpokenAsTheClipsOfItsWords() throws InterruptedException {
        startLoggedIn();
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);   // room for the clips
        // The logger is called from the server's thread, so the list is synchronized.
        List<String> clips = Collections.synchronizedList(new ArrayList<>());
        server.setLogger(line -> {
            if (line.contains("/sound/slugbi/") && !line.contains("/trev.mp3")) {   // not the alert of the free orders sent at login
                // Keeps only the clip name between the sound path and its .mp3 extension; a
                // request for an unnamed clip gives an empty string.
                clips.add(line.replaceAll(".*/sound/slugbi/(\\S*)\\.mp3.*", "$1"));
            }
        });
        VoicePlayer speaker = new VoicePlayer(true, "1021", app);   // as the final dialog speaks its price: the default clip first
        // Waits up to 20 seconds for the player to finish; a timeout does not fail here, only the
        // assertions below do.
        speaker.join(20000);
        // distinct drops the repeated requests for each clip while keeping the order of first
        // request, so 1021 shows as these five clips after the unnamed default.
        assertEquals(List.of("", "d1a", "d1000", "d20", "d1", "rubl"), clips.stream().distinct().collect(Collectors.toList()));
        // soundIds holds a key only for clips that were downloaded and registered.
        assertTrue(app.soundIds.keySet().containsAll(List.of("d1a", "d1000", "d20", "d1", "rubl")));
        assertFalse(app.soundIds.containsKey(""));   // the unnamed one is not served
    }

    @Test
    public void aChatLineSoundsTheChatClipFetchedFromTheSoundServer() {
        startLoggedIn();
        idleUntil(() -> app.chatMessages.length() == 1, 15000);   // the firm's chat so far, without a sound
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        server.setLogger(line -> {
            if (line.contains("/sound/slugbi/")) requests.add(line);
        });
        // Setting 1 turns the chat tab on before the chat line arrives.
        app.saveSetting("show_chat_tab", "1");
        server.sendToDriver(PHONE, "chat:[[\"8\",\"2024-03-02 10:00:00\",\"(23)\",\"Кто у вокзала?\",\"f\",\"\",\"f\"]]", true);
        // The chat clip's key appears once the clip has been fetched and registered.
        idleUntil(() -> app.soundIds.containsKey("chat_msg"), 15000);
        assertTrue(new File(app.getFilesDir(), "chat_msg.mp3").length() > 0);
        // allMatch also holds for no requests at all, so the file check above is what proves one
        // was made; the message lists the requests on failure.
        assertTrue(requests.toString(), requests.stream().allMatch(l -> l.contains("/sound/slugbi/chat_msg.mp3")));
    }

    @Test
    public void aTrackRecordedDuringAnOrderOutlivesItsEndAndReachesTheServerAtTheNextLogin() {
        Worksheet w = startTrip();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without an enabled GPS provider the simulated location would not reach the recorder.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idleUntil(() -> app.trackRecorder != null && app.trackRecorder.recording, 15000);   // the stand-in asks for this driver's track at login
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(37.6095);
        fix.setLatitude(55.7611);
        // 10 m/s, which the uploaded row shows as 36 (10 × 3.6 km/h).
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // One track row is stored locally once the location is recorded.
        idleUntil(() -> app.openTrekDb().queryTreks().getCount() == 1, 15000);
        finishTrip(w).buttonOK(null);   // the meter is reset as the order ends
        // Waits for the order's end to be sent before the connection is cut, so the upload can
        // only come from the next login.
        idleUntil(() -> server.clientLines().contains("02:ok=1001"), 10000);
        server.dropConnections();   // the next login's getlog:t uploads what was recorded
        // Up to 30 seconds, as a reconnect and login come before the upload.
        idleUntil(() -> server.trekRows().size() == 1, 30000);
        // The row ends with the location as longitude,latitude and the speed in km/h; the message
        // shows the row on failure.
        assertTrue(server.trekRows().get(0), server.trekRows().get(0).endsWith(";37.6095,55.7611;36"));
        // The local track table empties after the upload.
        idleUntil(() -> app.openTrekDb().queryTreks().getCount() == 0, 15000);
    }

    // ---- RussianNumberSpeller: the words of an amount, as VoicePlayer speaks it with the stand-in's clips ----

    /**
     * The clips VoicePlayer speaks the amount with, by name: those it hands to the media player, then one the
     * stand-in has no clip for, which ends the amount.
     */
    String say(double amount) throws InterruptedException {
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);   // room for the clips
        // Synchronized because the player's thread feeds the media player while the test thread
        // reads the list afterwards.
        List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
        // Every data source the player hands over is recorded in order.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> {
            played.add(clip);
            return null;   // not playable here: the next clip follows at once
        });
        Set<String> asked = Collections.synchronizedSet(new LinkedHashSet<>());   // each clip is asked twice: its size, then its bytes
        server.setLogger(line -> {
            // Same name extraction as the amount test; the set drops the second request for each
            // clip.
            if (line.contains("/sound/slugbi/")) asked.add(line.replaceAll(".*/sound/slugbi/(\\S*)\\.mp3.*", "$1"));
        });
        // String.valueOf gives the amount as a double's text, e.g. 2 becomes "2.0" and 3.57 stays
        // "3.57".
        new VoicePlayer(String.valueOf(amount), app, false).join(20000);
        List<String> words = new ArrayList<>();
        // Maps each played source back to a clip name by comparing it with the source for each
        // downloaded file's path, keeping play order.
        for (DataSource clip : played) {
            for (String name : app.soundIds.keySet()) {
                if (clip.equals(DataSource.toDataSource(new File(app.getFilesDir(), name + ".mp3").getPath()))) words.add(name);
            }
        }
        // Clips asked for but never downloaded come last, in first-asked order; one such is
        // expected to end the amount.
        for (String name : asked) {
            if (!app.soundIds.containsKey(name)) words.add(name);
        }
        // Words are joined with single spaces, so an empty string means nothing was played or
        // asked.
        return String.join(" ", words);
    }

    @Test
    public void unitsTeensTensAndHundredsTakeTheRoublesPluralOfTheirLastDigits() throws InterruptedException {
        assertEquals("d0 rublei", say(0));
        assertEquals("d1 rubl", say(1));
        assertEquals("d3 rublya", say(3));
        assertEquals("d7 rublei", say(7));
        assertEquals("d12 rublei", say(12));
        assertEquals("d40 rublei", say(40));
        // 21 is spoken as tens then units, and the plural follows the last digit, 1.
        assertEquals("d20 d1 rubl", say(21));
        assertEquals("d100 d3 rublya", say(103));
        // 999 takes one clip each for hundreds, tens and units, and the plural of 9.
        assertEquals("d900 d90 d9 rublei", say(999));
        // 111 ends in a teen, so 11 is one clip and the plural is that of 11, not of 1.
        assertEquals("d100 d11 rublei", say(111));
    }

    @Test
    public void thousandsAreFeminineAndMillionsMasculineWithTheirOwnPlurals() throws InterruptedException {
        assertEquals("d1a d1000 rublei", say(1000));
        assertEquals("d2e d1000i rublei", say(2000));
        assertEquals("d5 d1000ch rublei", say(5000));
        assertEquals("d11 d1000ch rublei", say(11000));
        // 21001 splits into 21 thousands and 1: the thousands group ends in 1 and so takes d1a and
        // d1000, as 1000 does, while the final 1 takes d1 and rubl.
        assertEquals("d20 d1a d1000 d1 rubl", say(21001));
        assertEquals("d1 million rublei", say(1000000));
        // 3005000 is 3 millions, 5 thousands and 0 units; the empty units group adds no clip
        // before the plural.
        assertEquals("d3 milliona d5 d1000ch rublei", say(3005000));
    }

    @Test
    public void withPricesInKopecksTheKopecksFollowInFeminineForms() throws InterruptedException {
        app.saveSetting("round_price_number", "2");   // the firm's decimals of a price (settings:)
        // With two decimals, 3.57 splits into 3 roubles and 57 kopecks, each with its own plural.
        assertEquals("d3 rublya d50 d7 kopeek", say(3.57));
        assertEquals("d1 rubl d1a kopeika", say(1.01));
        // A whole amount still says zero kopecks while two decimals are set.
        assertEquals("d2 rublya d0 kopeek", say(2));
        assertEquals("d19 rublei d90 d9 kopeek", say(19.99));   // 1998.9999... hundredths
        app.saveSetting("round_price_number", "0");
        assertEquals("d3 rublya", say(3.57));   // the kopecks are dropped
    }
}
