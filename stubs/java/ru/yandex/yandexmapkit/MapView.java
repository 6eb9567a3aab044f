package ru.yandex.yandexmapkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Stand-in for Yandex MapKit's MapView (the kit is served by no registry): it hosts an osmdroid
 * map, which draws the tiles and the overlays' items, with the kit's built-in buttons over it
 * (zoom and find me on the right, traffic at the top right).
 */
public class MapView extends RelativeLayout implements MapViewInterface {
    /** All maps share one tile cache (ru.yandex.TileManager). */
    public static boolean shareMemory = true;

    public final org.osmdroid.views.MapView osmMap;
    public final ScaleBarOverlay scaleBar;
    private final MapController controller;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        osmMap = new org.osmdroid.views.MapView(context);
        osmMap.setMultiTouchControls(true);
        scaleBar = new ScaleBarOverlay(osmMap);
        osmMap.getOverlays().add(scaleBar);
        addView(osmMap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new MapController(this, this);
        LayoutParams buttons = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttons.addRule(ALIGN_PARENT_RIGHT);
        buttons.addRule(CENTER_VERTICAL);
        addView(controller.screenButtons, buttons);
        LayoutParams traffic = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        traffic.addRule(ALIGN_PARENT_RIGHT);
        traffic.addRule(ALIGN_PARENT_TOP);
        addView(controller.semaphoreButton, traffic);
    }

    public static boolean isShareMemory() {
        return shareMemory;
    }

    @Override
    public MapController getMapController() {
        return controller;
    }

    public void showBuiltInScreenButtons(boolean show) {
        controller.screenButtons.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows the overlays' items anew. */
    @Override
    public void notifyRepaint() {
        onMapThread(new Runnable() {
            @Override
            public void run() {
                controller.getOverlayManager().showItems();
            }
        });
    }

    /**
     * Runs a change of the osmdroid map on the UI thread and waits for it (at most 5 s), since the
     * kit may be called from any thread.
     */
    public void onMapThread(Runnable change) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            change.run();
            return;
        }
        FutureTask<Object> task = new FutureTask<Object>(change, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.stopAll();
        super.onDetachedFromWindow();
    }
}
