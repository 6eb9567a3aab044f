/*
 * Hash table from long tile ids to Tile objects. It has a fixed power-of-two array of buckets, and
 * each bucket holds a growable Tile array. Every lookup hashes the id the same way and scans its
 * bucket from the end, treating null slots as free.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;

public final class TileCache {

    public Tile[][] buckets;
    public int mask;

    /**
     * Rounds the size up to a power of two so that masking replaces modulo, e.g. 100 gives 128
     * buckets and mask 127, while 0 or 1 gives a single bucket.
     */
    public TileCache(int size) {
        int s = 1;
        while (s < size)
            s <<= 1;
        buckets = new Tile[s][];
        mask = s - 1;
    }

    /**
     * Empties every slot but keeps the bucket arrays allocated for reuse.
     */
    public void clear() {
        for(int i = buckets.length - 1; i >= 0; i--) {
            Tile[] b = buckets[i];
            if(b != null) {
                for(int j = b.length - 1; j >= 0; j--)
                    b[j] = null;
            }
        }
    }

    public void remove(long id) {
        // Folds the high 32 bits into the low ones and masks the result to a bucket index, e.g. id
        // 0x100000005 gives 5 ^ 1 = 4.
        Tile[] b = buckets[((int) id ^ (int) (id >>> 32)) & mask];
        if (b != null) {
            for (int i = b.length - 1; i >= 0; i--) {
                Tile t = b[i];
                if (t != null && t.getId() == id) {
                    b[i] = null;
                    return;
                }
            }
        }
    }

    /**
     * No check is made for an existing tile with the same id, so putting an id twice stores two
     * entries.
     */
    public void put(long id, Tile value) {
        int hash = ((int) id ^ (int) (id >>> 32)) & mask;
        if (buckets[hash] == null)
            buckets[hash] = new Tile[2];
        Tile[] b = buckets[hash];
        for (int i = b.length - 1; i >= 0; i--) {
            if (b[i] == null) {
                b[i] = value;
                return;
            }
        }

        // bucket is full: double its size
        Tile[] t = new Tile[b.length << 1];
        System.arraycopy(b, 0, t, 0, b.length);
        buckets[hash] = t;
        t[b.length] = value;
    }

    public boolean contains(long id) {
        Tile[] b = buckets[((int) id ^ (int) (id >>> 32)) & mask];
        if (b != null) {
            for (int i = b.length - 1; i >= 0; i--) 
                if (b[i] != null && b[i].getId() == id)
                    return true;
        }
        return false;
    }

    public Tile get(long id) {
        Tile[] b = buckets[((int) id ^ (int) (id >>> 32)) & mask];
        if (b != null) {
            for (int i = b.length - 1; i >= 0; i--) {
                if (b[i] != null && b[i].getId() == id)
                    return b[i];
            }
        }
        return null;
    }
}
