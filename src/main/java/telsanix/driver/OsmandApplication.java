package telsanix.driver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;

import android.app.Dialog;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.CommandThread;
import unnamed.CountdownThread;
import unnamed.MessageCipher;
import unnamed.NameValuePair;
import unnamed.OrderDatabase;
import unnamed.PredzDao;
import unnamed.ZoneDatabase;
import unnamed.PingTimer;
import unnamed.ServerUpdater;
import unnamed.SettingsFragment;
import unnamed.SocketConnectionThread;

import telsanix.activity.ChatActivity;
import telsanix.activity.PriceActivity;
import telsanix.activity.RequestPermissionsNotificationActivity;
import telsanix.activity.SettingsActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.TaxometrActivity;
import telsanix.activity.Worksheet;
import telsanix.isq.R;

/**
 * The application object: the settings store, the chosen firm and its servers, the driver's
 * identity and credentials, HTTP helpers and the references to the live screens that the other
 * classes share.
 */
public class OsmandApplication extends Application {
    public static final String TAG = "OsmandApplication";
    /** Central web host until a setting "server_host" names another one. */
    public static final String DEFAULT_SERVER_HOST = "api.example";

    public Handler handler;

    // firm and servers
    public String firmId = "";
    public String firmName = "";
    public String serverJar = "";
    public String webServer = "";
    public String voiceServer = "";
    public String dispatcherPhone = "";
    public String dbName = "";
    public String vpnIp = "";
    public String serverIp = "";
    public String remoteAddr = "";
    public int port;
    public int dbPort;
    public String defaultFirmNumber = "";

    // driver identity
    public String phone = "";
    public String login = "";
    public String password;
    public String boardId = "";
    public String callSign = "";
    public String fcmToken = "";
    public String loginSuffix = "";
    public String sessionKey = "";

    // live screens
    public Activity rootActivity;
    public RequestPermissionsNotificationActivity requestPermissionsActivity;

    public HashMap<String, String> languageCodes = new HashMap<>();

