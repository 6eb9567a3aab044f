package ru.yandex.yandexmapkit.utils;

/**
 * Stand-in for Yandex MapKit's CoordConversion. The world is a Mercator square of 2^30 units
 * (x grows east from 180°W, y grows south from the top edge at about 85°N); at zoom z one screen
 * pixel is 2^(23 - z) units, so a 128 pixel tile spans 2^(30 - z) units, as the tile and jams code
 * expects.
 */
public final class CoordConversion {
    public static final double WORLD = 1 << 30;
    public static final double MAX_LAT = 85.05112878;
    public static final double EARTH_RADIUS = 6378137.0;

    private CoordConversion() {
    }

    public static Point toXY(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, point.getLat()));
        double sin = Math.sin(Math.toRadians(lat));
        out.x = (long) ((point.getLon() + 180.0) / 360.0 * WORLD);
        out.y = (long) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD);
        return out;
    }

    public static GeoPoint toLL(Point point) {
        double lon = point.x / WORLD * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * point.y / WORLD;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint(lat, lon);
    }

    /** Great-circle distance in metres. */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
