/*
 * Robolectric tests that drive the app's address, order, go-home and intercity screens against the
 * test server from AppTestSupport, checking both widget state and the protocol lines the client
 * sends ("05:2adres=", "05;hochu_domoi_pol=", "Cancel:", "most:"). Small helpers do the gestures:
 * row reads a list row, follow moves to the activity a screen started, pick, pickHouse and
 * pickCity walk the pickers, and latestMessage reads and dismisses the newest alert. Many tests
 * depend on state that outlives a screen: an address picked in one activity, or a saved setting,
 * is read back by a form built afterwards, so picks must come before the form is built.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.AdressActivity;
import telsanix.activity.CreateMostActivity;
import telsanix.activity.DomActivity;
import telsanix.activity.MostSelectCityActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.Worksheet;
import telsanix.activity.goHomeActivity;
import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;
import telsanix.spectehnika.ListOrderActivity;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;
import telsanix.spectehnika.OrderAdressActivity;

/** Address search, client orders, intercity search, the go-home area, the point map's cars. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends AppTestSupport {


    /**
     * Builds the row with no convertView, so each call inflates a fresh view and reads the text
     * view that the street, house and picker lists all show their text in.
     */
    static String row(ListView list, int position) {
        android.view.View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.hystorytext3)).getText().toString();
    }

    @Test
    public void typingAStreetListsItAndAHouseSendsTheDriversNewAddress() {
        SidemenuSampleActivity main = startLoggedIn();
        // The city is set after login; it is the city the final check expects as the
        // third-from-last field of the sent line.
        app.saveSetting("default_city", "Москва");
        // as the work screen's order menu (Worksheet.openAddressActivity) starts it
        Intent fromMenu = new Intent(main, AdressActivity.class).putExtra("hu", "driver");
        AdressActivity streets = Robolectric.buildActivity(AdressActivity.class, fromMenu).setup().get();
        ((EditText) streets.findViewById(R.id.searchTextView)).setText("тве");
        ListView list = streets.findViewById(R.id.AdresslistView);
        // The street search fills the list asynchronously; "тве" matches exactly one street in the
        // server's data.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Тверская", row(list, 0));
        shadowOf(list).performItemClick(0);
        DomActivity houses = follow(streets, DomActivity.class);
        ListView houseList = houses.findViewById(R.id.AdresslistView);
        // The street Тверская has exactly four houses; the house "7" is the third of them, index
        // 2, hence the local name.
        idleUntil(() -> houseList.getAdapter() != null && houseList.getAdapter().getCount() == 4, 10000);
        int seven = 2;
        assertEquals("7", row(houseList, seven));
        shadowOf(houseList).performItemClick(seven);
        // In driver mode the house pick sends a "05:2adres=" line whose last three ';'-separated
        // fields are city, street and house, and then the screen finishes.
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("05:2adres=") && l.endsWith(";Москва;Тверская;7")), 10000);
        assertTrue(houses.isFinishing());
    }

    /** A user's tap on the map at the given pixel (down, up, then the double-tap timeout passes). */
    static void tapMap(org.osmdroid.views.MapView map, float x, float y) {
        // Down and up share one downTime so the map sees a single 50 ms gesture at one pixel.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms is past the platform's 300 ms double-tap timeout, so each tap is confirmed as a
        // single tap before the next call's down event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The driver presses the work tab's status button "Домой"; the server answers with the driver's area, which opens the go-home screen. */
    goHomeActivity openGoHome(SidemenuSampleActivity main, Worksheet w) {
        // The button is looked up again after the wait because the null check inside the condition
        // hands back no reference.
        idleUntil(() -> button(w, "Домой") != null, 15000);
        button(w, "Домой").performClick();
        // The click itself starts nothing; the go-home screen is started only when the server's
        // answer arrives, so this waits for a queued intent before following it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        return follow(main, goHomeActivity.class);
    }

    /**
     * The work screen Worksheet is started from the tab named "GPRS".
     */
    Worksheet openWorkTab(SidemenuSampleActivity main) {
        main.openTab("GPRS");
        return follow(main, Worksheet.class);
    }

    @Test
    public void theGoHomeButtonShowsTheKeptAreaAndTheServerKeepsOneDrawnByTaps() {
        SidemenuSampleActivity main = startLoggedIn();
        Worksheet w = openWorkTab(main);
        goHomeActivity home = openGoHome(main, w);
        assertEquals(3, home.points.size());   // the driver's area in data.properties
        assertEquals(55.75, home.points.get(0).getLatitude(), 1e-9);
        assertEquals(37.60, home.points.get(0).getLongitude(), 1e-9);
        // Drawing mode starts here; the three taps trace a triangle (top-left quarter, top-right
        // quarter, bottom middle).
        home.findViewById(R.id.buttonDrawHome).performClick();
        int wide = home.mapView.getWidth(), h = home.mapView.getHeight();
        // A zero-sized map would put every tap at the origin, so the layout is checked first.
        assertTrue(wide > 0 && h > 0);
        tapMap(home.mapView, wide / 4f, h / 4f);
        tapMap(home.mapView, wide * 3 / 4f, h / 4f);
        tapMap(home.mapView, wide / 2f, h * 3 / 4f);
        // Three points before and three after three taps: the taps replace the kept area instead
        // of adding to it.
        assertEquals(3, home.points.size());
        home.buttonOkOnClick(null);
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("05;hochu_domoi_pol=")), 10000);
        String sent = server.clientLines().stream().filter(l -> l.startsWith("05;hochu_domoi_pol=")).findFirst().get();
        // The pattern requires exactly three "(lat,lon)" pairs inside outer parentheses, two
        // followed by commas and the last not.
        assertTrue(sent, sent.matches("05;hochu_domoi_pol=\\((\\([0-9.-]+,[0-9.-]+\\),){2}\\([0-9.-]+,[0-9.-]+\\)\\)"));
        assertTrue(home.isFinishing());
        // Reopening asks the server again; the third point matching the tapped one shows the drawn
        // area, not the one from data.properties, is what the server now holds.
        goHomeActivity again = openGoHome(main, w);
        assertEquals(home.points.get(2).getLatitude(), again.points.get(2).getLatitude(), 1e-9);
        assertEquals(home.points.get(2).getLongitude(), again.points.get(2).getLongitude(), 1e-9);
    }

    @Test
    public void theClearedAreaIsGoneOnTheServerAndOkWithoutAnAreaIsHeldBack() {
        SidemenuSampleActivity main = startLoggedIn();
        Worksheet w = openWorkTab(main);
        goHomeActivity home = openGoHome(main, w);
        // statusLayout is the view shown while an area exists.
        assertEquals(View.VISIBLE, home.findViewById(R.id.statusLayout).getVisibility());
        // Clearing sends "05;nehochu_domoi" and empties the saved go_home_pol setting, and the
        // screen swaps to textLayout.
        home.onClickClear(null);
        idleUntil(() -> server.clientLines().contains("05;nehochu_domoi"), 10000);
        assertEquals("", app.getSetting("go_home_pol"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.textLayout).getVisibility());
        goHomeActivity fresh = openGoHome(main, w);
        // After the clear the server answers with no points, so the fresh screen starts empty.
        assertEquals(0, fresh.points.size());
        fresh.buttonOkOnClick(null);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getStr(R.string.go_point), message.getText().toString());
        // With no area the go_point alert is shown and no area line reaches the server.
        assertTrue(server.clientLines().stream().noneMatch(l -> l.startsWith("05;hochu_domoi_pol=")));
    }

    /** The house list of a street in an order form's mode ("1" from, "2" to), as the street search opens it; picks the house. */
    void pickHouse(String mode, String street, String house) {
        // The extras copy what the street search passes; region and order id are empty because a
        // form pick belongs to no order.
        Intent intent = new Intent(app, DomActivity.class).putExtra("hu", mode).putExtra("textregion", "")
                .putExtra("textcity", "Москва").putExtra("textstreet", street).putExtra("idorder", "");
        DomActivity houses = Robolectric.buildActivity(DomActivity.class, intent).setup().get();
        ListView list = houses.findViewById(R.id.AdresslistView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
        // Clicks every row equal to the house; if none matches, nothing is clicked and the
        // finishing check below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).equals(house)) shadowOf(list).performItemClick(i);
        }
        assertTrue(houses.isFinishing());
    }

    /**
     * Each option row is a LinearLayout whose first child is its Spinner; index picks the row
     * within the given layout.
     */
    static Spinner spinner(CreateOrderActivity form, int layout, int index) {
        LinearLayout box = form.findViewById(layout);
        return (Spinner) ((LinearLayout) box.getChildAt(index)).getChildAt(0);
    }

    String latestMessage() {
        // Waits for an appcompat AlertDialog that is showing; dismissing it below makes isShowing
        // false, so the next call waits for a new dialog instead of rereading this one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        String text = message.getText().toString();
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    @Test
    public void aClientOrderWithPointsTypeAndOptionIsCreatedAndListedWithTheClientsOrders() {
        // The phone is set before any pick so the form and the login use the same client phone.
        app.phone = PHONE;
        // Both picks are stored before the form is built, and the form reads them on creation: "1"
        // fills the from field, "2" the to field.
        pickHouse("1", "Тверская", "7");
        pickHouse("2", "Арбат", "10");
        SidemenuSampleActivity main = startLoggedIn();
        CreateOrderActivity form = OrdersTest.openFromMenu(main, CreateOrderActivity.class);
        assertEquals("Тверская, 7", ((TextView) form.findViewById(R.id.textViewOtkudaNiz)).getText().toString());
        assertEquals("Арбат, 10", ((TextView) form.findViewById(R.id.textViewKuda)).getText().toString());
        // The vehicle-type spinner is added only after the server's option list arrives.
        idleUntil(() -> ((LinearLayout) form.findViewById(R.id.optionHeaderLayout)).getChildCount() > 0, 10000);
        Spinner type = spinner(form, R.id.optionHeaderLayout, 0);
        assertEquals("Эвакуатор", type.getAdapter().getItem(1));
        type.setSelection(1);
        // Choosing the type adds one dependent option row; picking its third entry shows up in the
        // list as "Сдвижная".
        idleUntil(() -> ((LinearLayout) form.findViewById(R.id.optionLayout)).getChildCount() == 1, 5000);
        Spinner platform = spinner(form, R.id.optionLayout, 0);
        assertEquals(3, platform.getAdapter().getCount());
        platform.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.textViewPhone)).setText("9005551122");
        form.buttonSaveOnClick(null);
        // The server numbers the new order 4003, and a successful save clears the from field.
        assertEquals("Заказ №4003 создан", latestMessage());
        assertEquals("", ((TextView) form.findViewById(R.id.textViewOtkudaNiz)).getText().toString());
        // The client starts with two orders, so three means the new order was fetched back.
        idleUntil(() -> app.orders != null && app.orders.length == 3, 10000);
        ListView list = OrdersTest.openFromMenu(main, ListOrderActivity.class).findViewById(R.id.list);
        View created = list.getAdapter().getView(2, null, list);
        assertEquals("Тверская, 7", text(created, R.id.item1).getText().toString());
        assertEquals("Арбат, 10", text(created, R.id.item2).getText().toString());
        // The list row joins the type and its option with ", ".
        assertEquals("Эвакуатор, Сдвижная", text(created, R.id.item4).getText().toString());
    }

    @Test
    public void anOrderFormWithAMissingFieldIsHeldBackWithTheFormsMessage() {
        // A form with nothing picked is stopped first on the missing pickup address.
        CreateOrderActivity empty = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        empty.buttonSaveOnClick(null);
        assertEquals("Задайте адрес откуда забрать клиента", latestMessage());
        pickHouse("1", "Арбат", "4");
        CreateOrderActivity form = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        idleUntil(() -> ((LinearLayout) form.findViewById(R.id.optionHeaderLayout)).getChildCount() > 0, 10000);
        // With an address but an empty phone the phone-format check fails next; a ten-digit number
        // passes it and the vehicle type is checked last.
        form.buttonSaveOnClick(null);
        assertEquals("Телефон введен в неправильном формате. Исправьте.", latestMessage());
        ((EditText) form.findViewById(R.id.textViewPhone)).setText("9005551122");
        form.buttonSaveOnClick(null);
        assertEquals("Выберите вид техники.", latestMessage());
    }

    @Test
    public void housesFilterAsTypedAndBackInDriverModeCancelsTheAddressRequest() {
        SidemenuSampleActivity main = startLoggedIn();
        app.saveSetting("default_city", "Москва");
        Intent intent = new Intent(app, DomActivity.class).putExtra("hu", "driver").putExtra("textregion", "")
                .putExtra("textcity", "Москва").putExtra("textstreet", "Тверская").putExtra("idorder", "1001");
        DomActivity houses = Robolectric.buildActivity(DomActivity.class, intent).setup().get();
        // The house screen shows the street with the prefix "ул. ".
        assertEquals("ул. Тверская", ((TextView) houses.findViewById(R.id.textStreet)).getText().toString());
        ListView list = houses.findViewById(R.id.AdresslistView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000);
        // Filtering is synchronous: of the four houses only "9" stays, checked without waiting.
        houses.searchField.setText("9");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("9", row(list, 0));
        // Back in driver mode sends "05:adres_cancel=" with the order id from the intent, 1001,
        // and returns to the street search.
        houses.onBackPressed();
        idleUntil(() -> server.clientLines().contains("05:adres_cancel=1001"), 10000);
        assertEquals(AdressActivity.class.getName(), shadowOf(houses).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStreetSearchWithoutMatchesSaysNothingWasFound() {
        app.saveSetting("default_city", "Москва");
        AdressActivity streets = Robolectric.buildActivity(AdressActivity.class, new Intent(app, AdressActivity.class)).setup().get();
        ((EditText) streets.findViewById(R.id.searchTextView)).setText("Невская");
        // ProgressDialog is itself an android.app.AlertDialog, so it is excluded to wait past the
        // search spinner for the result alert.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getStr(R.string.nothing_found), message.getText().toString());
    }

    /** The client's current orders, as the dispatch lists them after the login (order_bort:). */
    ListOrderActivity openClientOrders() {
        SidemenuSampleActivity main = startLoggedIn();
        // The order list is filled from app.orders, which the login answer sets, so the list is
        // opened only once it exists.
        idleUntil(() -> app.orders != null, 10000);
        return OrdersTest.openFromMenu(main, ListOrderActivity.class);
    }

    static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void theClientsOrdersAreListedAndOneIsCancelled() {
        ListOrderActivity orders = openClientOrders();
        ListView list = orders.findViewById(R.id.list);
        // The client's two orders are a live one (4001) at row 0 and a performed one (4002) at row
        // 1.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Тверская, 7", text(first, R.id.item1).getText().toString());
        assertEquals("Арбат, 10", text(first, R.id.item2).getText().toString());
        assertEquals("Эвакуатор", text(first, R.id.item4).getText().toString());
        // The driver-phone button's text is the command string followed by the driver's number.
        assertEquals(app.getStr(R.string.command_phone_driver) + "+79007654321", ((TextView) first.findViewById(R.id.buttonTelVodit)).getText().toString());
        first.findViewById(R.id.cancelOrder).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // With no reason list saved, the cancel goes out as "Cancel:" with the bare order id.
        idleUntil(() -> server.clientLines().contains("Cancel:4001"), 10000);
        // After the cancel only the second order, pickup "Арбат, 4", is left.
        idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        assertEquals("Арбат, 4", text(list.getAdapter().getView(0, null, list), R.id.item1).getText().toString());
    }

    @Test
    public void aPerformedOrderCannotBeCancelledAndAReasonListGoesWithTheCancel() {
        // The saved reasons are split on ';'; item 1 of the chooser is "Передумал", which is
        // appended to the cancel line after ';'.
        app.saveSetting("order_cancel_reason", "Долго ждать;Передумал");
        ListOrderActivity orders = openClientOrders();
        ListView list = orders.findViewById(R.id.list);
        View performed = list.getAdapter().getView(1, null, list);
        // A performed order hides its cancel button and button bar and shows LinearLayoutitem2_1.
        assertEquals(View.GONE, performed.findViewById(R.id.cancelOrder).getVisibility());
        assertEquals(View.VISIBLE, performed.findViewById(R.id.LinearLayoutitem2_1).getVisibility());
        assertEquals(View.GONE, performed.findViewById(R.id.buttonLayout).getVisibility());
        // Passing the performed row as convertView checks that the adapter sets the live order's
        // views back to visible rather than keeping GONE.
        View reused = list.getAdapter().getView(0, performed, list);   // the list recycles the row for the live order
        assertEquals(View.VISIBLE, reused.findViewById(R.id.cancelOrder).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.buttonLayout).getVisibility());
        // Item id 1 with menu info at position 1 targets the performed order 4002, which the app
        // refuses with a message.
        orders.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) {   // the row menu cancels any row
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                // The target view is null; only position and id, both 1, are read.
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        assertTrue(latestMessage().endsWith("Заказ №4002 отменить нельзя"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.cancelOrder).performClick();
        android.app.AlertDialog reasons = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(reasons).clickOnItem(1);
        idleUntil(() -> server.clientLines().contains("Cancel:4001;Передумал"), 10000);
        // the server's list after it still has the performed order, whatever the app dropped at once
        idleUntil(() -> list.getAdapter().getCount() == 1
                && text(list.getAdapter().getView(0, null, list), R.id.item1).getText().toString().equals("Арбат, 4"), 10000);
    }

    /** The client form's map for choosing the start point, with the driver's fix at Tverskaya 1. */
    MapMyLocationChangeActivityOSM openPointMap() {
        // Storage permission is granted before the map screen opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(55.7611);
        fix.setLongitude(37.6095);
        fix.setTime(System.currentTimeMillis());
        // The fix goes straight into the app's GPS listener, so the map starts from it without a
        // location provider.
        app.mylmGPS.onLocationChanged(fix);
        CreateOrderActivity form = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        // The from-field click on the form starts the point map.
        form.otkudaOnClick(null);
        MapMyLocationChangeActivityOSM map = follow(form, MapMyLocationChangeActivityOSM.class);
        return map;
    }

    @Test
    public void aLongPressOnTheMapNamesTheNearestAddressAndReadySavesItAsTheFormsPoint() {
        MapMyLocationChangeActivityOSM map = openPointMap();
        float x = map.map.getWidth() / 2f, y = map.map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, then 1500 ms of idle with the finger held, then up: long enough for the map's long
        // press to fire before the release.
        map.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        map.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y, 0));
        // The address name comes back asynchronously from the nearest-address lookup.
        idleUntil(() -> map.tochkaEditText.getText().length() > 0, 10000);
        // The map shows the city, but the form keeps only street and house, "Тверская, 1".
        assertEquals("Москва, Тверская, 1", map.tochkaEditText.getText().toString());
        assertTrue(map.zakazatButton.isEnabled());
        map.buttonReadyOnClick(null);
        assertTrue(map.isFinishing());
        // Idling lets the finishing map store the point before a new form reads it.
        shadowOf(Looper.getMainLooper()).idle();
        CreateOrderActivity again = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        assertEquals("Тверская, 1", ((TextView) again.findViewById(R.id.textViewOtkudaNiz)).getText().toString());
    }

    @Test
    public void thePointMapShowsTheServersCars() {
        MapMyLocationChangeActivityOSM map = openPointMap();
        // Overlay 1 is the cars' icon overlay; it fills when the server's cars arrive.
        org.osmdroid.views.overlay.ItemizedIconOverlay<?> cars = (org.osmdroid.views.overlay.ItemizedIconOverlay<?>) map.map.getOverlays().get(1);
        idleUntil(() -> cars.size() == 2, 10000);
        assertEquals(55.7600, cars.getItem(0).getPoint().getLatitude(), 1e-9);
        assertEquals(37.6080, cars.getItem(0).getPoint().getLongitude(), 1e-9);
        assertEquals("102", cars.getItem(1).getTitle());
    }

    @Test
    public void anIntercitySearchWithoutARadiusOrWithTheEndBeforeTheStartIsHeldBack() {
        CreateMostActivity most = Robolectric.buildActivity(CreateMostActivity.class).setup().get();
        ((EditText) most.findViewById(R.id.editTextRadius2)).setText("10");
        most.buttonSaveOnClick(null);
        assertEquals("Заполните поле радиус поиска откуда", latestMessage());
        ((EditText) most.findViewById(R.id.editTextRadius)).setText("15");
        // The end date is set one hour before the start through the date listener, the same path
        // the picker uses.
        most.endDateListener.onDateSelected(new java.util.Date(most.startDate.getTime() - 3600_000));
        most.buttonSaveOnClick(null);
        assertEquals("Поле по дату должно быть меньше поля с даты", latestMessage());
        // Neither refusal sends a "most:" line, and no radius1 value was stored.
        assertTrue(server.clientLines().stream().noneMatch(l -> l.startsWith("most:")));
        assertEquals("", most.loadValue("radius1"));
    }

    /** The intercity form's city picker ("from" or "to"): types the text, picks the city and is back on the form. */
    static CreateMostActivity pickCity(CreateMostActivity most, boolean from, String typed, String city) {
        // The from or to click starts the city picker; the picker returns to a new
        // CreateMostActivity, which is followed and returned.
        if (from) most.otkudaOnClick(null); else most.kudaOnClick(null);
        MostSelectCityActivity picker = follow(most, MostSelectCityActivity.class);
        picker.searchField.setText(typed);
        pick(picker, city);
        return follow(picker, CreateMostActivity.class);
    }

    @Test
    public void anIntercitySearchFromTheBridgeDistrictsMenuIsSavedOnTheDispatch() throws Exception {
        SidemenuSampleActivity main = startLoggedIn();
        // City lookups go to the test server's HTTP port instead of the public maps host.
        app.saveSetting("maps_api_host", "http://127.0.0.1:" + server.httpPort());
        main.selectTab("TabSquare");
        SquareActivity squares = follow(main, SquareActivity.class);
        idleUntil(() -> squares.names.contains("Мост"), 10000);
        // A context menu is built for the "Мост" cell; its item 105 starts the intercity form.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(squares);
        squares.onCreateContextMenu(menu, squares.cells.get(squares.names.indexOf("Мост")), null);
        squares.onContextItemSelected(menu.findItem(105));
        CreateMostActivity most = pickCity(follow(squares, CreateMostActivity.class), true, "моск", "Москва, Россия");
        most = pickCity(most, false, "Тве", "Тверь, Тверская обл., Россия");
        assertEquals("Москва, Россия", ((TextView) most.findViewById(R.id.textViewOtkudaNiz)).getText().toString());
        ((EditText) most.findViewById(R.id.editTextRadius)).setText("30");
        ((EditText) most.findViewById(R.id.editTextRadius2)).setText("20");
        most.buttonSaveOnClick(null);
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("most:")), 10000);
        // substring(5) strips the five characters "most:" to leave the JSON body.
        org.json.JSONObject saved = new org.json.JSONObject(server.clientLines().stream().filter(l -> l.startsWith("most:")).findFirst().get().substring(5));
        assertEquals("msk", saved.getString("id1"));
        // Coordinates are sent longitude first, then latitude.
        assertEquals("37.6173,55.7558", saved.getString("coord1"));
        assertEquals("35.9006,56.8587", saved.getString("coord2"));
        assertEquals("30", saved.getString("radius1"));
        assertEquals("101", saved.getString("id_bort"));
        assertTrue(most.isFinishing());
    }

    @Test
    public void aRadiusOverHalfTheDistanceIsCutAndTheNextSaveSendsIt() throws Exception {
        startLoggedIn();
        app.saveSetting("maps_api_host", "http://127.0.0.1:" + server.httpPort());
        // Presetting both city ids in jsonStore lets the form be saved without the city pickers.
        app.jsonStore.put("id1", "msk").put("id2", "tver");
        CreateMostActivity most = Robolectric.buildActivity(CreateMostActivity.class).setup().get();
        ((EditText) most.findViewById(R.id.editTextRadius)).setText("100");
        ((EditText) most.findViewById(R.id.editTextRadius2)).setText("20");
        most.buttonSaveOnClick(null);
        // Moscow–Tver is 162 km in a straight line: a radius may be half of it
        assertEquals("Радиус поиска откуда ограничен до 81 Для продолжения нажмите сохранить", latestMessage());
        assertEquals("81", ((EditText) most.findViewById(R.id.editTextRadius)).getText().toString());
        assertTrue(server.clientLines().stream().noneMatch(l -> l.startsWith("most:")));
        most.buttonSaveOnClick(null);
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("most:") && l.contains("\"radius1\":\"81\"")), 10000);
    }

    /** Waits for the picker's list to show the row and clicks it. */
    static void pick(OrderAdressActivity picker, String text) {
        // The picker replaces its list as each level loads (street, then house, then entrance), so
        // this waits until the current list actually holds the row.
        idleUntil(() -> picker.listView != null && picker.listView.getAdapter().getCount() > 0
                && java.util.stream.IntStream.range(0, picker.listView.getAdapter().getCount()).anyMatch(i -> row(picker.listView, i).equals(text)), 10000);
        // Clicks the first matching row and stops, so a duplicate row is never clicked twice.
        for (int i = 0; i < picker.listView.getAdapter().getCount(); i++) {
            if (row(picker.listView, i).equals(text)) {
                shadowOf(picker.listView).performItemClick(i);
                return;
            }
        }
    }

    @Test
    public void theClientsPickupIsPickedByStreetHouseAndEntrance() {
        OrderAdressActivity picker = Robolectric.buildActivity(OrderAdressActivity.class,
                new Intent(app, OrderAdressActivity.class).putExtra("hu", "1")).setup().get();
        // Mode "1" is the pickup side, headed "Откуда".
        assertEquals("Откуда", ((TextView) picker.findViewById(R.id.headerTextView)).getText().toString());
        picker.searchField.setText("арб");
        pick(picker, "Арбат");
        pick(picker, "10");
        pick(picker, "Entrance 2");   // the test device speaks English
        assertTrue(picker.isFinishing());
        CreateOrderActivity form = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        // The form joins street, house and entrance with ", ".
        assertEquals("Арбат, 10, Entrance 2", ((TextView) form.findViewById(R.id.textViewOtkudaNiz)).getText().toString());
    }

    @Test
    public void aStreetListForATextNoLongerInTheFieldIsNotShown() throws InterruptedException {
        OrderAdressActivity picker = Robolectric.buildActivity(OrderAdressActivity.class,
                new Intent(app, OrderAdressActivity.class).putExtra("hu", "1")).setup().get();
        // The looper is drained first so only the search started by the next line can become
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
        picker.searchField.setText("арб");
        // Sleeps on the test thread while the main looper has nothing queued, i.e. until the
        // background search posts its "арб" result, which stays unrun.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);   // until the streets of "арб" wait on the screen's thread
        }
        picker.searchField.setText("тве");   // retyped before they are shown: no search of its own
        shadowOf(Looper.getMainLooper()).idle();
        // The stale "арб" result is run by this idle but must be dropped because the field no
        // longer holds that text.
        assertTrue(picker.listView == null || picker.listView.getAdapter().getCount() == 0);
    }
}
