/*
 * Starting the thread in the constructor means that creating an instance plays the sound once,
 * away from the caller's thread.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/** Plays the alarm sound once, at the alarm volume, on its own thread. */
public class AlertSoundPlayer extends Thread {
    public final OsmandApplication app;

    public AlertSoundPlayer(OsmandApplication app) {
        this.app = app;
        start();
    }

    @Override
    public void run() {
        app.playSound("trev", app.alarmVolume);
    }
}
