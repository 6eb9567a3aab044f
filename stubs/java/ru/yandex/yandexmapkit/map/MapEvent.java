package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for Yandex MapKit's MapEvent: what changed on the map, handed to OnMapListeners by
 * ru.yandex.MapEventDispatcher.
 */
public class MapEvent {
    /** The map was moved. */
    public static final int MSG_SCROLL = 3;
    /** The zoom changed. */
    public static final int MSG_ZOOM = 6;
    /** The view size or the map layer changed. */
    public static final int MSG_LAYOUT = 9;

    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
