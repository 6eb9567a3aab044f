package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.zip.CRC32;

import ru.yandex.TileManager;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Stand-in for Yandex MapKit's Tile: one 128 px square of a layer at one zoom, with its data and
 * bitmap. The data starts with an 8 byte header (version, scale factor), then the image. The one
 * letter fields are the kit's own:
 * l load state (0 idle, 1 requested, 2 queued, 3 ready, 4 empty, 5 refetching), k data kind
 * (0 none, 1 day, 16 night), h shown count, r failed downloads, d and type the layer id;
 * e night tile, g custom layer, s retry, t not modified (304), u report when ready, v processed,
 * w wanted on screen, x may be downloaded while not visible; y and z link the LRU list
 * (y toward newer, z toward older).
 */
public class Tile {
    public final Context context;
    public final TileManager storage;
    public final long id;
    public final String url;
    public int zoom;
    public int i;
    public int j;
    public int d;
    public int l;
    public int k;
    public int h;
    public int r;
    public int type;
    public boolean e;
    public boolean g;
    public boolean s;
    public boolean t;
    public boolean u;
    public boolean v;
    public boolean w;
    public boolean x;
    public Tile y;
    public Tile z;
    protected boolean isRequested;

    private byte[] data;
    private Bitmap bitmap;
    private int version;
    private int scaleFactor;
    private final ArrayList<TileRenderEntry> renderEntries = new ArrayList<TileRenderEntry>();

    public Tile(Context context, TileManager storage, long id, int i, int j, int zoom, int layer, String url,
            boolean downloadable, boolean night) {
        this.context = context;
        this.storage = storage;
        this.id = id;
        this.i = i;
        this.j = j;
        this.zoom = zoom;
        this.d = layer;
        this.type = layer;
        this.url = url;
        this.x = downloadable;
        this.e = night;
        this.u = true;
    }

    /** True on screens of density 2 and more, where tiles come at scale factor 2. */
    public static boolean j() {
        return Resources.getSystem().getDisplayMetrics().density >= 2.0f;
    }

    /** The cache key of a tile: layer, zoom, x and y packed into one long. */
    public static long a(int x, int y, int zoom, int layer) {
        return ((long) (layer & 0xff) << 56) | ((long) (zoom & 0xff) << 48) | ((long) (x & 0xffffff) << 24)
                | (y & 0xffffff);
    }

    /** The tile size in bitmap pixels. */
    public static int getSizeTile() {
        return j() ? 256 : 128;
    }

    /** Bitmap pixels to map pixels: the size times this is 128. */
    public static float getFactorScaleTile() {
        return j() ? 0.5f : 1.0f;
    }

    public synchronized void a(byte[] data) {
        this.data = data;
        if (data != null && data.length >= 8) {
            version = Utils.a(data, 0);
            scaleFactor = Utils.a(data, 4);
        }
    }

    public synchronized void a(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public synchronized void a(int version) {
        this.version = version;
    }

    /** Decodes the bitmap from the data again, after the data was confirmed or replaced. */
    public synchronized void a() {
        if (data != null && data.length > 8) {
            bitmap = BitmapFactory.decodeByteArray(data, 8, data.length - 8);
        }
        s = false;
        r = 0;
    }

    /** Frees the bitmap; the data stays, so it can be decoded again. */
    public synchronized void d() {
        bitmap = null;
    }

    public synchronized byte[] e() {
        return data;
    }

    public synchronized long f() {
        CRC32 crc = new CRC32();
        if (data != null) {
            crc.update(data);
        }
        return crc.getValue();
    }

    public long getId() {
        return id;
    }

    public synchronized Object k() {
        return bitmap;
    }

    public int getTileVersion() {
        return version;
    }

    public int getTileScaleFactor() {
        return scaleFactor;
    }

    /** Registers a render listener that draws over this tile. */
    public synchronized void b(TileRenderListener listener) {
        for (TileRenderEntry entry : renderEntries) {
            if (entry.getRenderListener() == listener) {
                return;
            }
        }
        renderEntries.add(new TileRenderEntry(listener));
    }

    protected synchronized byte[] readData() {
        return data;
    }
}
