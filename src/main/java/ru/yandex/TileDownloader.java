/*
 * Downloads map tiles in the background: callers queue tiles, and one worker thread sends them to
 * a tile server in small batches and hands each answer to the tile storage. The worker drains the
 * queue nearest-first. getClearTile also drops tiles that are no longer visible, one of the two
 * sendRequest variants posts the gzipped XML batch and parses the per-tile answer, and
 * storeTileData records the result for one tile. The queue is a concurrent map keyed by tile id,
 * and it is shared by the public methods and the worker. getClearTile and clearTiles take its
 * monitor, and the worker's timed wait also runs on it.
 */
package ru.yandex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Runnable whose run method is the download loop. start or addTile launches it on a named thread,
 * and stop ends it by setting mIsStopped.
 */
public class TileDownloader implements Runnable
{
    public final static byte[] PROTOCOL_VER_BYTES = "1".getBytes();
    /**
     * These names line up by index with PARAM_TYPES and with the value arrays built in
     * sendRequestV1, so the three must keep the same order and length of six.
     */
    public final static String[] PARAM_NAMES = { "uuid", "protocol_ver", "packetid", "tiles", "gzip", "api_key" };
    public final static String[] PARAM_TYPES = { "text/plain", "text/plain", "text/plain", "application/gzip", "text/plain", "text/plain" };
    /**
     * Scaled variant used by sendRequestV2: the same fields with scalefactor inserted at index 3,
     * so PARAM_TYPES_SCALED and the seven values there must follow the same order.
     */
    public final static String[] PARAM_NAMES_SCALED = { "uuid", "protocol_ver", "packetid", "scalefactor", "tiles", "gzip", "api_key" };
    public final static String[] PARAM_TYPES_SCALED = { "text/plain", "text/plain", "text/plain", "text/plain", "application/gzip", "text/plain", "text/plain" };

    /**
     * The queue starts with room for 40 entries. mRetries begins at zero and the API key is kept
     * as given, which may be null.
     */
    public TileDownloader(MapController mapController, String apiKey)
    {
        mMapController = mapController;
        mTilesQueue = new ConcurrentHashMap(40);
        mRetries = 0;
        mApiKey = apiKey;
    }
    /**
     * Returns the queued tile nearest the current map position that is not already in batch, or
     * null if none is left. While scanning, it also removes tiles that are no longer visible and
     * passes each to storage with false.
     */
    private Tile getClearTile(ArrayList batch)
    {
        Tile res = null;
        synchronized (mTilesQueue)
        {
            TileManager storage = mMapController.getTileStorage();
            long curSmallestDist = Long.MAX_VALUE;
            long curDist;
            // clean queue
            if (!mTilesQueue.isEmpty())
                for (Map.Entry<Long, Tile> entry : mTilesQueue.entrySet())
                {
                    // Removal during iteration is allowed because the queue is a
                    // ConcurrentHashMap. Invisible tiles are discarded even though no request was
                    // sent for them.
                    if (!mMapController.isTileVisible(entry.getValue()))
                    {
                        mTilesQueue.remove(entry.getKey());
                        if (storage != null)
                            storage.processTile(entry.getValue(), false);
                        continue;
                    }

                    // Skips tiles already picked for this batch, so repeated calls fill the batch
                    // with distinct tiles.
                    if (batch.contains(entry.getValue()))
                        continue;

                    Tile t = (Tile)entry.getValue();
                    // center the tile coordinates to map coordinates
                    int shift = 23 - t.zoom;
                    // At zoom z a tile spans 128 << (23 - z) map units, and half is its midpoint.
                    // For zoom 20, shift is 3, half is 512 and i = 5 gives 5120 + 512 = 5632. With
                    // map X at 4096, dx = 1536 >> 12 = 0. The >> applies after the subtraction
                    // because of operator precedence.
                    int half = 64 << shift;
                    long dx = (t.i << (shift + 7)) + half - mMapController.getMapModel().getX() >> 12;
                    long dy = (t.j << (shift + 7)) + half - mMapController.getMapModel().getY() >> 12;
                    curDist = dx * dx + dy * dy;
                    if (curDist < curSmallestDist)
                    {
                        curSmallestDist = curDist;
                        res = t;
                    }
                }
        }
        return res;
    }

