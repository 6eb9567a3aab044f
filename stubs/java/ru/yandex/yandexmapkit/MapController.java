package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.yandex.JamsInformer;
import ru.yandex.JamsOverlay;
import ru.yandex.MapEventDispatcher;
import ru.yandex.MapGestureListener;
import ru.yandex.MapRotator;
import ru.yandex.NightMode;
import ru.yandex.SemaphoreUpdateTask;
import ru.yandex.TileDownloader;
import ru.yandex.TileManager;
import ru.yandex.TouchGestureHandler;
import ru.yandex.ZoomButtonsUpdater;
import ru.yandex.ZoomControlsListener;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import telsanix.driver.OsmandApplication;
import unnamed.TileSourceHelper;

/**
 * Stand-in for Yandex MapKit's MapController (the kit is served by no registry). Zoom (1 to 17),
 * position, span, scale bar and layer ("map", "sat" or "pmap") are handed on to the osmdroid map
 * of the MapView, on its thread (the kit may be called from any thread); the built-in buttons
 * (zoom in, zoom out, find me, traffic) act through them. The kit's internal parts (model, tiles,
 * traffic, rotation) stay as plain stand-ins.
 */
public class MapController implements MapGestureListener {
    public static final float MIN_ZOOM = 1;
    public static final float MAX_ZOOM = 17;

    public View screenButtons;
    public View zoomInButton;
    public View zoomOutButton;
    public View findMeButton;
    public JamsButton semaphoreButton;
    public final MapModel mMapModel = new MapModel();
    public OverlayManager mOverlayManager;
    public JamsOverlay jams;

    public final MapViewInterface mapViewInterface;
    public final MapView mapView;
    public final Context context;
    public final List<MapLayer> layers = new ArrayList<MapLayer>();
    public MapLayer currentLayer;
    public NightMode nightMode = NightMode.NIGHT_OFF;
    public boolean surfaceReady;
    public int width;
    public int height;

    private final TiledSurface tiledSurface;
    private final StartupController startupController = new StartupController();
    private final MapRotator mapRotator;
    private final TouchGestureHandler gestures;
    private Downloader downloader;
    private TileDownloader tileDownloader;
    private TileManager tileStorage;
    private Thread eventThread;
    private float scaleStartZoom;

