package ru.yandex.yandexmapkit.map;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.JamsDecoder;
import ru.yandex.JamsTile;
import ru.yandex.PriorityComparator;
import ru.yandex.TileHandler;
import ru.yandex.TileManager;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * Stand-in for Yandex MapKit's TiledSurface: the projection of world points onto the view, the
 * dirty flag of the picture, the render listeners (in priority order), and the ring of jams tiles
 * that ru.yandex.TileRenderThread decodes. The static one-letter methods are the kit's accessors for
 * that thread: a lock, b read index, c write index, d ring, e read index then advance, a(s, i) set
 * the read index, f stopped, g decoder.
 */
public class TiledSurface implements TileHandler {
    /** The data of an empty tile. */
    public static byte[] c = new byte[0];
    /** The bitmap of an empty tile. */
    public static Bitmap b;

    public final MapController controller;
    public final Object lock = new Object();
    public final JamsTile[] ring = new JamsTile[64];
    public int readIndex;
    public int writeIndex;
    public volatile boolean stopped;
    public final JamsDecoder decoder = new JamsDecoder();
    public volatile boolean dirty = true;
    public final List<TileRenderListener> renderListeners = new ArrayList<TileRenderListener>();

    public TiledSurface(MapController controller) {
        this.controller = controller;
    }

    public static Object a(TiledSurface s) {
        return s.lock;
    }

    public static int b(TiledSurface s) {
        return s.readIndex;
    }

    public static int c(TiledSurface s) {
        return s.writeIndex;
    }

    public static JamsTile[] d(TiledSurface s) {
        return s.ring;
    }

    public static int e(TiledSurface s) {
        return s.readIndex++;
    }

    public static void a(TiledSurface s, int index) {
        s.readIndex = index;
    }

    public static boolean f(TiledSurface s) {
        return s.stopped;
    }

    public static JamsDecoder g(TiledSurface s) {
        return s.decoder;
    }

    /** Marks the picture changed and asks for a repaint. */
    public void f() {
        dirty = true;
        controller.notifyRepaint();
    }

    /** True once after each change. */
    public boolean isDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    public void addTileRenderListener(TileRenderListener listener) {
        synchronized (renderListeners) {
            renderListeners.add(listener);
            Collections.sort(renderListeners, new PriorityComparator());
        }
    }

    /** Where a world point lies on the view, in pixels. */
    public PointF a(Point point) {
        MapModel model = controller.getMapModel();
        synchronized (model) {
            double unitsPerPixel = Math.pow(2, 23 - model.zoom);
            return new PointF((float) (controller.getWidth() / 2.0 + (point.x - model.x) / unitsPerPixel),
                    (float) (controller.getHeight() / 2.0 + (point.y - model.y) / unitsPerPixel));
        }
    }

    @Override
    public void onTileReady(Tile tile, TileManager manager) {
        f();
    }

    @Override
    public void requestTile(Tile tile, TileManager manager) {
        tile.isRequested = true;
        controller.getTileDownloader().addTile(tile);
    }

    @Override
    public void refresh() {
        f();
    }
}