    // ---- state the screens share: connection ----
    public ArrayList<SocketConnectionThread> sessions = new ArrayList<>();
    public SocketConnectionThread activeConnection;
    public CommandThread commandThread;
    public PingTimer pingTimer = new PingTimer(this);
    // ---- firms of the old firm list ----
    public String[] firmNames = new String[0];
    public String[] firmNumbers = new String[0];
    public String[] companyNames = new String[0];
    public String[] firmHosts = new String[0];
    public String[] firmPorts = new String[0];
    public String[] firmUrls = new String[0];
    public String[] firmKeys = new String[0];
    public String[] firmCodes = new String[0];
    public String[] callBasePhones = new String[0];
    public String firmHost = "";
    public int firmPort;
    public String firmUrl = "";
    public String firmKey = "";
    public String firmCode = "";
    public String firmExtra = "";
    public int firmVersion;
    public String accountId = "";
    public String connectionMode = "";
    public String firmPhone = "";
    public String defaultService = "";
    public String serverPath = "";
    public ServerUpdater serverUpdater;
    // ---- driver and car ----
    public String driverName = "";
    public String driverPhone = "";
    public String carNumber = "";
    public String carModel = "";
    public String carColor = "";
    public String osInfo = "Android " + Build.VERSION.RELEASE;
    public HashMap<String, String> driverSettings;
    public boolean debugMode;
    public JSONObject jsonStore = new JSONObject();
    // ---- registration photos ----
    public String phone_predka = "";
    public HashMap<String, String> imageBase64Map = new HashMap<>();
    public ArrayList<android.widget.Button> list_checkBox_photo = new ArrayList<>();
    public ArrayList<Boolean> list_checkBox_photo_bool = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_imageUriPath = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_imagefile = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_name = new ArrayList<>();
    public ArrayList<Boolean> list_checkBox_photo_status_bool = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_status_str = new ArrayList<>();
    public ArrayList<JSONObject> list_checkBox_photo_str_json = new ArrayList<>();
    // ---- live screens ----
    public SidemenuSampleActivity mainActivity;
    public Activity currentActivity;
    public AlertDialog activeDialog;
    public Dialog progressDialog;
    public Context context;
    public ChatActivity chatActivity;
    public PriceActivity priceActivity;
    public SettingsActivity settingsActivity;
    public SettingsFragment settingsFragment;
    public SquareActivity squareActivity;
    public Worksheet worksheet;
    public TaxometrActivity taxometrActivity;
    public Activity ordersSquareActivity;
    public Menu menu;
    // ---- squares (districts) and orders ----
    public ArrayList<String> squareNames = new ArrayList<>();
    public ArrayList<Integer> squareCounts = new ArrayList<>();
    public ArrayList<Integer> squareTotals = new ArrayList<>();
    public ArrayList<String> squareInfo = new ArrayList<>();
    public ArrayList<Boolean> squareMuted = new ArrayList<>();
    public ArrayList<HashMap<String, Long>> squareEntries = new ArrayList<>();
    public ArrayList<HashMap<String, Long>> squareTimetags = new ArrayList<>();
    public String[][] squareOrders = new String[0][];
    public String[][] orderEntries;
    public HashMap<String, JSONObject> mapOrders = new HashMap<>();
    public HashMap<String, JSONObject> deliveryOrders = new HashMap<>();
    /** The id of the order being worked, as the server names it (setting id_order_tek); "" while free. */
    public String activeOrder = "";
    public double orderLatitude;
    public double orderLongitude;
    public double orderLat;
    public double orderLon;
    public String idBortOrderOwner = "";
    // ---- sound ----
    public HashMap<String, Integer> soundIds = new HashMap<>();
    public int soundVolume = 100;
    public int alarmVolume = 100;
    public Vibrator vibrator;
    // ---- car options ----
    public String[] optionIds;
    public String[] optionNames;
    public String[] optionPrices;
    public String[] optionStates;
    public boolean collectLogs;
    public int shortLog;
    public boolean connected;
    public boolean connectionActive;
    public boolean connectionConfirmed;
    public boolean connectionEnabled;
    public int connectionState;
    public boolean credentialsError;
    public boolean decryptFailed;
    public boolean disconnectHandled;
    public boolean loggedIn;
    public boolean loginFailed;
    public boolean needReconnect;
    public boolean offlineMode;
    public boolean online;
    public boolean onlineSent;
    public JSONArray pendingJson = new JSONArray();
    public boolean reconnecting;
    public int sendInterval;
    public int sendPackages;
    public boolean sendTrack;
    public boolean sessionActive;
    public boolean stopOnDisconnect;
    public String firma = "";
    public String numFirmSaved = "";
    public boolean showFirmNames;
    public String slugba = "";
    public boolean adminMode;
    public String city = "";
    public boolean debug;
    public String[] finalDialog;
    public Handler mainHandler;
    public String menuText = "";
    public boolean restoreDisabled;
    public boolean showToasts;
    public JSONArray announcements = new JSONArray();
    public int autoOpenSquare;
    public double balance = 0;
    public String balanceText = "";
    public double bonus = 0;
    public String buttonText = "";
    public JSONArray chatMessages = new JSONArray();
    public boolean chatSoundEnabled;
    public String chatState = "";
    public JSONArray clientChat = new JSONArray();
    public String clientPhone = "";
    public double clientPromoPercent = 0;
    public boolean countdownStopped;
    public String countdownText = "";
    public boolean dialogPending;
    public String driverStatusText = "";
    public String driverText = "";
    public JSONArray goToPoints = new JSONArray();
    public String highlightedSquare = "";
    public int hotOrderCount;
    public int hotOrdersDisabled;
    public double kRegOrderPrice = 0;
    public String lockMessage = "";
    public JSONObject memListOrders = new JSONObject();
    public boolean orderByText;
    public boolean orderByVoice;
    public boolean orderDialogActive;
    public boolean orderDialogOpen;
    public boolean orderDialogVisible;
    public double orderPointX;
    public double orderPointY;
    public boolean ordersHidden;
    public JSONArray personalMessages = announcements;
    public double predzakaz = 0;
    public String preOrderColor = "";
    public String preOrderCount = "";
    public double priceShiftPredz = 0;
    public String queueText = "";
    public boolean ratingDialogShown;
    public String screenButtons = "";
    public String screenText = "";
    public String selectedSquare = "";
    public int showHiddenOrders;
    public boolean showOrderText;
    public String squareName = "";
    public String statusText = "";
    public boolean textOrderEnabled;
    public boolean viewOrderTimerStarted;
    public String zonesText = "";
    public int audioStream;
    public String defaultSoundName = "";
    public String fallbackSoundName = "";
    public boolean soundMuted;
    public String soundName = "";
    public boolean soundWithVoice;
    public boolean vibration;
    public boolean vibratorEnabled;
    public boolean voiceMode;
    public boolean allowMockLocation;
    public int distanceMode;
    public double distanceSumm = 0;
    public double lastStepDistance = 0;
    public String[] mapNames;
    public String[] mapTypeTitles;
    public int maxCoordsAgeSec;
    public double minSendDistance = 0;
    public double minspeed;
    public int navigatorType;
    public boolean notifSatelliteEnabled;
    public double pickupDistanceForAddress = 0;
    public double pointDistance = 0;
    public double priceZones = 0;
    public double priceZonesExtraAddress = 0;
    public int refreshIdleLocation;
    public JSONObject routesTable = new JSONObject();
    public boolean routeTarif;
    public double speed = 0;
    public JSONObject tableRoutes = new JSONObject();
    public int takeTimeIfNoGps;
    public double targetLat;
    public double targetLon = 0;
    public long timeSinceLastPoint;
    public boolean trackingEnabled;
    public boolean zakazOnMap;
    public JSONArray zonePatch = new JSONArray();
    public double zonesExtra = 0;
    public double zonesStartTarif = 0;
    public long accelerationTime;
    public int alwaysAddSmsFee;
    public int apiLevel;
    public boolean autoStartShift;
    public double bespl = 0;
    public boolean calcPriceTochka;
    public int cityMode;
    public double curPrice = 0;
    public String currency = "";
    public double distPodacha = 0;
    public double distPodachaForAddress = 0;
    public boolean extraAddressPressed;
    public double extraPrice = 0;
    public int filterShortMoves;
    public double fixPrice = 0;
    public double fixPrice2;
    public double fixTarifForKm = 0;
    public double fixTarifSum = 0;
    public int forceSendInterval;
    public double freeIdleSeconds = 0;
    public int hideTaxometerTab;
    public int intervalProbki;
    public String jsonKmTable = "";
    public double lastDist = 0;
    public int limitSummProbki;
    public double minMoveDist = 0;
    public long minMoveTime;
    public double mMinimalkaForDriver = 0;
    public double neustoika = 0;
    public Date pickupDate;
    public double plus = 0;
    public double podacha = 0;
    public double poinBX;
    public double poinBY;
    public double priceExtraSum = 0;
    public double priceForGibrid = 0;
    public double priceGibridForDriver = 0;
    public double priceKmForDriver = 0;
    public double priceMultiplier = 0;
    public double priceNakrutka = 0;
    public double pricePN = 0;
    public double priceProstoi = 0;
    public double priceS = 0;
    public double priceT = 0;
    public double priceZaPodachu = 0;
    public double promoLimit = 0;
    public int prostoiFreeSec;
    public double prostoiMaxDist = 0;
    public double radiusOtTochkiB;
    public double razmerSkidki = 0;
    public int requireAutoTime;
    public int roundPriceNumberTarif;
    public double rubChasAfterLimit;
    public int sdkVersion;
    public double skidka = 0;
    public int skidka2;
    public double startSkidki = 0;
    public int subtractFreeIdle;
    public double sumDP = 0;
    public double tarifForHour = 0;
    public double tarifForKm = 0;
    public String tariffPrefix = "";
    public double tarifMinim = 0;
    public double tarifMinWait = 0;
    public int taxometerStatus;
    public boolean taxometrPaused;
    public double tempTimeProbki;
    public long timeAfterMove;
    public long timeJam;
    public long timeMoving;
    public int timePassed;
    public int timeProstoi;
    public boolean timerRunning;
    public int timeShiftFree;
    public long timeStopped;
    public long timeSumm;
    public int timesumProstoi;
    public int timesumShift;
    public int uchitivatMinimalkuZaGorodom;
    public int useFeet;
    public int vgorode;
    public int waitInterval;
    public double zaSms = 0;
    public int blockPrograms;
    public boolean feedbackPending;
    public boolean loading;
    public int notificationId;
    public double optionFix = 0;
    public double optionProc = 0;
    public String screenMenu = "";

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        context = this;
        mainHandler = handler;
        audioStream = android.media.AudioManager.STREAM_MUSIC;
        soundManager = new unnamed.SoundManager(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        chatSoundEnabled = !getSetting(getString(R.string.pr_chat_sound)).equals("false");
        mapTypeTitles = yandexLayerTitles();
        languageCodes.put("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "ru-RU");
        languageCodes.put("English", "en-US");
        languageCodes.put("Ozbek", "uz-UZ");
        loginSuffix = getSetting("login_suffix");
        if (loginSuffix.equals("")) {
            loginSuffix = UUID.randomUUID().toString().substring(0, 8);
            saveSetting("login_suffix", loginSuffix);
        }
        sessionKey = loginSuffix;
        applyServiceSettings();
        setMapCachePath();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    // ---- settings store (the default shared preferences, strings) ----

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** The stored value as text, "" when missing. */
    public String getSetting(String key) {
        return readString(getPrefs(), key);
    }

    /** A stored value as text: a string as it is, a number or flag that a preference screen stored as its text. */
    private static String readString(SharedPreferences prefs, String key) {
        try {
            return prefs.getString(key, "");
        } catch (ClassCastException e) {
            return String.valueOf(prefs.getAll().get(key));
        }
    }

    public void saveSetting(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }

    public void removeSetting(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public int getIntSetting(String key) {
        return (int) parseDouble(getSetting(key));
    }

    public long getLongSetting(String key) {
        return parseLong(getSetting(key));
    }

    public double getDoubleSetting(String key) {
        return parseDouble(getSetting(key));
    }

    public boolean getBooleanSetting(String key) {
        return isTrue(getSetting(key));
    }

    public JSONObject getJsonPref(String key) {
        try {
            return new JSONObject(getSetting(key));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public void putJsonPref(String key, JSONObject value) {
        saveSetting(key, value.toString());
    }

    // ---- the sectioned store: one preferences file per section ----

    public String getTaxDataString(String key, String section) {
        return readString(getSharedPreferences(section, MODE_PRIVATE), key);
    }

    public int getTaxDataInt(String key, String section) {
        return (int) parseDouble(getTaxDataString(key, section));
    }

    public long getTaxDataLong(String key, String section) {
        return parseLong(getTaxDataString(key, section));
    }

    public double getTaxDataDouble(String key, String section) {
        return parseDouble(getTaxDataString(key, section));
    }

    public boolean getTaxDataBool(String key, String section) {
        return isTrue(getTaxDataString(key, section));
    }

    public void putTaxData(String key, Object value, String section) {
        getSharedPreferences(section, MODE_PRIVATE).edit().putString(key, String.valueOf(value)).commit();
    }

    public void removeTaxData(String key, String section) {
        getSharedPreferences(section, MODE_PRIVATE).edit().remove(key).commit();
    }

    /** True when the section holds the key with a true value. */
    public boolean isSetting(String key, String section) {
        return getTaxDataBool(key, section);
    }

    // ---- strings and locale ----

    /** A string resource in the language the driver chose. */
    public String getStr(int resId) {
        String language = getSetting("selected_lang2");
        if (localizedContext == null || !language.equals(localizedLanguage)) {
            localizedContext = wrapContext(this);
            localizedLanguage = language;
        }
        return localizedContext.getString(resId);
    }

    // the context getStr reads from, made again only when the chosen language changes
    private Context localizedContext;
    private String localizedLanguage;

    /** The language stored under key by its name (a key of languageCodes, "English"), or "" for the device's. */
    public String resolveLanguage(String key, Context context) {
        return languageCodes.containsKey(getSetting(key)) ? getSetting(key) : "";
    }

    /** The context with the chosen language applied, for attachBaseContext and strings. */
    public Context wrapContext(Context base) {
        String code = languageCodes.get(PreferenceManager.getDefaultSharedPreferences(base).getString("selected_lang2", ""));
        if (code == null) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(code));
        return base.createConfigurationContext(configuration);
    }

    public DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static Spanned formatHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    // ---- logging ----

    public void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /** In debug mode the line is also kept in the debug log (DebugActivity). */
    public void log(String text) {
        Log.i(TAG, text);
        if (debugMode) {
            addRecord(getDebugDatabase().db, "debug", TAG, text);
        }
    }

    /** The driver's messages and actions are kept in the history (HistoryActivity). */
    public void logAction(String label, String text) {
        Log.i(TAG, label + ": " + text);
        addRecord(getHistoryStore().database, "todo", label, text);
    }

    /** A row of the history or debug log: who or what, when, the text. */
    private void addRecord(android.database.sqlite.SQLiteDatabase db, String table, String who, String text) {
        try {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("messanger", who);
            row.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            row.put("description", text);
            db.insert(table, null, row);
        } catch (Exception e) {
            logError(e);
        }
    }

    public void logMissingKey(JSONObject json, String key) {
        Log.w(TAG, "no \"" + key + "\" in " + json);
    }

    // ---- JSON, text and numbers ----

    /** The field as text, "" when it is missing or null. */
    public String getJsonString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /** "1", "t" and "true" are true. */
    public static boolean isTrue(String text) {
        String value = text.trim();
        return value.equals("1") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true");
    }

    /** A whole number, or the whole part of a decimal one; 0 for text that is not a number. */
    public long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return (long) parseDouble(text);
        }
    }

    /** 0 for text that is not a number. */
    public double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    public String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    // ---- firm and servers ----

    /** The central web server, host[:port]: the setting "server_host", else the built-in host. */
    public String getServerHost() {
        String host = getSetting("server_host");
        return host.equals("") ? DEFAULT_SERVER_HOST : host;
    }

    public String getWebServerAddress() {
        return webServer;
    }

    /** Stores the chosen firm's servers so that a later start finds them. */
    public void configureService(String dbName, String firmId, String serverJar, String serverIp, String webServer, int port, String vpnIp, String firmName) {
        this.dbName = dbName;
        this.firmId = firmId;
        this.serverJar = serverJar;
        this.serverIp = serverIp;
        this.webServer = webServer;
        this.port = port;
        this.vpnIp = vpnIp;
        this.firmName = firmName;
        saveSetting("dbname", dbName);
        saveSetting("id_firm", firmId);
        saveSetting("serverjar", serverJar);
        saveSetting("server_ip", serverIp == null ? "" : serverIp);
        saveSetting("web_server", webServer);
        saveSetting("port", String.valueOf(port));
        saveSetting("ip_vpn", vpnIp);
        saveSetting("name_firm", firmName);
    }

    /** Reads the firm, servers and credentials, and the driver's "order on the map" switch, back from the settings. */
    public void applyServiceSettings() {
        dbName = getSetting("dbname");
        firmId = getSetting("id_firm");
        serverJar = getSetting("serverjar");
        serverIp = getSetting("server_ip");
        webServer = getSetting("web_server");
        port = getIntSetting("port");
        vpnIp = getSetting("ip_vpn");
        firmName = getSetting("name_firm");
        voiceServer = getSetting("voiceserver");
        dispatcherPhone = getSetting("phoneNumberCallBase");
        login = getSetting(getString(R.string.pr_login));
        phone = login;
        String stored = getSetting(getString(R.string.pr_password));
        password = stored.equals("") ? null : stored;
        boardId = getSetting("idbort");
        currency = getSetting("currency").equals("") ? getString(R.string.currency_default) : getSetting("currency");
        zakazOnMap = getBooleanSetting(getString(R.string.pr_zakaz_na_karte));
    }

    // ---- HTTP ----

    /** A bound client that is told when the driver changes the firm; none is bound in this build. */
    public static class ConnectionService {
        public interface Client {
            void changeFirm(String firmId);
        }

        public Client client;
    }

    public ConnectionService connectionService;

    /** The firm the driver picked from the list, kept in the settings for the next start. */
    public void applyFirmSettings(String firmCode, String firmId, String serverJar, String accountId, String webServer, int firmVersion, String firmExtra, String firmName) {
        this.firmCode = firmCode;
        this.accountId = accountId;
        this.firmVersion = firmVersion;
        this.firmExtra = firmExtra;
        saveSetting("firm_code", firmCode);
        saveSetting("account_id", accountId);
        configureService(dbName, firmId, serverJar, serverIp, webServer, port, vpnIp, firmName);
    }

    /** The same POST; the third argument is the attempt the caller counts. */
    public String postRequest(String url, List<NameValuePair> params, int attempt) {
        return postRequest(url, params);
    }

    /** A form POST; the answer's body, or "connectionerror" when the server can't be reached. */
    public String postRequest(String url, List<NameValuePair> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            return readBody(connection);
        } catch (Exception e) {
            logError(e);
            return "connectionerror";
        }
    }

    public String httpGet(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return readBody(connection);
        } catch (Exception e) {
            logError(e);
            return "connectionerror";
        }
    }

