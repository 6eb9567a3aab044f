/*
 * Least-recently-used cache of Tile objects keyed by long id. A TileCache handles lookup, and a
 * doubly linked list runs through each Tile's y field, pointing toward newer tiles, and z field,
 * pointing toward older ones. Adding a tile past maxSize evicts the oldest. acquireTile and
 * releaseTile count loads in the static activeLoads, which every constructor resets to zero. Once
 * that count exceeds maxActive, releaseStale calls d() on up to clearBatch of the oldest tiles
 * whose k() is non-null and whose w is false.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;

public final class TileCache2 {
    public final TileCache tileMap;
    public final int maxActive;
    public final int clearBatch;
    public static volatile int activeLoads;
    public int maxSize;
    public int size;
    public Tile newest;
    public Tile oldest;

    /**
     * Evicts from the oldest end until size is at most the target. A target of 0 also clears the
     * map and both list ends.
     */
    private synchronized void trimTo(int targetSize) {
        if (targetSize < 0) {
            targetSize = 0;
        }
        while (this.size > targetSize) {
            evictOldest();
        }
        if (targetSize == 0) {
            tileMap.clear();
            oldest = null;
            newest = null;
        }
    }

    /**
     * Callers must ensure the list is non-empty, since a null from pollOldest is dereferenced.
     */
    private synchronized void evictOldest() {
        Tile evicted = pollOldest();
        if (evicted.k() != null) {
            evicted.d();
        }
        this.tileMap.remove(evicted.getId());
    }

    /**
     * Unlinks the oldest node, clears its links and decrements size. It returns null without
     * changes when the list is empty.
     */
    private synchronized Tile pollOldest() {
        Tile result = this.oldest;
        if (result != null) {
            this.size--;
            result.z = null;
            Tile next = result.y;
            result.y = null;
            if (next == null) {
                this.oldest = this.newest;
            } else {
                this.oldest = next;
            }
        }
        return result;
    }

    private synchronized void pushNewest(Tile node) {
        this.size++;
        if (this.newest == null) {
            this.newest = node;
            this.oldest = node;
            node.y = null;
            node.z = null;
            return;
        }
        this.newest.y = node;
        node.y = null;
        node.z = this.newest;
        this.newest = node;
    }

    /**
     * Handles three cases: a node that is already newest stays put, the oldest node advances
     * oldest to its newer neighbour, and a middle node is spliced out between its neighbours. The
     * node must already be in the list.
     */
    private synchronized void moveToNewest(Tile node) {
        if (node != this.newest) {
            if (node == this.oldest) {
                this.oldest = this.oldest.y;
                this.oldest.z = null;
                node.y = null;
                node.z = this.newest;
                this.newest.y = node;
                this.newest = node;
                return;
            }
            node.y.z = node.z;
            node.z.y = node.y;
            node.y = null;
            node.z = null;
            if (this.newest == null) {
                this.newest = node;
                this.oldest = node;
                node.y = null;
                node.z = null;
                return;
            }
            this.newest.y = node;
            node.y = null;
            node.z = this.newest;
            this.newest = node;
        }
    }

    public TileCache2(int maxActive, int maxSize) {
        this.tileMap = new TileCache(maxSize);
        this.maxSize = maxSize;
        this.maxActive = maxActive;
        // One sixth of maxActive with a minimum of 1, so 150 gives 25 and 5 gives 1.
        this.clearBatch = Math.max(maxActive / 6, 1);
        activeLoads = 0;
        this.size = 0;
    }

    /**
     * Returns null on a miss. On a hit the tile moves to the newest end. With maxSize 0 or less
     * the list is left untouched.
     */
    public synchronized Tile getTile(long key) {
        Tile tile;
        tile = this.tileMap.get(key);
        if (!(tile == null || this.maxSize <= 0)) {
            if (this.tileMap.contains(key)) {
                moveToNewest(tile);
            } else {
                pushNewest(tile);
                this.tileMap.put(key, tile);
                if (this.size > this.maxSize) {
                    evictOldest();
                }
            }
        }
        return tile;
    }

    /**
     * Walks from oldest toward newer. Tiles that fail the k() or w test are skipped and do not use
     * up the batch count.
     */
    public synchronized void releaseStale() {
        int i = this.clearBatch;
        Tile tile = this.oldest;
        while (i > 0 && tile != null) {
            if (tile.k() != null && !tile.w) {
                tile.d();
                i--;
            }
            tile = tile.y;
        }
    }

    /**
     * A key already in the map is ignored, and the existing tile stays.
     */
    public synchronized void putTile(long key, Tile tile) {
        if (this.maxSize > 0) {
            if (!this.tileMap.contains(key)) {
                pushNewest(tile);
                this.tileMap.put(key, tile);
                if (this.size > this.maxSize) {
                    evictOldest();
                }
            }
        }
    }

    public synchronized void touchTile(Tile tile) {
        if (this.maxSize > 0) {
            if (this.tileMap.contains(tile.getId())) {
                moveToNewest(tile);
            }
        }
    }

    /**
     * Visits tiles from newest to oldest, calling b(listener) on each.
     */
    public synchronized void notifyListeners(TileRenderListener tileRenderListener) {
        Tile tile = this.newest;
        while (tile != null) {
            tile.b(tileRenderListener);
            tile = tile.z;
        }
    }

    public void flush() {
        int orig = maxSize;
        // trimTo(0) empties the cache. The second call, with the saved maxSize, then finds nothing
        // to evict.
        trimTo(0);
        trimTo(orig);
    }

    public synchronized void acquireTile(Tile tile) {
        // The post-increment compares the old count, so with maxActive 25 a count of 26 triggers
        // releaseStale and becomes 27. Only tiles present in the map are counted.
        if (this.tileMap.contains(tile.getId()) && activeLoads++ > maxActive) {
            releaseStale();
        }
    }

    public synchronized void releaseTile(Tile tile) {
        if (this.tileMap.contains(tile.getId())) {
            activeLoads--;
        }
    }
}
