/*
 * Turns each location fix into cached position strings and, when the app is connected and tracking
 * is on, into "00;" position messages sent through app.sendCommand. onLocationChanged refreshes
 * the cache, then decides whether to send. It uses the counters updatesSinceSend and minCount and
 * the distance from the last sent point held in prevLatitude and prevLongitude. The first fix
 * after a new connection is sent without those tests. Each message ends with the JSON text from
 * buildLogEntry, which embeds the satellite array from buildSatelliteArray when the
 * additional_gps_analytics setting is 1. updateLocation refreshes the cache without sending, and
 * the getters apply a five-minute staleness rule based on lastUpdateTime.
 */
package unnamed;

import android.location.GpsSatellite;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class GpsLocationListener {
    /**
     * Number of analytics entries buildLogEntry has actually filled; later entries report it as
     * tall.
     */
    public int jsonCount;
    /**
     * Number of onLocationChanged calls, including those that send nothing; reported as tall2.
     */
    public int locationCount;
    /**
     * Wall-clock millis of the last filled analytics entry. It stays 0 until the first entry,
     * which keeps lgpstime, tmin, tall and tall2 out of that entry.
     */
    public long lastLogTime;
    public Location lastLocation;
    /**
     * Fixes since the last send; compared with app.sendInterval to decide when the distance test
     * runs at all.
     */
    public int updatesSinceSend;
    /**
     * Also counts fixes since the last send. Reaching app.forceSendInterval forces a send even
     * without movement; reported as tmin.
     */
    public int minCount;
    /**
     * Last position in the form lon,lat);speed, for example 37.617,55.755);12.5, served by
     * getTrackString.
     */
    public String trackString;
    /**
     * Point of the last sent message, from which the distance to a new fix is measured; starts at
     * 0,0.
     */
    public double prevLatitude;
    public double prevLongitude;
    public String latitudeString;
    public String longitudeString;
    /**
     * Millis of the last processed fix; the getters treat anything older than 300000 ms as no fix.
     */
    public long lastUpdateTime;
    public double latitude;
    public double longitude;
    public OsmandApplication app;

    public GpsLocationListener(OsmandApplication app) {
        super();
        this.jsonCount = 0;
        this.locationCount = 0;
        this.updatesSinceSend = 0;
        this.minCount = 0;
        this.trackString = "";
        this.prevLatitude = 0;
        this.prevLongitude = 0;
        this.latitudeString = "";
        this.longitudeString = "";
        this.longitude = 0;
        this.latitude = 0;
        this.app = app;
        this.updatesSinceSend = 0;
    }

    /**
     * Runs only on API levels below 23 and reads the secure mock_location setting. Any value other
     * than "0", unless app.allowMockLocation is set, puts a string resource into the main
     * activity's message text, shows the message panel and turns tracking off. Any exception while
     * doing so is only logged and leaves tracking as it was.
     */
    public void checkMockLocation() {
        try {
            if(this.app.apiLevel < 23 && !Settings.Secure.getString(this.app.getApplicationContext().getContentResolver(), "mock_location").equals("0") && !this.app.allowMockLocation) {
                String message = this.app.getStr(R.string.turn_off_the_phone_settings_emulation_or_debugging_locations);
                this.app.getStr(R.string.attention);
                this.app.mainActivity.messageText.setText(message);
                this.app.showMessagePanel();
                this.app.trackingEnabled = false;
                this.app.log(message);
                return;
            }
        }
        catch(Exception e) {
            this.logException(e);
            this.app.log("ERROR!!! \u041E\u0442\u043A\u043B\u044E\u0447\u0438\u0442\u0435 \u0432 \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430\u0445 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430 \u044D\u043C\u0443\u043B\u044F\u0446\u0438\u044E \u0438\u043B\u0438 \u043E\u0442\u043B\u0430\u0434\u043A\u0443 \u043C\u0435\u0441\u0442\u043E\u043F\u043E\u043B\u043E\u0436\u0435\u043D\u0438\u044F");
        }
    }

    /**
     * Returns a JSON object as text. When the additional_gps_analytics setting is not 1, nothing
     * is added and the result is {}. Synchronized because it reads and bumps jsonCount and
     * lastLogTime. distance is stored as dist; the first fix after connecting passes -1.0.
     */
    public synchronized String buildLogEntry(Location location, double distance) {
        JSONObject entry = new JSONObject();
        try {
            if(this.app.getIntSetting("additional_gps_analytics") == 1) {
                entry.put("idbort", this.app.boardId);
                entry.put("altitude", location.getAltitude());
                entry.put("accuracy", location.getAccuracy());
                entry.put("bearing", location.getBearing());
                // isFromMockProvider exists only from API 18, so older devices leave out mock.
                if(Build.VERSION.SDK_INT >= 18) {
                    entry.put("mock", location.isFromMockProvider());
                }

                // Without an active connection, cpid is the text "null", not a JSON null.
                if(this.app.activeConnection != null) {
                    entry.put("cpid", this.app.activeConnection.getId());
                }
                else {
                    entry.put("cpid", "null");
                }

                // Extras get their own try block, so a failure there, such as a fix whose
                // getExtras returns null, still lets the rest of the entry be built.
                try {
                    JSONObject extras = new JSONObject();
                    for(String key : location.getExtras().keySet()) {
                        Object value = location.getExtras().get(key);
                        if(value != null) {
                            extras.put(key, value.toString());
                        }
                    }

                    entry.put("", extras);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // These statistics describe the time since the previous entry, so the very first
                // entry leaves them out.
                if(this.lastLogTime != 0) {
                    entry.put("lgpstime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.lastLogTime));
                    entry.put("tmin", this.minCount);
                    entry.put("tall", this.jsonCount);
                    entry.put("tall2", this.locationCount);
                }

                entry.put("", this.buildSatelliteArray());
                entry.put("dist", distance);
                // The counter and timestamp change only when the entry was filled without a
                // JSONException before this point.
                ++this.jsonCount;
                this.lastLogTime = System.currentTimeMillis();
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        return entry.toString();
    }

    public void logException(Exception e) {
        if(e != null) {
            this.app.logError(e);
        }
    }

    /**
     * Adds one JSON object per satellite from the location manager, then appends a summary with
     * inview and inuse as the last element. For example, three satellites with two used in the fix
     * give four elements ending in inview 3, inuse 2. Without fine-location permission the array
     * holds only a -1/-1 summary. On an exception, a -2/-2 summary is appended after whatever
     * satellites were already added.
     */
    public JSONArray buildSatelliteArray() {
        JSONArray satellitesJson = new JSONArray();
        try {
            // checkSelfPermission returns 0 for a granted permission, so any other value counts as
            // denied.
            if(ContextCompat.checkSelfPermission(this.app, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                JSONObject denied = new JSONObject();
                denied.put("inview", -1);
                denied.put("inuse", -1);
                satellitesJson.put(denied);
                return satellitesJson;
            }

            Iterable<GpsSatellite> satellites = this.app.locationManager.getGpsStatus(null).getSatellites();
            int inView = 0;
            int inUse = 0;
            // A null satellite list still produces a 0/0 summary.
            if(satellites != null) {
                Iterator<GpsSatellite> iterator = satellites.iterator();
                while(iterator.hasNext()) {
                    GpsSatellite satellite = iterator.next();
                    ++inView;
                    if(satellite.usedInFix()) {
                        ++inUse;
                    }

                    JSONObject satelliteJson = new JSONObject();
                    satelliteJson.put("", satellite.getPrn());
                    // For example, PRN 12 falls in 1 to 32 and is tagged NAVSTAR, PRN 70 is tagged
                    // GLONASS, and PRN 400 matches no range and is tagged UNKNOWN.
                    int prn = satellite.getPrn();
                    // satellite system derived from the PRN range
                    satelliteJson.put("",
                            prn >= 1 && prn <= 32 ? "NAVSTAR"
                            : prn == 33 || prn == 39 || prn >= 40 && prn <= 41 || prn == 46 || prn == 48 || prn == 49
                            || prn == 51 ? "SBAS"
                            : prn >= 65 && prn <= 96 ? "GLONASS"
                            : prn >= 193 && prn <= 200 ? ""
                            : prn >= 201 && prn <= 235 ? "BEIDOU" : prn >= 301 && prn <= 336 ? "GALILEO" : "UNKNOWN");
                    satelliteJson.put("", satellite.getSnr());
                    satelliteJson.put("elevation", satellite.getElevation());
                    satelliteJson.put("azimuth", satellite.getAzimuth());
                    satelliteJson.put("fix", satellite.usedInFix());
                    satellitesJson.put(satelliteJson);
                }
            }

            JSONObject summary = new JSONObject();
            summary.put("inview", inView);
            summary.put("inuse", inUse);
            satellitesJson.put(summary);
        }
        catch(Exception e) {
            e.printStackTrace();
            // The fallback summary needs its own try because JSONObject.put declares
            // JSONException.
            try {
                JSONObject failed = new JSONObject();
                failed.put("inview", -2);
                failed.put("inuse", -2);
                satellitesJson.put(failed);
            }
            catch(Exception e1) {
                e1.printStackTrace();
            }
        }

        return satellitesJson;
    }

    /**
     * Handles one fix. It always refreshes the cached coordinates and trackString and bumps
     * locationCount, then sends only when the app is connected and tracking is enabled. The
     * not-connected path still sets lastUpdateTime, so the getters keep serving the fix. The
     * counters advance at the end only when no early return happened.
     */
    public void onLocationChanged(Location location) {
        try {
            this.lastLocation = location;
            this.latitudeString = Double.toString(this.app.round(location.getLatitude(), 6));
            this.longitudeString = Double.toString(this.app.round(location.getLongitude(), 6));
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            String latText = Double.toString(this.app.round(location.getLatitude(), 6));
            String lonText = Double.toString(this.app.round(location.getLongitude(), 6));
            // Speed is rounded to 2 decimals; coordinates are rounded to 6.
            String speedText = Double.toString(this.app.round(location.getSpeed(), 2));
            String bearing = String.valueOf(location.getBearing());
            double newLatitude = location.getLatitude();
            double newLongitude = location.getLongitude();
            String lat = latText.replace(",", ".");
            String lon = lonText.replace(",", ".");
            String speed = speedText.replace(",", ".");
            // Messages put longitude before latitude.
            String lonLat = lon + "," + lat;
            ++this.locationCount;
            this.trackString = "" + lon + "," + lat + ");" + speed;
            // The mock check runs before the tracking test, so a failed check, which clears
            // trackingEnabled, stops this same fix from being sent.
            if(this.app.isConnected()) {
                this.checkMockLocation();
            }

            if(this.app == null || !this.app.isConnected() || !this.app.trackingEnabled) {
                this.lastUpdateTime = System.currentTimeMillis();
                return;
            }

            // justConnected marks the first fix after a connection; that branch below sends at
            // once, without the interval or distance tests.
            if(!this.app.activeConnection.justConnected) {
                // send only after enough updates, or on the first one
                if(this.updatesSinceSend >= this.app.sendInterval || this.updatesSinceSend == 0) {
                    // Worked case with sendInterval 3. A send resets updatesSinceSend to 0 and the
                    // end of the method raises it to 1, so the next test runs when it reaches 3,
                    // on every third fix. If a test sends nothing, the counter stays at 3 or more
                    // and every later fix is tested.
                    try {
                        // The arguments go in the order previous latitude, new latitude, previous
                        // longitude, new longitude.
                        double distance = this.app.distance(this.prevLatitude, newLatitude, this.prevLongitude, newLongitude);
                        // Returning here skips the counter increments and the lastUpdateTime
                        // update, so the next fix is tested again.
                        if(Double.isNaN(distance) || Double.isInfinite(distance)) {
                            this.app.log("myLL Double.isNaN(dist)||Double.isInfinite(dist)");
                            return;
                        }

                        // Sends when minCount has reached forceSendInterval, even without
                        // movement, or when the move exceeds minSendDistance. Only a send makes
                        // the new point the reference for the next distance.
                        if(this.minCount >= this.app.forceSendInterval || distance > this.app.minSendDistance) {
                            this.prevLongitude = newLongitude;
                            this.prevLatitude = newLatitude;
                            String message;
                            // Price fields are added only while startcalcprice is 1, screenButtons
                            // is non-empty and driverStatus is 4.
                            if(this.app.additionService.startcalcprice == 1 && this.app.screenButtons.length() > 0 && this.app.driverStatus == 4) {
                                // Resulting layout: 00;(lon,lat);speed;bearing;order
                                // id;fare;sum;distanceSumm;priceS;priceProstoi;analytics JSON. A
                                // trailing ;extraFare is added only when calcHelper exists. sum
                                // and the next three values are rounded with Math.round.
                                String position = lon + "," + lat;
                                String sum = String.valueOf(Math.round(this.app.priceT));
                                double fare = this.app.calculatePrice(false, false);
                                StringBuilder builder;
                                if(this.app.additionService.calcHelper != null) {
                                    double extraFare = this.app.additionService.calcHelper.calcPrice(false, false);
                                    builder = new StringBuilder();
                                    builder.append("00;(");
                                    builder.append(position);
                                    builder.append(");");
                                    builder.append(speed);
                                    builder.append(";");
                                    builder.append(bearing);
                                    builder.append(";");
                                    builder.append(this.app.additionService.getIdOrder());
                                    builder.append(";");
                                    builder.append(String.valueOf(fare));
                                    builder.append(";");
                                    builder.append(sum);
                                    builder.append(";");
                                    builder.append(Math.round(this.app.distanceSumm));
                                    builder.append(";");
                                    builder.append(Math.round(this.app.priceS));
                                    builder.append(";");
                                    builder.append(Math.round(this.app.priceProstoi));
                                    builder.append(";");
                                    builder.append(this.buildLogEntry(location, distance));
                                    builder.append(";");
                                    builder.append(String.valueOf(extraFare));
                                }
                                else {
                                    builder = new StringBuilder();
                                    builder.append("00;(");
                                    builder.append(position);
                                    builder.append(");");
                                    builder.append(speed);
                                    builder.append(";");
                                    builder.append(bearing);
                                    builder.append(";");
                                    builder.append(this.app.additionService.getIdOrder());
                                    builder.append(";");
                                    builder.append(String.valueOf(fare));
                                    builder.append(";");
                                    builder.append(sum);
                                    builder.append(";");
                                    builder.append(Math.round(this.app.distanceSumm));
                                    builder.append(";");
                                    builder.append(Math.round(this.app.priceS));
                                    builder.append(";");
                                    builder.append(Math.round(this.app.priceProstoi));
                                    builder.append(";");
                                    builder.append(this.buildLogEntry(location, distance));
                                }

                                message = builder.toString();
                            }
                            else {
                                // Logs the case where pricing is active but screenButtons is
                                // empty, then falls back to the plain message.
                                if(this.app.additionService.startcalcprice == 1 && this.app.screenButtons.length() == 0 && this.app.driverStatus == 4) {
                                    this.app.log("\u043D\u0435\u0442 \u043A\u043D\u043E\u043F\u043E\u043A \u043D\u0430 \u044D\u043A\u0440\u0430\u043D\u0435");
                                }

                                // Plain message example: lon 37.617, lat 55.755, speed 12.5 and
                                // bearing 90.0 give 00;(37.617,55.755);12.5;90.0; followed by the
                                // JSON entry.
                                message = "00;(" + lonLat + ");" + speed + ";" + bearing + ";" + this.buildLogEntry(location, distance);
                            }

                            this.app.sendCommand(message);
                            // Both counters restart only after an actual send; the increments at
                            // the end of the method bring them to 1.
                            this.minCount = 0;
                            this.updatesSinceSend = 0;
                        }
                    }
                    catch(Exception e) {
                        this.logException(e);
                    }
                }
            }
            else {
                try {
                    // Cleared first so that only this one fix takes the immediate-send path.
                    this.app.activeConnection.justConnected = false;
                    if(this.app.activeConnection != null) {
                        this.app.needReconnect = false;
                    }

                    // dist is -1.0 here because no distance test runs on this path.
                    String message = "00;(" + lonLat + ");" + speed + ";" + bearing + ";" + this.buildLogEntry(location, -1.0);
                    this.app.sendCommand(message);
                    // This sent point becomes the reference for the next distance test.
                    this.prevLongitude = newLongitude;
                    this.prevLatitude = newLatitude;
                    // 04:online goes out with this first fix only while app.onlineSent is false.
                    if(!this.app.onlineSent) {
                        this.app.sendCommand("04:online");
                    }
                }
                catch(Exception e) {
                    this.logException(e);
                }
            }

            // Reached only when no early return happened.
            ++this.updatesSinceSend;
            ++this.minCount;
            this.lastUpdateTime = System.currentTimeMillis();
        }
        catch(Exception e) {
            this.logException(e);
            this.app.log("ERROR!!! MyLocationListener onLocationChanged");
        }
    }

    /**
     * Refreshes lastLocation, the coordinate fields, trackString and lastUpdateTime from a fix. It
     * sends nothing and leaves the counters and prevLatitude/prevLongitude alone.
     */
    public void updateLocation(Location location) {
        this.lastLocation = location;
        this.latitudeString = Double.toString(this.app.round(location.getLatitude(), 6));
        this.longitudeString = Double.toString(this.app.round(location.getLongitude(), 6));
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        String latText = Double.toString(this.app.round(location.getLatitude(), 6));
        String lonText = Double.toString(this.app.round(location.getLongitude(), 6));
        String speedText = Double.toString(this.app.round(location.getSpeed(), 2));
        String.valueOf(location.getBearing());
        location.getLatitude();
        location.getLongitude();
        String lat = latText.replace(",", ".");
        this.trackString = "" + lonText.replace(",", ".") + "," + lat + ");" + speedText.replace(",", ".");
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Returns trackString, or an empty string when the last processed fix is more than 300000 ms
     * old. For example, a fix processed at time t and a call at t+300001 gives the empty string.
     */
    public String getTrackString() {
        try {
            if(System.currentTimeMillis() - this.lastUpdateTime > 300000) {
                return "";
            }

            return this.trackString;
        }
        catch(Exception e) {
            this.logException(e);
            return this.trackString;
        }
    }

    /**
     * Same five-minute rule as getTrackString, but returns null for a stale fix.
     */
    public Location getLastLocation() {
        try {
            if(System.currentTimeMillis() - this.lastUpdateTime > 300000) {
                return null;
            }

            return this.lastLocation;
        }
        catch(Exception e) {
            this.logException(e);
            return this.lastLocation;
        }
    }

    /**
     * Gives latitude,longitude from the rounded strings, the reverse of the lon,lat order used in
     * messages and trackString. Before any fix both strings are still the constructor's empty
     * literal, so the result stays empty.
     */
    public String getLatLon() {
        String latLon = "";
        try {
            if(this.latitudeString != "" && this.longitudeString != "") {
                latLon = this.latitudeString + "," + this.longitudeString;
            }
        }
        catch(Exception e) {
            this.logException(e);
        }

        return latLon;
    }
}
