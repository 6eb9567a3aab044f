/*
 * Shows open orders as markers on an osmdroid map and, once one order's detail JSON is rendered,
 * replaces them with that order's route, numbered addresses and a pair of take/cancel actions.
 * Orders come from app.mapOrders through loadOrders, and tapping a marker sends a get_info_order2
 * request to the server. showOrderInfo draws a detail string, including one passed as the
 * info_order_json intent extra, then hands the actions to buildButtons or buildSlider. Their
 * handlers send the chosen command through the application, wake its command thread, and either
 * finish or reset the map back to the list. The flags orderLoaded, finishOnAction and actionLocked
 * are shared by all these steps and decide whether the list is redrawn, whether the screen closes
 * and whether a slider may fire again.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.CustomZoomButtonsDisplay;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import phasedseekbar.PhasedSeekBar;

import unnamed.CommandThread;
import unnamed.MarkerOverlay;
import unnamed.SliderInteractionListener;
import unnamed.SliderAdapter;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Overlay slots: onCreate appends the location overlay, then inserts the path overlay at index 1
 * and an order overlay at index 2. loadOrders and showPathMarkers both later write index 1, so
 * that slot holds whichever of the order list or the route markers was drawn last.
 */
public class MapInfoListOrderActivityOSM extends Activity {
    public OsmandApplication app;
    public MapView mapView;
    public ImageButton centerMapButton, mapModeButton;
    /**
     * Backing lists handed to the overlays; they are cleared and refilled in place, then the
     * overlay is updated or re-set so the map picks up the change.
     */
    public ArrayList<OverlayItem> orderItems = new ArrayList<>(), pathItems = new ArrayList<>();
    public MarkerOverlay<OverlayItem> pathOverlay;
    public Timer pollTimer, refreshTimer;
    /**
     * Set to the tapped marker's title, which holds the order's firma value, not id_order.
     */
    public String pendingOrderId = "";
    public MyLocationNewOverlay locationOverlay;
    public RelativeLayout descriptionLayout;
    /**
     * Font size in sp for the description, price and distance texts, parsed from the
     * pref_fontOrderDialog string preference with default "20"; a non-numeric value makes
     * Integer.valueOf throw in onCreate.
     */
    public Integer textSize;
    /**
     * actionLocked is cleared by buildSlider and set after any action or by resetState, so one
     * drag sends at most one command; sliderConfirmed is set only when the first slider action
     * fires.
     */
    public boolean actionLocked = false, sliderConfirmed;
    public Button[] buttons;
    public Button selectedButton;
    public String selectedButtonText = "", gotovKey;
    /**
     * While sliderStep is 0, as resetState leaves it, a drag to the second slider phase sends no
     * command.
     */
    public int sliderStep = 0, startMode = 0;
    public Handler handler = new Handler();
    /**
     * True when the screen was opened for a single order through the intent extra; then an action
     * or Back finishes the activity instead of returning to the order list.
     */
    public boolean finishOnAction = false;
    public double zoomLevel = 15.0;
    public volatile boolean paused = false;
    /**
     * Preferred over app.getLastLocation by centerOnLocation when non-null.
     */
    public Location lastLocation = null;
    /**
     * True while one order's details or a handed-over point are shown; while set, refreshOrders
     * skips reloading markers and onResume skips following the user's location.
     */
    public boolean orderLoaded = false;
    public String logTag = "MILOAOSM";
    /**
     * Assigned in onCreate and used as the Activity context for dialogs raised from button and
     * slider callbacks.
     */
    public static MapInfoListOrderActivityOSM instance;

    @Override
    public void attachBaseContext(Context newBase) {
        // The application object must be an OsmandApplication or the cast throws; the result of
        // its wrapContext becomes the base context, so resources resolved by this activity go
        // through that wrapper.
        OsmandApplication localeContextWrapper =
                (OsmandApplication) newBase.getApplicationContext();
        super.attachBaseContext(localeContextWrapper.wrapContext(newBase));
    }

    /**
     * Calls the superclass onBackPressed directly, bypassing the override below, then finishes.
     */
    public void backOnClick(View v) {
        super.onBackPressed();
        finish();
    }

