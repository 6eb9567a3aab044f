/*
 * Owns a Thread that is started in the constructor, and exposes isAlive and stop over it. The loop
 * reads app.countdownStopped every second, so either that flag or an interrupt ends it.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Counts down to the pickup time ("time_podachi:"): once a second the remaining minutes and
 * seconds are written to app.countdownText, until the time is up or the countdown is stopped.
 */
public class CountdownThread implements Runnable {
    public final OsmandApplication app;
    public volatile int minutes;
    public volatile int seconds;
    public final Thread thread;

    public CountdownThread(int minutes, OsmandApplication app) {
        this.app = app;
        this.minutes = minutes;
        this.thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        // seconds starts at 0, so 5 minutes shows 05:00, then 04:59, and so on down to 00:01. With
        // 0 minutes the loop never runs and the text is cleared at once.
        while (!app.countdownStopped && (minutes > 0 || seconds > 0)) {
            app.countdownText = String.format("%02d:%02d", minutes, seconds);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            if (seconds == 0) {
                minutes--;
                seconds = 59;
            } else {
                seconds--;
            }
        }
        app.countdownText = "";
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    public void stop() {
        thread.interrupt();
    }
}
