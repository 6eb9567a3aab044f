package ru.yandex.yandexmapkit.utils;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Stand-in for Yandex MapKit's Utils: the byte, stream, text and geometry helpers the kit's
 * internals call (the short names are the kit's own).
 */
public final class Utils {
    private Utils() {
    }

    /** The device maker. */
    public static String a() {
        return Build.MANUFACTURER;
    }

    /** URL-encodes a query value; null gives "". */
    public static String a(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    /** True when the data starts with the gzip magic bytes 1f 8b. */
    public static boolean isGzip(byte[] data) {
        return data != null && data.length >= 2 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** True when (px, py) lies in the rectangle at (x, y) of width w and height h. */
    public static boolean isPointInRect(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** True when two rectangles given as x, y, width, height overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return intersects((long) x1, (long) y1, (long) w1, (long) h1, (long) x2, (long) y2, (long) w2, (long) h2);
    }

    public static boolean intersects(long x1, long y1, long w1, long h1, long x2, long y2, long w2, long h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** A coordinate with six decimals and a dot, e.g. "55.751244". */
    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /** Parses chars[start, end) as a decimal number. */
    public static double parseDouble(char[] chars, int start, int end) {
        return Double.parseDouble(new String(chars, start, end - start).trim());
    }

    /** Reads exactly length bytes; false when the stream ends first. */
    public static boolean a(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        return b(in, buffer, offset, length) == length || length == 0;
    }

    /** Reads up to length bytes, waiting for more until the stream ends; -1 at the end of the stream. */
    public static int b(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(buffer, offset + total, length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total == 0 && length > 0 ? -1 : total;
    }

    /** A big-endian 4-byte int at offset. */
    public static int a(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** A big-endian unsigned 2-byte value at offset. */
    public static int b(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** Rounds to the nearest int. */
    public static int a(float value) {
        return Math.round(value);
    }

    /** True for a tile that exists: zoom 0 to 23 and x, y inside the 2^zoom grid. */
    public static boolean a(int x, int y, int zoom) {
        return zoom >= 0 && zoom <= 23 && x >= 0 && y >= 0 && x < (1 << zoom) && y < (1 << zoom);
    }
}
