package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * The server's "track on/off" switch: while started, the meter's track lines go to the server
 * live (the app's sendTrack); stopped, they are kept in the trek table for TrekUploader.
 */
public class TrackRecorder {
    public final OsmandApplication app;

    public TrackRecorder(OsmandApplication app) {
        this.app = app;
    }

    public void start() {
        app.sendTrack = true;
    }

    public void stop() {
        app.sendTrack = false;
    }
}
