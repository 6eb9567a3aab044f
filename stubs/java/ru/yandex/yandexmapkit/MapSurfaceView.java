package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ru.yandex.SurfaceViewHandler;
import ru.yandex.core.CoreApplication;

/**
 * Stand-in for Yandex MapKit's MapSurfaceView: paints the map on a SurfaceView from its own thread,
 * "ymm-main", driven by a ru.yandex.SurfaceViewHandler (0 repaint, 1 quit).
 */
public class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable, MapViewInterface {
    public final MapController mMapController;
    public volatile Handler handler;
    public Thread renderThread;

    public MapSurfaceView(Context context, MapView mapView) {
        super(context);
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());
        mMapController = new MapController(this, mapView);
        getHolder().addCallback(this);
    }

    @Override
    public MapController getMapController() {
        return mMapController;
    }

    @Override
    public void notifyRepaint() {
        Handler h = handler;
        if (h != null) {
            h.removeMessages(0);
            h.sendEmptyMessage(0);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mMapController.surfaceCreated();
        if (renderThread == null) {
            renderThread = new Thread(this, "ymm-main");
            renderThread.start();
        }
        mMapController.startAll();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mMapController.sizeChanged(width, height);
        notifyRepaint();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mMapController.surfaceDestroyed();
        mMapController.stopAll();
        Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(1);
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new SurfaceViewHandler(this);
        notifyRepaint();
        Looper.loop();
    }

    public void doRepaint() {
        if (!mMapController.surfaceReady) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            try {
                MapStaticView.drawMap(canvas, mMapController);
            } finally {
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /** Runs on the render thread: ends its looper. */
    public void doQuit() {
        handler = null;
        renderThread = null;
        Looper.myLooper().quit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mMapController.onTouchEvent(event);
    }
}
