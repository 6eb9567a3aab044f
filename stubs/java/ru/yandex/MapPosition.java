package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * Stand-in for Yandex MapKit's map position: the centre in world units and the zoom.
 */
public class MapPosition {
    public final int x;
    public final int y;
    public final int zoom;

    public MapPosition(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public GeoPoint toGeoPoint() {
        return CoordConversion.toLL(new Point(x, y));
    }
}
