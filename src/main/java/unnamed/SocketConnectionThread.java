/*
 * Keeps a line-based TCP connection to a host:port server alive on a worker thread that the
 * constructor starts, retrying every few seconds until connections are disabled or the thread is
 * stopped. Each attempt opens a new socket and sends the normalized login line. It then hands the
 * connection to a MessageProcessor whose readLoop runs until the link ends, after which
 * closeConnection tears down the streams. The application object's sessionActive and
 * activeConnection decide which of several instances owns the session, and the others stop.
 * Commands buffered in settings while offline are replayed through send once a session starts, and
 * UI changes are posted to the main activity's handler.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONArray;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * This object is never started as a thread itself. The constructor starts a separate Thread
 * wrapping it, so run() executes on the thread held in the thread field, whose name goes into the
 * login line and the logs.
 */
public class SocketConnectionThread extends Thread {
    public SidemenuSampleActivity activity;
    public OsmandApplication app;
    public BufferedReader bufferedReader = null;
    /**
     * Set once the streams are open. Together with closing, it decides whether run() must open a
     * new socket.
     */
    public boolean connected = false;
    /**
     * Makes closeConnection run only once per connection; setClosing(false) re-arms it after a
     * successful connect.
     */
    public boolean closing = false;
    /**
     * Limits clearing of the status label to the first successful connection of this object.
     */
    public boolean firstRun = true;
    /**
     * Expected as host:port. An empty value or "1" means no server is chosen, and a value that
     * does not split into exactly two parts stops the thread.
     */
    public String hostPort;
    /**
     * Stream chain built for each connection in run(): inputStream is wrapped by inputReader,
     * which is wrapped by bufferedReader, and closeConnection closes every layer.
     */
    public InputStream inputStream = null;
    public InputStreamReader inputReader = null;
    public int failureCount = 0;
    public boolean paused = false;
    /**
     * A new reader is created for each connection in run(); handleReconnect clears its running
     * flag to stop it.
     */
    public MessageProcessor pingTask;
    /**
     * Set true on each connection and whenever closing starts.
     */
    public boolean ready = true;
    /**
     * Delay before the first attempt, in units of 6 seconds.
     */
    public int retryInterval = 0;
    public SocketConnectionThread self;
    public Socket socket = null;
    /**
     * Volatile because shutdown and handleReconnect can set it from other threads; the run loop
     * checks it before every attempt.
     */
    public volatile boolean stopped = false;
    /**
     * Filled from app.getImei() just before each login line is sent.
     */
    public String token = null;
    public Thread thread;
    public boolean running = true;
    public PrintStream writer = null;
    public int reconnectAttempts = 0;
    // the device report goes out once, on the first confirmed connection of this session
    public boolean firstConnect = true;
    // set on each confirmed connection; the GPS listener clears it after the first position
    public boolean justConnected = false;

