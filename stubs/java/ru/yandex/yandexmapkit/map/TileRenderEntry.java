package ru.yandex.yandexmapkit.map;

import android.graphics.Bitmap;

/**
 * Stand-in for Yandex MapKit's TileRenderEntry: what one render listener drew for one tile.
 */
public class TileRenderEntry implements Cloneable {
    private final TileRenderListener listener;
    public Bitmap bitmap;

    public TileRenderEntry(TileRenderListener listener) {
        this.listener = listener;
    }

    public TileRenderListener getRenderListener() {
        return listener;
    }

    public void cleanup() {
        bitmap = null;
    }

    public void fillClone(TileRenderEntry entry) {
        entry.bitmap = bitmap;
    }

    @Override
    public Object clone() {
        TileRenderEntry entry = new TileRenderEntry(listener);
        fillClone(entry);
        return entry;
    }
}
