package ru.yandex;

/**
 * Stand-in for Yandex MapKit's zoom interval of an object kind (both ends included).
 */
public class ZoomRange {
    public final int minZoom;
    public final int maxZoom;

    public ZoomRange(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