    /**
     * Changed only through updateCounters, and reset to zero whenever the queue is empty.
     */
    public int mPending;
    public int mDelay;
    /**
     * Event 0 adds one pending tile, 1 adds 100 to mDelay, 2 removes one pending tile, and other
     * values change nothing. If the queue is already empty, both counters are zeroed instead. For
     * example, after the last queued tile is removed in storeTileData, event 1 leaves mPending and
     * mDelay at 0.
     */
    private void updateCounters(int event)
    {
        if (mTilesQueue.isEmpty())
        {
            mPending = 0;
            mDelay = 0;
            return;
        }
        switch (event)
        {
            case 0: // new tile requested
                ++mPending;
                break;
            case 1: // received new tile
                mDelay += 100;
                break;
            case 2: // tiles has been removed from the queue
                --mPending;
                break;
        }
    }

    /**
     * Records the outcome for batch[idx] from data[offset, offset + size) and, unless the tile is
     * kept for retry, removes it from the queue. The caller sets t.s and t.t beforehand to select
     * the branch.
     */
    private void storeTileData(ArrayList batch, int idx, byte[] data, int offset, int size)
    {
        Tile t = (Tile)batch.get(idx);
        // A tile whose l is 0 is skipped and stays as it is, including in the queue.
        if (t.l == 0)
            return;

        // Retry path: each call increments t.r, and the tile stays queued so getClearTile can pick
        // it again. Once t.r exceeds 4 the tile is given up: it is cleared, handed to storage or
        // given l = 0, and removed.
        if (t.s)
        {
            t.r++;
            if (t.r > 4)
            {
                TileManager storage = mMapController.getTileStorage();
                t.k = 0;
                t.a((byte[]) null);
                if (storage != null)
                    storage.processTile(t, false);
                else
                    t.l = 0;
                mTilesQueue.remove(t.getId());
                updateCounters(1);
            }
            return;
        }

        // When t.t is set (HTTP 304 in the request methods), the tile's data is left untouched and
        // only the storage step below runs.
        if (!t.t)
        {
            // copy the tile's slice out of the shared buffer
            if (data != TiledSurface.c)
            {
                // The copy is needed because the request methods reuse one buffer for every tile
                // in a batch, so keeping a reference would be overwritten by the next tile's
                // bytes. TiledSurface.c is passed through without a copy. For null data a
                // zero-length array is allocated but data stays null.
                byte[] clone = new byte[Math.max(0, size)];
                if (data != null)
                {
                    System.arraycopy(data, offset, clone, 0, size);
                    data = clone;
                }
            }
            t.k = t.e ? 16 : 1;
            t.a(data);
        }

        // Without storage, l is set to 3. In both cases the tile then leaves the queue and event 1
        // is counted.
        TileManager storage = mMapController.getTileStorage();
        if (storage != null)
            storage.processTile(t, false);
        else
            t.l = 3;

        mTilesQueue.remove(t.getId());
        updateCounters(1);
    }