    public MapController(MapViewInterface mapViewInterface, MapView mapView) {
        this.mapViewInterface = mapViewInterface;
        this.mapView = mapView;
        this.context = ((View) mapViewInterface).getContext();
        tiledSurface = new TiledSurface(this);
        mapRotator = new MapRotator(this);
        gestures = new TouchGestureHandler(context, this);
        layers.add(new MapLayer("map", 1, "map", 1, false, 128, true));
        layers.add(new MapLayer("sat", 2, "sat", 1, false, 128, false));
        layers.add(new MapLayer("pmap", 3, "pmap", 1, false, 128, true));
        currentLayer = layers.get(0);
        mOverlayManager = new OverlayManager(this);
        jams = new JamsOverlay(this);

        ZoomControlsListener listener = new ZoomControlsListener(this);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        Button zoomIn = new Button(context);
        zoomIn.setText("+");
        Button zoomOut = new Button(context);
        zoomOut.setText("\u2212");
        ImageButton findMe = new ImageButton(context);
        findMe.setImageResource(android.R.drawable.ic_menu_mylocation);
        zoomInButton = zoomIn;
        zoomOutButton = zoomOut;
        findMeButton = findMe;
        for (View button : new View[] {zoomIn, zoomOut, findMe}) {
            button.setOnClickListener(listener);
            buttons.addView(button);
        }
        screenButtons = buttons;
        semaphoreButton = new JamsButton(context);
        semaphoreButton.setOnClickListener(listener);
        // the model keeps the osmdroid map's zoom for the buttons (disabled at 1 and 17)
        osmMap().addMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                mMapModel.zoom = (float) event.getZoomLevel();
                MapController.this.mapView.post(new ZoomButtonsUpdater(MapController.this));
                return false;
            }
        });
    }

    // ---- the kit's public API ----

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public float getZoomCurrent() {
        return (float) osmMap().getZoomLevelDouble();
    }

    public void setZoomCurrent(final float zoom) {
        mapView.onMapThread(new Runnable() {
            @Override
            public void run() {
                osmMap().getController().setZoom((double) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
            }
        });
    }

    public void zoomIn() {
        setZoomCurrent(Math.round(getZoomCurrent()) + 1);
    }

    public void zoomOut() {
        setZoomCurrent(Math.round(getZoomCurrent()) - 1);
    }

    public void setPositionNoAnimationTo(final GeoPoint point) {
        mapView.onMapThread(new Runnable() {
            @Override
            public void run() {
                osmMap().getController().setCenter(new org.osmdroid.util.GeoPoint(point.getLat(), point.getLon()));
            }
        });
    }

    public void setPositionAnimationTo(final GeoPoint point) {
        mapView.onMapThread(new Runnable() {
            @Override
            public void run() {
                osmMap().getController().animateTo(new org.osmdroid.util.GeoPoint(point.getLat(), point.getLon()));
            }
        });
    }

    /** The zoom at which a span of latitude and longitude degrees fits the view. */
    public void setZoomToSpan(final double latSpan, final double lonSpan) {
        mapView.onMapThread(new Runnable() {
            @Override
            public void run() {
                osmMap().getController().zoomToSpan(latSpan, lonSpan);
            }
        });
    }

    public void showJamsButton(boolean show) {
        semaphoreButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showScaleView(final boolean show) {
        mapView.onMapThread(new Runnable() {
            @Override
            public void run() {
                mapView.scaleBar.setEnabled(show);
            }
        });
    }

    public MapLayer getMapLayerByLayerRequestName(String requestName) {
        for (MapLayer layer : layers) {
            if (layer.requestName.equals(requestName)) {
                return layer;
            }
        }
        return null;
    }

    public MapLayer getMapLayerByLayerId(int id) {
        for (MapLayer layer : layers) {
            if (layer.id == id) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Shows the layer with the app's tile sources: the scheme with the app's own choice (the
     * configured tile server), the satellite and the people's map with its satellite and road
     * sources.
     */
    public void setCurrentMapLayer(MapLayer layer) {
        if (layer != null) {
            currentLayer = layer;
            final OnlineTileSourceBase source = "sat".equals(layer.requestName) ? TileSourceHelper.googleSatSource
                    : "pmap".equals(layer.requestName) ? TileSourceHelper.googleRoadsSource
                    : ((OsmandApplication) context.getApplicationContext()).tileSourceProvider.getTileSource();
            mapView.onMapThread(new Runnable() {
                @Override
                public void run() {
                    osmMap().setTileSource(source);
                }
            });
        }
    }

    /** The osmdroid map that shows this map. */
    public org.osmdroid.views.MapView osmMap() {
        return mapView.osmMap;
    }

    public void notifyRepaint() {
        mapViewInterface.notifyRepaint();
    }

    // ---- what the views and the kit's parts call ----

    public Context getContext() {
        return context;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapModel getMapModel() {
        return mMapModel;
    }

    public TiledSurface getTiledSurface() {
        return tiledSurface;
    }

    public StartupController getStartupController() {
        return startupController;
    }

    public MapRotator getMapRotator() {
        return mapRotator;
    }

    public synchronized Downloader getDownloader() {
        if (downloader == null) {
            downloader = new Downloader(null);
        }
        return downloader;
    }

    public synchronized TileDownloader getTileDownloader() {
        if (tileDownloader == null) {
            tileDownloader = new TileDownloader(this, getDownloader().getApiKey());
        }
        return tileDownloader;
    }

    public synchronized TileManager getTileStorage() {
        if (tileStorage == null) {
            tileStorage = new TileManager(tiledSurface, this);
        }
        return tileStorage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Night colours: always with NIGHT_ON, from 21:00 to 7:00 with NIGHT_AUTO. */
    public boolean isNightMode() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return nightMode == NightMode.NIGHT_ON || (nightMode == NightMode.NIGHT_AUTO && (hour >= 21 || hour < 7));
    }

    public boolean isTileVisible(Tile tile) {
        long size = 1L << (30 - tile.zoom);
        synchronized (mMapModel) {
            double unitsPerPixel = Math.pow(2, 23 - mMapModel.zoom);
            long w = (long) (width * unitsPerPixel);
            long h = (long) (height * unitsPerPixel);
            return Utils.intersects((long) tile.i * size, (long) tile.j * size, size, size,
                    mMapModel.x - w / 2, mMapModel.y - h / 2, w, h);
        }
    }

    public void addMapListener(OnMapListener listener) {
        synchronized (mMapModel.mYMapListeners) {
            mMapModel.mYMapListeners.add(listener);
        }
    }

    public void jamsInformerIsUpdated(JamsInformer informer) {
        if (mapView != null) {
            mapView.post(new SemaphoreUpdateTask(this, informer));
        }
    }

    public void setJamsVisible(boolean visible) {
        jams.setVisible(visible);
    }

    /** Starts the map event thread. */
    public synchronized void startAll() {
        if (eventThread != null && eventThread.isAlive()) {
            return;
        }
        mMapModel.destroyed = false;
        mapRotator.start();
        eventThread = new Thread(new MapEventDispatcher(mMapModel), "ymm-map-events");
        eventThread.setDaemon(true);
        eventThread.start();
    }

    /** Stops the event thread, the rotator, location updates and tile downloads. */
    public synchronized void stopAll() {
        mMapModel.destroyed = true;
        synchronized (mMapModel.synObjectAction) {
            mMapModel.synObjectAction.notifyAll();
        }
        mapRotator.stop();
        MyLocationOverlay myLocation = mOverlayManager.getMyLocation();
        myLocation.stop();
        if (tileDownloader != null) {
            tileDownloader.stop();
        }
    }

    public void surfaceCreated() {
        surfaceReady = true;
        tiledSurface.f();
    }

    public void surfaceDestroyed() {
        surfaceReady = false;
    }

    public void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        mMapModel.postEvent(new MapEvent(MapEvent.MSG_LAYOUT));
        tiledSurface.f();
    }

    public boolean onTouchEvent(MotionEvent event) {
        gestures.handleTouch(event);
        return true;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        onScroll(event.getX() * 32, event.getY() * 32, 0, 0);
        return true;
    }

    /** The kit's own paint views (not used by MapView, whose osmdroid map draws) get a plain background. */
    public void drawMap(Canvas canvas) {
        canvas.drawColor("sat".equals(currentLayer.requestName) ? 0xFF3E4A36 : 0xFFEEEAE0);
    }

    // ---- gestures (of the kit's own paint views) ----

    @Override
    public void onScroll(float dx, float dy, float x, float y) {
        osmMap().scrollBy((int) dx, (int) dy);
    }

    @Override
    public void onDoubleTap(float x, float y) {
        zoomIn();
    }

    @Override
    public void onTwoFingersSingleTap(float x, float y) {
        zoomOut();
    }

    @Override
    public void onScaleBegin(float x, float y) {
        scaleStartZoom = getZoomCurrent();
    }

    @Override
    public void onScale(float x, float y, float scale) {
        setZoomCurrent(scaleStartZoom + (float) (Math.log(scale) / Math.log(2)));
    }

    @Override
    public void onScaleEnd() {
        setZoomCurrent(Math.round(getZoomCurrent()));
    }

    /** The stand-in has no fling, long-press or tap actions of its own. */
    @Override
    public void onUp(float x, float y) {
    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
    }

    @Override
    public void onLongPress(float x, float y) {
    }

    @Override
    public void onSingleTapUp(float x, float y) {
    }
}
