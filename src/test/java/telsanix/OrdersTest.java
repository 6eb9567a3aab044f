/*
 * Drives the order screens of a logged-in app under Robolectric: district counts in
 * SquareActivity, a district's free orders in OrdersSquareActivity3, pre-order lists read through
 * app.getPredzDao, the osmdroid map tab and timed offers in ViewOrderActivityOSM. Row actions are
 * chosen by context-menu item ids, and helpers build those menu items with the row position they
 * would report. Helpers also read colours and texts, or tap a marker through the overlay's own tap
 * helper. Each test checks both what the screens show and the exact protocol lines the client
 * sent, such as "05:get;id;firm;price". Several tests rely on the free orders 1001, 1003 and the
 * pre-orders 5001 and 5002 that the test server offers after login.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.OrdersSquareActivity3;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.MapInfoListOrderActivityOSM2;
import telsanix.activity.PredzakazActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.ViewOrderActivityOSM;
import telsanix.activity.Worksheet;
import telsanix.activity.myPredzakazActivity;

/** Districts, their free orders, taking one, the map tab and pre-orders, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestSupport {


    /**
     * names and valueViews are parallel lists. Returning null for a missing district lets
     * conditions written as "x".equals(shown(...)) stay false instead of throwing.
     */
    static String shown(SquareActivity squares, String name) {
        int i = squares.names.indexOf(name);
        return i < 0 ? null : squares.valueViews.get(i).getText().toString();
    }

    @Test
    public void theDistrictsShowTheServersCounts() {
        SidemenuSampleActivity main = startLoggedIn();
        idleUntil(() -> app.squareNames.contains("Вокзал"), 15000);
        SquareActivity squares = openSquares(main);
        // The counts can arrive after the screen opens, so the test waits for them.
        idleUntil(() -> "2".equals(shown(squares, "Центр")), 5000);
        assertEquals("1", shown(squares, "Вокзал"));
    }

    /** The row's context-menu item, as the list's menu hands it to the screen. */
    static RoboMenuItem rowItem(OrdersSquareActivity3 list, int itemId, int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // ListView.getChildAt counts from the first visible row, so the position must be
                // on screen for the view to be non-null.
                return new AdapterView.AdapterContextMenuInfo(list.listView.getChildAt(position), position, position);
            }
        };
    }

    @Test
    public void aDistrictOpensItsOrdersAndOneIsTaken() {
        SidemenuSampleActivity main = startLoggedIn();
        OrdersSquareActivity3 list = openDistrict(main, "Центр");
        assertTrue(server.clientLines().contains("getorders:Центр"));
        assertEquals(2, list.listView.getAdapter().getCount());
        // The two orders can come in either order, so the row holding 1001 is looked up.
        int row = list.orders.get(0).get("id_order").equals("1001") ? 0 : 1;
        // Menu item 2 takes the order.
        list.onContextItemSelected(rowItem(list, 2, row));
        // Only the prefix is matched because the price at the end of the take command is not fixed
        // here.
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("05:get;1001;1;")), 5000);
        idleUntil(() -> main.statusLabel.getText().toString().equals("Принят заказ №1001"), 5000);
        idleUntil(() -> app.driverText.contains("Заказ №1001"), 5000);   // the order's text comes right after the status line
    }

    static <T extends android.app.Activity> T openFromMenu(SidemenuSampleActivity main, Class<T> screen) {
        // The row is found by screen class. An absent class gives -1, and the tap then has no
        // matching row.
        int row = main.menu.screens.indexOf(screen);
        main.menu.list.performItemClick(null, row, row);
        return follow(main, screen);
    }

    static int colour(android.view.View v) {
        // Returns 0 when there is no background; any background other than a ColorDrawable makes
        // the cast throw.
        return v.getBackground() == null ? 0 : ((ColorDrawable) v.getBackground()).getColor();
    }

    /** The date's colour in a pre-order list's row: red for a free one to take, green for the driver's own. */
    static int rowColour(android.widget.ListView list, int position) {
        android.view.View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(telsanix.isq.R.id.hystorytext2)).getCurrentTextColor();
    }

    /** A context-menu item of a pre-order list's row. */
    static RoboMenuItem preOrderItem(android.widget.ListView list, int itemId, int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The target view is null; the id comes from the adapter's getItemId, so the
                // screen identifies the pre-order by that id.
                return new AdapterView.AdapterContextMenuInfo(null, position, list.getAdapter().getItemId(position));
            }
        };
    }

    int preOrderRows() {
        // Try-with-resources closes the cursor once the count is read.
        try (android.database.Cursor c = app.getPredzDao().queryAll()) {
            return c.getCount();
        }
    }

    @Test
    public void aFreePreOrderIsTakenAndBecomesTheDriversOwn() {
        SidemenuSampleActivity main = startLoggedIn();
        idleUntil(() -> preOrderRows() == 2, 10000);   // the firm's free 5001, the driver's own 5002
        PredzakazActivity offered = openFromMenu(main, PredzakazActivity.class);
        android.widget.ListView list = (android.widget.ListView) offered.findViewById(telsanix.isq.R.id.listPredz);
        // Row 0 is the free pre-order 5001.
        assertEquals(android.graphics.Color.RED, rowColour(list, 0));
        // Item 2 takes a pre-order. Its command uses colons ("05:get:5001"), unlike the semicolons
        // of an order's take.
        offered.onContextItemSelected(preOrderItem(list, 2, 0));
        idleUntil(() -> server.clientLines().contains("05:get:5001"), 5000);
        myPredzakazActivity mine = openFromMenu(main, myPredzakazActivity.class);
        // After the take both pre-orders belong to the driver, and row 0 turns green.
        idleUntil(() -> mine.listView.getAdapter().getCount() == 2 && rowColour(mine.listView, 0) == android.graphics.Color.GREEN, 10000);
    }

    @Test
    public void aPreOrderRemovedFromTheBasketGoesOnTheServersAnswer() {
        SidemenuSampleActivity main = startLoggedIn();
        myPredzakazActivity mine = openFromMenu(main, myPredzakazActivity.class);
        idleUntil(() -> mine.listView.getAdapter().getCount() == 2, 10000);
        // Item 101 removes row 1, the driver's own 5002.
        mine.onContextItemSelected(preOrderItem(mine.listView, 101, 1));
        idleUntil(() -> server.clientLines().contains("05:del:5002:1"), 5000);
        // The row leaves the list only after the server has answered the delete.
        idleUntil(() -> mine.listView.getAdapter().getCount() == 1, 10000);
        assertEquals(0x33C62828, colour(main.menu.list));   // the free one left is red
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void anOwnPriceIsOfferedForAnOrder() {
        // "t" adds the price-offer item 130 to the row's menu.
        app.saveSetting("show_menu_stoimost", "t");
        SidemenuSampleActivity main = startLoggedIn();
        OrdersSquareActivity3 list = openDistrict(main, "Вокзал");
        // A real context menu is built so the test can check that item 130 is actually offered.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.listView, rowItem(list, 0, 0).getMenuInfo());
        assertTrue(menu.findItem(130) != null);
        list.onContextItemSelected(rowItem(list, 130, 0));
        android.widget.EditText price = (android.widget.EditText) list.priceDialog.findViewById(telsanix.isq.R.id.nakrutka);
        // The price dialog opens with the order's own price.
        assertEquals("450", price.getText().toString());
        price.performClick();   // a tap on the field clears it: plus counts from 0
        list.priceDialog.findViewById(telsanix.isq.R.id.imagePlus).performClick();
        // Plus steps by 5, so from a cleared field it gives 5.
        assertEquals("5", price.getText().toString());
        price.setText("450");
        // From 450, one plus gives 455, which is the price sent for order 1003.
        list.priceDialog.findViewById(telsanix.isq.R.id.imagePlus).performClick();
        list.priceDialog.findViewById(telsanix.isq.R.id.dialogButtonOK).performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.equals("05:set_price;1003;1;455")), 5000);
    }

    /** A tap on the map's n-th order marker, as osmdroid's overlay reports it. */
    static void tapMarker(MapInfoListOrderActivityOSM map, int n) throws Exception {
        // Overlay 1 is taken to be the order markers.
        org.osmdroid.views.overlay.ItemizedIconOverlay<?> overlay = (org.osmdroid.views.overlay.ItemizedIconOverlay<?>) map.mapView.getOverlays().get(1);
        // onSingleTapUpHelper is protected, so reflection calls it with the marker index and item.
        // This skips the touch-to-marker hit test a real tap would need.
        java.lang.reflect.Method tap = org.osmdroid.views.overlay.ItemizedIconOverlay.class.getDeclaredMethod("onSingleTapUpHelper",
                int.class, org.osmdroid.views.overlay.OverlayItem.class, org.osmdroid.views.MapView.class);
        tap.setAccessible(true);
        tap.invoke(overlay, n, overlay.getItem(n), map.mapView);
    }

    @Test
    public void theMapTabOpenedWithAnAcceptedOrderShowsTheFreeOrders() {
        acceptedOrder("1001");   // its point is the setting p
        // Any starts still queued are dropped so that follow picks up the map screen.
        shadowOf(main).clearNextStartedActivities();
        main.selectTab("map");
        MapInfoListOrderActivityOSM map = follow(main, MapInfoListOrderActivityOSM.class);
        // Tile downloads are switched off; the test checks markers, not tiles.
        map.mapView.setUseDataConnection(false);
        // With 1001 accepted, two of the three free orders remain as markers.
        idleUntil(() -> map.orderItems.size() == 2, 10000);
        // Setting p holds the accepted order's point as longitude, latitude.
        assertTrue(app.getSetting("p").startsWith("(37.6095,55.7611"));
    }

    @Test
    public void theMapTabShowsTheFirmsFreeOrdersAndOneTakenThereLeavesIt() throws Exception {
        SidemenuSampleActivity main = startLoggedIn();
        main.selectTab("map");
        MapInfoListOrderActivityOSM map = follow(main, MapInfoListOrderActivityOSM.class);
        map.mapView.setUseDataConnection(false);
        idleUntil(() -> map.orderItems.size() == 3, 10000);   // the stand-in's free orders of firm 1
        // Tab 2 is the map tab, and its title shows the marker count in parentheses.
        TextView tab = (TextView) main.tabHost.getTabWidget().getChildTabViewAt(2);
        assertEquals(app.getStr(telsanix.isq.R.string.tab_map) + " (3)", tab.getText().toString());
        int n = 0;
        while (!map.orderItems.get(n).getSnippet().equals("1001")) n++;
        tapMarker(map, n);
        // Both buttons appear only after the order's details have come back from the server.
        idleUntil(() -> map.buttons != null && map.buttons.length == 2, 10000);
        assertTrue(server.clientLines().contains("get_info_order2:1001:1"));
        assertTrue(text(map, telsanix.isq.R.id.price).contains("300"));
        // Button 0 takes the order at the price shown, 300.
        map.buttons[0].performClick();
        idleUntil(() -> main.statusLabel.getText().toString().equals("Принят заказ №1001"), 10000);
        assertTrue(server.clientLines().contains("05:get;1001;1;300"));
        // The taken order leaves app.mapOrders, so 3 minus 1 leaves 2.
        idleUntil(() -> !app.mapOrders.containsKey("1001"), 10000);
        assertEquals(2, app.mapOrders.size());
    }

    @Test
    public void withTheSliderTheMapTabsOrderIsTakenByTheSameCommandAsWithTheButton() throws Exception {
        app.saveSetting("pref_beru", app.getString(telsanix.isq.R.string.slider));   // the driver's choice in the settings
        SidemenuSampleActivity main = startLoggedIn();
        main.selectTab("map");
        MapInfoListOrderActivityOSM map = follow(main, MapInfoListOrderActivityOSM.class);
        map.mapView.setUseDataConnection(false);
        idleUntil(() -> map.orderItems.size() == 3, 10000);
        int n = 0;
        while (!map.orderItems.get(n).getSnippet().equals("1001")) n++;
        tapMarker(map, n);
        android.view.View slider = map.findViewById(telsanix.isq.R.id.psb_hor);
        idleUntil(() -> slider.isShown() && slider.getWidth() > 0, 10000);
        // With the slider setting, a swipe to the slider's start sends the same take command as
        // the button.
        swipeToStart(slider);
        idleUntil(() -> main.statusLabel.getText().toString().equals("Принят заказ №1001"), 10000);
        assertTrue(server.clientLines().contains("05:get;1001;1;300"));
    }

    @Test
    public void aListedOrderIsShownOnTheMapWithTheRouteOfItsLonLatPoints() {
        SidemenuSampleActivity main = startLoggedIn();
        OrdersSquareActivity3 list = openDistrict(main, "Вокзал");
        // Item 110 asks the server for the order's details and opens it on a map screen.
        list.onContextItemSelected(rowItem(list, 110, 0));
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        assertTrue(server.clientLines().contains("get_info_order3:1003:1"));
        MapInfoListOrderActivityOSM2 map = follow(main, MapInfoListOrderActivityOSM2.class);
        assertTrue(text(map, telsanix.isq.R.id.price).contains("450"));
        assertTrue(text(map, telsanix.isq.R.id.info_order_description).contains("Киевский вокзал"));
        org.osmdroid.views.overlay.Polyline route = null;   // drawn from the order's [lon,lat] points
        // The last Polyline among the overlays is kept as the route.
        for (org.osmdroid.views.overlay.Overlay o : map.mapView.getOverlays()) {
            if (o instanceof org.osmdroid.views.overlay.Polyline) route = (org.osmdroid.views.overlay.Polyline) o;
        }
        assertEquals(1, route.getActualPoints().size());
        // The order's point is a [lon,lat] pair, so 37.5660 becomes the longitude and 55.7430 the
        // latitude.
        assertEquals(55.7430, route.getActualPoints().get(0).getLatitude(), 1e-9);
        assertEquals(37.5660, route.getActualPoints().get(0).getLongitude(), 1e-9);
    }

    @Test
    public void withTheSliderAListedOrdersMapTakesItByTheSameCommandAsWithTheButton() {
        app.saveSetting("pref_beru", app.getString(telsanix.isq.R.string.slider));   // the driver's choice in the settings
        SidemenuSampleActivity main = startLoggedIn();
        OrdersSquareActivity3 list = openDistrict(main, "Вокзал");
        list.onContextItemSelected(rowItem(list, 110, 0));
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        MapInfoListOrderActivityOSM2 map = follow(main, MapInfoListOrderActivityOSM2.class);
        android.view.View slider = map.findViewById(telsanix.isq.R.id.psb_hor);
        idleUntil(() -> slider.isShown() && slider.getWidth() > 0, 10000);
        swipeToStart(slider);
        // The slider again sends the plain take command for 1003.
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("05:get;1003;1;")), 10000);
    }

    @Test
    public void theMapTabsTilesComeFromTheWebServerForEachMapType() {
        SidemenuSampleActivity main = startLoggedIn();
        main.selectTab("map");
        MapInfoListOrderActivityOSM map = follow(main, MapInfoListOrderActivityOSM.class);
        org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase source =
                (org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) map.mapView.getTileProvider().getTileSource();
        // The tile is zoom 12, x 2475, y 1281; each URL below is checked against that one tile.
        long tile = org.osmdroid.util.MapTileIndex.getTileIndex(12, 2475, 1281);
        String host = "http://127.0.0.1:" + server.httpPort();
        // By default, tiles come from the test server's /osm path in zoom/x/y.png form.
        assertEquals(host + "/osm/12/2475/1281.png", source.getTileURLString(tile));
        // Changing mapType switches the tile source at once, and each type has its own URL layout.
        app.saveSetting("mapType", "2gis");
        assertEquals(host + "/tiles?v=1.3&x=2475&y=1281&z=12", app.tileSourceProvider.getTileSource().getTileURLString(tile));
        app.saveSetting("mapType", "GOOGLE-SAT");
        assertTrue(app.tileSourceProvider.getTileSource().getTileURLString(tile).startsWith(host + "/vt/lyrs=s@176000000&"));
        // osm_tile_server replaces the host and path prefix, and zoom/x/y.png is appended to it.
        app.saveSetting("osm_tile_server", "http://tiles.example/osm/");
        app.saveSetting("mapType", "OSM");
        assertEquals("http://tiles.example/osm/12/2475/1281.png", app.tileSourceProvider.getTileSource().getTileURLString(tile));
    }

    @Test
    public void hotordersUpdatesDeletesAndBatchesIgnoringDeletes() {
        SidemenuSampleActivity main = startLoggedIn();
        idleUntil(() -> app.squareNames.contains("Вокзал"), 15000);
        SquareActivity squares = openSquares(main);
        idleUntil(() -> squares.names.contains("Вокзал"), 5000);
        // In a hotorders entry the district name comes first and its count second.
        server.sendToDriver(PHONE, "hotorders:upd:Центр;5;2E7D32;FFFFFF;0;0;1001", false);
        idleUntil(() -> "5".equals(shown(squares, "Центр")), 5000);
        server.sendToDriver(PHONE, "hotorders:del:Вокзал", false);
        idleUntil(() -> !squares.names.contains("Вокзал"), 5000);
        // Entries are joined by "#". Here the add is applied but the del of Центр is not, which is
        // why its count stays 5.
        server.sendToDriver(PHONE, "hotorders:add:Аэропорт;1;2E7D32;FFFFFF;0;0;1009#del:Центр", false);
        idleUntil(() -> "1".equals(shown(squares, "Аэропорт")), 5000);
        assertEquals("5", shown(squares, "Центр"));
    }

    static String order(String id, String preOrderDate, String addresses) {
        // addresses is inserted as a JSON string, so the caller passes it already escaped.
        return "{\"id_order\":\"" + id + "\",\"firma\":\"1\",\"info\":\"Заказ " + id + "\",\"price\":\"100\",\"dt_pre_order\":\"" + preOrderDate
                + "\",\"addresses\":\"" + addresses + "\"}";
    }

    @Test
    public void ordersLineOpensNoListWhenEmptyDropsOrdersWithoutAddressAndFiltersPreOrders() {
        SidemenuSampleActivity main = startLoggedIn();
        // Escaped twice, once for the Java literal and once for the JSON string it sits inside.
        String point = "[{\\\"coord_x\\\":\\\"37.6\\\",\\\"coord_y\\\":\\\"55.7\\\"}]";
        // An empty list opens no screen; the later check that no second screen was started depends
        // on this.
        server.sendToDriver(PHONE, "orders:[];#Пусто", true);
        // 7002 is a pre-order, and 7003 has no addresses.
        server.sendToDriver(PHONE, "orders:[" + order("7001", "", point) + "," + order("7002", "2026-12-15 08:30", point) + ","
                + order("7003", "", "[]") + "];#Север", true);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        OrdersSquareActivity3 list = follow(main, OrdersSquareActivity3.class);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // The district name after "#" becomes the selected square.
        assertEquals("Север", app.selectedSquare);
        // 7003 is dropped for having no address, which leaves 7001 and 7002.
        assertEquals(2, list.listView.getAdapter().getCount());
        // radio3 shows only pre-orders and radio2 only current orders, so each leaves one row.
        list.findViewById(telsanix.isq.R.id.radio3).performClick();
        assertEquals(1, list.listView.getAdapter().getCount());
        assertEquals("7002", list.orders.get(0).get("id_order"));
        list.findViewById(telsanix.isq.R.id.radio2).performClick();
        assertEquals("7001", list.orders.get(0).get("id_order"));
        assertEquals(1, list.listView.getAdapter().getCount());
    }

    /** A current order with a position and the further fields given ("key":"value",…). */
    static String orderWith(String id, String fields) {
        String o = order(id, "", "[{\\\"coord_x\\\":\\\"37.6\\\",\\\"coord_y\\\":\\\"55.7\\\"}]");
        // Drops the closing brace of the order JSON, appends the extra fields and closes it again.
        return o.substring(0, o.length() - 1) + "," + fields + "}";
    }

    @Test
    public void theBridgesOrdersAreFilteredByTypeAndOneIsTakenWithItsOwnCarOptions() {
        SidemenuSampleActivity main = startLoggedIn();
        // Orders and requests differ only in the comment text; car_opt holds each one's car
        // options.
        server.sendToDriver(PHONE, "orders:[" + orderWith("7101", "\"comment\":\"Заказ по системе Мост\",\"car_opt\":\"[1,3]\"") + ","
                + orderWith("7102", "\"comment\":\"Заявка по системе Мост\",\"car_opt\":\"[2]\"") + "];#Мост", true);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        OrdersSquareActivity3 list = follow(main, OrdersSquareActivity3.class);
        list.findViewById(telsanix.isq.R.id.radio12).performClick();   // requests
        assertEquals(1, list.listView.getAdapter().getCount());
        assertEquals("7102", list.orders.get(0).get("id_order"));
        list.onContextItemSelected(rowItem(list, 2, 0));   // no row selected before
        // A take from this list uses "get_mejgorod", and the order's [2] options are sent as {2}.
        idleUntil(() -> server.clientLines().contains("05 get_mejgorod;7102;1;100;{2}"), 5000);
        list.findViewById(telsanix.isq.R.id.radio11).performClick();   // orders
        assertEquals("7101", list.orders.get(0).get("id_order"));
        assertEquals(1, list.listView.getAdapter().getCount());
    }

    @Test
    public void aListenedOrdersPlayerIsReleasedWithTheList() {
        SidemenuSampleActivity main = startLoggedIn();
        // Every clip is given a 5000 ms duration so the shadow player can prepare and start.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(clip -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        String clip = "127.0.0.1:" + server.httpPort() + "/sound/slugbi/chat_msg";
        server.sendToDriver(PHONE, "orders:[" + orderWith("7201", "\"fname\":\"" + clip + "\"") + "];#Север", true);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        // Building the screen through a controller lets the test drive its lifecycle to destroy.
        org.robolectric.android.controller.ActivityController<OrdersSquareActivity3> screen =
                org.robolectric.Robolectric.buildActivity(OrdersSquareActivity3.class, shadowOf(main).getNextStartedActivity()).setup();
        OrdersSquareActivity3 list = screen.get();
        // Item 120 plays the order's sound clip.
        list.onContextItemSelected(rowItem(list, 120, 0));   // listen
        idleUntil(() -> list.playerPopup != null, 5000);
        org.robolectric.shadows.ShadowMediaPlayer player = shadowOf(list.mediaPlayer);
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, player.getState());
        // Destroying the list releases its player, and the shadow player then reports END.
        screen.pause().stop().destroy();
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, player.getState());
    }

    /** The driver's switch "order on the map" on, as the settings screen stores it; an offer with a point then opens on the map screen. */
    ViewOrderActivityOSM offerOnTheMap(int seconds) {
        // commit writes the preference at once, before the work tab reads it.
        app.getPrefs().edit().putBoolean(app.getString(telsanix.isq.R.string.pr_zakaz_na_karte), true).commit();
        Worksheet w = openWorkTab();
        // The work tab's buttons show that it has loaded before an offer is sent.
        idleUntil(() -> button(w, "Обед") != null, 15000);
        assertTrue(server.offerOrder(PHONE, "1001", seconds));
        idleUntil(() -> shadowOf(w).peekNextStartedActivity() != null, 15000);
        ViewOrderActivityOSM offer = follow(w, ViewOrderActivityOSM.class);
        offer.mapView.setUseDataConnection(false);
        assertEquals(55.7611, offer.gotoLat, 1e-9);
        return offer;
    }

    @Test
    public void anOfferWithItsPointOpensOnTheMapCountsDownAndIsAccepted() {
        ViewOrderActivityOSM offer = offerOnTheMap(20);
        assertEquals("Принять", offer.optionButtons[0].getText().toString());
        // With 20 seconds, the refusal button's label counts down, and it starts with "(1" from 19
        // down to 10.
        idleUntil(() -> offer.optionButtons[1].getText().toString().startsWith("Отказаться (1"), 5000);
        offer.optionButtons[0].performClick();
        assertTrue(offer.isFinishing());
        // Accepting sends "02:prinyat=" with the order id and closes the offer.
        idleUntil(() -> server.clientLines().contains("02:prinyat=1001"), 10000);
        idleUntil(() -> app.driverText.contains("Заказ №1001"), 10000);
    }

    @Test
    public void anOfferOnTheMapLeftToRunOutSendsItsDefaultAnswer() {
        ViewOrderActivityOSM offer = offerOnTheMap(2);
        // With a 2-second offer left alone, the refusal is sent when the time runs out.
        idleUntil(() -> server.clientLines().contains("02:otkaz=1001"), 10000);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void anOrderAnotherDriverTookFirstIsRefusedAndTheRefusalShown() throws Exception {
        openWorkTab();
        OrdersSquareActivity3 list = openDistrict(main, "Вокзал");
        // Another driver takes 1003 first.
        otherDriverSends("Принят заказ №1003", "05:get;1003;1;450");
        list.onContextItemSelected(rowItem(list, 2, 0));
        idleUntil(() -> dialogButton("OK") != null, 10000);
        String shown = WorksheetTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Заказ №1003 недоступен."));
        // Two take lines for 1003 reach the server, the other driver's and this one's.
        assertEquals(2, server.clientLines().stream().filter(l -> l.startsWith("05:get;1003;1;")).count());
        // The status line never reports 1003 as accepted.
        assertFalse(main.statusLabel.getText().toString().contains("1003"));
    }
}
