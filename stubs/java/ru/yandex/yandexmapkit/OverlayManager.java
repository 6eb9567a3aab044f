package ru.yandex.yandexmapkit;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

/**
 * Stand-in for Yandex MapKit's OverlayManager: the overlays of one map, including the "my
 * location" one; an overlay added again stays once. Their visible items are shown as osmdroid
 * markers on the MapView's osmdroid map, when an overlay is added and on every repaint.
 */
public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MyLocationOverlay myLocation;
    private final MapController controller;
    /** The markers shown for the items. */
    public final List<Marker> markers = new ArrayList<Marker>();

    public OverlayManager(MapController controller) {
        this.controller = controller;
        myLocation = new MyLocationOverlay(controller);
        overlays.add(myLocation);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        synchronized (overlays) {
            if (!overlays.contains(overlay)) {
                overlays.add(overlay);
            }
        }
        controller.notifyRepaint();
    }

    /**
     * Replaces the markers by one per visible item, its drawable centred on the point and moved by
     * the item's offsets (x to the right, y up). Runs on the map's thread.
     */
    public void showItems() {
        org.osmdroid.views.MapView map = controller.osmMap();
        map.getOverlays().removeAll(markers);
        markers.clear();
        List<Overlay> copy;
        synchronized (overlays) {
            copy = new ArrayList<Overlay>(overlays);
        }
        for (Overlay overlay : copy) {
            for (OverlayItem item : overlay.getOverlayItems()) {
                Drawable icon = item.getDrawable();
                if (!overlay.isVisible() || !item.isVisible() || icon == null || item.getGeoPoint() == null) {
                    continue;
                }
                Marker marker = new Marker(map);
                marker.setPosition(new GeoPoint(item.getGeoPoint().getLat(), item.getGeoPoint().getLon()));
                marker.setIcon(icon);
                marker.setAnchor(0.5f - item.getOffsetX() / (float) Math.max(1, icon.getIntrinsicWidth()),
                        0.5f + item.getOffsetY() / (float) Math.max(1, icon.getIntrinsicHeight()));
                marker.setInfoWindow(null);
                markers.add(marker);
            }
        }
        map.getOverlays().addAll(markers);
        map.invalidate();
    }

    /** The items to draw now, each with the render of its overlay. */
    public Map<OverlayItem, IRender> prepareDraw() {
        List<Overlay> copy;
        synchronized (overlays) {
            copy = new ArrayList<Overlay>(overlays);
        }
        Map<OverlayItem, IRender> items = new LinkedHashMap<OverlayItem, IRender>();
        for (Overlay overlay : copy) {
            if (!overlay.isVisible()) {
                continue;
            }
            for (Object item : overlay.prepareDraw()) {
                items.put((OverlayItem) item, overlay.render);
            }
        }
        return items;
    }
}
