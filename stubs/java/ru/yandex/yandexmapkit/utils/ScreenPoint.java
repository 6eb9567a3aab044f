package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for Yandex MapKit's ScreenPoint: a position in view pixels.
 */
public class ScreenPoint {
    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