    // Brings the login phone number into international form, sends it and stores it
    public void formatPhoneNumber() {
        // The branches are tried in order and only the first match applies. A login already
        // starting with "+" matches none, so repeat calls leave it unchanged. Examples:
        // 89001234567, 79001234567 and 9001234567 all become +79001234567.
        if (this.app.login.startsWith("8")) {
            OsmandApplication application = this.app;
            application.login = "+7" + this.app.login.replaceFirst("8", "");
        } else if (this.app.login.startsWith("38") || this.app.login.startsWith("7")) {
            OsmandApplication application = this.app;
            application.login = "+" + this.app.login;
        } else if (this.app.login.startsWith("0")) {
            // A leading 0 is resolved through the stored country code. With +38, 0501234567
            // becomes +380501234567; with +996, 0555123456 becomes +996555123456; any other code
            // leaves the login as it is.
            String countryCode = this.app.getSetting("kod_strani");
            if (countryCode.equals("+38")) {
                OsmandApplication application = this.app;
                application.login = countryCode + this.app.login;
            } else if (countryCode.equals("+996")) {
                OsmandApplication application = this.app;
                application.login = application.login.replaceFirst("0", "+996");
            }
        } else if (this.app.login.startsWith("9")) {
            OsmandApplication application = this.app;
            application.login = "+7" + this.app.login;
        }
        // Login, token, worker thread name and suffix go out as one colon-separated line. writer
        // must already be set, since send drops the line while it is null.
        send(this.app.login + ":" + this.token + ":" + this.thread.getName() + ":" + this.app.loginSuffix);
        OsmandApplication application = this.app;
        String str = application.login;
        try {
            Context applicationContext = application.getApplicationContext();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putString(this.app.getString(R.string.pr_login), str);
            // commit writes synchronously on the worker thread, and it stores the normalized
            // login.
            edit.commit();
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    public void closeConnection() {
        try {
            // Each stream is closed in its own try, so one failure does not leave the others open.
            // The closing flag turns repeat calls into no-ops until a new connection clears it.
            if (!this.closing) {
                this.closing = true;
                try {
                    if (this.inputReader != null) {
                        this.inputReader.close();
                    }
                } catch (Exception e) {
                    this.app.logError(e);
                }
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                    }
                } catch (Exception e2) {
                    this.app.logError(e2);
                }
                try {
                    if (this.bufferedReader != null) {
                        this.bufferedReader.close();
                    }
                } catch (Exception e3) {
                    this.app.logError(e3);
                }
                try {
                    if (this.writer != null) {
                        this.writer.close();
                    }
                } catch (Exception e4) {
                    this.app.logError(e4);
                }
                // closeSocket also nulls the field, so the next loop pass builds a fresh Socket.
                closeSocket();
                this.app.online = false;
                // When the app asks to stop on disconnect, setting stopped ends the run loop after
                // this attempt, and the app is told that the socket closed.
                if (this.app.stopOnDisconnect) {
                    this.app.disconnectHandled = true;
                    this.stopped = true;
                    this.app.onSocketClosed();
                    this.app.applyStopState();
                }
            }
        } catch (Exception e5) {
            this.app.logError(e5);
        }
    }

