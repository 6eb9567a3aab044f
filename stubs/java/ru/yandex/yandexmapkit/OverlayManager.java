package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Stand-in for Yandex MapKit's OverlayManager: the overlays of one map, including the "my
 * location" one. An overlay added again stays once.
 */
public class OverlayManager {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MyLocationOverlay myLocation;

    public OverlayManager(MapController controller) {
        myLocation = new MyLocationOverlay(controller);
        addOverlay(myLocation);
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
