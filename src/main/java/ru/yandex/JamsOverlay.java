/*
 * Runs the traffic-jam overlay. It first downloads the jam styles (job 1) into jamsData, then
 * downloads track data for a three-by-three-screen area around the map position (job 2), parsed
 * into a JamsTileData stored by zoom in tileData. Startup, map events and visibility changes all
 * lead to update(). That call drops expired entries, refreshes the informer and, through
 * requestJams, asks for new data when none is loaded, an update is due or the view has left the
 * loaded bounds. Renderers read through getTileData, which falls back to the nearest loaded zoom.
 * pendingPositions and tileData are shared by the download callbacks and the map callbacks.
 */
package ru.yandex;

import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsOverlay
extends Overlay
implements StartupController.StartupListener, OnMapListener, DownloadHandler {
    /**
     * Zoom levels below this are never requested, and getTileData and updateInformer treat them as
     * having no data.
     */
    public static int minZoom = 4;
    public final MapController mapController;
    /**
     * One slot per zoom 0..22, indexed by zoom; slots are cleared when newer data arrives or the
     * data expires.
     */
    public final JamsTileData[] tileData;
    /**
     * Holds at most one position, because requestJams clears the list before adding. isPending
     * uses it to suppress repeat requests, and the loading flag uses it too.
     */
    public final ArrayList<MapPosition> pendingPositions;
    public final JamsRenderListener renderListener;
    public final Paint paint;
    public boolean visible;
    /**
     * Stays null until the styles job parses successfully, and while it is null requestJams does
     * nothing.
     */
    public JamsData jamsData;
    public boolean downloadError;
    public boolean loading;
    /**
     * Informer nearest the map center, taken from the entry covering the center; it is reported to
     * the map controller on every updateInformer call.
     */
    public JamsInformer informer;

    public JamsOverlay(MapController mapController) {
        super(mapController);
        new Point();
        this.mapController = mapController;
        this.tileData = new JamsTileData[23];
        this.pendingPositions = new ArrayList<MapPosition>();
        this.renderListener = new JamsRenderListener(this);
        this.paint = new Paint();
        this.paint.setAntiAlias(false);
        // Registers for tile rendering, for startup (which triggers the first update) and for map
        // events.
        this.mapController.getTiledSurface().addTileRenderListener(this.renderListener);
        this.mapController.getStartupController().addStartupListener(this);
        this.mapController.addMapListener(this);
    }

    /**
     * Stores accepted data in its zoom slot, replacing any earlier entry. It releases the matching
     * pending position, evicts older data at every zoom, then refreshes the informer and repaints.
     */
    private void addTileData(JamsTileData data) {
        long time;
        int index;
        JamsTileData other;
        synchronized (this) {
            // Null data, data with an error code (anything but -1) and data without a meta element
            // are dropped and change no state.
            if (data == null || data.errorCode != -1 || data.meta == null) {
                return;
            }
            this.tileData[data.zoom] = data;
            synchronized (this) {
                // Removes the first pending position at the same zoom that lies strictly inside
                // the data bounds; the break right after remove stops iteration before the list's
                // iterator is used again.
                for (MapPosition position : this.pendingPositions) {
                    if (position.zoom != data.zoom || !(position.x > data.left) || !(position.x < data.left + data.width) || position.y <= data.top || !(position.y < data.top + data.height)) continue;
                    this.pendingPositions.remove(position);
                    break;
                }
            }
            // drop entries older than the data just received
            time = data.meta.time;
            index = 0;
            do {
                // Nulls each entry whose meta time is older than the new data's, so one fresh
                // response invalidates stale data at all zooms; entries with an equal time,
                // including the one just stored, stay.
                if (index >= this.tileData.length) break;
                other = this.tileData[index];
                if (other != null && other.meta.time < time) {
                    this.tileData[index] = null;
                }
                ++index;
            } while (true);
            this.updateInformer(true);
            this.mapController.notifyRepaint();
            return;
        }
    }

    /**
     * Reports whether a pending request at the same zoom lies strictly inside a box one full
     * screen to each side of the position. Coordinates are map units where a screen pixel at zoom
     * z spans 2^(23-z) units, so at zoom 15 a 480-pixel width gives 480<<8 = 122880 units.
     */
    private boolean isPending(MapPosition position) {
        boolean pending;
        int width = this.mapController.getWidth();
        int height = this.mapController.getHeight();
        int shift = 23 - position.zoom;
        int spanX = width << shift;
        int spanY = height << shift;
        int minX = position.x - spanX;
        int minY = position.y - spanY;
        int maxX = position.x + spanX;
        int maxY = position.y + spanY;
        synchronized (this) {
            Iterator<MapPosition> iterator = this.pendingPositions.iterator();
            do {
                if (!iterator.hasNext()) {
                    pending = false;
                    break;
                }
                MapPosition other = iterator.next();
                if (other.zoom != position.zoom || !(other.x > minX) || !(other.x < maxX) || !(other.y > minY) || !(other.y < maxY)) continue;
                pending = true;
                break;
            } while (true);
        }
        return pending;
    }

    /**
     * The checks run in this order: styles loaded, zoom at least minZoom, no nearby pending
     * request, config allowing "semaphores" at this zoom, and a view of nonzero size. Only then is
     * the pending list replaced by this position and the track job started.
     */
    private void requestJams(MapPosition position) {
        if (this.jamsData == null || position.zoom < minZoom || this.isPending(position)) {
            return;
        }
        ConfigXmlHandler config = Downloader.config;
        if (config == null || !config.isZoomAllowed("semaphores", position.zoom)) {
            return;
        }
        Downloader.config.showIntervals.get("semaphores");
        if (this.getMapController().getWidth() == 0 || this.getMapController().getHeight() == 0) {
            return;
        }
        synchronized (this) {
            this.pendingPositions.clear();
            this.pendingPositions.add(position);
        }
        // Type 2 matches the track job built in onCreateDownloadJob.
        this.mapController.getDownloader().downloadProccess(this, 2);
    }

    public final JamsData getJamsData() {
        return this.jamsData;
    }

    /**
     * Returns the entry for the tile's zoom, or else the nearest loaded zoom, but only when its
     * bounds intersect the tile. Otherwise it returns null.
     */
    public final synchronized JamsTileData getTileData(Tile tile) {
        JamsTileData data = null;
        if (tile.zoom < minZoom) {
            return null;
        }
        int zoom = tile.zoom;
        data = this.tileData[tile.zoom];
        if (data == null) {
            // fall back to the nearest zoom level that has data
            int lower = zoom - 1;
            while (lower >= minZoom) {
                if (this.tileData[lower] != null) {
                    data = this.tileData[lower];
                    break;
                }
                --lower;
            }
            for (int higher = zoom + 1; higher <= 17; ++higher) {
                if (this.tileData[higher] == null) continue;
                // The higher zoom wins only when strictly closer. For zoom 10 with data at 8 and
                // 11, 2 <= 1 is false, so 11 is used; with data at 9 and 11, 1 <= 1 keeps 9.
                if (data != null && zoom - data.zoom <= this.tileData[higher].zoom - zoom) break;
                data = this.tileData[higher];
                break;
            }
        }
        if (data == null) {
            return null;
        }
        // Converts the tile to map units: the column times 128, scaled by 2^(23-zoom). For zoom 20
        // and column 5, that is 640 * 8 = 5120.
        float scale = (float)Math.pow(2.0, 23 - tile.zoom);
        float factorScaleTile = Tile.getFactorScaleTile();
        int left = (int)((tile.i << 7) * scale);
        int top = (int)((tile.j << 7) * scale);
        int size = (int)(scale * Tile.getSizeTile() * factorScaleTile);
        boolean intersects = Utils.intersects(left, top, size, size, data.left, data.top, data.width, data.height);
        if (!intersects) {
            data = null;
        }
        return data;
    }

    /**
     * Without styles, a visible overlay only starts the styles job, whose completion requests
     * tracks itself. force skips the visibility and freshness checks, but requestJams still
     * applies its own guards.
     */
    public final void update(boolean force) {
        int x;
        int y;
        int zoom;
        if (this.jamsData == null && this.visible) {
            this.mapController.getDownloader().downloadProccess(this, 1);
            return;
        }
        MapModel mapModel = this.mapController.getMapModel();
        synchronized (mapModel) {
            x = mapModel.getX();
            y = mapModel.getY();
            zoom = mapModel.getZoom();
            this.mapController.getMapRotator();
        }
        // Expiry is checked only through the current zoom's entry. When that entry expires, every
        // expired entry is dropped, and the informer is then refreshed without keeping the old
        // one.
        JamsTileData current = this.tileData[zoom];
        boolean expired = false;
        if (current != null && current.isJamsExpired()) {
            int count = this.tileData.length;
            for (int index = 0; index < count; ++index) {
                if (this.tileData[index] == null || !this.tileData[index].isJamsExpired()) continue;
                this.tileData[index] = null;
            }
            expired = true;
        }
        this.updateInformer(!expired);
        if (expired) {
            this.mapController.notifyRepaint();
        }
        if (!force) {
            if (!this.visible) {
                return;
            }
            // Data that is present and not yet due for an update is kept unless the view no longer
            // overlaps it. A missing entry or an update that is due falls through to a request.
            if (current != null && !current.isUpdateDue()) {
                // only reload when the visible area left the loaded bounds
                boolean outside = false;
                if (zoom >= minZoom) {
                    int width = this.mapController.getWidth();
                    int height = this.mapController.getHeight();
                    int shift = 23 - zoom;
                    int spanX = width << shift;
                    int spanY = height << shift;
                    // The view rectangle is centered on the position with half spans. Data
                    // requested at the same zoom spans three screens, so the overlap ends only
                    // after the center moves about two screen widths or heights away.
                    boolean intersects = Utils.intersects((long)(x - (spanX >> 1)), (long)(y - (spanY >> 1)), (long)spanX, (long)spanY, (long)current.left, (long)current.top, (long)current.width, (long)current.height);
                    outside = !intersects;
                }
                if (!outside) {
                    return;
                }
            }
        }
        this.requestJams(new MapPosition(x, y, zoom));
    }

    /**
     * Does its work only while visible. It finds the entry covering the map center, using the same
     * zoom fallback as getTileData, and selects that entry's informer nearest the center.
     * keepInformer decides whether the old informer survives when no entry covers the center.
     */
    public final void updateInformer(boolean keepInformer) {
        JamsTileData current = null;
        if (this.visible) {
            block : {
                int x;
                int y;
                int zoom;
                // A failure while reading the map model leaves current null and skips the search.
                try {
                    x = this.mapController.getMapModel().getX();
                    y = this.mapController.getMapModel().getY();
                    zoom = this.mapController.getMapModel().getZoom();
                    if (zoom < minZoom) {
                        break block;
                    }
                    current = this.tileData[zoom];
                }
                catch (Throwable throwable) {
                    break block;
                }
                try {
                    if (current == null) {
                        int lower = zoom - 1;
                        while (lower >= minZoom) {
                            if (this.tileData[lower] != null) {
                                current = this.tileData[lower];
                                break;
                            }
                            --lower;
                        }
                        for (int higher = zoom + 1; higher <= 17; ++higher) {
                            if (this.tileData[higher] == null) continue;
                            if (current != null && zoom - current.zoom <= this.tileData[higher].zoom - zoom) break;
                            current = this.tileData[higher];
                            break;
                        }
                    }
                    // Unlike the tile check, the center must fall inside the bounds, edges
                    // included, for the entry to be used.
                    if (current != null && (x < current.left || x > current.left + current.width || y < current.top || y > current.top + current.height)) {
                        current = null;
                    }
                }
                catch (Throwable throwable) {
                    // keep the entry found so far
                }
            }
            if (current != null) {
                if (current.informerCount > 0) {
                    // pick the informer closest to the map center
                    double minDistance = Double.MAX_VALUE;
                    this.informer = current.informers[0];
                    GeoPoint center = this.mapController.getMapModel().getPosition().toGeoPoint();
                    int nearest = -1;
                    for (int index = 0; index < current.informerCount; ++index) {
                        if (current.informers[index] == null) continue;
                        double distance = CoordConversion.getDistance(center.getLat(), center.getLon(), current.informers[index].lat, current.informers[index].lon);
                        // The comparison is strict, so among equally distant informers the first
                        // one wins.
                        if (!(distance < minDistance)) continue;
                        minDistance = distance;
                        nearest = index;
                    }
                    // nearest stays -1 when every informer slot is null, which clears the
                    // informer.
                    this.informer = nearest >= 0 ? current.informers[nearest] : null;
                } else {
                    this.informer = null;
                }
            } else if (!keepInformer) {
                this.informer = null;
            }
        }
        // The overlay counts as loading only while visible, with no covering entry and no
        // informer, and while a request is pending or the styles are still missing.
        this.loading = current == null && this.informer == null && (!this.pendingPositions.isEmpty() || this.jamsData == null) && this.visible;
        this.mapController.jamsInformerIsUpdated(this.informer);
        this.mapController.notifyRepaint();
    }

    public final boolean isLoading() {
        return this.loading;
    }

    public final boolean hasDownloadError() {
        return this.downloadError;
    }

    @Override
    public final boolean isVisible() {
        return this.visible;
    }

    @Override
    public final void onStartDownload(int type) {
    }

    /**
     * Type 1 builds the styles URL. Type 2 builds the track URL for the model's current position
     * at the moment the job is created, and attaches the area bounds as the job tag; other types
     * get null.
     */
    @Override
    public final DownloadJob onCreateDownloadJob(int type) {
        if (type == 1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Downloader.getServer(7));
            stringBuilder.append("/tjamstyles.gz");
            return new DownloadJob(1, stringBuilder.toString(), this);
        }
        if (type == 2) {
            MapPosition mapPosition = this.mapController.getMapModel().getPosition();
            // zoom, left, top, width, height of the requested area
            int[] bounds = new int[6];
            bounds[0] = mapPosition.zoom;
            int width = this.mapController.getWidth();
            int height = this.mapController.getHeight();
            int shift = 23 - mapPosition.zoom;
            int spanX = width << shift;
            int spanY = height << shift;
            // left and top form the screen's top-left corner. The request extends one screen
            // further on each side: with spanX 122880 and x 1000000, left is 938560, bounds[1] is
            // 815680 and the width is 368640, three spans.
            int left = mapPosition.x - (spanX >> 1);
            int top = mapPosition.y - (spanY >> 1);
            Point point = new Point();
            point.x = left - spanX;
            point.y = top - spanY;
            bounds[1] = (int)point.x;
            bounds[2] = (int)point.y;
            GeoPoint topLeft = CoordConversion.toLL(point);
            point.x = left + (spanX << 1);
            point.y = top + (spanY << 1);
            bounds[3] = (int)point.x - bounds[1];
            bounds[4] = (int)point.y - bounds[2];
            GeoPoint bottomRight = CoordConversion.toLL(point);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Downloader.getServer(7));
            stringBuilder.append("/jamsvec");
            stringBuilder.append("?zoom=");
            stringBuilder.append(mapPosition.zoom);
            stringBuilder.append("&tl_lat=");
            stringBuilder.append(Utils.formatCoordinate(topLeft.getLat()));
            stringBuilder.append("&tl_lon=");
            stringBuilder.append(Utils.formatCoordinate(topLeft.getLon()));
            stringBuilder.append("&br_lat=");
            stringBuilder.append(Utils.formatCoordinate(bottomRight.getLat()));
            stringBuilder.append("&br_lon=");
            stringBuilder.append(Utils.formatCoordinate(bottomRight.getLon()));
            stringBuilder.append("&packetid=");
            StringBuilder packetBuilder = new StringBuilder();
            packetBuilder.append(Utils.formatCoordinate(topLeft.getLat()));
            packetBuilder.append(Utils.formatCoordinate(topLeft.getLon()));
            packetBuilder.append(Utils.formatCoordinate(bottomRight.getLat()));
            packetBuilder.append(Utils.formatCoordinate(bottomRight.getLon()));
            packetBuilder.append(mapPosition.zoom);
            // packetid hashes the four formatted corner coordinates followed by the zoom, together
            // with the device UUID bytes.
            stringBuilder.append(Downloader.hash(packetBuilder.toString().getBytes(), Downloader.getUUIDBytes()));
            stringBuilder.append("&gzip");
            stringBuilder.append("&betajams");
            DownloadJob downloadJob = new DownloadJob(2, stringBuilder.toString(), this);
            downloadJob.setTag(bounds);
            return downloadJob;
        }
        return null;
    }

    /**
     * A failed response marks a download error only while visible, and only when one was already
     * flagged or after four or more attempts. It also clears the pending list so new requests are
     * not suppressed. A successful response clears the error before parsing.
     */
    @Override
    public final boolean onFinishDownload(DownloadJob downloadJob, boolean lastAttempt) {
        int responseCode = downloadJob.getResponseCode();
        boolean loaded = false;
        if (responseCode != 200 || downloadJob.getData() == null) {
            this.downloadError = this.isVisible() && (this.downloadError || downloadJob.getAttempts() >= 4);
            synchronized (this) {
                this.pendingPositions.clear();
            }
            this.updateInformer(true);
            return false;
        }
        InputStream stream = new ByteArrayInputStream(downloadJob.getData());
        this.downloadError = false;
        int type = downloadJob.getJobId();
        // job 1 loads the jam styles, job 2 the tracks of the requested area
        if (type == 1) {
            try {
                if (downloadJob.getData() != null) {
                    if (Utils.isGzip(downloadJob.getData())) {
                        stream = new GZIPInputStream(stream);
                    }
                    this.jamsData = new JamsData();
                    // Styles are decoded as Windows-1251, while tracks below use the platform
                    // default charset.
                    ConfigParser.parse(this.jamsData, new Windows1251Reader(stream));
                    if (this.visible) {
                        // Tracks for the current position are requested as soon as the styles are
                        // available, without waiting for a map event.
                        this.requestJams(this.mapController.getMapModel().getPosition());
                    }
                    loaded = true;
                }
            }
            catch (Throwable throwable) {
                // On a parse failure jamsData returns to null, so the next update requests the
                // styles again.
                this.jamsData = null;
            }
            finally {
                try {
                    stream.close();
                }
                catch (IOException iOException) {}
            }
            // A parse failure on the last attempt sets the download error even though the response
            // code was 200.
            if (!loaded && lastAttempt) {
                this.downloadError = true;
            }
            return loaded;
        }
        if (type == 2) {
            try {
                if (downloadJob.getData() != null) {
                    if (Utils.isGzip(downloadJob.getData())) {
                        stream = new GZIPInputStream(stream);
                    }
                    int[] bounds = (int[])downloadJob.getTag();
                    // The tag holds zoom, left, top, width and height, as filled in by
                    // onCreateDownloadJob.
                    JamsTileData data = new JamsTileData(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
                    ConfigParser.parse(data, new InputStreamReader(stream));
                    this.addTileData(data);
                    loaded = true;
                }
            }
            catch (Throwable throwable) {
                // unreadable data leaves the job unloaded
            }
            finally {
                try {
                    stream.close();
                }
                catch (IOException iOException) {}
            }
            if (!loaded && lastAttempt) {
                this.downloadError = true;
            }
            return loaded;
        }
        return false;
    }

    @Override
    public final void onStartup(ConfigXmlHandler config) {
        // Runs once the startup config is available, so requestJams can check the zoom rules.
        this.update(false);
    }

    @Override
    public final synchronized void setVisible(boolean visible) {
        this.visible = visible;
        this.update(false);
        this.mapController.notifyRepaint();
    }

    @Override
    public final void onMapActionEvent(MapEvent mapEvent) {
        int msg = mapEvent.getMsg();
        // Only these three event codes trigger a non-forced update; all others are ignored.
        if (msg == 3 || msg == 6 || msg == 9) {
            this.update(false);
        }
    }

}
