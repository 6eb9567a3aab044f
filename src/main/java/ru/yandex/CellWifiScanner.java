/*
 * Collects the phone's current GSM cell data and, optionally, visible Wi-Fi access points into a
 * CellSnapshot. The constructor registers this listener with the TelephonyManager and splits the
 * network operator string into country and network codes. The two telephony callbacks then keep
 * the cell and signal fields current. collectSnapshot reads those fields together with the last
 * Wi-Fi scan results, which it formats as a string, and starts a new Wi-Fi scan at most once per
 * 30 seconds. The timestamp for that limit is the static lastScanTime, which every constructor
 * resets to zero.
 */
package ru.yandex;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public final class CellWifiScanner extends PhoneStateListener {
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public int locationAreaCode;
    public int cellId;
    public int signalStrength;
    public boolean signalReceived = false;
    /**
     * Set true only as the last step of the constructor's try block, so if any earlier step throws
     * it stays false and collectSnapshot returns null.
     */
    public volatile boolean ready = false;
    public TelephonyManager telephonyManager;
    public WifiManager wifiManager;
    public final boolean useWifi;
    public static volatile long lastScanTime;

    public CellWifiScanner(Context context, boolean scanWifi) {
        lastScanTime = 0L;
        useWifi = scanWifi;
        try {
            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Registration happens before the operator check, so an unusable operator string leads
            // to the listen(LISTEN_NONE) call below, which removes it again.
            telephonyManager.listen(this, LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTH);
            String networkOperator = telephonyManager.getNetworkOperator();
            // The first three characters become the country code and the rest the network code, so
            // "25001" gives "250" and "01". Strings of three characters or fewer leave both codes
            // null, and the snapshot then carries no cell data.
            if (networkOperator != null && networkOperator.length() > 3) {
                mobileCountryCode = networkOperator.substring(0, 3);
                mobileNetworkCode = networkOperator.substring(3);
            } else {
                mobileNetworkCode = null;
                mobileCountryCode = null;
                telephonyManager.listen(this, LISTEN_NONE);
            }
            if (useWifi) {
                wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
            }
            ready = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Passing true returns the raw value stored by onSignalStrengthChanged. Passing false converts
     * it with 2 * asu - 113, so asu 20 gives -73.
     */
    public int getSignalStrength(boolean ber) {
        if (ber) {
            return signalStrength;
        }
        return (2 * signalStrength) - 113;
    }

    /**
     * Leaves telephonyManager null, so a second call would throw a NullPointerException.
     */
    public void stopListening() {
        telephonyManager.listen(this, LISTEN_NONE);
        telephonyManager = null;
    }

    /**
     * Waits 300 ms once for the constructor to finish, then returns null if it is still not ready.
     * Cell fields are filled only when both codes are known. The Wi-Fi part needs a wifiManager,
     * which exists only when useWifi was set, and Wi-Fi must be enabled. With neither part the
     * result is null. Any Throwable returns whatever snapshot was built so far.
     */
    public CellSnapshot collectSnapshot() {
        if (!ready) {
            try {
                Thread.sleep(300);
            } catch (Exception ignored) {
            }
            if (!ready) {
                return null;
            }
        }
        CellSnapshot cellSnapshot = null;
        try {
            if (!(mobileCountryCode == null || mobileNetworkCode == null)) {
                cellSnapshot = new CellSnapshot();
                cellSnapshot.cellId = cellId;
                cellSnapshot.locationAreaCode = locationAreaCode;
                cellSnapshot.countryCode = mobileCountryCode;
                cellSnapshot.networkCode = mobileNetworkCode;
                cellSnapshot.signalStrength = getSignalStrength(false);
                cellSnapshot.signalReceived = signalReceived;
            }
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                return cellSnapshot;
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (cellSnapshot == null) {
                cellSnapshot = new CellSnapshot();
            }
            String wifiNetworks = null;
            if (scanResults != null && scanResults.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder(200);
                int resultsCount = scanResults.size();
                int i = 0;
                while (i < resultsCount) {
                    ScanResult scanResult = scanResults.get(i);
                    // Each access point becomes its upper-cased BSSID without colons, then ':' and
                    // its level. Entries are comma-separated with no trailing comma, so
                    // "aa:bb:cc:dd:ee:ff" at level -60 yields "AABBCCDDEEFF:-60".
                    char[] charArray = scanResult.BSSID.toUpperCase().toCharArray();
                    int charIndex = 0;
                    while (charIndex < charArray.length) {
                        if (charArray[charIndex] != ':') {
                            stringBuilder.append(charArray[charIndex]);
                        }
                        charIndex++;
                    }
                    stringBuilder.append(':').append(scanResult.level);
                    if (i < resultsCount - 1) {
                        stringBuilder.append(',');
                    }
                    i++;
                }
                wifiNetworks = stringBuilder.toString();
            }
            // Stays null when the scan list is null or empty, even though a snapshot object
            // exists.
            cellSnapshot.wifiNetworks = wifiNetworks;
            long currentTimeMillis = System.currentTimeMillis();
            // A clock that moved backwards resets the timestamp and skips this scan, instead of
            // waiting for the clock to catch up.
            if (lastScanTime > currentTimeMillis) {
                lastScanTime = currentTimeMillis;
                return cellSnapshot;
            }
            if (currentTimeMillis - lastScanTime <= 30000) {
                return cellSnapshot;
            }
            try {
                // The timestamp is updated before startScan, so a scan that throws still counts
                // against the 30-second limit. After such a failure the method sleeps 300 ms.
                lastScanTime = currentTimeMillis;
                wifiManager.startScan();
            } catch (Throwable e) {
                try {
                    Thread.sleep(300);
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return cellSnapshot;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        // Only GSM locations update the fields. A null or non-GSM location keeps the previous area
        // code and cell id.
        if (location != null && (location instanceof GsmCellLocation)) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
            locationAreaCode = gsmCellLocation.getLac();
            cellId = gsmCellLocation.getCid();
        }
    }

    @Override
    public void onSignalStrengthChanged(int asu) {
        // signalReceived turns true on the first callback and is never reset.
        signalReceived = true;
        signalStrength = asu;
    }
}
