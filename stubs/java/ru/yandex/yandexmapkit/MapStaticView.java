package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import ru.yandex.StaticViewRedrawHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * Stand-in for Yandex MapKit's MapStaticView: paints the map in onDraw on the UI thread; repaint
 * requests from any thread go through a ru.yandex.StaticViewRedrawHandler.
 */
public class MapStaticView extends View implements MapViewInterface {
    public final MapController mMapController;
    public final StaticViewRedrawHandler handler;

    public MapStaticView(Context context, MapView mapView) {
        super(context);
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());
        handler = new StaticViewRedrawHandler(this);
        mMapController = new MapController(this, mapView);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Draws the map and then the overlay items, in their order. */
    public static void drawMap(Canvas canvas, MapController controller) {
        controller.drawMap(canvas);
        Map<OverlayItem, IRender> items = controller.getOverlayManager().prepareDraw();
        OverlayItem[] keys = items.keySet().toArray(new OverlayItem[0]);
        Arrays.sort(keys);
        for (OverlayItem item : keys) {
            items.get(item).draw(canvas, item);
        }
    }

    @Override
    public MapController getMapController() {
        return mMapController;
    }

    @Override
    public void notifyRepaint() {
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas, mMapController);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMapController.sizeChanged(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mMapController.surfaceCreated();
        mMapController.startAll();
    }

    @Override
    protected void onDetachedFromWindow() {
        mMapController.surfaceDestroyed();
        mMapController.stopAll();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mMapController.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return mMapController.onTrackballEvent(event);
    }
}
