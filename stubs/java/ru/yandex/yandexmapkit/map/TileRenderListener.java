package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for Yandex MapKit's TileRenderListener: a layer drawn over the tiles; lower priorities
 * are drawn first.
 */
public interface TileRenderListener {
    int getPriority();
}
