package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
import ru.yandex.YandexLogoOverlay;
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
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Stand-in for Yandex MapKit's MapController (the kit is served by no registry). It keeps the
 * position and zoom (1 to 17) in a MapModel, moves and zooms on gestures (ru.yandex.
 * TouchGestureHandler) and on the built-in buttons (zoom in, zoom out, find me, traffic), and draws
 * the map as a plain picture: the background of the current layer ("map", "sat" or "pmap"), the
 * grid of its tiles and a scale bar; the overlays are drawn over it by the view. No tiles are
 * fetched. It may be called from any thread: the model is locked and repaints go to the view's
 * thread.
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
    public boolean scaleVisible = true;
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
    private volatile int animationId;
    private float scaleStartZoom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        mOverlayManager.addOverlay(jams);
        mOverlayManager.addOverlay(new YandexLogoOverlay(this));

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
    }

    // ---- the kit's public API ----

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public float getZoomCurrent() {
        synchronized (mMapModel) {
            return mMapModel.zoom;
        }
    }

    public void setZoomCurrent(float zoom) {
        synchronized (mMapModel) {
            mMapModel.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        }
        mMapModel.postEvent(new MapEvent(MapEvent.MSG_ZOOM));
        if (mapView != null) {
            mapView.post(new ZoomButtonsUpdater(this));
        }
        tiledSurface.f();
    }

    public void zoomIn() {
        setZoomCurrent(Math.round(getZoomCurrent()) + 1);
    }

    public void zoomOut() {
        setZoomCurrent(Math.round(getZoomCurrent()) - 1);
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        animationId++;
        Point target = CoordConversion.toXY(point, new Point());
        moveTo(target.x, target.y);
    }

    /** Glides to the point in 300 ms; another move stops the glide. */
    public void setPositionAnimationTo(GeoPoint point) {
        final Point target = CoordConversion.toXY(point, new Point());
        if (mapView == null) {
            setPositionNoAnimationTo(point);
            return;
        }
        final long fromX;
        final long fromY;
        synchronized (mMapModel) {
            fromX = mMapModel.x;
            fromY = mMapModel.y;
        }
        final int animation = ++animationId;
        final long start = SystemClock.uptimeMillis();
        mapView.post(new Runnable() {
            @Override
            public void run() {
                if (animation != animationId) {
                    return;
                }
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / 300f);
                moveTo(fromX + (long) ((target.x - fromX) * t), fromY + (long) ((target.y - fromY) * t));
                if (t < 1f) {
                    mapView.postDelayed(this, 16);
                }
            }
        });
    }

    /** The largest whole zoom at which a span of latitude and longitude degrees fits the view. */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int w = width > 0 ? width : metrics.widthPixels;
        int h = height > 0 ? height : metrics.heightPixels;
        GeoPoint centre = mMapModel.getPosition().toGeoPoint();
        Point south = CoordConversion.toXY(new GeoPoint(centre.getLat() - latSpan / 2, 0), new Point());
        Point north = CoordConversion.toXY(new GeoPoint(centre.getLat() + latSpan / 2, 0), new Point());
        double unitsPerPixel = Math.max(Math.abs(lonSpan) / 360 * CoordConversion.WORLD / w,
                Math.abs(south.y - north.y) / (double) h);
        setZoomCurrent(unitsPerPixel <= 0 ? MAX_ZOOM : (float) Math.floor(23 - Math.log(unitsPerPixel) / Math.log(2)));
    }

    public void showJamsButton(boolean show) {
        semaphoreButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showScaleView(boolean show) {
        scaleVisible = show;
        notifyRepaint();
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

    public void setCurrentMapLayer(MapLayer layer) {
        if (layer != null) {
            currentLayer = layer;
            mMapModel.postEvent(new MapEvent(MapEvent.MSG_LAYOUT));
            tiledSurface.f();
        }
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

    /** Paints the layer's background, its tile grid and the scale bar. */
    public void drawMap(Canvas canvas) {
        int background = 0xFFEEEAE0;
        int grid = 0xFFD6D0C4;
        if ("sat".equals(currentLayer.requestName)) {
            background = 0xFF3E4A36;
            grid = 0x40FFFFFF;
        } else if ("pmap".equals(currentLayer.requestName)) {
            background = 0xFFF4F1E8;
            grid = 0xFFD9D2C2;
        }
        if (currentLayer.isAllowNightMode && isNightMode()) {
            background = 0xFF263238;
            grid = 0xFF37474F;
        }
        canvas.drawColor(background);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        long x;
        long y;
        float zoom;
        synchronized (mMapModel) {
            x = mMapModel.x;
            y = mMapModel.y;
            zoom = mMapModel.zoom;
        }
        double unitsPerPixel = Math.pow(2, 23 - zoom);
        long tileUnits = 1L << (30 - (int) Math.floor(zoom));
        double tilePixels = tileUnits / unitsPerPixel;
        paint.setColor(grid);
        paint.setStrokeWidth(1);
        for (double gx = w / 2.0 - (x % tileUnits) / unitsPerPixel; gx < w; gx += tilePixels) {
            canvas.drawLine((float) gx, 0, (float) gx, h, paint);
        }
        for (double gy = h / 2.0 - (y % tileUnits) / unitsPerPixel; gy < h; gy += tilePixels) {
            canvas.drawLine(0, (float) gy, w, (float) gy, paint);
        }
        if (scaleVisible) {
            double lat = CoordConversion.toLL(new Point(x, y)).getLat();
            double metresPerPixel = 2 * Math.PI * CoordConversion.EARTH_RADIUS * Math.cos(Math.toRadians(lat))
                    * unitsPerPixel / CoordConversion.WORLD;
            double metres = Math.pow(10, Math.floor(Math.log10(100 * metresPerPixel)));
            if (metres * 5 <= 100 * metresPerPixel) {
                metres *= 5;
            } else if (metres * 2 <= 100 * metresPerPixel) {
                metres *= 2;
            }
            float length = (float) (metres / metresPerPixel);
            float density = context.getResources().getDisplayMetrics().density;
            float right = w - 10 * density;
            float bottom = h - 10 * density;
            paint.setColor(isNightMode() || "sat".equals(currentLayer.requestName) ? 0xFFFFFFFF : 0xFF000000);
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(right - length, bottom, right, bottom, paint);
            paint.setTextSize(12 * density);
            String label = metres >= 1000 ? String.format(Locale.US, "%d km", (int) (metres / 1000))
                    : String.format(Locale.US, "%d m", (int) metres);
            canvas.drawText(label, right - length, bottom - 4 * density, paint);
        }
    }

    private void moveTo(long x, long y) {
        synchronized (mMapModel) {
            mMapModel.x = (int) Math.max(0, Math.min((long) CoordConversion.WORLD - 1, x));
            mMapModel.y = (int) Math.max(0, Math.min((long) CoordConversion.WORLD - 1, y));
        }
        mMapModel.postEvent(new MapEvent(MapEvent.MSG_SCROLL));
        tiledSurface.f();
    }

    // ---- gestures ----

    @Override
    public void onScroll(float dx, float dy, float x, float y) {
        animationId++;
        long newX;
        long newY;
        synchronized (mMapModel) {
            double unitsPerPixel = Math.pow(2, 23 - mMapModel.zoom);
            newX = mMapModel.x + (long) (dx * unitsPerPixel);
            newY = mMapModel.y + (long) (dy * unitsPerPixel);
        }
        moveTo(newX, newY);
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
