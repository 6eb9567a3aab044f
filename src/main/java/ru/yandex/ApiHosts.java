/*
 * Picks the API base URL from two mutable static flags and caches whether that URL is a mobile API
 * host. The other getters return fixed strings.
 */
package ru.yandex;

public final class ApiHosts {
    public static boolean production = true;
    public static boolean test = false;
    
    public static String productionHost = "https://api.mobile.maps.yandex.net/mapkit";
    public static String currentHost = productionHost;
    public static int hostCheckState = -1;

    public static String getEmptyValue() {
        return "";
    }
    
    public static String getAppName() {
        return "yandexmapkit";
    }

    /**
     * Test wins over production. Every call overwrites currentHost, so it holds the result of the
     * last resolution.
     */
    public static String getHost() {
        if (test) {
            currentHost = "$test_host";
        } else if (production) {
            currentHost = productionHost;
        } else {
            currentHost = "https://api.mobile.maps.yandex.net/mapkit";
        }
        return currentHost;
    }
  
    /**
     * Computed only on the first call, from getHost. After that hostCheckState stays 1 or 0, so
     * later flag changes are not reflected.
     */
    public static boolean isMobileApiHost() {
        if (hostCheckState == -1) {
            hostCheckState = getHost().contains("api.mobile")? 1 : 0;
        }

        return hostCheckState == 1;
    }
}
