/*
 * Immutable set of map view values: position, zoom, scale, rotation, tilt, layer and bounds.
 * zoomLevel is computed in the constructor as Utils.a(scale + 1) shifted right by one, which
 * halves it and rounds down for non-negative values.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.Utils;

public final class ViewParams {
    public final boolean enabled;
    public final int layer;
    public final int zoom;
    public final int zoomLevel;
    public final float rotation;
    public final float scale;
    public final float x;
    public final float y;
    public final float minX;
    public final float minY;
    public final float maxX;
    public final float maxY;
    public final float tilt;

    public ViewParams(float x, float y, int zoom, float scale, float rotation, boolean enabled, int layer, float minX, float maxX, float minY, float maxY, float tilt) {
        this.x = x;
        this.y = y;
        this.enabled = enabled;
        this.zoom = zoom;
        this.scale = scale;
        this.rotation = rotation;
        this.layer = layer;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.tilt = tilt;
        this.zoomLevel = Utils.a(scale + 1.0f) >> 1;
    }
}
