package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for Yandex MapKit's OnMapListener.
 */
public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