    /**
     * Protocol 1 request: posts up to five tiles and expects, on HTTP 200, a header of 4 bytes
     * plus 8 per tile, followed by each tile's bytes in batch order.
     */
    private void sendRequestV1(ArrayList batch)
    {
        int length = batch.size();
        byte[] request = buildRequestBody(batch);
        // The decimal hash of the request and UUID bytes is sent as the packetid form value.
        long pid = Downloader.hash(request.clone(), Downloader.getUUIDBytes());
        String sz = Long.toString(pid);
        StringBuffer url = new StringBuffer();
        url.append(Downloader.c());
        url.append("/printer?");

        url.append("protocol_ver=");
        url.append("1");
        String apiKey = "";

        // The key is added to the URL and to the form only for the mobile API host. Otherwise an
        // empty api_key value is still posted.
        if (ApiHosts.isMobileApiHost() && mApiKey != null) {
            url.append("&api_key=");
            url.append(mApiKey);
            apiKey = mApiKey;
        }

        // add the current language to the url
        String lang = "&lang=" + LocaleInfo.getLocaleTag();
        url.append(lang);

        // The values follow PARAM_NAMES: UUID, "1", packet id, gzipped XML, PROTOCOL_VER_BYTES
        // ("1") and the key.
        byte[] content = Downloader.a(PARAM_NAMES, PARAM_TYPES, new byte[][] { Downloader.getUUIDBytes(), "1".getBytes(), sz.getBytes(), request, PROTOCOL_VER_BYTES, apiKey.getBytes() });

        OutputStream wOut = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        int processed = 0;
        try {
            URL realUrl = new URL(url.toString());
            conn = (HttpURLConnection)realUrl.openConnection();
            // Both timeouts are 3 seconds. A timeout throws, which ends up in the Exception
            // handler below.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            if (content != null) {
                // send post data
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=edge_here");
                // The buffer is sized to the whole body, so the write goes out in one piece at
                // flush.
                wOut = new BufferedOutputStream(conn.getOutputStream(), content.length);
                wOut.write(content);
                wOut.flush();
            }

            int status = conn.getResponseCode();

            int notLosedTiles = length;
            byte[] allData = null;
            // For a non-200 status, every tile takes the same outcome. HTTP 408 marks all of them
            // for retry with null data, while any other status gives each TiledSurface.c as its
            // data.
            if (status != HttpURLConnection.HTTP_OK)
            {
                boolean isTimeout = status == HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                for (int i = 0; i < length; i++)
                    ((Tile)batch.get(i)).s = isTimeout;

                allData = isTimeout ? null : TiledSurface.c;
                notLosedTiles = 0; // no per-tile data follows
            }

            if (status == HttpURLConnection.HTTP_OK)
                in = new BufferedInputStream(conn.getInputStream(), 16000);

            // read the answ
            byte[] buffer = null;
            int[] lengths = new int[length];
            short[] statuses = new short[length];

            if (notLosedTiles > 0)
            {
                int maxSize = 0;
                int contentLength = conn.getContentLength();
                // Starts at 16384 bytes, or the Content-Length if smaller, and grows below to the
                // largest tile. For example, Content-Length 5000 gives a 5000-byte buffer. Any
                // tile length above 5000 then throws before the buffer is grown.
                buffer = new byte[contentLength < 0 ? 128 * 128 : Math.min(128 * 128, contentLength)];
                // Reads the header. With five tiles it is 4 + 40 = 44 bytes: tile i's status is at
                // 4 + 8i and its length at 6 + 8i, so tile 2 uses offsets 20 and 22.
                Utils.a(in, buffer, 0, 4 + (notLosedTiles << 3));
                for (int i = 0; i < notLosedTiles; i++)
                {
                    statuses[i] = (short)Utils.b(buffer, 4 + (i << 3));
                    lengths[i] = Utils.b(buffer, 6 + (i << 3));
                    // A negative length, or one above a known Content-Length, aborts the whole
                    // batch through the catch below, before any buffer is sized from it.
                    if (lengths[i] < 0 || (contentLength >= 0 && lengths[i] > contentLength))
                        throw new IOException("Invalid tile length: " + lengths[i]);
                    if (lengths[i] > maxSize)
                        maxSize = lengths[i];
                }
                if (maxSize > buffer.length)
                    buffer = new byte[maxSize];
            }

            // current tile data
            byte[] data;
            int dataSize, dataOffset;
            for (int i = 0; i < length; i++)
            {
                Tile t = (Tile)batch.get(i);
                t.t = false;

                dataOffset = 0;

                // Reached only when the status was not 200. These tiles share allData, which is
                // null for 408 or TiledSurface.c otherwise.
                if (i >= notLosedTiles)
                {
                    data = allData;
                    dataSize = data == null ? 0 : data.length;
                }
                else
                {
                    // A failed read is treated like a per-tile 408, so that tile goes to the retry
                    // path instead of being stored.
                    if (!Utils.a(in, buffer, 0, lengths[i]))
                        statuses[i] = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                    t.s = false;
                    data = buffer;
                    dataSize = lengths[i];
                    // 404 and 500 store TiledSurface.c in place of the body. 408 sets t.s for
                    // retry, 304 sets t.t to keep the existing data, and every other status stores
                    // the bytes just read.
                    switch (statuses[i])
                    {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            data = TiledSurface.c;
                            dataSize = data.length;
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            t.s = true;
                            break;
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                            t.t = true;
                            break;
                    }
                }

                // Each stored tile resets mRetries. A tile not reached before an exception stays
                // in the queue and can be picked again later.
                storeTileData(batch, i, data, dataOffset, dataSize);
                processed++;
                mRetries = 0;
            }
        }
        catch (Exception e){
            // On any exception the loop below does nothing, so tiles already stored stay stored
            // and the rest remain queued. The 500 ms sleep slows the worker before the next batch,
            // and mRetries climbs to at most 4.
            processed = length;
            try
            {
                Thread.sleep(500); // wait a bit
            }
            catch(Exception ex) {}
            if(mRetries <= 3)
                mRetries++;
        }
        catch (OutOfMemoryError e)
        {
            // On OutOfMemoryError, the code requests a garbage collection and pauses for 500 ms.
            // mRetries is left unchanged.
            processed = length;
            try
            {
                System.gc();
                Thread.sleep(500);
            }
            catch(Exception ex) {}
        }
        finally
        {
            if (wOut != null)
                try { wOut.close(); } catch (IOException e) {}
            if (in != null)
                try { in.close(); } catch (IOException e) { }
            if (conn != null)
                conn.disconnect();
        }

