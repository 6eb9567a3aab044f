/*
 * Watchdog that checks once a second whether the connection has heard anything recently enough.
 * The constructor starts a separate worker thread that runs this object's run loop. setLastTime
 * moves the reference time, and the gap from it is compared with a timeout that is 40000 ms unless
 * the "wait_reset_connection_driver" setting gives a positive value. While the gap is below the
 * timeout, the app is marked active and a status update is posted to the activity's handler. A
 * larger gap, or an unconfirmed connection lasting over 5000 ms, calls onTimeout, which marks the
 * app inactive, stops the connection and closes its socket.
 */
package unnamed;

import java.util.Date;

import sidemenu.SidemenuSampleActivity;

import telsanix.isq.R;

/** Watchdog thread that closes the connection when it stays silent for too long. */
public class HeartbeatTimer extends Thread {
    public Thread worker;
    public SidemenuSampleActivity activity;
    public MessageProcessor connection;
    /**
     * Initialised when the object is created, so the first timeout can come one timeout period
     * after construction unless setLastTime is called earlier.
     */
    public Date lastTime = new Date();
    /**
     * Zero means no unconfirmed period is being timed.
     */
    public long pingStartTime = 0;

    public HeartbeatTimer(MessageProcessor connection) {
        this.connection = connection;
        // Started from the constructor, so the loop may run before the caller finishes setting up.
        this.worker = new Thread(this);
        this.worker.start();
    }

    @Override
    public void run() {
        try {
            this.worker.getName();
            if (this.connection != null) {
                while (true) {
                    // The loop ends when onTimeout or other code clears running.
                    if (this.connection == null || !this.connection.running) {
                        break;
                    }
                    // Re-read on every pass so status posts go to whichever activity is current.
                    this.activity = this.connection.session.app.mainActivity;
                    int maxFails = 40000;
                    int found = this.connection.session.app.getIntSetting("wait_reset_connection_driver");
                    if (found > 0) {
                        maxFails = found;
                    }
                    Date currentTime = new Date();
                    long delta = currentTime.getTime() - this.lastTime.getTime();
                    // A gap exactly equal to maxFails takes neither branch and is checked again on
                    // the next pass.
                    if (delta < ((long) maxFails)) {
                        if (!this.connection.session.app.connectionActive) {
                            this.connection.session.app.connectionActive = true;
                        }
                        if (!this.connection.session.app.connectionConfirmed) {
                            // Give up when the connection stays unconfirmed for more than 5 seconds
                            if (this.pingStartTime == 0) {
                                // The first unconfirmed pass only records the start time; the 5000
                                // ms limit is measured from here.
                                this.pingStartTime = currentTime.getTime();
                                String.valueOf(this.pingStartTime);
                            } else if (currentTime.getTime() - this.pingStartTime > 5000) {
                                onTimeout();
                                return;
                            }
                        } else {
                            // Once confirmed, the timer resets, so a later unconfirmed period is
                            // timed from its own start.
                            this.pingStartTime = 0;
                        }
                        if (this.activity != null) {
                            // UI changes go through the activity handler, so they run on that
                            // handler's thread and not on the watchdog thread.
                            this.activity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HeartbeatTimer.this.connection.session.app.setStatus("", R.drawable.logo);
                                        if (HeartbeatTimer.this.connection.session.app.isNetworkAvailable()) {
                                            HeartbeatTimer.this.activity.updatePingStatus("yes ping");
                                        }
                                    } catch (Exception e) {
                                        HeartbeatTimer.this.connection.session.app.logError(e);
                                    }
                                }
                            });
                        }
                    } else if (delta > ((long) maxFails)) {
                        // With the default limit, a gap of 45000 ms lands here and shuts the
                        // connection down.
                        onTimeout();
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e2) {
                        // An interrupted sleep is only logged and the loop carries on.
                        reportError(e2);
                    }
                }
            }
        } catch (Exception e3) {
            reportError(e3);
        }
    }

    public final void onTimeout() {
        // Runs on the watchdog thread; the UI part is posted to the handler, while the shutdown
        // steps below run immediately.
        if (this.connection.session.app.connectionActive) {
            this.connection.session.app.connectionActive = false;
        }
        if (this.activity != null) {
            this.activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String str = HeartbeatTimer.this.connection.session.app.getStr(R.string.not_connect);
                        HeartbeatTimer.this.connection.session.app.setStatus(str, R.drawable.circlered2);
                        if (!HeartbeatTimer.this.connection.session.app.isNetworkAvailable()) {
                            HeartbeatTimer.this.activity.updatePingStatus("no ping");
                        }
                    } catch (Exception e) {
                        reportError(e);
                    }
                }
            });
        }
        // Clearing running before closing the socket stops the watchdog loop too.
        this.connection.running = false;
        try {
            this.connection.session.socket.close();
        } catch (Exception e) {
            reportError(e);
        }
    }

    public void reportError(Exception e) {
        // A null exception is ignored instead of being logged.
        if (e != null) {
            this.connection.session.app.logError(e);
        }
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
