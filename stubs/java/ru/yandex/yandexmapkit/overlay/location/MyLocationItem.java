package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit's MyLocationItem: the driver's position as ru.yandex.LocationRenderer
 * draws it. type 1 is a marker turned by the bearing, 2 a marker with an alternate look, 3 the
 * accuracy circle; c() is true while the position is only approximate (not from GPS), which draws
 * the marker unturned.
 */
public class MyLocationItem extends OverlayItem {
    private int type;
    public boolean approximate;
    private float bearing;
    private float speed;
    private long time;

    public MyLocationItem(GeoPoint point, Drawable drawable) {
        super(point, drawable);
    }

    public void b(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean c() {
        return approximate;
    }

    public float getBearing() {
        return bearing;
    }

    public void b(float bearing) {
        this.bearing = bearing;
    }

    /** The speed in km/h. */
    public void a(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /** The time of the fix. */
    public void a(long time) {
        this.time = time;
    }
}
