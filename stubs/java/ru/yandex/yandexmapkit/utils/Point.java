package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for Yandex MapKit's Point: a position in world units (see CoordConversion).
 */
public class Point {
    public long x;
    public long y;

    public Point() {
    }

    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
