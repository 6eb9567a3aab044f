/*
 * Shows one order, passed as JSON in the "info_order_json" intent extra, on an osmdroid map and
 * lets the driver answer it. onCreate sets up the map, its overlays and the tile-source menu, then
 * hands the JSON to showOrderInfo. showOrderInfo fills the description panel, places address
 * markers through drawMarkers and builds either buttons or a slider, depending on a preference. It
 * also stores a Runnable that onResume later posts to fit the camera around the route. Either
 * answer control sends the chosen action through the application, clears the application's command
 * thread, sets buttonPressed and, when the finish flag is set, closes the activity.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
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

import unnamed.MarkerOverlay;
import unnamed.SliderAdapter;
import unnamed.SliderInteractionListener;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class MapInfoListOrderActivityOSM2 extends Activity{
	/**
	 * Set to the running activity in onCreate; the answer handlers pass it to app.showMessage and
	 * app.showProgress as the window to show dialogs over.
	 */
	public static MapInfoListOrderActivityOSM2 instance=null;
	public MyLocationNewOverlay mLocationOverlay;
	public Handler h12=new Handler();
	public ImageButton centerView;
	public ImageButton mapModeMenu;
	public OsmandApplication app;
	
	public ArrayList<OverlayItem> markers2=new ArrayList<OverlayItem>();
	public ArrayList<OverlayItem> markers=new ArrayList<OverlayItem>();
	public MapView mapView;
	/**
	 * Drawn at overlay index 0; drawMarkers puts it back at that same index after replacing its
	 * items.
	 */
	public MarkerOverlay<OverlayItem> orderOverlay;
	public RelativeLayout descriptionPanel;
	public Button[] buttons;
	/**
	 * Set by createButtons only when a button's action prefix appears in the timer string;
	 * otherwise it stays null.
	 */
	public Button selectedButton;
	public String button1="";
	/**
	 * Becomes true once an answer has been handled; the slider checks it so a second swipe sends
	 * nothing.
	 */
	public boolean buttonPressed=false;
	public String button2="";
	public String logTag="MILOAOSM2";
	public int zoomLevelAtStart=0;
	/**
	 * Finish this activity after an answer has been sent
	 */
	public boolean finish=false; 
	public boolean haveOrder=false;
	@Override
	public void attachBaseContext(Context base) {
		// Every resource lookup in this activity goes through the context returned by the
		// application's wrapContext.
		super.attachBaseContext(((OsmandApplication) base.getApplicationContext()).wrapContext(base));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            zoomLevelAtStart=0;
            setContentView(R.layout.car_map_activity2);
            instance=this;
    		app=((OsmandApplication)getApplication());
            try{
            	// A VmPolicy built with no detect calls turns off every VM-level StrictMode check
            	// for the process.
            	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
     		
          		String n1=prefs.getString(getString(R.string.pref_fontOrderDialog), "20");
          		// Integer.valueOf throws on a value that is not a number; the outer catch then
          		// skips the rest of the map and order setup.
          		mFontSize=Integer.valueOf(n1);
		
                String message=getIntent().getStringExtra("info_order_json");
                
        		LinearLayout headerLayout= (LinearLayout) this.findViewById(R.id.headerLayout);
        		
        		// The header stays hidden unless a non-empty order message arrives further down.
        		headerLayout.setVisibility(View.GONE);
        		Configuration.getInstance().setUserAgentValue("telsanix.isq");
                mapView=(MapView) findViewById(R.id.mapview);

                mapView.setUseDataConnection(true);
                mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
                mapView.getZoomController().getDisplay().setPositions(false,
						CustomZoomButtonsDisplay.HorizontalPosition.RIGHT,
						CustomZoomButtonsDisplay.VerticalPosition.TOP);
                
                //set margin of controls to -5
                mapView.getZoomController().getDisplay().setAdditionalPixelMargins(0, -5, -5, 0);
                mapView.setMultiTouchControls(true);
                mapView.setTilesScaledToDpi(true);
                
                mapView.setTileSource(app.tileSourceProvider.getTileSource());

            	descriptionPanel= (RelativeLayout) this.findViewById(R.id.relLayout2);
            	descriptionPanel.setVisibility(View.GONE);
            	

              	centerView= (ImageButton) this.findViewById(R.id.ic_center_map);
            	mapModeMenu= (ImageButton) this.findViewById(R.id.ic_menu_mapmode);
            	
            	centerView.setVisibility(View.VISIBLE);
            	mapModeMenu.setVisibility(View.VISIBLE);
            	
            	// Animates to the application's last known location; with no fix yet, the tap only
            	// logs.
            	centerView.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			Log.i(logTag, "centerMap clicked ");
            			Location location=app.getLastLocation();
            			if (location!=null) {
            				Log.i(logTag, "centerMap2 clicked ");
            				GeoPoint pt=new GeoPoint(location.getLatitude(), location.getLongitude());
            				((MapController) mapView.getController()).animateTo(pt);
            				mapView.postInvalidate();
            			}
            		}
            	});
            	// The map-mode button opens a context menu on a plain tap, not just on a long
            	// press; onCreateContextMenu supplies its entries.
            	mapModeMenu.setOnCreateContextMenuListener(this);
            	registerForContextMenu(mapModeMenu);
            	mapModeMenu.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			Log.i(logTag, "ic_menu_mapmode clicked ");
            			v.showContextMenu();
            		}
            	});

	            orderOverlay = new MarkerOverlay<OverlayItem>(MapInfoListOrderActivityOSM2.this.getApplicationContext(), markers
	            		,new ItemizedIconOverlay.OnItemGestureListener(){

					@Override
					public boolean onItemSingleTapUp(int index, Object item) {
						OverlayItem marker = (OverlayItem) item;
						String text = marker.getTitle();
						
						// Markers with an empty title show no toast, but the tap still counts as
						// handled.
						if(!text.equals("")){
							Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
						}
						return true;
					}

					@Override
					public boolean onItemLongPress(int index, Object item) {
						OverlayItem marker = (OverlayItem) item;
						// Returning false leaves long presses to other handlers.
						return false;
					}
            	
            }
				);
	            mapView.getOverlays().add(0,orderOverlay);
	            
	            MarkerOverlay<OverlayItem> orderOverlaySecondItineraryPoint = new MarkerOverlay<OverlayItem>(MapInfoListOrderActivityOSM2.this.getApplicationContext(), markers2
	            		,new ItemizedIconOverlay.OnItemGestureListener(){

					@Override
					public boolean onItemSingleTapUp(int index, Object item) {
						OverlayItem marker = (OverlayItem) item;
						String text = marker.getTitle();
						
						if(!text.equals("")){
							Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
						}
						return true;
					}

					@Override
					public boolean onItemLongPress(int index, Object item) {
						OverlayItem marker = (OverlayItem) item;
						return false;
					}
            	
            }
				);
	            // This overlay shows markers2 at index 1, so the order markers at index 0 are
	            // drawn beneath it.
	            mapView.getOverlays().add(1,orderOverlaySecondItineraryPoint);

            	// The my-location arrow is added only while the application has a ping timer; with
            	// no timer the map has just the two marker overlays.
            	if (app.pingTimer!=null) {
            		if (mLocationOverlay==null) mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mapView);

					if(mapView!=null){					
						Bitmap bm=((BitmapDrawable)mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();
						app.getSetting("map_view_mode");
						if (mLocationOverlay!=null)
					        {
					        	// The same navigation bitmap is used for both the moving and the
					        	// stationary state.
					        	mLocationOverlay.setDirectionArrow(bm, bm);
					        	mLocationOverlay.setDirectionIcon(bm);
					        }
					}
				
					if (mLocationOverlay!=null)
						try {
				        mLocationOverlay.enableMyLocation();
						mapView.getOverlays().add(mLocationOverlay);
			            mapView.postInvalidate();
						}
						catch(Exception ex) {
									mapView.getOverlays().add(null);
									ex.printStackTrace(System.out);
							
						}
					else
					mapView.getOverlays().add(null);
            	}
	            
                // An order message also sets finish, so the activity closes after the driver
                // answers it.
                if(message!=null && !message.equals("")){
                	TextView headerTextView=(TextView) this.findViewById(R.id.headerTextView);
                    String title=app.getStr(R.string.info_about_order);
                    headerTextView.setText(title);
                    headerLayout.setVisibility(View.VISIBLE);
                	
                	this.haveOrder=true;
                	this.finish=true;
               	
               	showOrderInfo(message);
                }
                
        }catch(Exception e){
                e.printStackTrace(System.out);
        }
}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	@Override
	public void onPause() {
        super.onPause();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // showOrderInfo sets pendingCameraUpdate during onCreate, so the first resume fits the
        // camera. Posting it to the map view with a 100 ms delay runs it from the map's message
        // queue rather than inside onResume.
        if(this.mapView!=null && this.pendingCameraUpdate!=null)
        mapView.postDelayed(pendingCameraUpdate,100);
    }

	@Override
	 public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
           // Each menu item's id is its index in mapTypes; onContextItemSelected relies on this to
           // read the chosen name back.
           menu.setHeaderTitle(app.getStr(R.string.selecting_map));
        String[] maps=app.tileSourceProvider.mapTypes;
        for(int i=0;i<maps.length;i++){
                menu.add(0, i, 0, maps[i]);
        }
}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The chosen name is saved as "mapType", then the provider is asked for the tile source
        // again and the map is redrawn.
        app.saveSetting("mapType", app.tileSourceProvider.mapTypes[id]);
        mapView.setTileSource(app.tileSourceProvider.getTileSource());
        mapView.postInvalidate();
        return true;
}
	/**
	 * Rebuilds the order markers from parallel lists. coords and comments must have the same
	 * length, and each comment becomes the marker's title and tap toast. Only showIcon.get(0) is
	 * read. Example: three points on "google-sat" get pass or pass_pre, then marker_white, then
	 * finish_flag_white.
	 */
	public void drawMarkers(ArrayList<GeoPoint> coords,ArrayList<String> comments, ArrayList<Boolean> showIcon){
		try{
			markers.clear();

			
			float scale = getResources().getDisplayMetrics().density;  
			
			// Upper-casing makes the satellite and hybrid checks case-insensitive; those two map
			// types get white icons and all others get black ones.
			String mapType=app.getSetting("mapType").toUpperCase();
			for(int i=0; i<coords.size(); i++){
				OverlayItem marker=new OverlayItem(comments.get(i), "",coords.get(i));
				
				if (i==0)
					if (showIcon.get(i))
						marker.setMarker(getResources().getDrawable(R.drawable.pass_pre));
					else 
						marker.setMarker(getResources().getDrawable(R.drawable.pass));	
				else 
					if ((mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")))
						marker.setMarker(getResources().getDrawable(R.drawable.marker_white));
					else
						marker.setMarker(getResources().getDrawable(R.drawable.marker_black));
					
				// The last point replaces the middle-point marker with a finish flag. With a
				// single point, that point is index 0 and keeps its start icon.
				if (i!=0)
					if (i==coords.size()-1)
					{
						if ((mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")))
							marker.setMarker(getResources().getDrawable(R.drawable.finish_flag_white));
						else
							marker.setMarker(getResources().getDrawable(R.drawable.finish_flag));
					}
				markers.add(marker);
			}
			orderOverlay.setItems(markers);
	        // Setting index 0 again presumes orderOverlay is still the first overlay, as onCreate
	        // placed it.
	        mapView.getOverlays().set(0, orderOverlay);
			
			mapView.invalidate();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** Показ информации о заказе*/
	public void showOrderInfo(String orderId){
		try{
			app.hideProgress();
		// finish is set even though no answer controls are built, so the screen does not stay in
		// an order state.
		if(orderId.equals("{}") || orderId.equals("")){
			haveOrder=false;
			finish=true;
			Toast.makeText(getApplicationContext(), "С сервера не пришла информация о заказе", Toast.LENGTH_SHORT).show();
			return;
		}
		
			this.markers2.clear();
			markers.clear();
			descriptionPanel.setVisibility(View.VISIBLE);

			String timeS="";
			
			TextView text=(TextView) this.findViewById(R.id.info_order_description);
			text.setText("");			
			
			JSONObject order=new JSONObject(orderId);
			String order_id=app.getJsonString(order, "order_id");
			String tariff=app.getJsonString(order, "tariff");
			String order_length=app.getJsonString(order, "order_length");
			String addresses=app.getJsonString(order, "addresses");
			String options=app.getJsonString(order, "options");
			String firma=app.getJsonString(order, "firma");
			String datePreorder=app.getJsonString(order, "date_preorder");
			
			// A preorder date that cannot be parsed is logged and leaves timeS empty, so no time
			// line is shown and the start icon is the plain one.
			if (datePreorder!=null)
				if (!datePreorder.equals(""))
				{
					String template="yyyy-MM-dd HH:mm:ss'+'ss";
					SimpleDateFormat sdf=new SimpleDateFormat(template);
					Date d=null;
					
					try {
						d=sdf.parse(datePreorder);
						template="dd MMMM, HH:mm";
						sdf=new SimpleDateFormat(template);
						timeS=sdf.format(d);
					} catch (Exception e1) {
						
						app.logError(e1);
					}
					
				}
			JSONArray addressesArr=new JSONArray(addresses);
			ArrayList<GeoPoint> coords=new ArrayList<GeoPoint>();
			ArrayList<String> comments=new ArrayList<String>();
			ArrayList<Boolean> preOrderPreparing=new ArrayList<Boolean>();
			
			// The first address label starts from this character code, and each kept address
			// advances it by one.
			int i=10122;
			String letter=Character.toString ((char) i);
			Polyline routeOverlay =new Polyline(); 
			
			Double xSide=0.0;
			Double ySide=0.0;
			
			 for(int j=0;j<addressesArr.length();j++){
				double x=addressesArr.getJSONObject(j).getDouble("coord_x");
				double y=addressesArr.getJSONObject(j).getDouble("coord_y");
				
				// The side==1 coordinates are taken before the zero check, so a zero point can
				// still be the origin passed to getDistanceText. When no address has side 1, it
				// gets 0.0 and 0.0.
				int side=addressesArr.getJSONObject(j).getInt("side");
				if (side==1) {
					xSide=x;
					ySide=y;
				}
				// Points with a zero coordinate get no marker, no label and no route vertex, and
				// the label letter does not advance for them.
				if (x==0 || y==0) continue;
				String str=letter+" "+app.tileSourceProvider.formatAddress(addressesArr.getJSONObject(j));
				// For j from 0 to 9 the next label comes from the next character code. From j=10
				// on it becomes the number in brackets, e.g. "(11)" for j=10, which counts skipped
				// points as well.
				if(j<10){
					i++;
					letter=Character.toString ((char) i);
				}else{
					
					letter="("+(j+1)+")";
				}
				// The JSON stores x as longitude and y as latitude, so GeoPoint takes (y, x).
				coords.add(new GeoPoint(y,x));
				comments.add(str);
			}
			// This polyline is never added to the map; it only gives fitCameraToRoute the address
			// points when the server route is empty.
			routeOverlay.setPoints(coords);

			String orderComments="";
			for(int j=0;j<comments.size();j++){
				orderComments=orderComments+comments.get(j).trim()+"\n";
			}
			
			String optionsText="";
			//Возможно есть опции
			if (!options.equals("")) {
                //strip quotes and brackets
                options=options.replaceAll("\"","");
                options=options.replace("[", "");
                options=options.replace("]", "");
                String[] optionsInOrder=options.split(",");
                
                for(int j=0;j<optionsInOrder.length;j++){
                        if (!optionsInOrder[j].trim().equals(""))
                                optionsText=optionsText+"\u2705"+optionsInOrder[j].trim()+"\n";
                }
			}
			
			// addresses is reused here to hold the option lines followed by the distance text from
			// the side==1 point.
			addresses=optionsText+app.tileSourceProvider.getDistanceText(xSide, ySide);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
			text.setVisibility(View.VISIBLE);
			
			// The one-element preOrderPreparing list is what drawMarkers reads to pick the start
			// icon: true when a preorder time was parsed.
			if (!timeS.equals("")){
				timeS="\u23f0"+timeS+"\n";
				preOrderPreparing.add(true);
			}
			else
				preOrderPreparing.add(false);
				
			text.setText(timeS+orderComments+addresses);
			
			// When the tariff is missing or empty, the price view keeps whatever text it had
			// before.
			if(tariff!=null){
				if(!tariff.equals("")){
					TextView orderPriceTextView= (TextView) this.findViewById(R.id.price);
					orderPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
					orderPriceTextView.setText("\ud83d\udcb0"+tariff);
					orderPriceTextView.setSelected(true);
				}
			}
			TextView orderDistanceTextView= (TextView) this.findViewById(R.id.distance);
			orderDistanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
			
			// A length starting with "0.0 " counts as unknown and clears the distance view.
			if (!order_length.startsWith("0.0 "))
				orderDistanceTextView.setText("\ud83d\udccf"+order_length);
			else
				orderDistanceTextView.setText("");
			// Selecting the views lets their marquee scrolling run, if the layout enables it.
			orderDistanceTextView.setSelected(true);
			
			
			drawMarkers(coords,comments, preOrderPreparing);

			String pointString=app.getJsonString(order, "points");
			// The route decoded from the "points" field is used for the camera fit when it has at
			// least one point.
			final Polyline route =app.tileSourceProvider.addRouteOverlay(pointString,mapView);
			
			final String cancelS=app.getStr(R.string.cancel);

			String s5=app.getStr(R.string.take_the_order);

			// Each entry is "caption:action". The take action carries the order id, firm and
			// tariff separated by semicolons, and cancel sends "ok".
			String[] s2=new String[]{s5+":get;"+order_id+";"+firma+";"+tariff,cancelS+":ok"};
			final int width;
			final int height;
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			width = displaymetrics.widthPixels;
			height = displaymetrics.heightPixels;

			try{

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Ищем используемый шаблон принятия
		     	String n1=app.getStr(R.string.buttons);
		     	String n2=app.getStr(R.string.slider);
				// The slider is used only when the "pref_beru" preference equals the slider
				// string; otherwise, including when it is unset, buttons are built.
				if (prefs.getString("pref_beru", n1).equals(n2)) {
					createSlider(s2);
					
				}
				else {
				// The timer string here is "time_dialoga:60000", since 2*30*1000 is 60000 ms. The
				// empty mask adds the buttons straight to the layout.
				createButtons(s2,"time_dialoga:"+2*30*1000,width,height,"");
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}


				// The Runnable keeps the route that was chosen here and runs later, from onResume.
				if (route.getActualPoints().size()>0) {
					pendingCameraUpdate = new Runnable() {
			            @Override
			            public void run() {
			                fitCameraToRoute(MapInfoListOrderActivityOSM2.this,route);
			            }
			        };
				} else {
					pendingCameraUpdate = new Runnable() {
			            @Override
			            public void run() {
			                fitCameraToRoute(MapInfoListOrderActivityOSM2.this,routeOverlay);
			            }
			        };
			        }
			
		}catch(Exception e){
			e.printStackTrace();
			}
		}
	
	public Runnable pendingCameraUpdate;
	
	/**
	 * Fit camera and bounding box
	 * @param self активность с картой
	 * @param route маршрут с точками
	 */
	 public static void fitCameraToRoute(final MapInfoListOrderActivityOSM2 self, final Polyline route) {
		 // The maxima start at -Double.MAX_VALUE, so routes at a negative latitude or longitude are
		 // framed too.
		 double xMax=-Double.MAX_VALUE;
		 double xMin=Double.MAX_VALUE;
		 double yMax=-Double.MAX_VALUE;
		 double yMin=Double.MAX_VALUE;
		
		 List path = route.getActualPoints();
	     final int pathLength=path.size();

	     if (pathLength==1) {
	    	    self.mapView.getZoomLevelDouble();
				((MapController) self.mapView.getController()).setZoom(15.0);
				((MapController) self.mapView.getController()).setCenter((IGeoPoint) path.get(0));
	     }
		 else if (pathLength!=0) {
	      
				// Longitude is tracked as x and latitude as y, matching how showOrderInfo stores
				// the points.
				for (int i = 0; i < pathLength; i++) {
					double x=((GeoPoint)(path.get(i))).getLongitude();
					double y= ((GeoPoint)(path.get(i))).getLatitude();
					xMax=Math.max(x,xMax);
					xMin=Math.min(x,xMin);
					yMax=Math.max(y,yMax);
					yMin=Math.min(y,yMin);
					
				}
				
				double dX=Math.abs(xMax-xMin);
				double dY=Math.abs(yMax-yMin);
				
				
				// Both spans must be non-zero for zoomToSpan. Points that share a latitude or a
				// longitude take the else branch, which zooms out one level and centres on the box
				// midpoint.
				if (dX!=0 && dY!=0) {
					
					((MapController) self.mapView.getController()).zoomToSpan(dY,dX);
					
					((MapController) self.mapView.getController()).zoomToSpan(dY,dX);
					
				    self.mapView.getZoomLevelDouble();
					((MapController) self.mapView.getController()).setCenter(new GeoPoint((yMax+yMin)/2.0,(xMax+xMin)/2.0));
					self.mapView.getZoomLevelDouble();
					
					// One level wider than the fitted span leaves a margin around the route, and
					// zoom is capped at 18 so short routes are not shown closer than that.
					double newZoom=self.mapView.getZoomLevelDouble()-1;
					if (newZoom>18) newZoom=18;
					
					((MapController) self.mapView.getController()).setZoom(newZoom);

				    self.mapView.getZoomLevelDouble();
				}
				else 
				 {
					 self.mapView.getZoomLevelDouble();
						
						((MapController )self.mapView.getController()).setZoom(self.mapView.getZoomLevelDouble()-1);
						
						((MapController )self.mapView.getController()).setCenter(new GeoPoint((yMax+yMin)/2.0,(xMax+xMin)/2.0));
						
				 }
				self.mapView.postInvalidate();
		 }
	}  
	    
		/**
		 * Builds one button per "caption:action" entry and wires each to send its action. When
		 * buttonsTarif is empty they are added to buttonLayout in order. A mask like "NxM"
		 * arranges them in rows instead.
		 */
		public final void createButtons(String[] buttonNamesArr, String onCreateNewActivityTimer, int width, int height, String buttonsTarif) {
			String text2=null;
			int buttonCount=buttonNamesArr.length;
            selectedButton=null;
			buttons= new Button[buttonCount];
	        final LinearLayout linLayout = (LinearLayout) findViewById(R.id.buttonLayout);
			
	        
	        // Clears buttons left from an earlier order so a repeated showOrderInfo does not stack
	        // them.
	        linLayout.removeAllViewsInLayout();

			for(int i=0;i<buttonCount;i++){
				text2=buttonNamesArr[i];
				
				String[] buttonName=text2.split(":");
				final String buttonText=buttonName[0];
				// An entry with no ':' throws ArrayIndexOutOfBoundsException here, which is not
				// caught in this method.
				final String action=buttonName[1];
				//create button
				
				Button b=new Button(this);
                b.setText(buttonText);
                b.setBackgroundResource(R.drawable.button_background);
                b.setTextColor(Color.WHITE);
    			int minHeightButton=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics());
				TableLayout.LayoutParams lp=new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
				
				b.setLayoutParams(lp);
				b.setMinHeight(minHeightButton);

                //set selectedButton
				if(onCreateNewActivityTimer.contains(action.split("=")[0])){
					selectedButton=b;
					button2=buttonText;
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                float paddingButton=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, getResources().getDisplayMetrics());
                // smaller font for long captions
                float sizeFontX=20;
                // Captions longer than 20 characters drop to 13 sp only when there is more than
                // one button; a single button always uses 20 sp.
                if (buttonCount>1)
                	if (buttonText.length()>20) sizeFontX=13;
                
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFontX);
                
				b.setOnClickListener(new View.OnClickListener() {
		            	@Override
		                public void onClick(View v) {
		            		try{
	                    	System.out.println(action);
	                    	
	                    	String messageButton=app.getStr(R.string.pressed_button);
	                    	app.logAction(messageButton, buttonText);
	                    	
	            			// Without a connection, every action except "ok" is refused with a
	            			// message. buttonPressed is not set, so the driver can try again.
	            			if(!app.isConnected() && !action.equals("ok")){
	                	 		String title=app.getStr(R.string.error);
	                    		String msg=app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
	                    		app.showMessage(title, msg,instance);
	                    		return;
	                    	}
	            			
	                    	app.sendOrderAction(action);

	                    	// These accept-type actions record a start time, adjusted by the ping
	                    	// timer when one exists, and save it as "timeStartDriver".
	                    	if (action.contains("prinyat=")|| action.contains("beru predv")||action.contains("dau="))
	            			{
	            				long time=System.currentTimeMillis();
	            				if (app.pingTimer!=null) {
	            					time=app.pingTimer.computeStartTime(action, time);
	            					app.pingTimer.setStartTime(time);
	            				}
		            			app.saveSetting("timeStartDriver", String.valueOf(time));
	            			}

		            		}catch(Exception ex){
		            			app.logError(ex);
		                		}
		            		// Runs even if sending failed. The command is cleared and the thread
		            		// woken under its own monitor, which Object.notify requires.
		            		if (app.commandThread!=null){
		                		synchronized(app.commandThread){
		                			app.commandThread.command="";
		                			app.commandThread.interrupt();
		                			app.commandThread.notify();
		                		}}
	            			app.orderDialogOpen=false;
		                	buttonPressed=true;
		                	if (finish) {
		                		finish();
		                	}
		                }
		    
		        	});
				
				
				//put button to array	
				buttons[i]=b;
				// With a mask, buttons are held back here and added row by row below.
				if (buttonsTarif.equals("")) {
	                // add button to linear layout
					linLayout.addView(b);
				
				linLayout.invalidate();
				}
			}
			
			//buttons mask NxM, where N - number of rows, M - buttons in a row
			String buttonMask=buttonsTarif;
			try{
				if(buttonMask.contains("x")){
					
					LinearLayout ll=(LinearLayout) findViewById(R.id.buttonLayout);
					ll.setOrientation(LinearLayout.VERTICAL);
					int buttonSize=buttons.length;
					String[] maskParts=buttonMask.split("x");
					int buttonsInRow;
					int rowCount;
					
					// Portrait uses the mask as given. Landscape doubles the buttons per row and
					// halves the rows by integer division. Example: "4x2" gives 4 rows of 2 in
					// portrait and 2 rows of 4 in landscape.
					if (width<height){
						buttonsInRow=Integer.parseInt(maskParts[1]);
						rowCount=Integer.parseInt(maskParts[0]);
					}
					else {
						buttonsInRow=Integer.parseInt(maskParts[1])*2;
						rowCount=Integer.parseInt(maskParts[0])/2;
					}
					
					for(int j=0;j<rowCount;j++){
						LinearLayout l=new LinearLayout(this);
						l.setOrientation(LinearLayout.HORIZONTAL);
						l.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
						l.setWeightSum(buttonsInRow);
						
						for(int k=0;k<buttonsInRow;k++){
							int buttonWidthPosition=j*buttonsInRow+k;
							// Rows stop filling when the buttons run out, so a mask larger than
							// the button count leaves empty rows.
							if(buttonSize<=buttonWidthPosition) break;
							
							TableLayout.LayoutParams lp=new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
							buttons[buttonWidthPosition].setLayoutParams(lp);
							l.addView(buttons[buttonWidthPosition]);
									
						}
						ll.addView(l);
					} 
					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Read only by the slider: while it is 0, a cancel swipe sends no action to the server.
		 */
		public int mapState=0;
        
        /**
         * Replaces the button row with a three-section slider. The first entry's action is bound
         * to section 0 and the second entry's to section 2. Both entries must contain ':'.
         */
        public void createSlider(String[] buttonNamesArr) {
        	try{
		        DisplayMetrics metricsB = new DisplayMetrics();
		        this.getWindowManager().getDefaultDisplay().getMetrics(metricsB); 
	            final int width = metricsB.widthPixels;
	            Resources res=getResources();
	            LinearLayout sliderLayout =(LinearLayout)this.findViewById(R.id.sliderLayout);
	            LinearLayout linLayout =(LinearLayout)this.findViewById(R.id.buttonLayout);
	    		sliderLayout.setVisibility(View.VISIBLE);
	    		linLayout.setVisibility(View.GONE);
				
		        final PhasedSeekBar slider =(PhasedSeekBar) this.findViewById(R.id.psb_hor);
		        
		        final int[] tabColors = new int[]{
	                    R.drawable.btn_like_selector,
	                    R.drawable.btn_triangle_selector,
	                    R.drawable.btn_unlike_selector
	            };
		        
		        slider.setAdapter(new SliderAdapter(res, tabColors));
	            
				String[] buttonName1=buttonNamesArr[0].split(":");
				final String buttonText1=buttonName1[0];
				final String action1=buttonName1[1];
				
				String[] buttonName2=buttonNamesArr[1].split(":");
				final String buttonText2=buttonName2[0];
				final String action2=buttonName2[1];
				
		        slider.setInteractionListener(
		  	          
		        		new SliderInteractionListener() {
			            int eventCount=0;
			            int buttonDownPosition=0;
			            int buttonUpPosition=0;
	
			            @Override
			            public void onInteraction(int position, int which, int phase, MotionEvent event) {
			            	// A touch-down starts a new gesture: the move counter resets and the
			            	// start position is saved.
			            	if (event.getAction()==MotionEvent.ACTION_DOWN) {
			            		eventCount=0;
			                	buttonDownPosition=position;
			                	
			            	}
			            	else if(event.getAction()==MotionEvent.ACTION_MOVE)
			            	{
			                	eventCount++;
			                	buttonUpPosition=position;
			            	}
			            	int diffMoving=Math.abs(buttonUpPosition-buttonDownPosition);
			            	
			            	// only a long enough swipe to one of the edge sections counts
			            	if ((phase!=0 && phase!=2) || eventCount<=4 || diffMoving<=width/4) {
			            		if (event.getAction()==MotionEvent.ACTION_UP) {
			            			slider.setPosition(1);
			            		}
			            	}
			            	else if (!buttonPressed) {
			            		String action;
			            		String buttonText;
			                	if (phase==0)
				                {
			                		action=action1;
			                		buttonText=buttonText1;
				                	long time=System.currentTimeMillis();
				                	// The order timer is checked before use, as on the button path.
				                	if (app.pingTimer!=null) {
				                	time=app.pingTimer.computeStartTime(action, time);
									app.pingTimer.setStartTime(time);
				                	}
						            app.saveSetting("timeStartDriver", String.valueOf(time));
						            // accepted is set only by the slider's take path.
						            accepted=true;
				                	}
				                else 
				                	if (phase==2)
				                	{
				                		action=action2;
				                		buttonText=buttonText2;
				                		}
				                	else
				                		{
				                		buttonText="";
				                		action="";
				                		}
			                	
			                	String messageButton=app.getStr(R.string.pressed_button);
			                	app.logAction(messageButton, buttonText);
				    				
			    				// Unlike the buttons, the slider also refuses the cancel action
			    				// while offline, returning before buttonPressed is set.
			    				if(!app.isConnected()){
			                 		String title=app.getStr(R.string.error);
			                    	String msg=app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
			                    	app.showMessage(title, msg,instance);
			                    	return;
			                    	}
				    				
				                try{
				                	// The progress dialog is shown and the action sent for take,
				                	// and for cancel only when mapState is not 0.
				                	if ((phase!=2)||(mapState!=0)) {
			                		
			                		String serverResponded=app.getStr(R.string.expect_a_response_from_the_server);
			                		app.showProgress(serverResponded,instance);
			                		
			                		app.sendOrderAction(action);
				                	}
		                    	}catch(Exception ex){
		                    		app.logError(ex);
		                    	}
				    				
			                	if (app.commandThread!=null){
			                		synchronized(app.commandThread){
			                			app.commandThread.command="";
			                			app.commandThread.interrupt();
			                			app.commandThread.notify();
			                		}}
					    		app.orderDialogOpen=false;
					    		buttonPressed=true;
			                	// As on the button path, the activity closes only when an order
			                	// message set finish.
			                	if (finish) {
			                		finish();
			                	}
			            	}
			        }
			        
			    });
        }catch(Exception ex){
        	app.logError(ex);
        	}
        }

	/**
	 * Collapses the description panel and swaps the arrow views so only the show arrow remains;
	 * arrowOnClickShow reverses each of these steps.
	 */
	public void arrowOnClickHide(View v){
		LinearLayout l= (LinearLayout)this.findViewById(R.id.info_order_description_layout);
		l.setVisibility(View.GONE);
		descriptionPanel.setVisibility(View.GONE);
		
		RelativeLayout l2= (RelativeLayout)this.findViewById(R.id.arrowLayoutShow);
		l2.setVisibility(View.VISIBLE);
		
		l2= (RelativeLayout)this.findViewById(R.id.arrowLayoutHide);
		l2.setVisibility(View.GONE);
		
	}
	
	public void arrowOnClickShow(View v){
		LinearLayout l= (LinearLayout)this.findViewById(R.id.info_order_description_layout);
		l.setVisibility(View.VISIBLE);
		
		descriptionPanel.setVisibility(View.VISIBLE);
		
		RelativeLayout l2= (RelativeLayout)this.findViewById(R.id.arrowLayoutShow);
		l2.setVisibility(View.GONE);
		
		l2= (RelativeLayout)this.findViewById(R.id.arrowLayoutHide);
		l2.setVisibility(View.VISIBLE);
	}
	
	
	
	/**
	 * Both back paths call finish after the default back handling.
	 */
	public void backOnClick(View v){
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Location updates are turned off and the overlay detached only if onCreate created the
		// overlay, which happens only while the ping timer existed.
		if (mLocationOverlay!=null)
		{
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.onDetach(mapView);
		}
	}

	    /**
	     * Text size in sp from the "pref_fontOrderDialog" preference, default 20, applied to the
	     * description, price and distance views.
	     */
	    public Integer mFontSize;

	    public boolean accepted=false;
		}
