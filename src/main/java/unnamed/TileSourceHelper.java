/*
 * Builds osmdroid tile sources and map texts for an OsmandApplication. Every HostTileSource
 * rewrites its base URL so tiles are requested over http from the app's configured server host.
 * The static hostApp that supplies that host is set by each constructor call. getTileSource picks
 * a source from the "mapType" setting and otherwise falls back to a Mapnik source built from
 * "osm_tile_server". The other methods format the straight-line distance to a point, join address
 * fields from an order JSON object, and draw a route polyline on a MapView.
 */
package unnamed;

import android.location.Location;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class TileSourceHelper{
    /** The app whose web server (setting "server_host") every built-in tile source is fetched from. */
    public static OsmandApplication hostApp;

    /** An online tile source whose base URLs keep their path but go to the app's web server. */
    public static class HostTileSource extends XYTileSource {
        public HostTileSource(String name, int minZoom, int maxZoom, int tileSize, String ending, String[] baseUrls) {
            super(name, minZoom, maxZoom, tileSize, ending, baseUrls);
        }

        @Override
        public String getBaseUrl() {
            // Uses OsmandApplication.DEFAULT_SERVER_HOST until a TileSourceHelper has been
            // constructed.
            String host = hostApp == null ? OsmandApplication.DEFAULT_SERVER_HOST : hostApp.getServerHost();
            // The pattern replaces the scheme and host up to the first slash or question mark and
            // keeps the rest. A base made of https, some host and the path /tiles? becomes http,
            // the server host and /tiles?, so https bases also end up on http.
            return super.getBaseUrl().replaceFirst("^https?://[^/?]+", "http://" + host);
        }
    }

    public static String[] yandexServers = new String[]{"http://vec04.maps.yandex.net/tiles?", "http://vec03.maps.yandex.net/tiles?", "http://vec02.maps.yandex.net/tiles?", "http://vec01.maps.yandex.net/tiles?"};
    public static String[] gis2Servers = new String[]{"http://tile4.maps.2gis.com/tiles?", "http://tile3.maps.2gis.com/tiles?", "http://tile2.maps.2gis.com/tiles?", "http://tile1.maps.2gis.com/tiles?"};
    /**
     * Relies on the base URLs ending in "tiles?", so the query starts right after it. Tile x=5,
     * y=7, zoom 3 gives the base plus "v=1.3&x=5&y=7&z=3".
     */
    public static final OnlineTileSourceBase gisSource = new HostTileSource("GisShema", 0, 19, 256, ".png", gis2Servers) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl()+"v=1.3"+"&x=" + MapTileIndex.getX(pMapTileIndex)+"&y=" + MapTileIndex.getY(pMapTileIndex)+"&z="+MapTileIndex.getZoom(pMapTileIndex);
        }
    };
    public String[] mapTypes = new String[]{"OSM", "2GIS", "GOOGLE", "GOOGLE-SAT", "GOOGLE-HYBRID"};
    public static final OnlineTileSourceBase kgisSource = new HostTileSource("Mapnik", 0, 18, 256, ".png", new String[]{
            "http://tile.to.kg/osm_tiles/"
    });
    /**
     * The three lyrs= sources differ only in the layer letter. Their base URLs lack a trailing
     * slash, so the path supplies it. hl takes Locale.getDefault().toString(), for example en_US.
     */
    public static final OnlineTileSourceBase googleHybridSource = new HostTileSource("Google-Hybrid", 0, 19, 256, ".png", new String[]{"http://mt0.google.com", "http://mt1.google.com", "http://mt2.google.com", "http://mt3.google.com"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl()+ "/vt/lyrs=y@176000000&hl=" + Locale.getDefault() + "&x=" + (MapTileIndex.getX(pMapTileIndex)) + "&y=" + (MapTileIndex.getY(pMapTileIndex)) + "&z=" + (MapTileIndex.getZoom(pMapTileIndex));
        }
    };
    public static final OnlineTileSourceBase googleSatSource = new HostTileSource("Google-Sat", 0, 19, 256, ".png", new String[]{"http://mt0.google.com", "http://mt1.google.com", "http://mt2.google.com", "http://mt3.google.com"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl()+ "/vt/lyrs=s@176000000&hl=" + Locale.getDefault() + "&x=" + (MapTileIndex.getX(pMapTileIndex)) + "&y=" + (MapTileIndex.getY(pMapTileIndex)) + "&z=" + (MapTileIndex.getZoom(pMapTileIndex));
        }
    };
    public static final OnlineTileSourceBase googleRoadsSource = new HostTileSource("Google-Roads", 0, 19, 256, ".png", new String[]{"http://mt0.google.com", "http://mt1.google.com", "http://mt2.google.com", "http://mt3.google.com"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl()+ "/vt/lyrs=m@176000000&hl=" + Locale.getDefault() + "&x=" + (MapTileIndex.getX(pMapTileIndex)) + "&y=" + (MapTileIndex.getY(pMapTileIndex)) + "&z=" + (MapTileIndex.getZoom(pMapTileIndex));
        }
    };
    // not selectable through mapType
    private static final OnlineTileSourceBase googleRoadsSourceRu = new HostTileSource("Google-Roads", 0, 19, 256, ".png", new String[]{"http://mt0.google.ru", "http://mt1.google.ru", "http://mt2.google.ru", "http://mt3.google.ru"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl()+ "/vt/lyrs=m@176000000&hl=ru" + "&x=" + (MapTileIndex.getX(pMapTileIndex)) + "&y=" + (MapTileIndex.getY(pMapTileIndex)) + "&z=" + (MapTileIndex.getZoom(pMapTileIndex));
        }
    };
    // not selectable through mapType
    private static final OnlineTileSourceBase yandexSource = new HostTileSource("YandexShema", 0, 19, 256, ".png", yandexServers) {
    };

    // not selectable through mapType
    private final static OnlineTileSourceBase mapnikSource = new HostTileSource("Mapnik", 0, 18, 256, ".png",
            new String[] {
                    "https://a.tile.openstreetmap.org/",
                    "https://b.tile.openstreetmap.org/",
                    "https://c.tile.openstreetmap.org/" });

    /**
     * Replaced by a plain XYTileSource on every getTileSource call, so this initial HostTileSource
     * is only in effect before the first call.
     */
    public static OnlineTileSourceBase currentSource = new HostTileSource("Mapnik", 0, 18, 256, ".png",
            new String[] { "https://tiles.wmflabs.org/osm/" });

    /**
     * Synchronized because it reassigns the static currentSource. mapType is matched
     * case-insensitively, so "google-sat" gives googleSatSource. Any other value, including OSM,
     * returns the freshly built currentSource.
     */
    public synchronized OnlineTileSourceBase getTileSource() {
        String selected = app.getSetting("mapType");
        String mapServer = app.getSetting("osm_tile_server");
        // An empty osm_tile_server setting falls back to the web server's /osm/ path.
        if (mapServer.equals(""))
            mapServer = "http://" + app.getServerHost() + "/osm/";

        // A plain XYTileSource, not a HostTileSource, so the osm_tile_server URL is used without
        // host rewriting.
        currentSource =  new XYTileSource("Mapnik", 0, 18, 256, ".png",
               new String[] {
                    mapServer
            });

        OnlineTileSourceBase tileSource = currentSource;

        if (selected.toUpperCase().equals("GOOGLE")) {
            tileSource = googleRoadsSource;
        }
        else if (selected.toUpperCase().equals("GOOGLE-SAT")) tileSource = googleSatSource;
        else if (selected.toUpperCase().equals("GOOGLE-HYBRID")) tileSource = googleHybridSource;
        else if (selected.toUpperCase().equals("2GIS")) tileSource = gisSource;
        else if (selected.toUpperCase().equals("KGIS")) tileSource = kgisSource;
        String message = "getTileSource:" + tileSource;
        return tileSource;
    }

    public OsmandApplication app;
    /**
     * Each construction overwrites the static hostApp, so the most recently created helper decides
     * the host for every HostTileSource.
     */
    public TileSourceHelper(OsmandApplication app) {
        this.app = app;
        hostApp = app;
    }

    public String getDistanceText(double lon, double lat) {
        // Any value of hide_podacha_po_pryamoj other than "1" enables the text. An unknown last
        // location, or a lon or lat of exactly 0, returns "".
        boolean printDistance = !app.getSetting("hide_podacha_po_pryamoj").equals("1");
        String podkacha_po_pryamoj = "";
        if (printDistance) {
            Location loc = app.getLastLocation();
            if (loc != null && lon != 0 && lat != 0) {
                double distance = app.distance(loc.getLatitude(), lat, loc.getLongitude(), lon);
                double kilometrs = distance / 1000d;
                String pripostavka = app.getStr(R.string.ymk_meters_short);
                // Below 1000 m the distance is rounded to whole meters but kept as a double, so
                // 850.4 prints as 850.0. From 1000 m up, for example 2345, kilometrs 2.345 goes to
                // app.round with 2 and the kilometer unit string is used instead.
                double rasch1 = Math.round(distance);
                if (kilometrs >= 1) {
                    rasch1 = app.round(kilometrs, 2);
                    pripostavka = app.getStr(R.string.ymk_kilometers_short);
                }
                // Builds a warning-sign character, the label, a colon, the number, a space, the
                // unit and a newline.
                podkacha_po_pryamoj = "\u26A0 " + app.getStr(R.string.podacha_po_pryamoiy) + ":" + rasch1 + " " + pripostavka + "\n";
            }
        }
        return podkacha_po_pryamoj;
    }


    public final String formatPart(String part) {
        // Empty strings and the literal text "null" produce nothing, so absent fields add no
        // separator.
        if (part.equals("") || part.equals("null")) {
            return "";
        }
        else {
            return StringUtils.concat(part, ", ");
        }
    }
    public String formatAddress(JSONObject order) {
        String all_street = "";
        try {
            // All nine getString calls run before any appending, so a single missing key throws
            // JSONException and the method returns "".
            String city = order.getString("city");
            String street = order.getString("street");
            String adres = order.getString("number");
            String str = order.getString("entrance");
            String org_city = order.getString("org_city");
            String org_name = order.getString("org_name");
            String org_street = order.getString("org_street");
            String org_adres = order.getString("org_number");
            String all_name = order.getString("all_name");
            all_street += formatPart(city);
            all_street += formatPart(street);
            all_street += formatPart(adres);
            all_street += formatPart(str);
            all_street += formatPart(org_city);
            all_street += formatPart(org_name);
            all_street += formatPart(org_street);
            all_street += formatPart(org_adres);
            all_street += formatPart(all_name);

            if (all_street.trim().endsWith(",")) {
                // Drops the final ", ". For "A, B, ", trim gives "A, B,", and cutting at the
                // untrimmed length 6 minus 2 keeps "A, B".
                all_street = all_street.trim().substring(0, all_street.length() - 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all_street;
    }

    public Polyline addRouteOverlay(String polyRoute, MapView map) {
        Polyline road = new Polyline();
        try {
            // An empty route returns a polyline that is never added to the map.
            if (polyRoute.equals("[]") || polyRoute.equals(""))
                return road;
            float sizeInDP = 6;
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDP, app.getResources().getDisplayMetrics());
            road.getPaint().setStrokeWidth(px);
            String mapType = app.getSetting("mapType");
            if (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) {
                // Satellite and hybrid map types draw the route in white_color. Other types keep
                // the Polyline's default paint color.
                road.getPaint().setColor(app.getResources().getColor(R.color.white_color));
            }

            JSONArray bounds = new JSONArray(polyRoute);
            int length = bounds.length();
            ArrayList<GeoPoint> points = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                // Each element is read as text, split on the comma, and stripped of its brackets.
                // "[10.5,20.25]" gives lng 10.5 and lat 20.25, so the input lists longitude first
                // while GeoPoint takes latitude first.
                String point = bounds.getString(i);
                String[] coords = point.split(",");
                double lng = Double.parseDouble(coords[0].replace("[", ""));
                double lat = Double.parseDouble(coords[1].replace("]", ""));
                points.add(new GeoPoint(lat, lng));
            }
            road.setPoints(points);
            // Inserted at index 3 of the overlay list, which needs at least three overlays already
            // present. Otherwise List.add throws, the generic catch handles it, and the polyline
            // is returned without being attached.
            map.getOverlays().add(3, road);
            map.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return road;
    }

    /**
     * Same gating and formatting as getDistanceText, but returns the formatted text and the raw
     * distance value as String.valueOf. Both stay "" when the text is skipped.
     */
    public String[] getDistanceTexts(double lon, double lat) {
        String[] returnFormat = new String[] { "", "" };
        boolean printDistance = !app.getSetting("hide_podacha_po_pryamoj").equals("1");
        if (printDistance) {
            Location loc = app.getLastLocation();
            if (loc != null && lon != 0 && lat != 0) {
                double distance = app.distance(loc.getLatitude(), lat, loc.getLongitude(), lon);
                returnFormat[1] = String.valueOf(distance);
                double kilometrs = distance / 1000d;
                String pripostavka = app.getStr(R.string.ymk_meters_short);
                double rasch1 = Math.round(distance);
                if (kilometrs >= 1) {
                    rasch1 = app.round(kilometrs, 2);
                    pripostavka = app.getStr(R.string.ymk_kilometers_short);
                }
                returnFormat[0] = "\u26A0 " + app.getStr(R.string.podacha_po_pryamoiy) + ":" + rasch1 + " " + pripostavka + "\n";
            }
        }
        return returnFormat;
    }
}
