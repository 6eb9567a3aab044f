package ru.yandex;

import android.content.Context;

/**
 * Stand-in for Yandex MapKit's network location source: the cells and Wi-Fi networks around, read
 * by CellWifiScanner (Wi-Fi only when asked).
 */
public class LocationSource {
    public final CellWifiScanner scanner;

    public LocationSource(Context context, boolean scanWifi) {
        scanner = new CellWifiScanner(context, scanWifi);
    }
}
