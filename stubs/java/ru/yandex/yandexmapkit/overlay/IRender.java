package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Stand-in for Yandex MapKit's IRender: draws one overlay item at its screen point.
 */
public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