    private static String readBody(HttpURLConnection connection) throws Exception {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(line);
            }
        } finally {
            connection.disconnect();
        }
        return body.toString();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- identity and credentials ----

    /** No phone or password is stored yet. */
    public boolean needsLogin() {
        return getSetting(getString(R.string.pr_login)).equals("") || getSetting(getString(R.string.pr_password)).equals("");
    }

    public void saveCredentials(String phone, String password, boolean loggedIn) {
        saveSetting(getString(R.string.pr_login), phone);
        saveSetting(getString(R.string.pr_password), password);
        this.phone = phone;
        this.login = phone;
        this.password = password;
        saveSetting("logged_in", String.valueOf(loggedIn));
    }

    /** The password as the registration API takes it: lower-case hex MD5 of its UTF-8 bytes. */
    public String encodePassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            logError(e);
            return "";
        }
    }

    /** The socket cipher, keyed by the driver's password. */
    public MessageCipher getCipher() {
        return new MessageCipher(password);
    }

    /** The device id: ANDROID_ID, or an id made once and stored. */
    public String getImei() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.equals("")) {
            id = getSetting("device_id");
            if (id.equals("")) {
                id = UUID.randomUUID().toString();
                saveSetting("device_id", id);
            }
        }
        return id;
    }

    public String getFirebaseToken() {
        return fcmToken;
    }

    /** SHA-1 of the app's signing certificate, in hex. */
    public String getSignature() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            StringBuilder hex = new StringBuilder();
            if (info.signatures != null && info.signatures.length > 0) {
                for (byte b : MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray())) {
                    hex.append(String.format("%02X", b));
                }
            }
            return hex.toString();
        } catch (Exception e) {
            logError(e);
            return "";
        }
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getVersionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }


    // ---- the dispatch connection ----

    public boolean authorized;
    public int messageId;

    /** The socket is up and the server has confirmed the login. */
    public boolean isConnected() {
        return authorized && activeConnection != null && !activeConnection.stopped;
    }

    public boolean isOnline() {
        return isConnected() && online;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /** The server confirmed (or refused) the login; a confirmed one also satisfies the heartbeat. */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
        connectionConfirmed = authorized;
        connected = authorized;
        loggedIn = authorized;
        if (authorized) {
            credentialsError = false;
            decryptFailed = false;
        }
    }

    public void setConnectedState(boolean connected) {
        this.connected = connected;
        connectionState = connected ? 1 : 0;
        connectionActive = connected;
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (mainActivity != null) {
            final boolean state = online;
            mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.setOnlineState(state);
                }
            });
        }
    }

    /** Whether the app wants the dispatch connection at all. */
    public boolean shouldConnect() {
        return connectionEnabled;
    }

    /** A connection is being made: a session exists that has not been confirmed yet. */
    public boolean isConnecting(boolean confirmedToo) {
        for (SocketConnectionThread session : new ArrayList<>(sessions)) {
            if (!session.stopped && (confirmedToo || !authorized)) {
                return true;
            }
        }
        return false;
    }

    public void removeSession(SocketConnectionThread session) {
        sessions.remove(session);
        if (activeConnection == session) {
            activeConnection = null;
        }
    }

    /** The confirmed session becomes the active one. */
    public void onSessionActive() {
        sessionActive = true;
        reconnecting = false;
        saveSetting("reconnect", "");
        if (!sessions.isEmpty()) {
            activeConnection = sessions.get(0);
        }
    }

    /** The line dropped: the session thread connects again while the connection is wanted. */
    public void scheduleReconnect() {
        setAuthorized(false);
        sessionActive = false;
        online = false;
        reconnecting = !loginFailed;
    }

    public void onSocketClosed() {
        setConnectedState(false);
        setAuthorized(false);
        sessionActive = false;
    }

    /** The connection was stopped on purpose: no session is left. */
    public void applyStopState() {
        for (SocketConnectionThread session : new ArrayList<>(sessions)) {
            session.stopped = true;
        }
        sessions.clear();
        activeConnection = null;
        refreshStatus();
    }

    /** Drops the current connection and opens a new one to the stored dispatch address. */
    public void reconnect() {
        resetConnection();
        if (mainActivity != null) {
            mainActivity.startConnection(0);
        }
    }

    public void resetConnection() {
        for (SocketConnectionThread session : new ArrayList<>(sessions)) {
            session.stopped = true;
            session.closeConnection();
        }
        sessions.clear();
        activeConnection = null;
        scheduleReconnect();
    }

    public void refreshStatus() {
        final SidemenuSampleActivity main = mainActivity;   // the screen posted to, even if it closes before the post runs
        if (main != null) {
            main.handler.post(new Runnable() {
                @Override
                public void run() {
                    main.setOnlineState(isConnected() && online);
                }
            });
        }
    }

    /** The connection's state on the main screen: the icon before the status line and a message under it. */
    public void setStatus(final String text, final int iconRes) {
        final SidemenuSampleActivity main = mainActivity;   // as in refreshStatus
        if (main != null) {
            main.handler.post(new Runnable() {
                @Override
                public void run() {
                    main.messageText.setText(text);
                    main.statusLabel.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                }
            });
        }
    }

    /** Encrypts a command and writes it on the active session; false when there is none. */
    public boolean sendCommand(String command) {
        SocketConnectionThread session = activeConnection;
        if (session == null || password == null) {
            log("not sent: " + command);
            return false;
        }
        try {
            session.send(getCipher().encrypt(command));
            return true;
        } catch (Exception e) {
            logError(e);
            return false;
        }
    }

    /** A command that the countdown repeats carries its message id. */
    /** An order screen's action: a take ("get") goes as 05 with '&' turned into ';', any other as 02. */
    public boolean sendOrderAction(String action) {
        return sendCommand(action.contains("get") ? "05:" + action.replaceAll("&", ";") : "02:" + action);
    }

    public boolean sendCommand(String command, int id) {
        return sendCommand(command);
    }

    public synchronized int nextMessageId() {
        return ++messageId;
    }

    /** Sends the last buffered command again under a new id. */
    public void repeatMessage(int id) {
        String buffered = getSetting("command_buffer");
        if (!buffered.equals("")) {
            sendCommand(buffered, id);
        }
    }

    /** A buffered command as it is sent again: the "&" that joined its parts become ";". */
    public String prepareCommand(String command) {
        return command.replace("&", ";");
    }

    /** The "var:" payload, Base64 of UTF-8 text, or the text itself when it is not Base64. */
    public String decodeParams(String params) {
        try {
            return new String(android.util.Base64.decode(params, android.util.Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return params;
        }
    }

    /** After the login is confirmed: the location and taximeter service runs. */
    public void startServices() {
        Intent intent = new Intent(this, AdditionService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            logError(e);
        }
    }


    // ---- JSON, text and number helpers used by the lists ----

    public boolean getBoolean(JSONObject json, String key) {
        return isTrue(getJsonString(json, key));
    }

    public int getInt(JSONArray array, int index) {
        return (int) parseDouble(array.optString(index, "0"));
    }

    /** A number field as whole-number text ("12.0" gives "12"), "" when missing. */
    public String getJsonIntAsString(JSONObject json, String key) {
        String value = getJsonString(json, key);
        return value.equals("") ? "" : String.valueOf((long) parseDouble(value));
    }

    /** A price field rounded as prices are shown. */
    public String getJsonPriceString(JSONObject json, String key) {
        String value = getJsonString(json, key);
        return value.equals("") ? "" : String.valueOf(roundPrice(parseDouble(value)));
    }

    public int parseInt(String text) {
        return (int) parseDouble(text);
    }

    /** Each row of the array (itself an array) as a row of texts. */
    public String[][] parseOrders(JSONArray rows) {
        String[][] out = new String[rows.length()][];
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) {
                row = new JSONArray();
            }
            out[i] = new String[row.length()];
            for (int j = 0; j < row.length(); j++) {
                out[i][j] = row.optString(j, "");
            }
        }
        return out;
    }

    public double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    /** A price to the number of decimals the firm's setting "round_price_number" asks for. */
    public double roundPrice(double price) {
        return round(price, getIntSetting("round_price_number"));
    }

    /** Order text from the server: "&" separates its lines. */
    public String formatInfo(String text) {
        return text == null ? "" : text.replace("&", "\n");
    }

    /** A phone in international form: "8..." becomes "+7...", a bare number gets "+". */
    public String formatPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9+]", "");
        if (digits.startsWith("8") && digits.length() == 11) {
            return "+7" + digits.substring(1);
        }
        if (!digits.startsWith("+") && digits.length() > 0) {
            return "+" + digits;
        }
        return digits;
    }

    /** Orders by pickup time (column "time_podachi"), soonest first. */
    public ArrayList<HashMap<String, String>> sortOrders(ArrayList<HashMap<String, String>> orders) {
        java.util.Collections.sort(orders, new java.util.Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return String.valueOf(a.get("time_podachi")).compareTo(String.valueOf(b.get("time_podachi")));
            }
        });
        return orders;
    }

    // ---- settings kept beside the store ----

    public void saveDriverSetting(String key, String value) {
        if (driverSettings == null) {
            driverSettings = new HashMap<>();
        }
        driverSettings.put(key, value);
        saveSetting(key, value);
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    /** A new password: the socket cipher's key and the stored credential. */
    public void setPassword(String password) {
        this.password = password;
        saveSetting(getString(R.string.pr_password), password);
    }

    /** The server's "settings:" line: "key=value" pairs separated by ";". */
    public void loadSettings(String payload) {
        for (String pair : payload.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq).trim();
                final String value = pair.substring(eq + 1).trim();
                saveSetting(key, value);
                if (key.equals("id_order_tek")) {   // the server names the order being worked
                    activeOrder = value;
                }
                if (key.equals("client_coord") && worksheet != null) {   // the client's position moves the work screen's client marker
                    final Worksheet screen = worksheet;
                    screen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            screen.updateClientMarker(value);
                        }
                    });
                }
            }
        }
        applyServiceSettings();
    }

    /** The firm's settings are forgotten: all but its web server, from which they are loaded again, are cleared. */
    public void resetFirmData() {
        configureService("", "", "", "", webServer, 0, "", "");
        voiceServer = "";
        dispatcherPhone = "";
        saveSetting("voiceserver", "");
        saveSetting("phoneNumberCallBase", "");
    }

    public void setBoardId(String id) {
        boardId = id == null ? "" : id;
    }

    public String getBoardId() {
        return boardId;
    }

    // ---- servers ----

    /** Hosts to ask for a password: the firm's web server, or the central host until a firm is chosen. */
    public ArrayList<String> getServerList() {
        ArrayList<String> list = new ArrayList<>();
        list.add(webServer.equals("") ? getServerHost() : webServer);
        return list;
    }

    public String getSoundServer() {
        return voiceServer.equals("") ? getServerHost() : voiceServer;
    }

    public String getUpdateUrl() {
        return "http://" + getServerHost() + "/updclient/";
    }

    public String getBetaUrl() {
        return "http://" + getServerHost() + "/updclient/beta/";
    }

    public String getAppPackageName() {
        return getPackageName();
    }

    // ---- device ----

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ";android=" + Build.VERSION.RELEASE + ";sdk=" + Build.VERSION.SDK_INT;
    }

    /** Whether a su binary is on the device. */
    public boolean isRooted() {
        return !getRootPackage().equals("");
    }

    public String getRootPackage() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new java.io.File(path).exists()) {
                return path;
            }
        }
        return "";
    }

    /** Whether a VirtualApp host is installed beside the app. */
    public boolean hasVirtualApp() {
        try {
            getPackageManager().getPackageInfo("io.va.exposed", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getInstalledPackages() {
        StringBuilder list = new StringBuilder();
        for (android.content.pm.ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(info.packageName);
        }
        return list.toString();
    }

    // ---- databases ----

    public OrderDatabase phoneDatabase;
    public ZoneDatabase zoneDatabase;
    public PredzDao predzDao;

    public OrderDatabase getPhoneDatabase() {
        if (phoneDatabase == null) {
            phoneDatabase = new OrderDatabase(this).open();
        }
        return phoneDatabase;
    }

    public ZoneDatabase getZoneDatabase() {
        if (zoneDatabase == null) {
            zoneDatabase = new ZoneDatabase(this).open();
        }
        return zoneDatabase;
    }

    /** The driver's own pre-orders. */
    public PredzDao getPredzDao() {
        if (predzDao == null) {
            predzDao = new PredzDao(this).open();
        }
        return predzDao;
    }

    /** Stores a pre-order the server gave the driver; its colour marks the main screen's icon. */
    public String addPreOrder(String date, String id, String description, String colour, String firm, String time, String most, String delivery) {
        getPredzDao().insert(Long.parseLong(id.trim()), date, colour, description, firm, time, most, delivery);
        return colour;
    }

    // ---- squares (districts) ----

    public String getSquareMuted(String square) {
        return getSetting("square_muted_" + square);
    }

    public void setSquareMuted(String square, String muted) {
        saveSetting("square_muted_" + square, muted);
    }

    public void clearSquares() {
        squareNames.clear();
        squareCounts.clear();
        squareTotals.clear();
        squareInfo.clear();
        squareMuted.clear();
        squareEntries.clear();
        squareTimetags.clear();
    }

    // ---- screens ----

    public boolean appVisible;

    /** A one-button message on the given screen. */
    public void showMessage(final String title, final String message, final Activity activity) {
        final Activity target = activity != null ? activity : currentActivity != null ? currentActivity : mainActivity;
        if (target == null) {
            log(title + ": " + message);
            return;
        }
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(target).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
                } catch (Exception e) {
                    logError(e);
                }
            }
        });
    }

    public void showMessage(String title, String message) {
        showMessage(title, message, null);
    }

    public void showNotice(String title, String message) {
        android.widget.Toast.makeText(this, title + " " + message, android.widget.Toast.LENGTH_LONG).show();
    }

    public void showProgress(final String message, final Activity activity) {
        final Activity target = activity != null ? activity : mainActivity;
        if (target == null) {
            return;
        }
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                android.app.ProgressDialog dialog = new android.app.ProgressDialog(target);
                dialog.setMessage(message);
                dialog.setCancelable(true);
                dialog.show();
                progressDialog = dialog;
            }
        });
    }

    public void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                logError(e);
            }
            progressDialog = null;
        }
    }

    public void hideLoader() {
        hideProgress();
    }

    public void closeActiveDialog() {
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    public void dismissDialogs() {
        closeActiveDialog();
        hideProgress();
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    /** An error the server reported: a short vibration. */
    public void notifyError() {
        if (vibrator != null) {
            vibrator.vibrate(300);
        }
    }

    public boolean isAppHidden() {
        return !appVisible;
    }

    /** The current screen closes and the main screen shows. */
    public void goBack() {
        if (currentActivity != null && currentActivity != mainActivity) {
            currentActivity.finish();
        }
        returnToMain();
    }

    public void returnToMain() {
        openActivity(SidemenuSampleActivity.class);
    }

    public void exitApp() {
        connectionEnabled = false;
        applyStopState();
        if (mainActivity != null) {
            mainActivity.finish();
        }
    }

    /** The side-menu entries of the option menus: home returns to the main screen. */
    public boolean handleMenuItem(android.view.MenuItem item) {
        if (item.getItemId() == SidemenuSampleActivity.MENU_SOS) {
            String command = getSetting("sosCommand");
            sendCommand("05:" + (command.equals("") ? "sos" : command));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return false;
    }

    public void onPreferencesOpened() {
        appVisible = true;
    }

    public void onPreferencesClosed() {
        applyServiceSettings();
    }

    public void applySettings() {
        applyServiceSettings();
        if (mainActivity != null) {
            mainActivity.refreshState();
        }
    }

    /** The driver's profile and registration form opens. */
    public void openRegistration() {
        Intent intent = new Intent(this, telsanix.activity.driverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void clearSession() {
        resetConnection();
        saveCredentials("", "", false);
        password = null;
    }

    public void updateConnection(boolean connect) {
        connectionEnabled = connect;
        if (connect) {
            reconnect();
        } else {
            applyStopState();
        }
    }

    public void setOnlineMode(boolean online) {
        setOnline(online);
    }

    public void updateUi() {
        if (mainActivity != null) {
            mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.refreshState();
                }
            });
        }
    }

    /** A message pushed to the phone is kept for the chat screen. */
    public void saveMessage(String title, String body) {
        try {
            JSONArray row = new JSONArray();
            row.put(String.valueOf(System.currentTimeMillis()));
            row.put(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
            row.put(title);
            row.put(body);
            row.put("f");
            announcements.put(row);
        } catch (Exception e) {
            logError(e);
        }
    }


    // ---- server messages that the main and work screens show ----

    public CountdownThread countdown;
    public String districtName = "";
    /** Free waiting seconds of the taximeter status line ("opt:"). */
    public int freeWaitTime;
    public String dialogTitle = "";
    public String dialogText = "";

    /** Keeps the websocket token ("token_ws:") for the coordinate channel. */
    public static class CoordParser {
        public String token = "";

        public void setToken(String token) {
            this.token = token;
        }
    }

    public CoordParser coordParser = new CoordParser();

    /** The last dialog the server sent, for a screen that opens later. */
    public void setDialogText(String title, String text) {
        dialogTitle = title;
        dialogText = text;
    }

    /** The server's menu ("menu_na_ekrane:") is rebuilt into the main screen's options menu. */
    public void showMenu(String menuLine) {
        screenMenu = menuLine;
        if (mainActivity != null) {
            mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.invalidateOptionsMenu();
                }
            });
        }
    }

    /** The order has a further address: the work screen offers it. */
    public void showExtraAddress() {
        saveSetting("dop_adres", "true");
        if (worksheet != null) {
            worksheet.extraAddressEnabled = true;
            worksheet.postUpdateAddressPanel();
        }
    }

    /** The target points of the current order are gone. */
    public void clearGoToPoints() {
        goToPoints = new JSONArray();
        saveSetting("goToPoints", "[]");
        saveSetting("p", "");
    }

    /** The "going home" area from the server, for goHomeActivity. */
    public void setGoHomeInfo(String polygon) {
        saveSetting("go_home_pol", polygon);
    }

    // ---- navigation ----

    public void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // ==== work screen ====

    /** The server's order dialog on the work screen; the countdown shows it and a new dialog or the order's end closes it. */
    public Dialog currentDialog;
    /** The countdown of the order dialog on screen. */
    public unnamed.CountdownThread2 countdownThread;
    /** The work screen's status buttons are on screen. */
    public boolean buttonsShown;
    /** The swipe slider of the offer dialog still takes a swipe; cleared once its answer is sent. */
    public boolean sliderActive;
    /** The camera or speech input was started for a result that has not come back yet. */
    public boolean waitingForResult;
    /** What the status buttons of "button_na_ekrane:" offer: 0 none, 1 buttons, 2 on the way to the client ("tochka gdu"), 3 at the client ("klient v mashine na 1 tochke"), 4 on the trip ("tochka"). */
    public int driverStatus;
    /** The waiting and trip clocks of the work screen are shown. */
    public boolean timersEnabled = true;
    /** How often the car was reported at the pickup address of the current order. */
    public int arrivalCount;
    /** The point of the last order offer; an offer opened on the map screen starts without one. */
    public String lastOrderCoord = "";
    /** Extra "key=value;…" parameters of the current order that the taximeter report sends back. */
    public String orderParams = "";
    /** The requested photo: the camera's file, then the image and its thumbnail as Base64 for sendFoto2.php. */
    public Uri photoUri;
    public String photoScan = "";
    public String photoScanMini = "";
    public Notifier notifier = new Notifier();
    /** A server dialog (text, buttons, "ms:answer" time) that came while no work screen was open; the next work screen shows it once. */
    public String pendingEvent = "";
    public String pendingEventText = "";
    public String pendingEventData = "";

    /** The work screen's mark on the main screen: a star on the work tab while the driver has an order. */
    public class Notifier {
        /** "star" while status buttons of an order are shown, "gprs" when there are none. */
        public void setIcon(final String icon) {
            final SidemenuSampleActivity main = mainActivity;
            if (main != null) {
                main.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        main.updateGprsTab(icon.equals("star") ? "\u2605 " + getStr(R.string.tab_work) : "");
                    }
                });
            }
        }

        /** Dispatcher-button mode 1: the dispatcher is asked to call the driver back. */
        public void requestCall(String text) {
            if (sendCommand("05:ring_to_disp")) {
                showNotice(text, "");
            }
        }
    }

    /** Before a new server dialog is built: the one still open is closed, and the new one's slider takes a swipe. */
    public void prepareDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                logError(e);
            }
        }
        sliderActive = true;
    }

    /** An order offer's text is also shown in the message line of the main screen. */
    public void setLastMessage(final String text) {
        final SidemenuSampleActivity main = mainActivity;
        if (main != null) {
            main.handler.post(new Runnable() {
                @Override
                public void run() {
                    main.messageText.setText(formatInfo(text));
                }
            });
        }
    }

    /** A dialog text and its pickup distance: the part from the "Подача" marker on, or "" when there is none. */
    public String[] splitDistance(String text) {
        String marker = getStr(R.string.podacha);
        String[] parts = text.split(marker);
        if (parts.length == 2) {
            return new String[]{parts[0].trim(), marker + " " + parts[1].trim()};
        }
        return new String[]{text, ""};
    }

    /** The marker before a phone number in a server text: the driver's phone if the text has that one, else the client's. */
    public String findMarker(String text) {
        String driverPhone = getStr(R.string.command_phone_driver);
        return text.contains(driverPhone) ? driverPhone : getStr(R.string.phone_client);
    }

    /** The client is called through the server unless the firm gives the driver the client's phone. */
    public boolean isDialViaServer() {
        return !getBooleanSetting("otpravlyat_tel_klienta_driveru");
    }

    /** Several numbers to call: the driver picks one, which is dialled. */
    public void showPhoneChoice(String title, final String[] phones, final Activity activity) {
        new android.app.AlertDialog.Builder(activity).setTitle(title).setItems(phones, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (hasPermission(activity, android.Manifest.permission.CALL_PHONE)) {
                    activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[which].trim())));
                }
            }
        }).setNegativeButton(getStr(R.string.cancel), null).show();
    }

    /** The trip ended without a connection: the price screen shows the taximeter's sum with the dialog (text, buttons, time) the server would have sent. */
    public void showCommandDialog(String sum, String[] dialog) {
        finalDialog = dialog;
        Intent intent = new Intent(this, PriceActivity.class);
        intent.putExtra("sum", sum);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /** An order offer whose point is known (setting "p", "(lon,lat)") opens on the map offer screen with its buttons, time limit ("ms:answer"), sound count, price, pickup distance and button grid. */
    public void showOrderWithCoords(Worksheet worksheet, String text, String[] buttons, String time, int soundCount, String price, String distance, String grid) {
        String[] point = getSetting("p").replace("(", "").replace(")", "").split(",");
        Intent intent = new Intent(worksheet, usesYandexMap() ? telsanix.activity.ViewOrderActivity.class : telsanix.activity.ViewOrderActivityOSM.class);
        intent.putExtra("text", text);
        intent.putExtra("textbutton", buttons);
        intent.putExtra("time", time);
        intent.putExtra("countPlaySound", soundCount);
        intent.putExtra("cena", price);
        intent.putExtra("distance", distance);
        intent.putExtra("razmer", grid);
        intent.putExtra("gotoLon", point[0].trim());
        intent.putExtra("gotoLat", point[1].trim());
        worksheet.startActivity(intent);
    }

    /** A server dialog for the driver arrived: the phone vibrates when vibration is on. */
    public void onOrderReceived() {
        if (vibration && vibrator != null) {
            vibrator.vibrate(500);
        }
    }

    /** The driver is at the client: the charged waiting starts from zero. */
    public void resetWaiting() {
        timesumShift = 0;
    }

    /** The order ended or the work screen closes: its dialog and the dialog's countdown go. */
    public void releaseResources() {
        timerRunning = false;
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                logError(e);
            }
            currentDialog = null;
        }
    }

    /** A WhatsApp chat with the client's phone; newTask when started outside an activity. */
    public void openWhatsApp(String phone, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + formatPhone(phone).replace("+", "")));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            logError(e);
        }
    }

    /** The order's recording (setting "fname", its address) is played again. */
    public void playOrder() {
        try {
            String url = getSetting("fname");
            android.media.MediaPlayer player = new android.media.MediaPlayer();
            player.setDataSource(url.startsWith("http") ? url : "http://" + url);
            player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            logError(e);
        }
    }

    /** A photo request kept in setting "photoset" ({"id_foto", "text"}) shows the photo button again. */
    public void applyPhotoSettings(JSONObject photoset) {
        saveSetting("id_foto", getJsonString(photoset, "id_foto"));
        if (worksheet != null) {
            worksheet.showPhotoButton(getJsonString(photoset, "text"));
        }
    }

    /** Waiting (prostoi) is charged only when the tariff has a price per minute of waiting. */
    public boolean isDowntimeEnabled() {
        return tarifMinWait > 0;
    }

    /** An extra address (dop adres) was added here: the taximeter counts it, and the next one must be far enough from this point. */
    public void onExtraAddressAdded() {
        extraAddressPressed = true;
        putTaxData("najali_dop_adress", "true", "tax_data");
        try {
            android.location.Location here = ((android.location.LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            if (here != null) {
                saveSetting("dop_adres_lat", String.valueOf(here.getLatitude()));
                saveSetting("dop_adres_lon", String.valueOf(here.getLongitude()));
            }
        } catch (SecurityException e) {
            logError(e);
        }
    }

    /** A form POST whose fields are the query parameters of the builder (sendFoto2.php). */
    public String postRequest(String url, Uri.Builder form) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        Uri fields = form.build();
        for (String name : fields.getQueryParameterNames()) {
            params.add(new NameValuePair(name, fields.getQueryParameter(name)));
        }
        return postRequest(url, params);
    }

    // ==== taximeter and location ====

    /** The running location and taximeter service: the meter of the work screen and of the server protocol. */
    public AdditionService additionService;
    /** The driver's position pipe to the server; AdditionService feeds it every fix. */
    public unnamed.GpsLocationListener mylmGPS = new unnamed.GpsLocationListener(this);
    public android.location.LocationManager locationManager;
    /** Position sources of the screens: GPS, and the network provider for the background. */
    public unnamed.LocationTracker locationTracker = new unnamed.LocationTracker(this, "gps");
    public unnamed.LocationTracker backgroundTracker = new unnamed.LocationTracker(this, "network");
    /** Online tile sources of the map screens (setting "mapType"). */
    public unnamed.TileSourceHelper tileSourceProvider = new unnamed.TileSourceHelper(this);

    /** osmdroid keeps its settings and tile cache in the app's files folder. */
    public void setMapCachePath() {
        java.io.File base = new java.io.File(getFilesDir(), "osmdroid");
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(base);
        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new java.io.File(base, "tiles"));
    }
    public unnamed.TrekDatabase trekDb;
    public unnamed.TrekDatabase taxometerDb;
    public unnamed.TrackRecorder trackRecorder;
    /** An order is being worked (the meter cannot be started by hand then; order part, needed here). */
    public boolean orderInProgress;
    // tariff parts that AdditionService keeps here (times in ms)
    public int timeMin;
    public int timeUp;
    public int timeMinimalkaProbka;
    public int mfree;
    public double nakrutkaZaTochku;
    public double priceN;
    public double priceZonesKm;
    // zones and routes of the current trip
    public JSONArray priceZoneList = new JSONArray();
    /** The town border from "pricezonesmg:", points "(lat,lon)". */
    public String[] podachaPoints = new String[0];
    public String idStartZones = "";
    public String idCurZones = "";
    public String tmpIdCurZones = "";
    public double priceRoute;
    public double fixPriceRoute;
    public double fixPricePodacha;
    public double tmpPricePodacha;
    public double tmpPriceRoute;
    public boolean distDoAdresaTrue;
    public boolean showPriceHybrid;
    public int roundPriceNumber;
    public long timeNtcStart;
    public int timesecNtc;
    /** The client's promo discount on the current fare, which the firm pays back to the driver. */
    public double promoDiscount;

    {
        sdkVersion = Build.VERSION.SDK_INT;
        apiLevel = Build.VERSION.SDK_INT;
        mapNames = tileSourceProvider.mapTypes;
    }

    /** Metres between two points; the argument order is lat1, lat2, lon1, lon2. */
    public double distance(double lat1, double lat2, double lon1, double lon2) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /** The freshest fix: the position pipe's (under 5 minutes old), else the GPS provider's last one. */
    public android.location.Location getLastLocation() {
        android.location.Location location = mylmGPS.getLastLocation();
        try {
            if (location == null && locationManager != null) {
                location = locationManager.getLastKnownLocation("gps");
            }
        } catch (SecurityException e) {
            logError(e);
        }
        return location;
    }

    /** A fix arrived: the screens' tracker has its coordinates. */
    public void updatePosition(double lat, double lon) {
        locationTracker.lat = String.valueOf(lat);
        locationTracker.lon = String.valueOf(lon);
    }

    /** Centres an osmdroid map on a point at a zoom, turned by the bearing; animated when asked. */
    public void centerMap(double lat, double lon, boolean animate, double bearing, org.osmdroid.views.MapView map, double zoom) {
        org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(lat, lon);
        map.getController().setZoom(zoom);
        if (animate) {
            map.getController().animateTo(point);
        } else {
            map.getController().setCenter(point);
        }
        map.setMapOrientation((float) -bearing);
    }

    /** Reverse geocoding on the phone, the fallback when the web server gives no address; "" when none. */
    public String lookupAddressAt(double lat, double lon) {
        try {
            List<android.location.Address> found = new android.location.Geocoder(this, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                return found.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            logError(e);
        }
        return "";
    }

    public String lookupAddress(String lat, String lon) {
        return lookupAddressAt(parseDouble(lat), parseDouble(lon));
    }

    /** The query is "lon,lat". */
    public String lookupAddressByQuery(String query) {
        String[] parts = query.split(",");
        return parts.length < 2 ? "" : lookupAddressAt(parseDouble(parts[1]), parseDouble(parts[0]));
    }

    /** The body of a cell-tower geolocation request: the LTE and GSM cells the phone sees. */
    public JSONObject buildGeolocationRequest(OsmandApplication app) {
        JSONObject request = new JSONObject();
        try {
            JSONArray towers = new JSONArray();
            android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) app.getSystemService(TELEPHONY_SERVICE);
            for (android.telephony.CellInfo info : phone.getAllCellInfo()) {
                if (info instanceof android.telephony.CellInfoLte) {
                    android.telephony.CellIdentityLte id = ((android.telephony.CellInfoLte) info).getCellIdentity();
                    towers.put(new JSONObject().put("cellId", id.getCi()).put("locationAreaCode", id.getTac())
                            .put("mobileCountryCode", id.getMcc()).put("mobileNetworkCode", id.getMnc()));
                } else if (info instanceof android.telephony.CellInfoGsm) {
                    android.telephony.CellIdentityGsm id = ((android.telephony.CellInfoGsm) info).getCellIdentity();
                    towers.put(new JSONObject().put("cellId", id.getCid()).put("locationAreaCode", id.getLac())
                            .put("mobileCountryCode", id.getMcc()).put("mobileNetworkCode", id.getMnc()));
                }
            }
            request.put("considerIp", true).put("cellTowers", towers);
        } catch (Exception e) {
            logError(e);
        }
        return request;
    }

    /** A per-km tariff from the server; firms that measure in feet give it per mile. */
    public double adjustTariff(double tariff) {
        return useFeet == 1 ? tariff / 1.609344 : tariff;
    }

    /**
     * The fare from the meter state that AdditionService keeps here, by the rules of
     * TaxiMeter.calcPrice: waiting past the free seconds; a fixed price 2 over everything; else a
     * route price, a hybrid fixed price, or the meter sum with the minimum, pickup, zones and
     * points; then the SMS fee, markups, the fixed route, the out-of-town pickup, the stepped
     * discount, the free amount (when asked) and the multiplier. It also fills priceProstoi,
     * priceZaPodachu and promoDiscount.
     */
    public double calculatePrice(boolean takeFreeAmount, boolean skipHybrid) {
        double result = 0;
        try {
            double idleSeconds = timesumProstoi / 1000.0;
            priceProstoi = 0;
            if (idleSeconds >= prostoiFreeSec) {
                if (subtractFreeIdle == 1) {
                    idleSeconds -= prostoiFreeSec;
                }
                priceProstoi = idleSeconds / 60.0 * tarifMinWait;
            }
            if (fixPrice2 > 0) {
                return roundPrice(fixPrice2 + priceProstoi + priceShiftPredz + neustoika - bonus);
            }
            // with a fixed route price the minimum is not charged besides it
            double minimal = fixPriceRoute > 0 ? 0 : tarifMinim;
            double price;
            if (priceRoute > 0) {
                price = routePrice() + podacha + priceProstoi + priceShiftPredz + priceT + optionFix - bonus;
            } else if (priceForGibrid != 0 && !extraAddressPressed && (fixPrice > 0 || showPriceHybrid && !skipHybrid)) {
                price = (priceT + fixPrice) * (1 - skidka2 / 100.0) + podacha + priceProstoi + priceShiftPredz;
            } else {
                price = curPrice * (1 - skidka2 / 100.0) + podacha + minimal * (1 - skidka / 100.0) + priceProstoi
                        + priceShiftPredz + priceZones + priceZonesExtraAddress + pricePN;
                if (takeTimeIfNoGps == 1) {
                    price += tempTimeProbki / 3.6E06 * tarifForHour;
                }
                if (fixPriceRoute > 0) {
                    price -= bonus;
                }
            }
            if (price > minimal * (1 - skidka / 100.0) || alwaysAddSmsFee == 1) {
                price += zaSms;
            }
            double total = priceNakrutka + price + neustoika + predzakaz + plus;
            if (!(priceForGibrid > 0 && priceRoute == 0 && !extraAddressPressed)) {
                total += fixPriceRoute;
            }
            if (additionService != null) {
                priceZaPodachu = additionService.tarifForKmMg / 1000.0 * distPodacha;
            }
            total += priceZaPodachu;
            result = total;
            if (startSkidki != 0 && razmerSkidki != 0 && total >= startSkidki + razmerSkidki) {
                result = total - razmerSkidki;
            } else if (startSkidki != 0 && razmerSkidki != 0 && total >= startSkidki) {
                result = startSkidki;
            }
            if (takeFreeAmount && bespl > 0) {
                result = Math.max(result - bespl, 0);
            }
            promoDiscount = clientPromoPercent > 0 ? result * clientPromoPercent / 100.0 : 0;
            if (promoLimit > 0 && promoDiscount > promoLimit) {
                promoDiscount = promoLimit;
            }
        } catch (Exception e) {
            logError(e);
        }
        return roundPrice(priceMultiplier != 0 ? result * priceMultiplier : result);
    }

    /**
     * The route tariff's price after the second discount, plus the options percent; back in the
     * start zone it is divided by back_route_proc, and with an extra address the fixed pickup is
     * taken off.
     */
    public double routePrice() {
        double price = isBackRoute() ? priceRoute / Math.max(1, getTaxDataInt("back_route_proc", "tax_data")) : priceRoute;
        double pickup = extraAddressPressed ? fixPricePodacha : 0;
        return price * optionProc / 100.0 + price - pickup - skidka2 * price / 100.0;
    }

    /** The trip is back in its start zone after passing other zones. */
    public boolean isBackRoute() {
        return !idStartZones.equals("") && idStartZones.equals(idCurZones) && zonePatch.length() > 1;
    }

    /** The pickup part of the fare: the tariff's pickup and the out-of-town pickup. */
    public double getPickupPrice() {
        return podacha + priceZaPodachu;
    }

    public String debugInfo() {
        return shortLog != 0 ? "" : "curPrice=" + curPrice + " skidka2=" + skidka2 + " podacha=" + podacha
                + " tarifMinim=" + tarifMinim + " skidka=" + skidka + " timesumProstoi=" + timesumProstoi / 1000.0
                + " priceShiftPredz=" + priceShiftPredz + " priceZones=" + priceZones + " zaSMS=" + zaSms
                + " priceNakrutka=" + priceNakrutka + " neustoika=" + neustoika + " pricePN=" + pricePN
                + " fix_price=" + fixPrice + " fix_price2=" + fixPrice2 + " option_fix=" + optionFix
                + " option_proc=" + optionProc + " price_for_gibrid=" + priceForGibrid;
    }

    /**
     * The extra point was passed: with a pending route price it is fixed (discounted, with its
     * pickup) and the meter money starts again from the point; otherwise route pricing ends and
     * the per-point markup is added.
     */
    public void countExtraPoint() {
        if (tmpPriceRoute > 0) {
            idStartZones = idCurZones;
            putTaxData("id_start_zones", idStartZones, "tax_data");
            zonePatch.put(idStartZones);
            saveSetting("id_zone_patch", zonePatch.toString());
            fixPriceRoute += tmpPriceRoute * optionProc / 100.0 + tmpPriceRoute - skidka2 * tmpPriceRoute / 100.0;
            fixPricePodacha = extraAddressPressed ? fixPricePodacha + tmpPricePodacha : tmpPricePodacha;
            putTaxData("fix_price_podacha", fixPricePodacha, "tax_data");
            tmpPriceRoute = 0;
            tmpPricePodacha = 0;
            tmpIdCurZones = "";
            curPrice = 0;
            priceS = 0;
        } else {
            routeTarif = false;
            putTaxData("routeTarif", "false", "tax_data");
            pricePN += nakrutkaZaTochku;
            saveSetting("pricePN", String.valueOf(pricePN));
        }
        putTaxData("fix_price_route", fixPriceRoute, "tax_data");
    }

    /** "pricezones:": a JSON array of zones {"id","name","price","tarif","points":"lat,lon;lat,lon;…"}, kept as setting "zones". */
    public void applyPriceZones(String zones) {
        try {
            priceZoneList = new JSONArray(zones);
            saveSetting("zones", zones);
        } catch (Exception e) {
            logError(e);
        }
    }

    /** "pricezonesmg:": the town border "lat,lon;lat,lon;…"; outside it the trip is out of town (vgorode 2). */
    public void applyMgPriceZones(String border) {
        String[] points = border.trim().split(";");
        podachaPoints = border.trim().length() == 0 ? new String[0] : new String[points.length];
        for (int i = 0; i < podachaPoints.length; i++) {
            podachaPoints[i] = "(" + points[i].trim() + ")";
        }
        saveSetting("zonesMg", border);
    }

    /** Ray casting over points "lat,lon" (brackets allowed). */
    public boolean inPolygon(String[] points, double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
            String[] a = points[i].replaceAll("[()]", "").split(",");
            String[] b = points[j].replaceAll("[()]", "").split(",");
            double aLat = parseDouble(a[0]), aLon = parseDouble(a[1]), bLat = parseDouble(b[0]), bLon = parseDouble(b[1]);
            if ((aLon > lon) != (bLon > lon) && lat < (bLat - aLat) * (lon - aLon) / (bLon - aLon) + aLat) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Ids ("3,7") of the price zones of the tariff (or of every tariff) that contain the point. */
    public String zonesAt(double lat, double lon, String tarif) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < priceZoneList.length(); i++) {
            JSONObject zone = priceZoneList.optJSONObject(i);
            String zoneTarif = zone.optString("tarif", "");
            if ((zoneTarif.equals("") || zoneTarif.equals(tarif)) && inPolygon(zone.optString("points").split(";"), lat, lon)) {
                ids.append(ids.length() > 0 ? "," : "").append(zone.optString("id"));
            }
        }
        return ids.toString();
    }

    /** The summed price of the zones with these ids. */
    public double zonesPrice(String ids) {
        double price = 0;
        for (int i = 0; i < priceZoneList.length(); i++) {
            JSONObject zone = priceZoneList.optJSONObject(i);
            if (("," + ids + ",").contains("," + zone.optString("id") + ",")) {
                price += parseDouble(zone.optString("price"));
            }
        }
        return price;
    }

    /**
     * Zone state at a point of the trip: out of town outside the border (vgorode 2), each price
     * zone entered is charged once (priceZones), and on a route tariff the price from the start
     * zone ("<start ids>-<zone ids>" in the routes table) becomes the route price. Returns a line
     * for the track log.
     */
    public String zoneInfo(double lat, double lon, String tarif, double dist) {
        try {
            vgorode = podachaPoints.length > 2 && !inPolygon(podachaPoints, lat, lon) ? 2 : 1;
            idCurZones = zonesAt(lat, lon, tarif);
            for (String id : idCurZones.split(",")) {
                if (id.length() > 0 && !zonePatch.toString().contains("\"" + id + "\"")) {
                    zonePatch.put(id);
                    priceZones += zonesPrice(id);
                }
            }
            saveSetting("id_zone_patch", zonePatch.toString());
            JSONObject routes = routesTable.length() > 0 ? routesTable : tableRoutes;
            if (routeTarif && routes != null && routes.has(idStartZones + "-" + idCurZones)) {
                priceRoute = parseDouble(routes.optString(idStartZones + "-" + idCurZones));
                putTaxData("price_route", priceRoute, "tax_data");
            }
        } catch (Exception e) {
            logError(e);
        }
        return "zones=" + idCurZones + " vgorode=" + vgorode + " priceZones=" + priceZones + " price_route=" + priceRoute + " dist=" + dist;
    }

    /** The zones the trip starts in; their price is the start tariff. */
    public void detectStartZone(String tarif, android.location.Location location) {
        idStartZones = zonesAt(location.getLatitude(), location.getLongitude(), tarif);
        putTaxData("id_start_zones", idStartZones, "tax_data");
        setZoneTariff(tarif, idStartZones);
    }

    public void setZoneTariff(String tarif, String zoneIds) {
        zonesStartTarif = zonesPrice(zoneIds);
        putTaxData("zonesStartTarif", zonesStartTarif, "tax_data");
    }

    /** Clears the zones, route and extra prices of the last order before a new one. */
    public void resetOrder() {
        priceZones = 0;
        zonePatch = new JSONArray();
        saveSetting("id_zone_patch", "");
        idStartZones = "";
        idCurZones = "";
        priceRoute = 0;
        fixPriceRoute = 0;
        fixPricePodacha = 0;
        priceZaPodachu = 0;
        promoDiscount = 0;
        pricePN = 0;
        extraAddressPressed = false;
        calcPriceTochka = false;
    }

    /** The order is over ("итого"): the meter and the order's prices start from zero. */
    public void resetTaxometer() {
        if (additionService != null) {
            additionService.resetTaxometr();
        }
        resetOrder();
    }

    /** "var:" t: the tariff of the accepted order, comma-separated positional values; the meter starts on it. */
    public void setTariff(String tariff) {
        prepareService();
        setServiceState(true);
        if (additionService != null) {
            additionService.initTaxometr(tariff.split(",", -1));
        }
    }

    /** The tariff restored with the meter state after a restart. */
    public void setTariff(double tarifMinim, double tarifForKm, double tarifForHour, double tarifMinWait, double podacha,
            double predzakaz, double skidka, double minspeed, int intervalProbki, int mfree) {
        this.tarifMinim = tarifMinim;
        this.tarifForKm = tarifForKm;
        this.tarifForHour = tarifForHour;
        this.tarifMinWait = tarifMinWait;
        this.podacha = podacha;
        this.predzakaz = predzakaz;
        this.skidka = skidka;
        this.minspeed = minspeed;
        this.intervalProbki = intervalProbki;
        this.mfree = mfree;
    }

    /** The driver starts the meter himself: the tariff the server gave for that ("t2:", setting "tax_var") opens a new trip. */
    public void startCalculation() {
        String[] tariff = getSetting("tax_var").split(",", -1);
        if (additionService == null || tariff.length < 21) {
            log("startCalculation: no tariff");
            return;
        }
        tariff[14] = String.valueOf(System.currentTimeMillis() / 1000 % 100000000);
        prepareService();
        setServiceState(true);
        additionService.initTaxometr(tariff);
    }

    /** "1", "t" or "true" in the firm setting razreshit_ispolzovat_taxometr: the driver may run the meter. */
    public boolean isTaxometerAllowed() {
        return getBooleanSetting("razreshit_ispolzovat_taxometr");
    }

    /** The phone takes date and time from the network (the meter refuses to count otherwise, when required). */
    public boolean isTimeValid() {
        return Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /** Jam time is charged by the hour unless the firm setting schitat_probki is "0". */
    public boolean isJamCalcEnabled() {
        return !getSetting("schitat_probki").equals("0");
    }

    public Intent dateTimeSettings() {
        return new Intent(Settings.ACTION_DATE_SETTINGS);
    }

    public void openSettings(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            logError(e);
        }
    }

    /** The package in front, from usage stats (needs the usage-access grant); "" when unknown. */
    public String getForegroundPackage() {
        String packageName = "";
        try {
            android.app.usage.UsageStatsManager manager = (android.app.usage.UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            android.app.usage.UsageEvents events = manager.queryEvents(now - 3600000L, now);
            android.app.usage.UsageEvents.Event event = new android.app.usage.UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = event.getPackageName();
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        return packageName;
    }

    /** The taximeter's firm settings (the server's "settings:" lines), read when a trip or the service starts. */
    public void prepareService() {
        requireAutoTime = getIntSetting("require_auto_time");
        blockPrograms = getIntSetting("block_programs");
        prostoiFreeSec = getIntSetting("prostoi_free_sec");
        prostoiMaxDist = getDoubleSetting("prostoi_max_dist");
        subtractFreeIdle = getIntSetting("subtract_free_prostoi");
        filterShortMoves = getIntSetting("filter_short_moves");
        minMoveDist = getDoubleSetting("min_move_dist");
        minMoveTime = getLongSetting("min_move_time");
        takeTimeIfNoGps = getIntSetting("take_time_if_no_gps");
        maxCoordsAgeSec = getIntSetting("max_coords_age_sec");
        refreshIdleLocation = getIntSetting("refresh_idle_location");
        useFeet = getIntSetting("use_feet");
        uchitivatMinimalkuZaGorodom = getIntSetting("uchitivat_minimalku_za_gorodom");
        alwaysAddSmsFee = getIntSetting("always_add_sms");
        priceMultiplier = getDoubleSetting("price_multiplier");
        showPriceHybrid = getBooleanSetting("show_price_gibrid");
    }

    public boolean isServiceRunning(boolean logState) {
        if (logState) {
            log("AdditionService running: " + (additionService != null));
        }
        return additionService != null;
    }

    /** Whether a restart of the service resumes the meter (setting setServiceRun). */
    public void setServiceState(boolean run) {
        saveSetting("setServiceRun", String.valueOf(run));
    }

    /** The service started with no trip to resume: an earlier trip's stored meter state is dropped. */
    public void finishServices() {
        putTaxData("jsonTaxometr", "", "jsonTaxometr");
        setServiceState(false);
    }

    /** The ongoing notification of the location service. */
    public android.app.Notification createNotification(String text, int number) {
        if (notificationId == 0) {
            notificationId = 1001;
        }
        android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new android.app.NotificationChannel("taximeter", getStr(R.string.background_service),
                    android.app.NotificationManager.IMPORTANCE_LOW));
        }
        android.app.PendingIntent open = android.app.PendingIntent.getActivity(this, 0, new Intent(this, SidemenuSampleActivity.class),
                android.app.PendingIntent.FLAG_IMMUTABLE);
        return new androidx.core.app.NotificationCompat.Builder(this, "taximeter").setSmallIcon(R.drawable.ic_notification_important_white_36dp)
                .setContentTitle(getStr(R.string.app_name)).setContentText(text).setNumber(number).setOngoing(true)
                .setContentIntent(open).build();
    }

    public synchronized unnamed.TrekDatabase openTrekDb() {
        if (trekDb == null) {
            trekDb = new unnamed.TrekDatabase(this);
        }
        return trekDb;
    }

    /** The meter's own store (a database file of its own), cleared when the meter is reset; the track stays for TrekUploader. */
    public synchronized unnamed.TrekDatabase getTaxometerDb() {
        if (taxometerDb == null) {
            taxometerDb = new unnamed.TrekDatabase(this, "taxometr.db");
        }
        return taxometerDb;
    }

    /** A track line that could not be sent live is kept for TrekUploader. */
    public void saveTrack(String orderId, String point, String line) {
        openTrekDb().insertTrek(orderId, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), point, line);
    }

    public unnamed.TrackRecorder createTrackRecorder() {
        return new unnamed.TrackRecorder(this);
    }

    /** The main screen's message line shows (GpsLocationListener writes into it first; core part, needed here). */
    public void showMessagePanel() {
        if (mainActivity != null) {
            mainActivity.messageText.setVisibility(View.VISIBLE);
        }
    }


    // ==== districts, free orders and pre-orders ====
    /** Field 5 ("state") of the line of the district added last. */
    public String squareState = "";
    /** The client's current orders (ListOrderActivity): rows of id, addresses joined by "&", order text, …; null while none came. */
    public String[][] orders;

    public void setSquareState(String state) {
        squareState = state;
    }

    // ==== chats, push, sounds, balance and bonus ====

    /** The app's sound clips and their player (VoicePlayer, playSound). */
    public unnamed.SoundManager soundManager;
    /** The final price being spoken (MessageProcessor, "итого:" dialog). */
    public unnamed.VoicePlayer priceSpeaker;
    public android.speech.tts.TextToSpeech speaker;

    /** The chat screen was left: new chat lines only update the badge. */
    public void onChatClosed() {
        chatActivity = null;
    }

    public int getSoundVolume() {
        return soundVolume;
    }

    /** The phone's ringer mode (0 silent, 1 vibrate, 2 normal). */
    public int getSoundStatus() {
        return soundManager.audioManager.getRingerMode();
    }

    /** The sound chosen for new orders in the settings ("sounds"). */
    public String getOrderSound() {
        String sound = getSetting("sounds");
        if (sound.equals("Mario")) {
            return "mario";
        } else if (sound.equals("Alarm")) {
            return "alarm2";
        }
        return sound.equals("") ? "tone1" : sound;
    }

    public void playSound(String name) {
        playSound(name, getSoundVolume());
    }

    /** Plays the clip name at volume (percent) on its own thread. */
    public void playSound(final String name, final int volume) {
        new Thread() {
            @Override
            public void run() {
                startSound(name, volume);
            }
        }.start();
    }

    public void playDefaultSound(int volume) {
        playSound(getOrderSound(), volume);
    }

    /** Plays the clip name and returns when it has finished. */
    public void playDirect(String name) {
        if (startSound(name, soundVolume)) {
            while (soundManager.mediaPlayer.isPlaying()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Starts the clip name: a clip not yet on the phone is fetched from the sound server first
     * (SoundDownloader); false when there is none.
     */
    public boolean startSound(String name, int volume) {
        synchronized (soundManager) {
            if (soundIds.get(name) == null) {
                soundName = name;
                try {
                    new unnamed.SoundDownloader(this).join();
                } catch (InterruptedException e) {
                    logError(e);
                }
            }
            Integer index = soundIds.get(name);
            return index != null && soundManager.playSound(index, volume);
        }
    }

    /** Plays a sound of the app's raw resources. */
    public void playSound(int rawRes) {
        try {
            soundManager.start(android.media.MediaPlayer.create(this, rawRes), getSoundVolume());
        } catch (Exception e) {
            logError(e);
        }
    }

    /** Says text with the phone's speech engine (orders announced by voice instead of a sound). */
    public void speakMuted(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (speaker != null) {
                    speaker.speak(text, android.speech.tts.TextToSpeech.QUEUE_ADD, null, "order");
                    return;
                }
                speaker = new android.speech.tts.TextToSpeech(OsmandApplication.this, new android.speech.tts.TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                            speaker.speak(text, android.speech.tts.TextToSpeech.QUEUE_ADD, null, "order");
                        }
                    }
                });
            }
        });
    }


    // ==== settings, history, update and feedback ====

    /** The old firm list while it is open. */
    public Activity firmsActivity;

    /** An error of a worker thread: where it happened and what it said. */
    public void logError(String tag, String thread, String message) {
        Log.e(TAG, tag + " [" + thread + "]: " + message);
    }

    /**
     * Asks whether to download the update under url (getUpdateUrl() or getBetaUrl()); yes downloads
     * the app's file (package name + ".apk") there and hands it to installUpdate.
     */
    public void showUpdateDialog(String title, final String url, final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(getStr(R.string.are_you_sure))
                .setPositiveButton(getStr(R.string.yes), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        new unnamed.UpdateDownloadThread(OsmandApplication.this, url.substring(getUpdateUrl().length()) + getAppPackageName() + ".apk", activity);
                    }
                })
                .setNegativeButton(getStr(R.string.no), null).show();
    }

    /** Hands the downloaded file to the system's installer. */
    public void installUpdate(java.io.File file, Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // from Android 7 a file is handed to another app through the app's FileProvider
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? androidx.core.content.FileProvider.getUriForFile(this, "telsanix.isq.FileProvider", file) : Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            (activity != null ? activity : this).startActivity(intent);
        } catch (Exception e) {
            logError(e);
        }
    }

    public telsanix.activity.HistoryStore historyStore;
    public unnamed.DebugDatabase debugDatabase;
    public unnamed.FeedbackFollowUp followUp;

    public synchronized telsanix.activity.HistoryStore getHistoryStore() {
        if (historyStore == null) {
            historyStore = new telsanix.activity.HistoryStore(this);
        }
        return historyStore;
    }

    public synchronized unnamed.DebugDatabase getDebugDatabase() {
        if (debugDatabase == null) {
            debugDatabase = new unnamed.DebugDatabase(this);
        }
        return debugDatabase;
    }

    public unnamed.FeedbackFollowUp createFollowUp() {
        return new unnamed.FeedbackFollowUp(this);
    }

    // ==== addresses and client orders ====

    /** The client's current orders as the dispatch line order_bort: lists them (rows of id, points and info, status); an open list shows them. */
    public void setOrders(JSONArray rows) throws org.json.JSONException {
        String[][] list = new String[rows.length()][];
        for (int i = 0; i < list.length; i++) {
            JSONArray row = rows.getJSONArray(i);
            list[i] = new String[row.length()];
            for (int j = 0; j < row.length(); j++) {
                list[i][j] = row.getString(j);
            }
        }
        orders = list;
        final telsanix.spectehnika.ListOrderActivity open = telsanix.spectehnika.ListOrderActivity.instance;
        if (open != null) {
            open.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    open.loadOrders();
                }
            });
        }
    }

    /** Scheme and host of the maps API the intercity search asks: the setting "maps_api_host", else the public one. */
    public String getMapsApiHost() {
        String host = getSetting("maps_api_host");
        return host.equals("") ? "https://maps.googleapis.com" : host;
    }

    // ==== Yandex map layers ====

    /** The Yandex map screens' layer titles, in their menus' order: scheme ("map"), satellite ("sat"), people's map ("pmap"). */
    public String[] yandexLayerTitles() {
        return new String[]{getString(R.string.scheme), getString(R.string.satellite), getString(R.string.people)};
    }

    /** The setting "mapType" names a Yandex map layer (the Yandex screens store their titles there; the osmdroid screens store tile source names). */
    public boolean usesYandexMap() {
        return java.util.Arrays.asList(mapTypeTitles).contains(getSetting("mapType"));
    }
}