    public void handleReconnect() {
        OsmandApplication osmandApplication = this.app;
        // The first connection to find no active session claims it. It becomes the app's active
        // connection, resets pendingJson and sends the two startup commands through the cipher.
        if (!osmandApplication.sessionActive) {
            osmandApplication.sessionActive = true;
            osmandApplication.activeConnection = this;
            osmandApplication.pendingJson = new JSONArray();
            try {
                this.app.saveSetting("reconnect", "true");
                send(this.app.getCipher().encode("04:online"));
                send(this.app.getCipher().encode("get_token_ws"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            new CostParser(this.app, this.self);
            SidemenuSampleActivity sidemenuSampleActivity = this.app.mainActivity;
            if (sidemenuSampleActivity != null) {
                // ReconnectNotice is created through the activity's handler, so it is built on the
                // main thread.
                sidemenuSampleActivity.handler.post(new Runnable() {

                    @Override // java.lang.Runnable
                    public void run() {
                        try {
                            new ReconnectNotice(SocketConnectionThread.this.app.mainActivity);
                        } catch (Exception e) {
                            SocketConnectionThread.this.app.logError(e);
                        }
                    }
                });
                return;
            }
            return;
        }
        // Another connection already holds the session, so this one stops
        this.stopped = true;
        // pingTask must already be set, as run() does before readLoop, or this line throws
        // NullPointerException.
        this.pingTask.running = false;
        closeSocket();
    }

    @Override
    public void run() {
        try {
            // With no server chosen, only an error dialog and a short toast are shown on the main
            // thread. No connection is attempted, and run() falls through to its end.
            if (this.hostPort.equals("") || this.hostPort.equals("1")) {
                SidemenuSampleActivity sidemenuSampleActivity = this.app.mainActivity;
                if (sidemenuSampleActivity != null) {
                    sidemenuSampleActivity.handler.post(new Runnable() {

                        @Override // java.lang.Runnable
                        public void run() {
                            try {
                                String title = SocketConnectionThread.this.app.getStr(R.string.error);
                                String message = SocketConnectionThread.this.app.getStr(R.string.select_a_company_in_the_settings);
                                SocketConnectionThread.this.app.showMessage(title, message, SocketConnectionThread.this.app.mainActivity);
                                Toast.makeText(SocketConnectionThread.this.app, message, 0).show();
                            } catch (Exception e) {
                                SocketConnectionThread.this.app.logError(e);
                            }
                        }
                    });
                }
            } else {
                if (this.retryInterval > 0) {
                    // Initial back-off: a retryInterval of 2 waits 12000 ms before the first
                    // attempt.
                    sleepMillis(this.retryInterval * 6000);
                }
                // A pass reconnects only when the previous connection is closing or never came up.
                // connectionEnabled and stopped are read again on every pass.
                while (this.app.connectionEnabled && !this.stopped) {
                    String[] split = this.hostPort.split(":");
                    this.app.getCipher();
                    if ((this.app != null && this.closing) || !this.connected) {
                        this.app.connectionState = 0;
                        try {
                            // Any socket left from an earlier attempt is closed and dropped, so
                            // each attempt starts from a new, unconnected Socket.
                            if (isSocketOpen()) {
                                this.socket.close();
                                this.socket = null;
                            }
                            if (this.socket == null) {
                                this.socket = new Socket();
                                if (split.length == 2) {
                                    // Connects with a 5000 ms timeout only while no other
                                    // connection holds the session and no credentials error is
                                    // flagged; a credentials error stops this thread.
                                    if (!this.app.sessionActive) {
                                        updateStatusUI();
                                        if (!this.app.credentialsError) {
                                            this.socket.connect(new InetSocketAddress(split[0], Integer.parseInt(split[1])), 5000);
                                        } else {
                                            this.stopped = true;
                                        }
                                    }
                                    // Checked again after connecting, because another instance may
                                    // have claimed the session in the meantime. This one then
                                    // stops and drops its socket.
                                    if (this.app.sessionActive) {
                                        this.stopped = true;
                                        closeSocket();
                                    }
                                } else {
                                    this.stopped = true;
                                    String.valueOf(this.retryInterval);
                                }
                            }
                            if (!this.stopped) {
                                // A linger of 1 s makes close wait up to a second to flush unsent
                                // data, and TCP_NODELAY sends each short line without Nagle
                                // buffering.
                                this.socket.setSoLinger(true, 1);
                                this.socket.setTcpNoDelay(true);
                                this.inputStream = new DataInputStream(this.socket.getInputStream());
                                // No charset is given, so the reader uses the platform default.
                                this.inputReader = new InputStreamReader(this.inputStream);
                                this.bufferedReader = new BufferedReader(this.inputReader);
                                this.writer = new PrintStream(this.socket.getOutputStream());
                                // The token must be set before formatPhoneNumber, which puts it
                                // into the login line.
                                this.token = this.app.getImei();
                                formatPhoneNumber();
                                this.connected = true;
                                // Clearing closing re-arms closeConnection for this connection.
                                setClosing(false);
                                this.thread.getName();
                            }
                        } catch (UnknownHostException e) {
                            onConnectFailure();
                            Log.e("connect er1", "UnknownHostException..." + e.getMessage() + " " + this.thread.getName());
                            this.connected = false;
                            sleepMillis(3000);
                        } catch (IOException e2) {
                            Log.e("connect er2", "IOException..." + e2.getMessage() + " " + this.thread.getName());
                            onConnectFailure();
                            this.connected = false;
                            sleepMillis(3000);
                        } catch (Exception e3) {
                            Log.e("connect er3", "Exception..." + e3.getMessage() + " " + this.thread.getName());
                            onConnectFailure();
                            this.connected = false;
                            sleepMillis(3000);
                        }
                        if (this.connected) {
                            if (this.firstRun) {
                                if (this.app.mainActivity != null) {
                                    this.app.mainActivity.handler.post(new Runnable() {

                                        @Override // java.lang.Runnable
                                        public void run() {
                                            try {
                                                SocketConnectionThread.this.app.mainActivity.statusLabel.setText("");
                                            } catch (Exception e) {
                                                SocketConnectionThread.this.app.logError(e);
                                            }
                                        }
                                    });
                                }
                                this.firstRun = false;
                            }
                            this.ready = true;
                            // A new MessageProcessor is made for each connection. Its readLoop
                            // runs on this worker thread, and the connection is torn down once it
                            // returns.
                            this.pingTask = new MessageProcessor(this);
                            this.thread.getName();
                            this.pingTask.readLoop();
                            this.thread.getName();
                            closeConnection();
                        } else {
                            if (split.length == 2) {
                                this.thread.getName();
                            }
                            closeConnection();
                        }
                        // Pause of 3 s between attempts.
                        sleepMillis(3000);
                    } else {
                        String.valueOf(this.retryInterval);
                    }
                }
            }
            if (this.app.connectionState == 1 && this.thread != null) {
                this.stopped = true;
                String.valueOf(this.retryInterval);
            }
            String.valueOf(this.retryInterval);
        } catch (Exception e4) {
            // Any unexpected exception is logged and ends run(), and with it the worker thread, so
            // no further reconnects follow.
            this.app.logError(e4);
        }
    }

    public SocketConnectionThread(OsmandApplication app, String hostPort, int retryInterval) {
        // All fields are assigned before start(), so the worker sees them. The worker begins at
        // once, so the connection attempt is under way as soon as the object exists.
        this.activity = app.mainActivity;
        this.app = app;
        this.hostPort = hostPort;
        this.retryInterval = retryInterval;
        this.thread = new Thread(this);
        this.self = this;
        this.thread.start();
    }

    // After more than five failures a reconnect is started in the background
    public void onConnectFailure() {
        // The count is checked before it is incremented. Failures 1–6 only count. The 7th resets
        // the count to 0 and, with no active session, starts a reconnect, then leaves the count at
        // 1, so later triggers come on every 6th failure.
        if (this.failureCount > 5) {
            try {
                this.failureCount = 0;
                if (!this.app.sessionActive) {
                    startReconnectThread();
                }
            } catch (Exception e) {
                this.app.logError(e);
            }
        }
        this.failureCount++;
    }

    public void sleepMillis(int millis) {
        try {
            // An interrupt is logged and swallowed, so the loop keeps going. Thread.sleep clears
            // the interrupt flag when it throws.
            Thread.sleep((long) millis);
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    public synchronized void send(String message) {
        // Synchronized so that lines from different threads are written whole and in order. While
        // writer is null, the message is dropped without notice.
        if (this.writer != null) {
            try {
                System.currentTimeMillis();
                // PrintStream does not throw on I/O errors, so a broken socket is not reported
                // here. writer is not cleared on close, so sends until the next connection are
                // lost silently.
                this.writer.println(message);
                System.currentTimeMillis();
                this.thread.getName();
            } catch (Exception e) {
                this.app.logError(e);
            }
        }
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
        // Entering the closing state also sets ready back to true; clearing it leaves ready
        // unchanged.
        if (closing) {
            this.ready = true;
        }
    }

    public void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
        // Nulled even when close fails, so isSocketOpen reports false afterwards.
        this.socket = null;
    }

    public boolean isClosing() {
        return this.closing;
    }

    public void startReconnectThread() {
        // CostParser is built on its own thread, so onConnectFailure returns to the run loop at
        // once.
        new Thread(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                new CostParser(SocketConnectionThread.this.app, SocketConnectionThread.this.self);
            }
        }).start();
    }

    public boolean isSocketOpen() {
        // Only checks that a Socket object exists, not that it is connected.
        return this.socket != null;
    }

    public void processCommandBuffer() {
        try {
            String buffer = this.app.getSetting("command_buffer");
            // The buffer is replayed but kept; clearPoint empties it. "a&b" gives two sends, and
            // split drops trailing empty parts, so "a&" gives one.
            if (buffer.length() > 0) {
                String[] split = buffer.split("&");
                OsmandApplication osmandApplication = this.app;
                osmandApplication.log("command_buffer=" + buffer + "arrCommand" + split[0]);
                sendBuffered(split);
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    public void processCommandBuffer2() {
        try {
            String buffer = this.app.getSetting("command_buffer2");
            if (buffer.length() > 0) {
                this.app.log("command_buffer2=" + buffer);
                // sent as the first buffer's commands are, then emptied
                sendBuffered(buffer.split("&"));
                // Runs only if every command was sent without an exception. Otherwise the buffer
                // stays for the next session.
                this.app.saveSetting("command_buffer2", "");
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /** Each buffered command goes out encrypted, as it was kept while offline. */
    private void sendBuffered(String[] commands) throws Exception {
        // Commands go out in stored order. An exception on one skips the rest and reaches the
        // caller's handler.
        for (int i = 0; i < commands.length; i++) {
            String command = this.self.app.prepareCommand(commands[i]);
            send(this.app.getCipher().encode("crypt:" + command));
        }
    }

    public void updateStatusUI() {
        try {
            // online is cleared at once on the calling thread. The status texts are set later on
            // the main thread, from the flags as they are at that moment.
            this.app.online = false;
            if (this.app.mainActivity != null) {
                this.app.mainActivity.handler.post(new Runnable() {

                    @Override // java.lang.Runnable
                    public void run() {
                        String status;
                        try {
                            // A credentials error wins over the other cases. Otherwise a disabled
                            // connection shows an empty status and an enabled one shows the
                            // connecting text.
                            if (!SocketConnectionThread.this.app.credentialsError) {
                                if (!SocketConnectionThread.this.app.connectionEnabled) {
                                    status = "";
                                } else {
                                    status = SocketConnectionThread.this.app.getStr(R.string.connection) + "...";
                                }
                            } else {
                                status = SocketConnectionThread.this.app.getStr(R.string.credentials);
                            }
                            // The red indicator is set in all three cases.
                            SocketConnectionThread.this.app.setStatus(status, R.drawable.circlered2);
                            if (SocketConnectionThread.this.app.mainActivity != null) {
                                if (!SocketConnectionThread.this.app.credentialsError) {
                                    if (!SocketConnectionThread.this.app.connectionEnabled) {
                                        if (!SocketConnectionThread.this.connected) {
                                            SocketConnectionThread.this.app.mainActivity.updatePingStatus("no ping");
                                        }
                                        SocketConnectionThread.this.app.mainActivity.setStatusText("", "");
                                        SocketConnectionThread.this.app.refreshStatus();
                                        return;
                                    }
                                    String connectionText = SocketConnectionThread.this.app.getStr(R.string.connection);
                                    if (!SocketConnectionThread.this.connected) {
                                        SocketConnectionThread.this.app.mainActivity.updatePingStatus("no ping");
                                    }
                                    SocketConnectionThread.this.app.mainActivity.setStatusText(connectionText + "...", "");
                                    SocketConnectionThread.this.app.mainActivity.showConnecting();
                                    return;
                                }
                                String credentialsText = SocketConnectionThread.this.app.getStr(R.string.credentials);
                                SocketConnectionThread.this.app.mainActivity.setStatusText(credentialsText, "");
                                SocketConnectionThread.this.app.refreshStatus();
                            }
                        } catch (Exception e) {
                            SocketConnectionThread.this.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /** The server refused this login for good: the session stops and does not connect again. */
    public void shutdown() {
        // stopped is volatile, so the run loop sees it at its next check. The socket is not closed
        // here, so a running readLoop carries on until it returns.
        this.stopped = true;
        this.running = false;
    }

    /** The login was confirmed: counters start over and buffered commands go out again. */
    public void onSessionStarted() {
        // command_buffer is replayed first, then command_buffer2; only the second is emptied
        // afterwards.
        this.app.activeConnection = this;
        this.justConnected = true;
        this.reconnectAttempts = 0;
        this.failureCount = 0;
        processCommandBuffer();
        processCommandBuffer2();
    }

    /** The server took the taximeter point: the flag and the buffered point command are cleared. */
    public void clearPoint() {
        this.app.saveSetting("taxometr_tochka", "false");
        // Emptying command_buffer keeps onSessionStarted from replaying the point command on later
        // sessions.
        this.app.saveSetting("command_buffer", "");
    }

    /** The server gave the car id: the main screen shows it. */
    public void updateBortId() {
        if (this.app.mainActivity != null) {
            // Posted to the handler so that refreshState runs on the main thread.
            this.app.mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    SocketConnectionThread.this.app.mainActivity.refreshState();
                }
            });
        }
    }
}
