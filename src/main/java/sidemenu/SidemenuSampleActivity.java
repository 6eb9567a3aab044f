/*
 * Drives the driver's main screen. It registers itself on the app as mainActivity and
 * rootActivity, builds three tabs that each launch a separate activity, and fills a drawer list
 * with further screens. Other code updates the header (status, ping, call sign, balance, queue,
 * badges) through the public setters, and refreshState repaints everything from the app's fields.
 * onCreate must run first, because every setter uses the views and the menu found there. Creating
 * the screen starts a connection session unless the app is already connected, and onDestroy clears
 * the app's references only while they still point here.
 */
package sidemenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BonusFetchThread;
import unnamed.NameValuePair;
import unnamed.SocketConnectionThread;

import telsanix.activity.BonusActivity;
import telsanix.activity.ChatActivity;
import telsanix.activity.ChoiceOptionActivity;
import telsanix.activity.DebugActivity;
import telsanix.activity.HistoryActivity;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.MapInfoOrderActivity;
import telsanix.activity.PredzakazActivity;
import telsanix.activity.RatingActivity;
import telsanix.activity.SettingsActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.TaxometrActivity;
import telsanix.activity.Worksheet;
import telsanix.activity.myPredzakazActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The main screen after login: the status line, call sign, balance and queue, the tabs "GPRS"
 * (work screen), "TabSquare" (districts) and "map" (orders on the map), and the side menu with the
 * other screens. It opens the dispatch connection.
 */
public class SidemenuSampleActivity extends AppCompatActivity {
    public OsmandApplication app;
    public Handler handler = new Handler(Looper.getMainLooper());
    public TabHost tabHost;
    /**
     * True between onPause and the next onResume.
     */
    public boolean paused;
    public LinearLayout contentLayout;
    public TextView statusLabel;
    public TextView messageText;
    public TextView idText;
    public TextView balanceText;
    public TextView queueText;
    public TextView pingText;
    public DrawerLayout drawer;
    public SideMenu menu;
    /** The in-app review of the price screen's "rate the app". */
    public ReviewManager reviewManager;

    /** The side menu: one row per screen, with the chat's unread count. */
    public class SideMenu {
        /**
         * screens and titles are parallel lists filled by add, so a row's position indexes both.
         * The click handler and refresh depend on that shared order.
         */
        public final List<Class<?>> screens = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
        public final ListView list;
        /**
         * The chat's unread count as text; an empty string or "0" shows no badge.
         */
        public String chatBadge = "";

