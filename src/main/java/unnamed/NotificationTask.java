/*
 * Runs a countdown thread for one message screen. The constructor parses "millis:id" and starts
 * the thread itself. run updates the close button of MessageActivity.instance once a second
 * through the application's handler. When time runs out, it sends "02:" plus the id unless the
 * server already reported the end, then finishes the activity. UI work is posted to the handler
 * rather than done on this thread, and the posted runnables read the fields at the moment they
 * run.
 */
package unnamed;

import android.util.Log;

import telsanix.activity.MessageActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class NotificationTask extends Thread {

    public int maxSeconds = 0;
    public String traceIdUq = "";
    public int currentSecond = 0;
    public OsmandApplication activity;
    public boolean serverNotifyFinished = false;

    public NotificationTask(String traceIdUq, OsmandApplication con, boolean serverNotifyFinished) {
        String[] parts = traceIdUq.split(":");
        // Only a string with exactly one colon starts the thread. For example, "5000:ab" gives
        // maxSeconds 5 and id ab, while "5000" leaves every field at its default and no thread
        // runs. A non-numeric first part throws NumberFormatException out of the constructor.
        if (parts.length == 2) {
            // Integer division truncates: 1500 becomes 1, and 999 becomes 0, in which case the
            // loop is skipped and the end steps run at once.
            this.maxSeconds = Integer.parseInt(parts[0]) / 1000;
            this.traceIdUq = parts[1];
            this.serverNotifyFinished = serverNotifyFinished;
            this.activity = con;
            this.start();
        }
    }

    @Override
    public void run() {
        try {
            this.currentSecond = 0;
            while (this.traceIdUq != null && !this.traceIdUq.equals("") && this.maxSeconds - this.currentSecond > 0) {
                try {
                    // Ticks with no open MessageActivity still advance the count, so time keeps
                    // running while the screen is closed.
                    if (MessageActivity.instance != null && this.activity != null) {
                        this.activity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!NotificationTask.this.traceIdUq.equals("")) {
                                        String ctext = NotificationTask.this.activity.getStr(R.string.close) + " (" + String.valueOf(NotificationTask.this.maxSeconds - NotificationTask.this.currentSecond) + ")";
                                        MessageActivity.instance.closeButton.setText(ctext);
                                        System.out.println(ctext);
                                    }
                                } catch (Exception e) {
                                    Log.e("Pinger", e.getMessage());
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("sleeper 2", e.getMessage());
                }

                this.currentSecond++;

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (this.traceIdUq != null && !this.traceIdUq.equals("")) {
                if (!this.serverNotifyFinished) {
                    try {
                        this.activity.sendCommand("02:" + this.traceIdUq);
                    } catch (Exception e) {
                        this.activity.logError(e);
                    }
                }

                if (this.activity != null) {
                    this.activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MessageActivity.instance.finish();
                            } catch (Exception e) {
                                Log.e("Pinger", e.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            activity.logError(e);
        }
    }
}
