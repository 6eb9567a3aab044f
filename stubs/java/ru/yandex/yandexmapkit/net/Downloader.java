package ru.yandex.yandexmapkit.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.CRC32;

import ru.yandex.ConfigXmlHandler;
import ru.yandex.DownloadWorker;

/**
 * Stand-in for Yandex MapKit's Downloader. The hosts come only from the startup config
 * (StartupController puts it into {@link #config}); until one is known no request is made, so the
 * stand-in contacts no server of its own.
 */
public class Downloader {
    public static volatile ConfigXmlHandler config;
    public static volatile Long serverTime;
    private static String uuid;

    private final String apiKey;
    private DownloadWorker worker;

    public Downloader(String apiKey) {
        this.apiKey = apiKey;
    }

    /** The time the startup config arrived, null before. */
    public static Long getServerTime() {
        return serverTime;
    }

    /** The uuid the startup config gave, else one made for this install. */
    public static synchronized String getUUID() {
        if (config != null && config.uuid != null) {
            return config.uuid;
        }
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
        }
        return uuid;
    }

    public static byte[] getUUIDBytes() {
        return getUUID().getBytes();
    }

    /** The host of a type in ConfigXmlHandler.HOST_TYPES (1 tiles, 7 traffic, ...), null when unknown. */
    public static String getServer(int hostType) {
        ConfigXmlHandler c = config;
        if (c == null || hostType < 0 || hostType >= ConfigXmlHandler.HOST_TYPES.length) {
            return null;
        }
        Object host = c.hosts.get(ConfigXmlHandler.HOST_TYPES[hostType]);
        return host == null ? null : host.toString();
    }

    /** A packet id: CRC32 over the data followed by the key. */
    public static long hash(byte[] data, byte[] key) {
        CRC32 crc = new CRC32();
        if (data != null) {
            crc.update(data);
        }
        if (key != null) {
            crc.update(key);
        }
        return crc.getValue();
    }

    /** A multipart/form-data body with the boundary "edge_here", one part per name. */
    public static byte[] a(String[] names, String[] types, byte[][] values) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < names.length; i++) {
                out.write(("--edge_here\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"\r\nContent-Type: "
                        + types[i] + "\r\n\r\n").getBytes());
                if (values[i] != null) {
                    out.write(values[i]);
                }
                out.write("\r\n".getBytes());
            }
            out.write("--edge_here--\r\n".getBytes());
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The tile host. */
    public static String c() {
        return getServer(1);
    }

    /** 2 once the startup config is there, else 0. */
    public static int e() {
        return config != null ? 2 : 0;
    }

    public String getApiKey() {
        return apiKey;
    }

    /** Queues the handler's job of this type; a job whose host is not known yet is dropped. */
    public synchronized void downloadProccess(DownloadHandler handler, int type) {
        DownloadJob job = handler.onCreateDownloadJob(type);
        if (job == null || job.getUrl() == null || !job.getUrl().startsWith("http")) {
            return;
        }
        if (worker == null) {
            worker = new DownloadWorker(this);
        }
        handler.onStartDownload(type);
        worker.enqueue(job);
    }
}
