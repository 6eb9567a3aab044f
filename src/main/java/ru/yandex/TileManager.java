/*
 * Creates and caches tiles per map layer and decides, from a tile's stored data, layer version and
 * scale factor, whether to show it, keep it or queue it on the MapController's tile downloader.
 * getTile looks the key up in a TileCache2 and, on a miss, creates a JamsTile for service layers
 * or a plain Tile otherwise. requestTile passes unstarted tiles to the TileHandler. processTile
 * sets a tile's state and reports displayable tiles back through onTileReady. The static
 * downloadsPaused, renderingPaused and sharedCache are common to all instances.
 */
package ru.yandex;

import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileManager {
    public static TileCache2 sharedCache;
    public static boolean downloadsPaused;
    public static boolean renderingPaused;
    public TileCache2 cache;
    public final TileHandler tileHandler;
    public Tile emptyTile;
    public final MapController mapController;
    /**
     * Starts as the negation of Tile.j(), so the first updateCacheSize call always builds a cache.
     */
    public boolean cachedSizeFlag = !Tile.j();

    public TileManager(TileHandler tileHandler, MapController mapController) {
        this.mapController = mapController;
        this.tileHandler = tileHandler;
        updateCacheSize();
        // Returned for coordinates that Utils.a rejects. It is built once with id -1 and preset l,
        // k and h values.
        this.emptyTile = new Tile(mapController.getContext(), this, -1L, -1, -1, -1, -1, "", false, true);
        this.emptyTile.l = 4;
        this.emptyTile.a(TiledSurface.c);
        this.emptyTile.a(TiledSurface.b);
        this.emptyTile.k = 1;
        this.emptyTile.h = 1;
    }

    public Tile getTile(int x, int y, int z, int layerId) {
        Tile tile;
        // An unknown layer id returns null and caches nothing.
        if (Utils.a(x, y, z)) {
            long tileKey = Tile.a(x, y, z, layerId);
            tile = this.cache.getTile(tileKey);
            if (tile == null) {
                MapLayer mapLayerByLayerId = this.mapController.getMapLayerByLayerId(layerId);
                if (mapLayerByLayerId != null) {
                    if (mapLayerByLayerId.isService) {
                        tile = new JamsTile(this.mapController.getContext(), this, tileKey, x, y, z, layerId, mapLayerByLayerId.requestName, true);
                    } else {
                        // Night mode is applied only when the layer allows it.
                        tile = new Tile(this.mapController.getContext(), this, tileKey, x, y, z, layerId, mapLayerByLayerId.requestName, false, mapLayerByLayerId.isAllowNightMode ? this.mapController.isNightMode() : false);
                    }
                    tile.g = mapLayerByLayerId.isCustom;
                    this.cache.putTile(tileKey, tile);
                }
            }
        } else {
            tile = this.emptyTile;
        }
        return tile;
    }

    /**
     * Rebuilds only when Tile.j() has changed. With a tile size of 256 on a 1080×1920 display,
     * columns are ceil(4.22) + 3 = 8 and rows are ceil(7.5) + 3 = 11, so 88 tiles. That becomes
     * maxActive when it exceeds 37 or 150.
     */
    public void updateCacheSize() {
        if (this.cachedSizeFlag != Tile.j()) {
            this.cachedSizeFlag = Tile.j();
            int requiredTiles = 0;
            DisplayMetrics displayMetrics = this.mapController.getContext().getResources().getDisplayMetrics();
            if (displayMetrics != null) {
                double tileSize = (double) Tile.getSizeTile();
                double width = (double) displayMetrics.widthPixels;
                int columns = (int) (Math.ceil(width / tileSize) + 3.0d);
                double height = (double) displayMetrics.heightPixels;
                requiredTiles = columns * (((int) Math.ceil(height / tileSize)) + 3);
            }
            int minActiveLoads = Tile.j() ? 37 : 150;
            if (minActiveLoads < requiredTiles) {
                minActiveLoads = requiredTiles;
            }
            int cacheCapacity = Tile.j() ? 100 : 400;
            // In shared-memory mode the first cache built is reused by every manager, and later
            // size changes do not replace it.
            if (MapView.isShareMemory()) {
                if (sharedCache == null) {
                    sharedCache = new TileCache2(minActiveLoads, cacheCapacity);
                }
                this.cache = sharedCache;
                return;
            }
            this.cache = new TileCache2(minActiveLoads, cacheCapacity);
        }
    }

    public void touchTile(Tile tile) {
        this.cache.touchTile(tile);
    }

    /**
     * With no data, a new tile is queued for download, with l set to 2, only when downloads are
     * not paused, tile.g is false, and either tile.x is set or tile.w is set and the tile is
     * visible. Otherwise l becomes 3, any exception sets 4, and tiles that are not new get 4.
     */
    public void processTile(Tile tile, boolean isNewTile) {
        if (tile.e() == null || tile.e().length <= 0) {
            boolean shouldDownload = false;
            if (isNewTile) {
                try {
                    if (!downloadsPaused && !tile.g) {
                        if (tile.x) {
                            shouldDownload = true;
                        } else if (tile.w && this.mapController.isTileVisible(tile)) {
                            shouldDownload = true;
                        }
                    }
                    if (shouldDownload) {
                        tile.l = 2;
                        this.mapController.getTileDownloader().addTile(tile);
                        return;
                    }
                    tile.l = 3;
                    return;
                } catch (Exception e) {
                    tile.l = 4;
                    return;
                }
            }
            tile.l = 4;
            return;
        }
        if (tile.e) {
            tile.k = 16;
        } else {
            tile.k = 1;
        }
        MapLayer layer = this.mapController.getMapLayerByLayerId(tile.type);
        // set when the stored tile data has to be fetched again instead of being shown
        boolean shouldHide = false;
        boolean outdated = renderingPaused || (layer != null && tile.getTileVersion() < layer.version);
        // The expected scale factor is 100 when Tile.j() is true and 0 otherwise. Only non-Jams
        // tiles with at least 8 bytes of data are checked.
        if (outdated || (!(tile instanceof JamsTile) && tile.e().length >= 8 && ((Tile.j() ? 2 : 1) * 100) - 100 != tile.getTileScaleFactor())) {
            // Tiles with t set keep their data, get l = 3 and adopt the layer version. Otherwise a
            // new tile is re-queued with l = 5 unless downloads are paused, and onTileReady is
            // suppressed.
            if (tile.t) {
                tile.l = 3;
                if (layer != null) {
                    tile.a(layer.version);
                }
            } else {
                if (!downloadsPaused && isNewTile) {
                    this.mapController.getTileDownloader().addTile(tile);
                    tile.l = 5;
                }
                shouldHide = true;
            }
        } else {
            // A tile leaving state 5 with current data calls a() before being marked 3.
            if (tile.l == 5) {
                tile.a();
            }
            tile.l = 3;
        }
        tile.v = true;
        // Tiles that are not new call the surface's f() first, and exceptions are swallowed. New
        // tiles are reported only when u is set.
        if (!isNewTile) {
            try {
                this.mapController.getTiledSurface().f();
                if (!(tile.l == 5 || shouldHide)) {
                    this.tileHandler.onTileReady(tile, this);
                }
                return;
            } catch (Exception e2) {
                return;
            }
        }
        if (tile.u && tile.l != 5 && !shouldHide) {
            this.tileHandler.onTileReady(tile, this);
        }
    }

    public TileCache2 getCache() {
        return this.cache;
    }

    public void requestTile(Tile tile) {
        // Setting l to 1 before the handler call makes repeated calls skip a tile already
        // requested, as long as k is non-zero.
        if (tile.l == 0 || tile.k == 0) {
            tile.l = 1;
            this.tileHandler.requestTile(tile, this);
        }
    }

    public void refreshHandler() {
        this.tileHandler.refresh();
    }

    /**
     * updateCacheSize rebuilds only if Tile.j() changed, so otherwise the flushed cache is kept.
     */
    public void resetCache() {
        this.cache.flush();
        updateCacheSize();
    }

    public MapController getMapController() {
        return this.mapController;
    }
}
