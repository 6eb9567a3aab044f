package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Stand-in for Yandex MapKit's tile callbacks of TileManager (the map's TiledSurface implements
 * it): a tile is ready to show, a tile must be fetched, the picture must be refreshed.
 */
public interface TileHandler {
    void onTileReady(Tile tile, TileManager manager);

    void requestTile(Tile tile, TileManager manager);

    void refresh();
}