    /**
     * Returns the screen to the order-list state after an action: orderLoaded false lets the
     * following refreshOrders reload markers, and actionLocked true makes a still-attached slider
     * ignore drags.
     */
    public void resetState() {
        orderLoaded=false;
        try {
            pathOverlay.items.clear();
            pathOverlay.update();
            buttons = null;
            if (pollTimer != null) pollTimer.cancel();
            if (pollTimer != null) refreshTimer.cancel();
            sliderStep = 0;
            actionLocked = true;
            Polyline polylineOverlay = new Polyline();
            // Replaces overlay slot 3 with an empty polyline to clear the drawn route; if the map
            // holds fewer than four overlays, set throws and the catch skips re-enabling location
            // and recentring.
            mapView.getOverlays().set(3, polylineOverlay);
            // showOrderInfo turned following off; it is switched back on here before centring.
            locationOverlay.enableMyLocation();
            locationOverlay.enableFollowLocation();
            centerOnLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tracking stops while hidden and onResume restarts it only when no order is shown.
        paused = true;
        locationOverlay.disableFollowLocation();
        locationOverlay.disableMyLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lastLocation = null;
        locationOverlay = null;
    }

    /**
     * Rebuilds the order markers from app.mapOrders, hides the detail panel and sets the orders
     * badge to the number of markers placed; it starts from 0, so an empty or unusable map leaves
     * the badge at 0.
     */
    public void loadOrders() {
        try {
            orderItems.clear();
            pathItems.clear();
            descriptionLayout.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.arrowLayoutHide)).setVisibility(View.GONE);
            app.mainActivity.updateOrdersBadge(0);
            // Each entry is parsed in its own try, so a malformed order is logged and skipped
            // without stopping the others.
            for (Map.Entry<String, JSONObject> entry : app.mapOrders
                    .entrySet()) {
                try {
                    JSONObject message = entry.getValue();
                    // the message must carry a command
                    message.getString("command");
                    // Only the first address of the order positions the marker; coord_y is used as
                    // latitude and coord_x as longitude.
                    JSONArray itemArray = new JSONArray(message.getString("addresses"));
                    JSONObject addressJson = itemArray.getJSONObject(0);
                    String coordx = addressJson.getString("coord_x");
                    String coordy = addressJson.getString("coord_y");
                    String id_order = message.getString("id_order");
                    String firma = message.getString("firma");
                    String dt_pre_order = "";
                    // A missing dt_pre_order keeps the empty string, which selects the plain icon.
                    try {
                        dt_pre_order = message.getString("dt_pre_order");
                    } catch (Exception e) {}
                    // Orders whose latitude string is empty, "0" or "0.0" get no marker; the
                    // longitude is not checked, and a non-numeric value makes parseDouble throw
                    // and skips the entry.
                    if (!(coordy.equals("") || coordy.equals("0") || coordy.equals("0.0"))) {
                        double lat = Double.parseDouble(coordy), lon = Double.parseDouble(coordx);
                        GeoPoint gp = new GeoPoint(lat, lon);
                        // pass_pre marks an order with a pre-order date; all others get pass.
                        Drawable icon = dt_pre_order != null && !dt_pre_order.equals("") ? getResources()
                                .getDrawable(R.drawable.pass_pre) : getResources()
                                .getDrawable(R.drawable.pass);
                        // Title holds firma and snippet holds id_order; the tap handler reads both
                        // back from these fields to build its request.
                        OverlayItem mapMarker = new OverlayItem(firma, id_order, gp);
                        mapMarker.setMarker(icon);
                        orderItems.add(mapMarker);
                        // Updated after each add, so the badge ends at the final marker count.
                        app.mainActivity.updateOrdersBadge(orderItems.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            MarkerOverlay<OverlayItem> orderOverlay = new MarkerOverlay<>(getApplicationContext(),
                orderItems,
                new ItemizedIconOverlay.OnItemGestureListener() {
                    @Override public boolean onItemSingleTapUp(final int index, Object item) {
                        OverlayItem ici = (OverlayItem) item;
                        final String firma = ici.getTitle();
                        final String id_order = ici.getSnippet();
                        // When the show_square setting is 1, an order opens only while the status
                        // text, lowercased, contains gotovKey or equals the exact literal;
                        // otherwise a notice is shown and the tap is consumed.
                        if (app.getIntSetting("show_square")==1
                                && !app.statusText.toLowerCase().contains(gotovKey)
                                && !app.statusText.equals("ГОТОВ")) {
                             app.showMessage(app.getStr(R.string.attention),
                                    app.getStr(R.string.to_view_orders_you_have_placed_in_the_status_ready), app.currentActivity);
                            return true;
                        }
                        // Marked loaded before any reply arrives so an onResume in between does
                        // not redraw the list; finishOnAction false keeps the screen open after an
                        // action so the list comes back.
                        orderLoaded=true;
                        finishOnAction=false;
                        // Example: id_order 42 and firma F1 give the request
                        // get_info_order2:42:F1.
                        final String action = "get_info_order2:" + id_order + ":" + firma;
                        final String messageAction = app.getStr(R.string.expect_a_response_from_the_server);
                        app.showProgress(messageAction, MapInfoListOrderActivityOSM.this);
                        app.sendCommand(action);
                        pendingOrderId = firma;
                        return true;
                    }

                    @Override public boolean onItemLongPress(final int index, Object item) {
                        return false;
                    }

                });
            // Puts the order overlay into slot 1, replacing the path overlay or an earlier order
            // overlay there; invalidate redraws the map.
            mapView.getOverlays().set(1, orderOverlay);
            mapView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the indexes assigned in onCreateContextMenu, so the id picks the matching
        // entry of mapTypes; the choice is saved before the tile source is fetched again from the
        // provider.
        int position = item.getItemId();
        app.saveSetting("mapType", app.tileSourceProvider.mapTypes[position]);
        mapView.setTileSource(app.tileSourceProvider.getTileSource());
        mapView.postInvalidate();
        return true;
    }

    /**
     * Builds the map, its buttons and overlays, then picks the first content: the order from the
     * info_order_json extra, else one point from the map_point setting, else nothing here, leaving
     * onResume to load the order list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        startMode = 0;
        int orientation = getResources().getConfiguration().orientation;
        // Both layouts are searched for the same view ids below.
        setContentView(orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.car_map_activity_horizontal
           : R.layout.car_map_activity2);
        instance=this; app = (OsmandApplication) getApplication();
        gotovKey = app.getStr(R.string.key_gotov);
        // Installs a VM policy built with no detections enabled, replacing any policy set earlier
        // in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        textSize=Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.pref_fontOrderDialog),"20"));
        String info_about_order = getIntent().getStringExtra("info_order_json");
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
        headerLayout.setVisibility(View.GONE);
        // osmdroid tile requests carry this user agent, so it is set before the map view is
        // configured.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("telsanix.isq");
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
        CustomZoomButtonsDisplay zctl = mapView.getZoomController().getDisplay();
        zctl.setPositions(false, CustomZoomButtonsDisplay.HorizontalPosition.RIGHT, CustomZoomButtonsDisplay.VerticalPosition.TOP);
        // setAdditionalPixelMargins takes pixels, so the -5 passed for two of the four margins
        // shifts those edges by 5 pixels, not 5 dp.
        int tb_offs_dip = -5;
        zctl.setAdditionalPixelMargins(0, tb_offs_dip, tb_offs_dip, 0);
        mapView.setTileSource(app.tileSourceProvider.getTileSource());
        ((MapController) mapView.getController()).setZoom(zoomLevel);
        // Centres on a known location at zoomLevel; with none available the map keeps its default
        // centre.
        centerOnLocation();
        descriptionLayout = (RelativeLayout) findViewById(R.id.relLayout2);
        descriptionLayout.setVisibility(View.GONE);
        centerMapButton = (ImageButton) findViewById(R.id.ic_center_map);
        mapModeButton = (ImageButton) findViewById(R.id.ic_menu_mapmode);
        centerMapButton.setVisibility(View.VISIBLE);
        mapModeButton.setVisibility(View.VISIBLE);
        centerMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads only app.getLastLocation, not the lastLocation field, and does nothing
                // when it is null.
                Log.i(logTag, "centerMap clicked "); Location location =app.getLastLocation();
                if(location!=null){
                    Log.i(logTag, "centerMap2 clicked ");
                    GeoPoint geoPoint =new GeoPoint(location.getLatitude(), location.getLongitude());
                    ((MapController) mapView.getController()).setCenter(geoPoint);
                    mapView.postInvalidate();
                }
            }
        });
        mapModeButton.setOnCreateContextMenuListener(this);
        // The map-type menu is a context menu on this button; the plain click below opens it too
        // through showContextMenu.
        registerForContextMenu(mapModeButton);
        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(logTag, "ic_menu_mapmode clicked ");
                v.showContextMenu();
            }
        });
        // One navigation bitmap serves as both direction arrow and person icon, so the marker
        // looks alike moving or still; the cast requires that drawable to be a BitmapDrawable.
        locationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mapView);
        Drawable dr = mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48);
        Bitmap bitmap=((BitmapDrawable)dr).getBitmap();
        locationOverlay.setDirectionArrow(bitmap, bitmap);
        locationOverlay.setPersonIcon(bitmap);
        mapView.getOverlays().add(locationOverlay);
        // Route markers: tapping one with a non-empty title toasts that title, which
        // showPathMarkers fills with the numbered address.
        pathOverlay = new MarkerOverlay<>(getApplicationContext(), pathItems,
        new ItemizedIconOverlay.OnItemGestureListener() {
            @Override public boolean onItemSingleTapUp(final int index, Object ici) {
                String item = ((OverlayItem) ici).getTitle();
                if (item.equals("")) {
                    return true;
                }
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, item, Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }
            @Override public boolean onItemLongPress(final int index, Object ici) {
                return false;
            }
        });
        // Inserted at index 1 and the next overlay at 2, after the location overlay was appended;
        // later code addresses overlays by these indexes.
        mapView.getOverlays().add(1, pathOverlay);
        // Built over the same orderItems list that loadOrders fills; tapping toasts the item title
        // and an empty title is ignored.
        MarkerOverlay<OverlayItem> markerOverlay = new MarkerOverlay<>(getApplicationContext(), orderItems, new ItemizedIconOverlay.OnItemGestureListener() {
            @Override
            public boolean onItemSingleTapUp(final int index, Object ici) {
                String snippet = ((OverlayItem) ici).getTitle();
                if (snippet.equals("")) {
                    return true;
                }
                Context context = getApplicationContext();
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, snippet, duration);
                toast.show();
                return true;
            }
            @Override
            public boolean onItemLongPress(final int index, Object ici) {
                return false;
            }
        });
        mapView.getOverlays().add(2, markerOverlay);
        // An info_order_json extra opens straight into that order, with the header shown and
        // finishOnAction set so an action or Back closes the screen.
        if (info_about_order != null && !info_about_order.equals("")) {
            ((TextView) findViewById(R.id.headerTextView)).setText(app.getStr(R.string.info_about_order));
            headerLayout.setVisibility(View.VISIBLE);
            orderLoaded=true;
            finishOnAction = true; showOrderInfo(info_about_order);
        } else if (app.getSetting("map_point").startsWith("(")) {
            // A point handed to the map tab by showOnMap ("(lon,lat)", an SOS from the chat) is centred, marked and held once.
            String[] point = app.getSetting("map_point").replace("(", "").replace(")", "").split(",");
            // A value lacking a comma or holding a non-number makes the index or parseDouble
            // throw, and nothing in onCreate catches it.
            app.saveSetting("map_point", "");
            GeoPoint target = new GeoPoint(Double.parseDouble(point[1]), Double.parseDouble(point[0]));
            // orderLoaded keeps onResume from replacing this marker with the order list and from
            // following the user's location away from it.
            orderLoaded = true;
            pathItems.add(new OverlayItem("", "", target));
            pathOverlay.update();
            ((MapController) mapView.getController()).setCenter(target);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(app.getStr(R.string.selecting_map));
        String[] items = app.tileSourceProvider.mapTypes;
        // Entry ids run from 0 to mapTypes.length - 1, matching the index read back in
        // onContextItemSelected.
        for (int i = 0; i< items.length; i++) menu.add(Menu.NONE, i, Menu.NONE, items[i]);
    }

    /**
     * Rebuilds the route markers; path and pathAddresses must be the same length, and pathPreorder
     * is read only at index 0. Example with three points: point 0 gets pass or pass_pre, point 1
     * the white or black marker, point 2 the finish flag; a one-point path gets only the start
     * icon.
     */
    public void showPathMarkers(ArrayList<? extends IGeoPoint> path, ArrayList<String> pathAddresses,
                                ArrayList<Boolean> pathPreorder) {
        try {
            pathItems.clear();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float dpWidth = metrics.density;
            // The map type setting picks white markers for the two types named below and black
            // ones for every other type.
            String mapType = (app.getSetting("mapType")).toUpperCase();
            for (int i = 0; i < path.size(); i++) {
                String snippet = pathAddresses.get(i);
                OverlayItem mapMarker = new OverlayItem(snippet, "", path.get(i));
                if(i == 0) {
                    mapMarker.setMarker((pathPreorder.get(i)) ? getResources().getDrawable(R.drawable.pass_pre)
                            : getResources().getDrawable(R.drawable.pass));
                } else {
                    if(mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) {
                        mapMarker.setMarker(getResources().getDrawable(R.drawable.marker_white));
                    } else {
                        mapMarker.setMarker(getResources().getDrawable(R.drawable.marker_black));
                    }
                }
                // The last point's flag overrides the marker set just above, except when that
                // point is also the first.
                if (i!=0 && i == path.size() - 1) {
                    if (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) {
                        mapMarker.setMarker(getResources().getDrawable(R.drawable.finish_flag_white));
                    } else {
                        mapMarker.setMarker(getResources().getDrawable(R.drawable.finish_flag));
                    }
                }
                pathItems.add(mapMarker);
            }
            // The overlay gets the refilled list and is put back in slot 1, displacing the order
            // overlay loadOrders placed there.
            pathOverlay.setItems(pathItems);
            mapView.getOverlays().set(1, pathOverlay);
            mapView.invalidate();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Renders one order's JSON detail: pre-order time, numbered addresses, options, price,
     * distance, route markers and route line, then the action controls.
     */
    public void showOrderInfo(String info_about_order) {
        try {
            app.hideProgress();
            // An empty string or "{}" means no detail came back; a toast is shown and the screen
            // finishes.
            if (info_about_order.equals("{}") || info_about_order.equals("")) {
                orderLoaded=false;
                finishOnAction=true;
                Context context = getApplicationContext();
                CharSequence text = "С сервера не пришла информация о заказе";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                finish();
                return;
            }
            // Following is stopped so the map stays on the route drawn below.
            locationOverlay.disableFollowLocation();
            orderItems.clear();
            pathItems.clear();
            descriptionLayout.setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.arrowLayoutHide)).setVisibility(View.VISIBLE);
            TextView info_order_description =(TextView) findViewById(R.id.info_order_description);
            info_order_description.setText("");
            JSONObject message = new JSONObject(info_about_order);
            String order_info = app.getJsonString(message, "order_id");
            String price = app.getJsonString(message, "tariff");
            String distance = app.getJsonString(message, "order_length");
            String addresses_json = app.getJsonString(message, "addresses");
            String options = app.getJsonString(message, "options");
            String firma = app.getJsonString(message, "firma");

            String pre_order_info="";
            // A date that fails to parse is logged and leaves pre_order_info empty, so the order
            // is then treated as not pre-ordered.
            String dateStr= app.getJsonString(message, "date_preorder");
            if(dateStr!=null) {
                try {
                    if(!dateStr.equals(""))
                    {
                    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'+'ss");
                    SimpleDateFormat destFormat = new SimpleDateFormat("dd MMMM, HH:mm");
                    Date parsed = sourceFormat.parse(dateStr);
                    pre_order_info=destFormat.format(parsed);
                         } } catch (Exception e) {
                    app.logError(e);
                }
            }
            JSONArray addresses = new JSONArray(addresses_json);
            // Coordinates of the address whose side is 1, used for the distance line; they stay 0
            // when no address has side 1.
            double rightLat = 0, rightLon = 0;
            String addresses_info = "";
            // addresses are numbered with dingbat circled digits, starting at U+278A
            int suffixToStartFrom = 10122;
            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
            ArrayList<String> addresses_array = new ArrayList<>();
            ArrayList<Boolean> pathPreorder = new ArrayList<>();
            String arrow_char = Character.toString((char) suffixToStartFrom);
            Polyline route = new Polyline();
            for (int j = 0; j < addresses.length(); j++) {
                double lon = addresses.getJSONObject(j).getDouble("coord_x");
                double lat = addresses.getJSONObject(j).getDouble("coord_y");
                // side is read before the zero check, so a side-1 address with zero coordinates
                // still sets the distance target.
                int side = addresses.getJSONObject(j).getInt("side");
                if (side == 1) {
                    rightLat = lat;
                    rightLon = lon;
                }
                // Addresses with a zero longitude or latitude are left out of the text, the
                // markers and the route, and do not advance the label counter.
                if (lon == 0 || lat == 0) continue;
                String address = app.tileSourceProvider.formatAddress(addresses.getJSONObject(j));
                address = arrow_char + " " + address;
                // While j is below 10 the next label is the following character code; after that
                // the next label is a number in parentheses.
                if (j < 10) {
                    ++suffixToStartFrom;
                    arrow_char = Character.toString((char) suffixToStartFrom);
                } else {
                    arrow_char = "(" + (j+1) + ")";
                }
                // geoPoints and addresses_array grow together, giving showPathMarkers lists of
                // equal length.
                geoPoints.add(new GeoPoint(lat, lon));
                addresses_array.add(address);
            }
            route.setPoints(geoPoints);
            for (int j = 0; j < addresses_array.size(); j++) {
                // Each address is trimmed and put on its own line.
                addresses_info += addresses_array.get(j).trim() + "\n";
            }
            // One flag is enough because showPathMarkers reads the pre-order state only for the
            // first point.
            if(!pre_order_info.equals("")) { pre_order_info = "⏰"+pre_order_info + "\n";
                pathPreorder.add(true);}
            else pathPreorder.add(false);
            String options_info = "";
            // options holds JSON array text; quotes and brackets are stripped and the rest is
            // split on commas. Example: ["A","B"] becomes a check-marked A line then a B line, and
            // blank items are dropped.
            if (!options.equals("")) {
                options = options.replaceAll("\"","");
                options = options.replace("[","");
                options = options.replace("]","");
                String[] items = options.split(",");
                for (int i=0; i<items.length; i++) {
                    if (!items[i].trim().equals("")) options_info += '✅'+items[i].trim() + "\n";
                }}
            // The distance text for the side-1 point ends the description.
            String pointInfo =app.tileSourceProvider.getDistanceText(rightLon, rightLat);
            options_info += pointInfo;

            info_order_description.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            info_order_description.setVisibility(View.VISIBLE);
            info_order_description.setText(pre_order_info + addresses_info + options_info);

            // Lets the description scroll inside its view when the text is taller than the view.
            info_order_description.setMovementMethod(new ScrollingMovementMethod());
            if (price != null && !price.equals("")) {
                TextView text_price = (TextView) findViewById(R.id.price);
                text_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                text_price.setText("💰" + price);
                text_price.setSelected(true);
            }
            TextView text_distance = (TextView) findViewById(R.id.distance);
            text_distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // A distance starting with "0.0 " shows no text.
            text_distance.setText(!distance.startsWith("0.0 ") ? "📏" + distance : "");
            text_distance.setSelected(true);
            showPathMarkers(geoPoints, addresses_array, pathPreorder);

            String pointsJson = app.getJsonString(message, "points");
            // The provider builds the route line from the points JSON on this map view.
            Polyline routeOverlay =app.tileSourceProvider.addRouteOverlay(pointsJson, mapView);

            String cancelStr = app.getStr(R.string.cancel);
            // Each action is label:command. Example: label L, order 42, firma F1 and price 300
            // give L:get;42;F1;300, whose command is get;42;F1;300; a colon inside the label or
            // those values would cut the command short when it is split.
            String[] actions = new String[] {
                app.getStr(R.string.take_the_order)+":get;" + order_info+";"+firma+";" + price,
                cancelStr+":ok" };

            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels, height = metrics.heightPixels;
            try {
                Context context = this;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String laysStr=app.getStr(R.string.buttons);
                String slStr=app.getStr(R.string.slider);
                 // pref_beru selects the slider only when it equals the slider string; any other
                 // value, including the default, selects buttons.
                 if (sharedPreferences.getString("pref_beru",laysStr).equals(slStr)) {
                    buildSlider(actions);
                } else {
                    // An empty layout string adds the buttons directly to buttonLayout and skips
                    // the grid step.
                    buildButtons(actions, "time_dialoga:60000", width, height, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            routeOverlay.getActualPoints().size();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates one button per label:command action and wires each to send its command. pref marks a
     * preselected button when it contains the part of a command before '='; a layout such as "2x3"
     * arranges the buttons in a grid.
     */
    public final void buildButtons(String[] actions, String pref, int windowWidth, int windowHeight, String layout) {
        int l = actions.length;
        selectedButton = null;
        buttons = new Button[l];
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        // Old buttons are removed first, so a rebuild replaces rather than appends.
        linearLayout.removeAllViewsInLayout();
        for (int i = 0; i < l; i++) {
            String [] tokens = actions[i].split(":");
            String text = tokens[0], command = tokens[1];
            Button button = new Button(this);
            button.setText(text);
            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(Color.WHITE);
            Resources resources = getResources();
            // Orientation value 2 is landscape, giving a minimum height of 40 sp, otherwise 80 sp,
            // converted to pixels.
            int max=getResources().getConfiguration().orientation==2?40:80;
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, max, resources.getDisplayMetrics());
            TableLayout.LayoutParams params= new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
            button.setLayoutParams(params);
            button.setMinHeight(height);
            // Example: pref time_dialoga:60000 contains neither ok nor get;42;F1;300, so no order
            // action is preselected.
            if (pref.contains(command.split("=")[0])) { selectedButton = button;selectedButtonText=text; }
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Resources r = resources;
            int padding=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.0F, r.getDisplayMetrics());
            float fontSize=20.0f;
            // Labels over 20 characters shrink to 13 sp only when there are several buttons.
            if(l>1&&text.length()>20) fontSize=13.0f;
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        System.out.println(command);
                        app.logAction(app.getStr(R.string.pressed_button), text);
                        // Every command except ok needs a live connection; without one a message
                        // is shown and nothing is sent or reset.
                        if (!app.isConnected()&&!command.equals("ok")) {
                            app.showMessage(app.getStr(R.string.error), app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost), instance);
                            return;
                        }
                        app.sendOrderAction(command);
                        // resetState clears orderLoaded, so refreshOrders then rebuilds the order
                        // list.
                        resetState();
                        refreshOrders();
                        // Commands containing any of these three substrings record a start time:
                        // now, adjusted by pingTimer when it is set, and saved as the
                        // timeStartDriver setting.
                        if (command.contains("prinyat=") || command.contains("beru predv") || command.contains("dau=") ) {
                            long timeStartDriver = System.currentTimeMillis();
                            if (app.pingTimer!=null) {
                                timeStartDriver=app.pingTimer.computeStartTime(command, timeStartDriver);
                                app.pingTimer.setStartTime(timeStartDriver);
                            }
                            app.saveSetting("timeStartDriver", String.valueOf(timeStartDriver));
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    CommandThread commandThread = app.commandThread;
                    if (commandThread != null) {
                        // notify needs the thread's monitor, so it runs inside synchronized; the
                        // command is cleared and the thread interrupted so it leaves any wait.
                        synchronized (commandThread) {
                            app.commandThread.command = "";
                            app.commandThread.interrupt();
                            app.commandThread.notify();
                        }
                    }
                    // Runs even when sending threw, but not after the no-connection return above.
                    app.orderDialogOpen = false;
                    actionLocked= true;
                    if(finishOnAction) finish();
                }
            });
            buttons[i] = button;
            if (layout.equals("")) {
                linearLayout.addView(button);
                linearLayout.invalidate();
            }
        }
        Button[] btnTableLayout = buttons;
        try {
            int elements;
            int rows;
            int columns;
            // Grid step, only for layouts containing x. In portrait "2x3" gives 3 buttons per line
            // on 2 lines; in landscape the per-line count doubles and the line count halves,
            // giving 6 on 1 line. Despite their names, rows holds buttons per line and columns the
            // number of lines.
            if (layout.contains("x")) {
                linearLayout = (LinearLayout) findViewById(R.id.buttonLayout);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                elements = btnTableLayout.length;
                String[] dimensions = layout.split("x");
                if (windowWidth < windowHeight) {
                    rows = Integer.parseInt(dimensions[1]);
                    columns = Integer.parseInt(dimensions[0]);
                } else {
                    rows = Integer.parseInt(dimensions[1]) * 2;
                    columns = Integer.parseInt(dimensions[0]) / 2;
                }
                for (int row = 0; row < columns; row++) {
                    LinearLayout horizontalLinearLayout = new LinearLayout(this);
                    horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    horizontalLinearLayout.setLayoutParams(layoutParams2);
                    horizontalLinearLayout.setWeightSum(rows);
                    for (int col = 0; col < rows; col++) {
                        // index walks the buttons in reading order, and the inner loop stops once
                        // every button is placed.
                        int index = col + (row * rows);
                        if (elements <= index) break;
                        TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
                        btnTableLayout[index].setLayoutParams(params2);
                        horizontalLinearLayout.addView(btnTableLayout[index]);
                    }
                    linearLayout.addView(horizontalLinearLayout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the three-phase slider in place of the buttons. Dragging to phase 0 fires the first
     * action and phase 2 the second, but only after more than four move events and a drag over a
     * quarter of the screen width; a 1080 px screen needs more than 270 px.
     */
    public void buildSlider(String[] actions) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int width = metrics.widthPixels;
            Resources resources = getResources();
            LinearLayout sliderLayout = (LinearLayout) findViewById(R.id.sliderLayout);
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
            sliderLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            final PhasedSeekBar horizontalSlider = (PhasedSeekBar) findViewById(R.id.psb_hor);
            // Cleared so the new slider can fire once.
            actionLocked = false;
            horizontalSlider.setAdapter(
            new SliderAdapter(resources, new int[]{R.drawable.btn_like_selector,
            R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector }));
            // Same label:command format as the buttons; actions must hold at least two entries.
            String[] tokens = actions[0].split(":");
            final String commandOne = tokens[1];
            final String labelOne = tokens[0];
            tokens = actions[1].split(":");
            final String commandTwo = tokens[1];
            final String labelTwo = tokens[0];
            SliderInteractionListener sliderInteractionListener = new SliderInteractionListener() {
                public int moveCount = 0;
                public int downPos = 0;
                public int lastPos = 0;

                @Override
                public void onInteraction(final int currentPos, final int newWidth, final int phasePos, MotionEvent event) {
                    // A touch-down starts a new move count; each move records the latest position
                    // used for the drag distance.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        moveCount = 0; downPos = currentPos;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        moveCount++; lastPos = currentPos;
                    }
                    int distanceLeft = Math.abs(lastPos - downPos);
                    // an outer phase counts only after a long enough drag
                    if ((phasePos == 0 || phasePos == 2) && moveCount > 4 && distanceLeft > width / 4) {
                        // A locked slider ignores further qualifying drags until buildSlider runs
                        // again.
                        if (!actionLocked) {

                            String command = "", commandLabel = "";
                            // The first action also records the start time, as the button path
                            // does for matching commands.
                            if (phasePos == 0) {
                                command = commandOne; commandLabel = labelOne;
                                long timeStartDriver=System.currentTimeMillis();
                                // pingTimer is used only when set, as in the button path.
                                if (app.pingTimer!=null) {
                                    timeStartDriver=app.pingTimer.computeStartTime(command, timeStartDriver);
                                    app.pingTimer.setStartTime(timeStartDriver);
                                }
                                app.saveSetting("timeStartDriver", String.valueOf(timeStartDriver));
                                sliderConfirmed = true;
                            } else if (phasePos == 2) {
                                command = commandTwo;
                                commandLabel = labelTwo;
                            }
                            app.logAction(app.getStr(R.string.pressed_button), commandLabel);
                            // Returning here leaves actionLocked false, so a later drag can retry
                            // once connected.
                            if (!app.isConnected()) {
                                app.showMessage(app.getStr(R.string.error), app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost), instance);
                                return;
                            }
                            try {
                            // Phase 2 while sliderStep is 0 sends nothing; the wake-up and close
                            // steps below still run.
                            if (!(phasePos == 2 && sliderStep==0)) {
                                app.showProgress(app.getStr(R.string.expect_a_response_from_the_server), instance);
                                app.sendOrderAction(command);
                            }} catch (Exception e) {
app.logError(e);
                            }

                            CommandThread commandThread = app.commandThread;
                            if (commandThread != null) {
                                synchronized (commandThread) {
                                    app.commandThread.command = "";
                                    app.commandThread.interrupt();
                                    app.commandThread.notify();
                                }
                            }
                            app.orderDialogOpen = false;

                            // Locked after one action so the remaining move events of the same
                            // drag do nothing.
                            actionLocked=true;
                            if(finishOnAction) finish();
                        }
                    } else {
                        // Releasing without a qualifying drag snaps the slider back to the middle
                        // phase.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            horizontalSlider.setPosition(1);
                        }
                    }
                }
            };
            horizontalSlider.setInteractionListener(sliderInteractionListener);
        }catch (Exception e){  app.logError(e); }
    }

    /**
     * Redraws the order list only when no single order or point is on screen.
     */
    public void refreshOrders() {
        try {
            if(!orderLoaded)loadOrders();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses lastLocation when set, else app.getLastLocation, and does nothing when both are null.
     */
    public void centerOnLocation() {
        Location location = null;
        if (lastLocation != null) {
            location = lastLocation;
        } else {
            location =app.getLastLocation();
            if(location==null)return;
        }
        app.centerMap(location.getLatitude(), location.getLongitude(), true, 0.0, mapView, zoomLevel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item is reported as handled, with no action taken.
        return (true);
    }

    @Override
    public void onBackPressed() {
        // A screen opened for one order closes; otherwise navigation is left to app.goBack.
        if (!finishOnAction)
            app.goBack();
        else finish();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Location following resumes only on the list view, so a shown order keeps the map on its
        // route.
        if (!orderLoaded) {
            locationOverlay.enableMyLocation();
            locationOverlay.enableFollowLocation();
        }
        paused = false;
        refreshOrders();
    }
    /**
     * Collapses the detail panel and shows the show-arrow; arrowOnClickShow reverses each of these
     * visibility changes.
     */
    public void arrowOnClickHide(View v) {
        ((LinearLayout) findViewById(R.id.info_order_description_layout)).setVisibility(View.GONE);
        descriptionLayout.setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.arrowLayoutShow)).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.arrowLayoutHide)).setVisibility(View.GONE);
    }

    /**
     * Restores the panel hidden by arrowOnClickHide.
     */
    public void arrowOnClickShow(View v) {
        ((LinearLayout) findViewById(R.id.info_order_description_layout)).setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.arrowLayoutShow)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.arrowLayoutHide)).setVisibility(View.VISIBLE);
    }

}
