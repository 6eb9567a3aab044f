package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Stand-in for Yandex MapKit's Overlay: a layer of items over the map, which the MapView shows as
 * osmdroid markers (OverlayManager.showItems). For the kit's own paint views, prepareDraw places
 * every visible item on the screen and collects, in d, those that fall on the view; render draws
 * them (by default each item's drawable in its bounds).
 */
public class Overlay {
    public static final IRender DRAWABLE_RENDER = new IRender() {
        @Override
        public void draw(Canvas canvas, OverlayItem item) {
            Drawable drawable = item.getDrawable();
            if (drawable != null) {
                drawable.setBounds(item.getRectBounds());
                drawable.draw(canvas);
            }
        }
    };

    private final MapController mapController;
    private final List<OverlayItem> items = new CopyOnWriteArrayList<OverlayItem>();
    /** The items of the last prepareDraw. */
    public List d = new ArrayList();
    public IRender render = DRAWABLE_RENDER;
    private boolean visible = true;
    private byte priority;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void clearOverlayItems() {
        items.clear();
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    public List prepareDraw() {
        List drawList = new ArrayList();
        Rect view = new Rect(0, 0, mapController.getWidth(), mapController.getHeight());
        for (OverlayItem item : items) {
            if (!item.isVisible() || item.getGeoPoint() == null) {
                continue;
            }
            PointF p = mapController.getTiledSurface().a(item.getPoint());
            item.setScreenPoint(new ScreenPoint(p.x, p.y));
            if (Rect.intersects(view, item.getRectBounds()) || view.contains((int) p.x, (int) p.y)) {
                drawList.add(item);
            }
        }
        d = drawList;
        return getPrepareDrawList();
    }

    public List getPrepareDrawList() {
        return d;
    }
}