        // tiles left unprocessed are marked for retry
        for (int i = processed; i < length; i++)
        {
            ((Tile)batch.get(i)).s = true;
            // Null data with t.s set sends each tile down the retry branch of storeTileData.
            storeTileData(batch, i, null, 0, 0);
        }
    }

    /**
     * Protocol 2 request, used when Tile.j() is true, for batches of up to three tiles. It mirrors
     * sendRequestV1 except for scalefactor 2, protocol_ver 2, no lang parameter, and 10-byte
     * header entries.
     */
    private void sendRequestV2(ArrayList batch)
    {
        int length = batch.size();
        byte[] request = buildRequestBody(batch);
        long pid = Downloader.hash(request.clone(), Downloader.getUUIDBytes());
        String sz = Long.toString(pid);
        StringBuffer url = new StringBuffer();
        url.append(Downloader.c());
        url.append("/printer?");

        // scalefactor and protocol_ver are both sent as "2" in the URL and repeated in the form
        // values below.
        url.append("scalefactor=");
        url.append("2");

        url.append("&protocol_ver=");
        url.append("2");

        String apiKey = "";

        if (ApiHosts.isMobileApiHost() && mApiKey != null) {
            url.append("&api_key=");
            url.append(mApiKey);
            apiKey = mApiKey;
        }

        // The values follow PARAM_NAMES_SCALED: UUID, "2", packet id, "2" as scale factor, gzipped
        // XML, PROTOCOL_VER_BYTES and the key.
        byte[] content = Downloader.a(PARAM_NAMES_SCALED, PARAM_TYPES_SCALED, new byte[][] { Downloader.getUUIDBytes(), "2".getBytes(), sz.getBytes(), "2".getBytes(), request, PROTOCOL_VER_BYTES, apiKey.getBytes() });

        OutputStream wOut = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        int processed = 0;
        try {
            URL realUrl = new URL(url.toString());

            conn = (HttpURLConnection)realUrl.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            if (content != null) {
                // send post data
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=edge_here");
                wOut = new BufferedOutputStream(conn.getOutputStream(), content.length);
                wOut.write(content);
                wOut.flush();
            }

            int status = conn.getResponseCode();

            int notLosedTiles = length;
            byte[] allData = null;
            if (status != HttpURLConnection.HTTP_OK)
            {
                boolean isTimeout = status == HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                for (int i = 0; i < length; i++)
                    ((Tile)batch.get(i)).s = isTimeout;

                allData = isTimeout ? null : TiledSurface.c;
                notLosedTiles = 0; // no per-tile data follows
            }

            if (status == HttpURLConnection.HTTP_OK)
                in = new BufferedInputStream(conn.getInputStream(), 16000);

            // read the answ
            byte[] buffer = null;
            int[] lengths = new int[length];
            short[] statuses = new short[length];

            if (notLosedTiles > 0)
            {
                int maxSize = 0;
                int contentLength = conn.getContentLength();
                buffer = new byte[contentLength < 0 ? 128 * 128 : Math.min(128 * 128, contentLength)];
                // The header is 4 + 10 bytes per tile. For three tiles that is 34 bytes: tile 1's
                // status is at offset 14 and its length at 16.
                Utils.a(in, buffer, 0, 4 + notLosedTiles * 10);
                for (int i = 0; i < notLosedTiles; i++)
                {
                    statuses[i] = (short)Utils.b(buffer, 4 + i * 10);
                    // The length is read with Utils.a here, where sendRequestV1 uses Utils.b. The
                    // same bounds check follows.
                    lengths[i] = Utils.a(buffer, 6 + i * 10);
                    if (lengths[i] < 0 || (contentLength >= 0 && lengths[i] > contentLength))
                        throw new IOException("Invalid tile length: " + lengths[i]);
                    if (lengths[i] > maxSize)
                        maxSize = lengths[i];
                }
                if (maxSize > buffer.length)
                    buffer = new byte[maxSize];
            }

            // current tile data
            byte[] data;
            int dataSize, dataOffset;
            for (int i = 0; i < length; i++)
            {
                Tile t = (Tile)batch.get(i);
                t.t = false;

                dataOffset = 0;

                // Non-200 answers are handled exactly as in sendRequestV1: 408 goes to retry, and
                // anything else stores TiledSurface.c.
                if (i >= notLosedTiles)
                {
                    data = allData;
                    dataSize = data == null ? 0 : data.length;
                }
                else
                {
                    if (!Utils.a(in, buffer, 0, lengths[i]))
                        statuses[i] = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                    t.s = false;
                    data = buffer;
                    dataSize = lengths[i];
                    switch (statuses[i])
                    {
                        case HttpURLConnection.HTTP_NOT_FOUND:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            data = TiledSurface.c;
                            dataSize = data.length;
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            t.s = true;
                            break;
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                            t.t = true;
                            break;
                    }
                }

                storeTileData(batch, i, data, dataOffset, dataSize);
                processed++;
                mRetries = 0;
            }
        }
        catch (Exception e){
            processed = length;
            try
            {
                Thread.sleep(500); // wait a bit
            }
            catch(Exception ex) {}
            if(mRetries <= 3)
                mRetries++;
        }
        catch (OutOfMemoryError e)
        {
            processed = length;
            try
            {
                System.gc();
                Thread.sleep(500);
            }
            catch(Exception ex) {}
        }
        finally
        {
            if (wOut != null)
                try { wOut.close(); } catch (IOException e) {}
            if (in != null)
                try { in.close(); } catch (IOException e) { }
            if (conn != null)
                conn.disconnect();
        }

        // tiles left unprocessed are marked for retry
        for (int i = processed; i < length; i++)
        {
            ((Tile)batch.get(i)).s = true;
            storeTileData(batch, i, null, 0, 0);
        }
    }

    /**
     * Builds the XML list of requested tiles and returns it gzip-compressed, or null if
     * compression throws.
     */
    public static byte[] buildRequestBody(ArrayList batch)
    {
        // build request
        StringBuilder builder = new StringBuilder(500);
        builder.append("<?xml version=\"1.0\"?>");
        builder.append("<tiles>");
        final int length = batch.size();
        for (int i = 0; i < length; i++)
        {
            Tile tile = (Tile)batch.get(i);

            builder.append("<tile x=\"");
            builder.append(tile.i);
            builder.append("\" y=\"");
            builder.append(tile.j);
            builder.append("\" zoom=\"");
            builder.append(tile.zoom);
            builder.append("\" layer=\"");
            builder.append(tile.d);
            builder.append("\" size=\"");
            builder.append("1");
            // Version and checksum attributes are added only for tiles with a positive version.
            // With version 0 and tile i = 3, j = 7, zoom 5, d = 0, the element is <tile x="3"
            // y="7" zoom="5" layer="0" size="1" />.
            if (tile.getTileVersion() > 0)
            {
                builder.append("\" ver=\"");
                builder.append(tile.getTileVersion());
                builder.append("\" checksum=\"");
                builder.append(tile.f());
            }
            builder.append("\" />");
        }
        builder.append("</tiles>");
        String data = builder.toString();

        byte[] request = null;
        try
        {
            // getBytes uses the platform default charset. finish must run before toByteArray so
            // the gzip trailer is included.
            byte[] buf = data.getBytes();
            ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(fileOut);
            gos.write(buf, 0, buf.length);
            gos.finish();
            buf = fileOut.toByteArray();
            request = buf;
        }
        catch (IOException e) {}
        return request;
    }

    /**
     * Starts a new worker only if none exists or the previous one has exited. This lets start and
     * addTile be called repeatedly.
     */
    private void ensureWorkerRunning()
    {
        Thread worker = mWorker;
        if (worker == null || !worker.isAlive())
        {
            mWorker = new Thread(this);
            mWorker.setName("ymm-downloader-tile");
            mWorker.start();
        }
    }

    /**
     * Returns true only when tiles are queued and Downloader.e() returns 2. Otherwise the worker
     * keeps polling.
     */
    private boolean canDownload()
    {
        return !mTilesQueue.isEmpty() && Downloader.e() == 2;
    }

    // ---------------------------------------------------------------------
    // PUBLIC INTERFACE
    // ---------------------------------------------------------------------

    public void start()
    {
        // Clearing the stop flag before starting the thread keeps run from exiting at once.
        mIsStopped = false;
        ensureWorkerRunning();
    }

    /**
     * Queues the tile unless one with the same id is already queued. A duplicate changes nothing,
     * including the counters.
     */
    public void addTile(Tile tile)
    {
        // Adding a tile also clears mIsStopped and revives the worker, so queueing after stop
        // resumes downloading.
        if (!mTilesQueue.containsKey(tile.getId()))
        {
            mTilesQueue.put(tile.getId(), tile);
            mIsStopped = false;
            updateCounters(0);
            ensureWorkerRunning();
        }
    }

    /**
     * Resets each queued tile and passes it to storage with false, then empties the queue. If
     * there is no storage, the tiles are just dropped. It holds the same lock as getClearTile, so
     * no batch is being picked while this runs.
     */
    public void clearTiles() {
        synchronized (mTilesQueue) {
            TileManager tileManager = mMapController.getTileStorage();
            if (tileManager != null) {
                for (Tile tile : mTilesQueue.values()) {
                    tile.k = 0;
                    tile.a((byte[]) null);
                    tile.l = 0;
                    tileManager.processTile(tile, false);
                }
            }
            mTilesQueue.clear();
            // The queue is empty at this point, so updateCounters zeroes both counters rather than
            // decrementing.
            updateCounters(2);
        }
    }

    /**
     * clearTiles runs first so queued tiles reach the storage. stop alone empties the queue
     * without notifying it.
     */
    public void reset()
    {
        clearTiles();
        stop();
    }

    /**
     * Sets the flag that ends run after its current step. A request already in flight still
     * completes its call to sendRequestV1 or sendRequestV2.
     */
    public void stop()
    {
        mIsStopped = true;
        mCurrentBatch = null;

        mTilesQueue.clear();
    }

    /**
     * Outer loop catches every Exception and Error so the worker keeps running until stopped. It
     * drains the queue in batches, then waits.
     */
    @Override
    public void run()
    {
        while (!mIsStopped)
        {
            try
            {
                ArrayList batch;
                Tile t;
                while (!mIsStopped)
                {
                    while (canDownload())
                    {
                        // Tile.j() selects both the batch size and the protocol: 3 tiles with
                        // sendRequestV2, otherwise 5 with sendRequestV1.
                        batch = new ArrayList(Tile.j() ? 3 : 5);
                        int total = Tile.j() ? 3 : 5;

                        // Fills the batch nearest-first until it is full or getClearTile finds no
                        // eligible tile.
                        while (batch.size() < total && (t = getClearTile(batch)) != null)
                        {
                            batch.add(t);
                        }

                        if (!batch.isEmpty())
                        {
                            // mCurrentBatch exposes the batch being sent and is null between
                            // requests or after stop.
                            mCurrentBatch = batch;
                            if (Tile.j())
                                sendRequestV2(batch);
                            else
                                sendRequestV1(batch);
                            mCurrentBatch = null;
                        }
                    }
                    // sync on queue lock & wait for new data
                    synchronized (mTilesQueue)
                    {
                        try
                        {
                            // The 100 ms timed wait makes the worker recheck canDownload about ten
                            // times a second.
                            mTilesQueue.wait(100L);
                        }
                        catch (Exception e) {}
                    }
                }
            }
            catch (Exception e) {}
            catch (Error e) {}
        }
    }

    /**
     * Volatile so other threads see the batch set and cleared by the worker.
     */
    public volatile ArrayList mCurrentBatch;
    public boolean mIsStopped;
    public final MapController mMapController;
    /**
     * Pending tiles keyed by Tile.getId(). Its monitor also serves as the lock for getClearTile,
     * clearTiles and the worker's wait.
     */
    public volatile ConcurrentHashMap<Long, Tile> mTilesQueue;
    public Thread mWorker;
    /**
     * Counts consecutive request exceptions from 0 up to 4, and returns to 0 each time a tile is
     * stored.
     */
    public int mRetries;
    public String mApiKey;
}
