package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import ru.yandex.GpsLocationListener;
import ru.yandex.LastPointLocationItem;
import ru.yandex.LocationCompassListener;
import ru.yandex.LocationInitTask;
import ru.yandex.LocationMessageHandler;
import ru.yandex.LocationRenderer;
import ru.yandex.LocationSource;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit's MyLocationOverlay: the "find me" position. The first findMe starts
 * ru.yandex.LocationInitTask on a ru.yandex.LocationMessageHandler: GPS fixes come through
 * ru.yandex.GpsLocationListener (message 6), the heading through the compass (message 7). While
 * there is no fix (message 1, repeated every 10 s) the last known network or passive fix is shown
 * as approximate; 20 s without a GPS fix (message 2) counts as GPS lost. findMe centres the map on
 * the position, or on the first one that arrives.
 */
public class MyLocationOverlay extends Overlay {
    public final LastPointLocationItem item;
    public LocationSource locationSource;
    public GpsLocationListener gpsListener;
    public LocationCompassListener compass;
    public LocationMessageHandler handler;
    public boolean centreOnFix;
    private final Action timeout = new Action(true);
    private final Action noFix = new Action(false);

    /** What happens on a missed fix (timeout) or while there is none (no fix). */
    public final class Action {
        private final boolean isTimeout;

        Action(boolean isTimeout) {
            this.isTimeout = isTimeout;
        }

        public void a() {
            if (isTimeout) {
                if (gpsListener != null) {
                    gpsListener.notifyStatusOff();
                }
                return;
            }
            Location last = lastKnownLocation();
            if (last != null && (gpsListener == null || !gpsListener.isGpsFixed())) {
                item.setGeoPoint(new GeoPoint(last.getLatitude(), last.getLongitude()));
                MyLocationOverlay.this.a(false);
                e();
            }
        }
    }

    public MyLocationOverlay(MapController controller) {
        super(controller);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFF1E88E5);
        dot.setStroke(3, 0xFFFFFFFF);
        int size = (int) (18 * controller.getContext().getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        item = new LastPointLocationItem(new GeoPoint(), dot);
        render = new LocationRenderer();
        addOverlayItem(item);
    }

    /** Starts GPS and the compass. */
    public static void a(MyLocationOverlay o) {
        if (o.gpsListener == null) {
            o.gpsListener = new GpsLocationListener(o);
            o.compass = new LocationCompassListener(o);
        }
        o.gpsListener.startUpdates(o);
    }

    public static LocationSource b(MyLocationOverlay o) {
        return o.locationSource;
    }

    public static void a(MyLocationOverlay o, LocationSource source) {
        o.locationSource = source;
    }

    public static Context c(MyLocationOverlay o) {
        return o.c();
    }

    public static Handler d(MyLocationOverlay o) {
        return o.handler;
    }

    public Context c() {
        return getMapController().getContext();
    }

    public LastPointLocationItem d() {
        return item;
    }

    public Handler k() {
        return handler;
    }

    public LocationCompassListener h() {
        return compass;
    }

    public Action i() {
        return timeout;
    }

    public Action j() {
        return noFix;
    }

    public MyLocationItem getMyLocationItem() {
        return item;
    }

    /** A new position arrived: show it, precise when it came from GPS. */
    public void a(boolean fromGps) {
        item.approximate = !fromGps;
        item.setVisible(true);
        if (centreOnFix) {
            centreOnFix = false;
            getMapController().setPositionAnimationTo(item.getGeoPoint());
        }
    }

    /** Repaints the map. */
    public void e() {
        getMapController().notifyRepaint();
    }

    public void findMe() {
        if (handler == null) {
            handler = new LocationMessageHandler(this);
            handler.post(new LocationInitTask(this));
        }
        if (item.isVisible()) {
            getMapController().setPositionAnimationTo(item.getGeoPoint());
        } else {
            centreOnFix = true;
            noFix.a();
        }
    }

    /** Stops GPS, the compass and the pending messages. */
    public void stop() {
        if (gpsListener != null) {
            gpsListener.stopUpdates();
        }
        if (compass != null) {
            compass.disable();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private Location lastKnownLocation() {
        try {
            LocationManager manager = (LocationManager) c().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }
}
