package ru.yandex.yandexmapkit.map;

/**
 * Stand-in for Yandex MapKit's MapLayer: one kind of map ("map" scheme, "sat" satellite, "pmap"
 * people's map, or a service layer such as traffic), named by its request name.
 */
public class MapLayer {
    public final String requestName;
    public final int id;
    public final String name;
    public final int version;
    public final boolean isService;
    public final int sizeInPixels;
    public final boolean isAllowNightMode;
    public boolean isCustom;

    public MapLayer(String requestName, int id, String name, int version, boolean isService, int sizeInPixels,
            boolean isAllowNightMode) {
        this.requestName = requestName;
        this.id = id;
        this.name = name;
        this.version = version;
        this.isService = isService;
        this.sizeInPixels = sizeInPixels;
        this.isAllowNightMode = isAllowNightMode;
    }
}
