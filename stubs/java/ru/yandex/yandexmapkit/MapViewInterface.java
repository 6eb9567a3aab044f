package ru.yandex.yandexmapkit;

/**
 * Stand-in for Yandex MapKit's MapViewInterface: the view that paints the map of a MapView
 * (MapStaticView, MapSurfaceView or MapTextureView).
 */
public interface MapViewInterface {
    MapController getMapController();

    void notifyRepaint();
}
