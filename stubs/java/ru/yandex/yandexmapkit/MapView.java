package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Stand-in for Yandex MapKit's MapView (the kit is served by no registry): the map, drawn by a
 * MapStaticView, with the built-in buttons over it (zoom and find me on the right, traffic at the
 * top right).
 */
public class MapView extends RelativeLayout {
    /** All maps share one tile cache (ru.yandex.TileManager). */
    public static boolean shareMemory = true;

    public final MapStaticView mapStaticView;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapStaticView = new MapStaticView(context, this);
        addView(mapStaticView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        MapController controller = mapStaticView.getMapController();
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

    public MapController getMapController() {
        return mapStaticView.getMapController();
    }

    public void showBuiltInScreenButtons(boolean show) {
        getMapController().screenButtons.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
