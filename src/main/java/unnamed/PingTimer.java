/*
 * Keeps the start time in memory and also saves it as the "timeStartDriver" setting, in decimal
 * text.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/** When the driver took the current order: the pickup timer counts from it. */
public class PingTimer {
    public final OsmandApplication app;
    public long startTime;

    public PingTimer(OsmandApplication app) {
        this.app = app;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        app.saveSetting("timeStartDriver", String.valueOf(startTime));
    }

    /** The start of an accepted order in the server's clock: the local time plus the stored offset "dtime". */
    public long computeStartTime(String command, long localTime) {
        // Local 1,000,000 ms with a dtime of 2,500 gives 1,002,500; a missing offset is whatever
        // getLongSetting returns for it.
        return localTime + app.getLongSetting("dtime");
    }
}
