package ru.yandex;

/**
 * Stand-in for Yandex MapKit's cell/Wi-Fi snapshot (filled by CellWifiScanner): the serving GSM
 * cell and the Wi-Fi networks seen ("BSSID:level,...").
 */
public class CellSnapshot {
    public int cellId;
    public int locationAreaCode;
    public int signalStrength;
    public String countryCode;
    public String networkCode;
    public String wifiNetworks;
    public boolean signalReceived;
}
