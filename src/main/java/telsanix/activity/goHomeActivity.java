/*
 * Lets the user outline an area on an osmdroid map and either send it to the server as a polygon
 * or cancel one sent earlier. The map's overlay list is used by position: the tap overlay sits at
 * index 0, the marker overlay at 1, the point-edit overlay at 2 and the polygon at 3, so inserts
 * must happen in that order. A polygon saved under the "go_home_pol" setting is read back on
 * create, reopened for editing and zoomed to. OK writes the polygon's vertices to that setting as
 * JSON and sends them as a coordinate list in a command. Cancel sends a cancel command and resets
 * the overlays, the setting and the layouts.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

import unnamed.PointEditOverlay;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class goHomeActivity extends Activity implements MapEventsReceiver {

	public MapView mapView;
	public LinearLayout textLayout, statusLayout;
	public OsmandApplication app;
	/**
	 * Set in onCreate and handed to PointEditOverlay by startEditing, so it must be assigned
	 * before editing starts; onCreate sets it before restoring any saved points.
	 */
	public static goHomeActivity instance;

	// map view
	public ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();
	/**
	 * Fixed zoom used by onResume and onClickFindMe when centering on the last known location.
	 */
	public int zoomLevel = 15;
	public PointEditOverlay pointOverlay;
	/**
	 * Vertices that drawPolygon builds the polygon from; resetRoute swaps in a new empty list
	 * instead of clearing this one.
	 */
	public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	/**
	 * Null means no area is drawn, which makes buttonOkOnClick show an error instead of sending.
	 */
	public Polygon polygonOverlay;
	public ImageButton editButton;

	public goHomeActivity() {
		new Handler();
	}

	public void buttonCancelOnClick(View view) {
		cancelRoute();
	}
	
	/**
	 * Needs a connection and a drawn polygon. Each vertex is stored as f1 = longitude and f2 =
	 * latitude and appended as "(lon,lat)". For example, points (lat 55.7, lon 37.6) and (55.8,
	 * 37.7) give "(37.6,55.7),(37.7,55.8)", and the command wraps that whole list in one more pair
	 * of parentheses.
	 */
	public void buttonOkOnClick(View view) {
		try {
			if (app.isConnected()) {
				if (polygonOverlay != null) {
					List geoPoints = polygonOverlay.getPoints();
					int size = geoPoints.size();
					String str_geo = "";
					JSONArray jsonArray = new JSONArray();
					for (int i = 0; i < size; i++) {
					    JSONObject jsonObj = new JSONObject();
						GeoPoint geoPoint = (GeoPoint) geoPoints.get(i);
						double lat = geoPoint.getLatitude();
						double lon = geoPoint.getLongitude();
	                    double x1 = lon;
	                    double y1 = lat;
	                    jsonObj.put("f1",x1);
	                    jsonObj.put("f2",y1);
	                    jsonArray.put(jsonObj);
						// Only the last vertex is written without a trailing comma.
						if (i == size - 1) 
							str_geo += "("+x1+","+y1+")";
						else
							str_geo += "("+x1+","+y1+"),";
					}
					
					// The JSON is saved before the command is sent so that onCreate can rebuild
					// the same polygon later; its f1/f2 order matches what onCreate reads.
					app.saveSetting("go_home_pol", jsonArray.toString());						
					app.sendCommand("05;hochu_domoi_pol=("+str_geo+")");
					finish();
				} else {
					String title=app.getStr(R.string.error);
					String message=app.getStr(R.string.go_point);
					app.showMessage(title, message,this);
				}
			} else {
				String title=app.getStr(R.string.error);
				String message=app.getStr(R.string.first_establish_a_connection_with_the_server);
				app.showMessage(title, message,this);
			}
		} catch (Exception e) {
			// Any failure is only logged and the activity stays open.
			app.logError(e);
		}

	}

	public void backOnClick(View view) {
		super.onBackPressed();
	}

	/**
	 * Does anything only while connected. The setting is also cleared inside resetRoute, so it
	 * ends up empty either way.
	 */
	public void cancelRoute() {
		try {
			if (app.isConnected()) {
				app.sendCommand("05;nehochu_domoi");
				app.saveSetting("go_home_pol", "");
				resetRoute();
			} else {
				String title=app.getStr(R.string.error);
				String message=app.getStr(R.string.first_establish_a_connection_with_the_server);
				app.showMessage(title, message,this);
			}
		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Turns editing off, drops the points, removes the edit and polygon overlays and nulls the
	 * polygon so that OK reports that no area is drawn. It relies on mapView, editButton and both
	 * layouts from onCreate.
	 */
	public final void resetRoute() {

		if (pointOverlay != null)
			if (pointOverlay.enabled == true)
				pointOverlay.enabled = false;

		points = new ArrayList<GeoPoint>();
		mapView.getOverlays().remove(pointOverlay);
		mapView.getOverlays().remove(polygonOverlay);
		polygonOverlay = null;
		mapView.invalidate();
		editButton.setPressed(false);
		editButton.setPressed(false);
		editButton.invalidate();
		
		app.saveSetting("go_home_pol", "");						
		
		textLayout.setVisibility(View.VISIBLE);
		statusLayout.setVisibility(View.GONE);

	}

	/**
	 * Each call makes a new PointEditOverlay and puts it in slot 2. With only the tap and marker
	 * overlays present (size 2), add(2, …) appends it; if slot 2 is already taken, set replaces it
	 * so edit overlays don't pile up.
	 */
	public void startEditing() {
		try {
			pointOverlay = new PointEditOverlay(this, instance);
			pointOverlay.enabled = true;

			editButton.setPressed(true);
			editButton.setPressed(true);
			editButton.invalidate();
			editButton.invalidate();
			if (mapView.getOverlays().size() > 2)
				mapView.getOverlays().set(2, pointOverlay);
			else
				mapView.getOverlays().add(2, pointOverlay);

			mapView.invalidate();
			textLayout.setVisibility(View.GONE);
			statusLayout.setVisibility(View.VISIBLE);

			mapView.invalidate();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * add(3, …) needs at least three overlays to be present already. That is why onCreate calls
	 * startEditing before drawPolygon; without it the insert throws, and the catch only prints the
	 * error.
	 */
	public void drawPolygon() {

		try {
			polygonOverlay = new Polygon(mapView);

			polygonOverlay.getOutlinePaint().setColor(Color.GREEN);
			polygonOverlay.getOutlinePaint().setStrokeWidth(4f);

			int fonColor = getResources().getColor(R.color.polygon_fon);
			polygonOverlay.getFillPaint().setColor(fonColor);

			polygonOverlay.setPoints(points);

			if (mapView.getOverlays().size() > 3)
				mapView.getOverlays().set(3, polygonOverlay);
			else
				mapView.getOverlays().add(3, polygonOverlay);
			mapView.invalidate();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.go_home_activity);
		this.app = (OsmandApplication) getApplication();
		instance = this;

		try {
			// A VmPolicy built with no detections or penalties set replaces whatever VM policy was
			// in effect.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			
			textLayout = (LinearLayout) findViewById(R.id.textLayout);
			statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
			editButton = (ImageButton) findViewById(R.id.imageButton6);
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(false);
			mapView.setMultiTouchControls(true);

			mapView.setTilesScaledToDpi(true);

			// Slot 0 forwards map taps and long presses to singleTapConfirmedHelper and
			// longPressHelper below.
			final MapEventsOverlay tapOverlay = new MapEventsOverlay(this, this);
			mapView.getOverlays().add(0, tapOverlay);

			// Slot 1 shows the markers list; a single tap on an item consumes the event, while a
			// long press returns false and passes it on.
			ItemizedIconOverlay mOverlay = new ItemizedIconOverlay<OverlayItem>(
					getApplicationContext(), markers,
					new ItemizedIconOverlay.OnItemGestureListener() {

						@Override
						public boolean onItemSingleTapUp(int index, Object item) {
							OverlayItem m = (OverlayItem) item;
							return true;

						}

						@Override
						public boolean onItemLongPress(int index, Object item) {

							OverlayItem m = (OverlayItem) item;
							return false;
						}
					});
			mapView.getOverlays().add(1, mOverlay);
			
	        String s_jsonArray=app.getSetting("go_home_pol");
			// An empty string, the literal "null" or "[]" all count as no saved polygon, so the
			// plain text layout is shown.
			if (s_jsonArray.equals("") || s_jsonArray.equals("null") || s_jsonArray.equals("[]")) {
				textLayout.setVisibility(View.VISIBLE);
				statusLayout.setVisibility(View.GONE);
				
			} else {
				
				// A saved polygon is restored in a fixed order: points are filled first, then the
				// edit overlay goes into slot 2, the polygon into slot 3, and finally the map
				// zooms to fit.
				JSONArray jsonArray = new JSONArray( s_jsonArray );
		        points.clear(); 
		        for (int i = 0; i < jsonArray.length(); i++) {
		          // The variable names are swapped: y gets f1 (the longitude) and x gets f2 (the
		          // latitude), and GeoPoint receives them as latitude then longitude.
		          double y = jsonArray.getJSONObject(i).getDouble("f1");
		          double x = jsonArray.getJSONObject(i).getDouble("f2");  
                  GeoPoint point = new GeoPoint( x, y);
                  points.add( point );
                }
   
				startEditing();
				drawPolygon();
				zoomToPoints();
			}

			// These run after the restore inside the same try block, so malformed saved JSON
			// throws first and skips the user agent and tile source setup.
			Configuration.getInstance().setUserAgentValue("telsanix.isq");
			mapView.setUseDataConnection(true);
			mapView.setTileSource(this.app.tileSourceProvider.getTileSource());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint tapPos) {
		String lat = String.valueOf(tapPos.getLatitude());
		String lon = String.valueOf(tapPos.getLongitude());
		app.log("lat=" + lat + " lon=" + lon);

		return false;
	}

	@Override
	public boolean longPressHelper(GeoPoint guiltyTap) {
		return true;

	}

	/**
	 * Builds a bounding box from the min and max of the points, zooms to its span and centers on
	 * its midpoint. For example, lats 55.70/55.80 and lons 37.60/37.70 give spans of 0.10 each and
	 * a center of (55.75, 37.65). onCreate calls it only after parsing a non-empty saved string.
	 */
	public final void zoomToPoints() {

		double latMax = -Double.MAX_VALUE;
		double latMin = Double.MAX_VALUE;
		double lonMax = -Double.MAX_VALUE;
		double lonMin = Double.MAX_VALUE;

		for (int i = 0; i < points.size(); i++) {
			GeoPoint p = points.get(i);
			double lat = p.getLatitude();
			double lon = p.getLongitude();

			latMax = Math.max(lat, latMax);
			latMin = Math.min(lat, latMin);
			lonMax = Math.max(lon, lonMax);
			lonMin = Math.min(lon, lonMin);
		}

		BoundingBox b = new BoundingBox(latMax, lonMax, latMin, lonMin);
		((MapController) mapView.getController()).zoomToSpan(latMax - latMin,
				lonMax - lonMin);
		((MapController) mapView.getController()).zoomToSpan(b.getLatitudeSpan(), b.getLongitudeSpan());
		((MapController) mapView.getController())
				.setCenter(
						new GeoPoint((b.getLatNorth() + b.getLatSouth()) / 2,
								(b.getLonEast() + b.getLonWest()) / 2));
	}

	/**
	 * cancelRoute catches its own exceptions, so this catch sees only what escapes from it.
	 */
	public void onClickClear(View view) {
		try {
			cancelRoute();
		} catch (Exception e) {
			
			app.logError(e);

		}

	}

	/**
	 * If an edit overlay is active, the route is reset locally first: overlays are removed and the
	 * setting is cleared, but no cancel command is sent. Then editing restarts with a fresh
	 * overlay.
	 */
	public void onClickEdit(View view) {
		try {
			if (pointOverlay != null) {
				if (pointOverlay.enabled == true) {
					resetRoute();
				}
			}
			startEditing();
		} catch (Exception e) {			
			app.logError(e);
		}

	}

	
	@Override
	public void onResume() {
		super.onResume();
		Location location=app.getLastLocation();
		if (location != null) {
			double gpsLat=location.getLatitude();
			double gpsLon=location.getLongitude();
			((MapController) mapView.getController()).setZoom(zoomLevel);
			app.centerMap(gpsLat, gpsLon, true,0.0,mapView,zoomLevel);			
		}

	}
	/**
	 * Raises the zoom by one step while it is below the map's maximum.
	 */
	public void onClickButtonZoomOut(View v) {
		try{
		double mapZoomLevel = mapView.getZoomLevelDouble();
		final double maxLevel = mapView.getMaxZoomLevel();

		if (mapZoomLevel < maxLevel)
			try {
				((MapController) mapView.getController())
						.setZoom(mapZoomLevel + 1.0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Uses the integer zoom, so a fractional level is cut first: 14.6 becomes 14, then 13 is set.
	 * Nothing changes at level 0 or below.
	 */
	public void onClickButtonZoomIn(View v) {
		try{
		int mapZoomLevel = mapView.getZoomLevel();
		if (mapZoomLevel <= 0)
			return;
		try {
			((MapController) mapView.getController()).setZoom(mapZoomLevel - 1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing when no last location is known.
	 */
	public void onClickFindMe(View v) {
        Location location=app.getLastLocation();
        if (location != null) {
           double gpsLat=location.getLatitude();
           double gpsLon=location.getLongitude();
           try {            	 
               ((MapController) mapView.getController()).setZoom((double) zoomLevel);
               ((MapController) mapView.getController()).setCenter(new GeoPoint(gpsLat,gpsLon));
           } catch (Exception e) {
        	   e.printStackTrace();
           }   
           new GeoPoint(gpsLat,gpsLon);
         }
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication)newBase.getApplicationContext()).wrapContext(newBase));
	}	
}