        SideMenu(ListView list) {
            this.list = list;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    close();
                    // There are three routes. The bonus row only starts a BonusFetchThread with
                    // the app. The options and rating rows fetch driver data first through
                    // openWithDriverData. Every other row starts its activity directly.
                    if (screens.get(position) == BonusActivity.class) {
                        new BonusFetchThread(app);
                    } else if (screens.get(position) == ChoiceOptionActivity.class || screens.get(position) == RatingActivity.class) {
                        openWithDriverData(screens.get(position));
                    } else {
                        startActivity(new Intent(SidemenuSampleActivity.this, screens.get(position)));
                    }
                }
            });
        }

        void add(int title, Class<?> screen) {
            // The title is resolved once, when the row is added.
            titles.add(app.getStr(title));
            screens.add(screen);
        }

        public void refresh() {
            // The badge goes into a copy, so titles stays unchanged for the next refresh. For
            // example, badge "3" turns the chat row into its title followed by " (3)".
            List<String> rows = new ArrayList<>(titles);
            int chat = screens.indexOf(ChatActivity.class);
            if (chat >= 0 && chatBadge.length() > 0 && !chatBadge.equals("0")) {
                rows.set(chat, rows.get(chat) + " (" + chatBadge + ")");
            }
            list.setAdapter(new ArrayAdapter<>(SidemenuSampleActivity.this, android.R.layout.simple_list_item_1, rows));
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // The app's wrapContext is applied to the base context before the activity uses it.
        super.attachBaseContext(((OsmandApplication) base.getApplicationContext()).wrapContext(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        setContentView(R.layout.sidemenu_main);
        // Both app references point here until onDestroy, which clears them only if they have not
        // been replaced since.
        app.mainActivity = this;
        app.rootActivity = this;
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        statusLabel = (TextView) findViewById(R.id.status_label);
        messageText = (TextView) findViewById(R.id.message_text);
        idText = (TextView) findViewById(R.id.id_text);
        balanceText = (TextView) findViewById(R.id.balance_text);
        queueText = (TextView) findViewById(R.id.queue_text);
        pingText = (TextView) findViewById(R.id.ping_text);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup called before any tab is added.
        tabHost.setup();
        // addTab does not use the class passed in; every tab shows the shared tab_content view,
        // and the screen actually launched is chosen in openTab.
        addTab("GPRS", R.string.tab_work, Worksheet.class);
        addTab("TabSquare", R.string.tab_squares, SquareActivity.class);
        addTab("map", R.string.tab_map, MapInfoListOrderActivityOSM.class);
        // Each change of tab starts an activity. Selecting the tab that is already current does
        // not trigger a change, so nothing starts.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                openTab(tag);
            }
        });
        reviewManager = ReviewManagerFactory.create(this);
        menu = new SideMenu((ListView) findViewById(R.id.side_menu));
        menu.add(R.string.menu_chat, ChatActivity.class);
        menu.add(R.string.menu_preorders, PredzakazActivity.class);
        menu.add(R.string.menu_my_preorders, myPredzakazActivity.class);
        menu.add(R.string.menu_taximeter, TaxometrActivity.class);
        menu.add(R.string.menu_options, ChoiceOptionActivity.class);
        menu.add(R.string.menu_bonus, BonusActivity.class);
        menu.add(R.string.menu_history, HistoryActivity.class);
        menu.add(R.string.menu_rating, RatingActivity.class);
        menu.add(R.string.menu_settings, SettingsActivity.class);
        menu.add(R.string.menu_create_order, telsanix.spectehnika.CreateOrderActivity.class);
        menu.add(R.string.menu_client_orders, telsanix.spectehnika.ListOrderActivity.class);
        menu.add(R.string.menu_debug, DebugActivity.class);
        refreshState();
        // Connecting only when the app is not already connected keeps a recreated screen from
        // adding a second session.
        if (!app.isConnected()) {
            startConnection(0);
        }
    }

    /**
     * The driver's options (getOptions2.php: [{id, name, price, state "t"/"f"}], into the app's option
     * lists) or rating (getRating.php: [{price, descr, dt_end, ost}], extra "ratingValues") as the web
     * server has them, then their screen.
     */
    public void openWithDriverData(final Class<?> screen) {
        // The request runs on a worker thread; parsing and startActivity are posted back to the
        // main thread through handler.
        new Thread() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("id_bort", app.boardId));
                final String answer = app.postRequest("http://" + app.getServerHost() + "/driverService2/"
                        + (screen == RatingActivity.class ? "getRating.php" : "getOptions2.php"), params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any answer that does not parse as a JSON array falls to the catch,
                            // which shows the error message instead of opening the screen.
                            JSONArray rows = new JSONArray(answer);
                            Intent intent = new Intent(SidemenuSampleActivity.this, screen);
                            if (screen == RatingActivity.class) {
                                // The rating screen gets the raw answer text, not the parsed rows.
                                intent.putExtra("ratingValues", answer);
                            } else {
                                // The options are stored in the app's arrays before startActivity,
                                // so they are in place when the options screen opens.
                                setOptions(rows);
                            }
                            startActivity(intent);
                        } catch (Exception e) {
                            app.showMessage(app.getStr(R.string.error), app.getStr(R.string.server_response_error), SidemenuSampleActivity.this);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Replaces the app's four option arrays with new parallel arrays of the answer's length, where
     * index i of each array describes the same option. id and name are required, because getString
     * throws JSONException and the caller turns that into the error message. price defaults to an
     * empty string and state to "f".
     */
    private void setOptions(JSONArray rows) throws JSONException {
        int n = rows.length();
        app.optionIds = new String[n];
        app.optionNames = new String[n];
        app.optionPrices = new String[n];
        app.optionStates = new String[n];
        for (int i = 0; i < n; i++) {
            JSONObject option = rows.getJSONObject(i);
            app.optionIds[i] = option.getString("id");
            app.optionNames[i] = option.getString("name");
            app.optionPrices[i] = option.optString("price");
            app.optionStates[i] = option.optString("state", "f");
        }
    }

    private void addTab(String tag, int title, Class<?> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(app.getStr(title)).setContent(R.id.tab_content));
    }

    /** A tab shows its screen. */
    public void openTab(String tag) {
        // "TabSquare" maps to the districts screen. "map" maps to one of two map screens, chosen
        // by app.usesYandexMap(). Any other tag, including "GPRS", maps to Worksheet.
        Class<?> screen = tag.equals("TabSquare") ? SquareActivity.class : tag.equals("map") ? (app.usesYandexMap() ? MapInfoOrderActivity.class : MapInfoListOrderActivityOSM.class) : Worksheet.class;
        startActivity(new Intent(this, screen));
    }

    /** Opens the dispatch connection to the firm's "host:port"; mode 3 reconnects at once, others after mode x 6 s. */
    public void startConnection(int mode) {
        app.connectionEnabled = true;
        app.applyServiceSettings();
        SocketConnectionThread session = new SocketConnectionThread(app, app.serverJar, mode == 3 ? 0 : mode);
        // Every call adds another session to app.sessions. Duplicates are avoided only by callers
        // checking isConnected first, as onCreate does.
        app.sessions.add(session);
        showConnecting();
    }

    public void showConnecting() {
        setStatusText(app.getStr(R.string.connecting));
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    public void setStatusText(String text, String secondary) {
        statusLabel.setText(text);
        messageText.setText(secondary);
    }

    public void updatePingStatus(String ping) {
        // A filled circle is shown only for exactly "yes ping"; any other text shows a hollow one.
        pingText.setText(ping.equals("yes ping") ? "\u25CF" : "\u25CB");
    }

    /** The line's state while this screen is up (the server's balance line marks it online): kept on the app and shown. */
    public void setOnlineState(boolean online) {
        app.online = online;
        // The colours are opaque ARGB values: green when online, red when offline.
        statusLabel.setTextColor(online ? 0xFF2E7D32 : 0xFFC62828);
    }

    public void selectTab(String tag) {
        tabHost.setCurrentTabByTag(tag);
    }

    public void showTab(String tag) {
        selectTab(tag);
    }

    public void setIdText(String callSign) {
        // The call sign is also kept on the app, so refreshState can show it again later.
        app.callSign = callSign;
        idText.setText(callSign);
    }

    public void setQueueText(String queue) {
        queueText.setText(queue);
    }

    public void updateBalance(String balance, boolean show) {
        // The app's currency is appended after a space, so "120" shows as "120" followed by
        // app.currency.
        balanceText.setText(balance + " " + app.currency);
        balanceText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void updatePredzakazIcon(String colour) {
        // Only the presence of the pre-order row is checked. The colour applies to the whole
        // list's background: a translucent red (alpha 0x33) for "red", and transparent for
        // anything else.
        int index = menu.screens.indexOf(myPredzakazActivity.class);
        if (index >= 0) {
            menu.list.setBackgroundColor(colour.equals("red") ? 0x33C62828 : 0);
        }
    }

    public void updateOrdersBadge(int count) {
        // Index 2 is the "map" tab, given the order of addTab in onCreate. A count of 0 or less
        // shows the plain title; 4 shows the title followed by " (4)".
        View tab = tabHost.getTabWidget().getChildTabViewAt(2);
        if (tab != null) {
            ((TextView) tab.findViewById(android.R.id.title)).setText(app.getStr(R.string.tab_map) + (count > 0 ? " (" + count + ")" : ""));
        }
    }

    public void setSatellites(String used, String visible) {
        messageText.setText(used + "/" + visible);
    }

    public void updateGprsTab(String text) {
        // Index 0 is the "GPRS" tab; empty text restores its default title.
        View tab = tabHost.getTabWidget().getChildTabViewAt(0);
        if (tab != null) {
            ((TextView) tab.findViewById(android.R.id.title)).setText(text.equals("") ? app.getStr(R.string.tab_work) : text);
        }
    }

    public void setChatBadge(String count) {
        menu.chatBadge = count;
        menu.refresh();
    }

    /** The map tab, centred on a point (an SOS from another driver). */
    public void showOnMap(double lon, double lat) {
        // The point is saved as "(lon,lat)", longitude first. If the map tab is not current, the
        // tab change listener then starts the map screen through openTab.
        app.saveSetting("map_point", "(" + lon + "," + lat + ")");   // not "p", the current order's point
        selectTab("map");
    }

    /** Hands the point to an external navigator. */
    public void navigateWithYandex(double lat, double lon) {
        // The geo URI puts latitude first, both as the position and as the query, which is the
        // reverse of the order saved in map_point.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /** Settings changed or the screen opened again: the call sign, balance, status and connection state are shown again. */
    public void refreshState() {
        idText.setText(app.callSign);
        // The balance is shown only when the app has a non-empty balance text; otherwise its
        // previous text and visibility stay.
        if (app.balanceText.length() > 0) updateBalance(app.balanceText, true);
        setStatusText(app.statusText);
        // This goes through setOnlineState, so it also writes app.online from app.isOnline().
        setOnlineState(app.isOnline());
        menu.refresh();
    }

    /**
     * refresh(true) repaints first and then asks the app to reconnect; refresh(false) only
     * repaints.
     */
    public void refresh(boolean reconnect) {
        refreshState();
        if (reconnect) {
            app.reconnect();
        }
    }

    public void setMenuFontSize(String size) {
        setFontSize(size);
    }

    public void setFontSize(String size) {
        // Only a positive size is applied, and only to the status label and the call sign. Zero or
        // a negative value leaves both sizes unchanged.
        float sp = (float) app.parseDouble(size);
        if (sp > 0) {
            statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            idText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    public boolean isOpen() {
        return drawer.isDrawerOpen(Gravity.START);
    }

    public void close() {
        drawer.closeDrawer(Gravity.START);
    }


    /**
     * Server items use ids from 1000 up, so they never share this id.
     */
    public static final int MENU_SOS = 93;

    /** The SOS item and the server's own menu ("label:command;..."). */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        options.add(0, MENU_SOS, 0, "SOS");
        app.menu = options;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu options) {
        // Group 1 is cleared and rebuilt each time the menu is shown, so it follows the latest
        // app.screenMenu.
        options.removeGroup(1);
        String[] items = app.screenMenu.split(";");
        // Each "label:command" entry becomes item 1000+i in group 1, ordered after SOS. Entries
        // without a colon are skipped but still use up their index. For example,
        // "Busy:b1;junk;Free:f1" gives 1000 "Busy" and 1002 "Free".
        for (int i = 0; i < items.length; i++) {
            if (items[i].contains(":")) {
                options.add(1, 1000 + i, i + 1, items[i].substring(0, items[i].indexOf(':')));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SOS) {
            return app.handleMenuItem(item);
        }
        if (item.getGroupId() == 1) {
            // The id minus 1000 indexes the same split, so screenMenu must not change between
            // showing and choosing. The text after the first colon is sent behind "02:", so
            // "Busy:b1" sends "02:b1".
            String entry = app.screenMenu.split(";")[item.getItemId() - 1000];
            app.sendCommand("02:" + entry.substring(entry.indexOf(':') + 1));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // app.appVisible follows this screen's resume and pause.
        paused = false;
        app.appVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        app.appVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing only when the reference still points here keeps an older instance being
        // destroyed from wiping a newer one that registered itself in onCreate.
        if (app.mainActivity == this) {
            app.mainActivity = null;
        }
        if (app.rootActivity == this) {
            app.rootActivity = null;
        }
    }
}
