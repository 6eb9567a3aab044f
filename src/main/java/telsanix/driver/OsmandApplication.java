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
    public String serverAddress = "";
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
    public ArrayList<View> list_checkBox_photo = new ArrayList<>();
    public ArrayList<Boolean> list_checkBox_photo_bool = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_imageUriPath = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_imagefile = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_name = new ArrayList<>();
    public ArrayList<Boolean> list_checkBox_photo_status_bool = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_status_str = new ArrayList<>();
    public ArrayList<String> list_checkBox_photo_str_json = new ArrayList<>();
    public ArrayList<String> photoCategories = new ArrayList<>();
    public ArrayList<Boolean> photoDone = new ArrayList<>();
    public ArrayList<String> photoNames = new ArrayList<>();
    public ArrayList<Boolean> photoRequired = new ArrayList<>();
    // ---- live screens ----
    public SidemenuSampleActivity mainActivity;
    public Activity currentActivity;
    public AlertDialog activeDialog;
    public Dialog timerDialog;
    public Dialog progressDialog;
    public Context appContext;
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
    public HashMap<String, JSONObject> orderMessages = new HashMap<>();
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
    // ---- C: fields ----
    public boolean collectLogs;
    public String logTarget = "";
    public int shortLog;
    // ---- D: fields ----
    public int fractionDigits;
    // ---- E: fields ----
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
    // ---- F: fields ----
    public String firma = "";
    public String numFirmSaved = "";
    public boolean showFirmNames;
    public String slugba = "";
    // ---- H: fields ----
    public boolean adminMode;
    public String city = "";
    public boolean debug;
    public boolean driverMode;
    public String loginPhone = "";
    // ---- I: fields ----
    public String[] finalDialog;
    public Handler mainHandler;
    public String menuText = "";
    // ---- J: fields ----
    public boolean restoreDisabled;
    public boolean showToasts;
    // ---- K: fields ----
    public JSONArray announcements = new JSONArray();
    public int autoOpenSquare;
    public double balance = 0;
    public String balanceText = "";
    public double bonus = 0;
    public String buttonText = "";
    public JSONArray chatMessages = new JSONArray();
    public boolean chatSound;
    public boolean chatSoundEnabled;
    public String chatState = "";
    public JSONArray clientChat = new JSONArray();
    public JSONArray clientChatMessages = new JSONArray();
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
    public boolean orderOnMap;
    public double orderPointX;
    public double orderPointY;
    public boolean ordersHidden;
    public int orderStatus;
    public JSONArray personalMessages = new JSONArray();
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
    // ---- L: fields ----
    public int audioStream;
    public String defaultSoundName = "";
    public String fallbackSoundName = "";
    public boolean soundMuted;
    public String soundName = "";
    public boolean soundWithVoice;
    public boolean vibration;
    public boolean vibratorEnabled;
    public boolean voiceMode;
    public int volumeStream;
    // ---- M: fields ----
    public boolean allowMockLocation;
    public int distanceMode;
    public double distanceSumm = 0;
    public int jamTimeWithoutGps;
    public double lastStepDistance = 0;
    public String[] mapNames;
    public String[] mapTypeTitles;
    public int maxCoordsAgeSec;
    public double meterDistance = 0;
    public double minSendDistance = 0;
    public double minspeed;
    public double minSpeedKmh = 0;
    public int navigatorType;
    public boolean notifSatelliteEnabled;
    public double pauseDistanceLimit = 0;
    public double pickupDistanceForAddress = 0;
    public double pointDistance = 0;
    public double priceZones = 0;
    public double priceZonesExtraAddress = 0;
    public int refreshIdleLocation;
    public JSONObject routesTable = new JSONObject();
    public boolean routeTarif;
    public boolean satelliteNotify;
    public double speed = 0;
    public double stepFilterDistance = 0;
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
    // ---- N: fields ----
    public long accelerationTime;
    public int alwaysAddSmsFee;
    public int apiLevel;
    public boolean autoStartShift;
    public double bespl = 0;
    public boolean calcPriceTochka;
    public int cityMode;
    public double curPrice = 0;
    public String currency = "";
    public String currencySign = "";
    public String currencySymbol = "";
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
    public String kmPriceTableJson = "";
    public double lastDist = 0;
    public int limitSummProbki;
    public double meterSum = 0;
    public double meterTime = 0;
    public double meterWaiting = 0;
    public double minimalWaitTime = 0;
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
    public int stepFilterEnabled;
    public long stepFilterTime;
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
    // ---- Q: fields ----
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
        languageCodes.put("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "ru-RU");
        languageCodes.put("English", "en-US");
        loginSuffix = getSetting("login_suffix");
        if (loginSuffix.equals("")) {
            loginSuffix = UUID.randomUUID().toString().substring(0, 8);
            saveSetting("login_suffix", loginSuffix);
        }
        sessionKey = loginSuffix;
        applyServiceSettings();
    }

    // ---- settings store (the default shared preferences, strings) ----

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** The stored value as text, "" when missing. */
    public String getSetting(String key) {
        Object value = getPrefs().getAll().get(key);
        return value == null ? "" : String.valueOf(value);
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
        try {
            return Long.parseLong(getSetting(key).trim());
        } catch (NumberFormatException e) {
            return (long) parseDouble(getSetting(key));
        }
    }

    public double getDoubleSetting(String key) {
        return parseDouble(getSetting(key));
    }

    /** "1", "t" and "true" are true. */
    public boolean getBooleanSetting(String key) {
        String value = getSetting(key).trim();
        return value.equals("1") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true");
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
        Object value = getSharedPreferences(section, MODE_PRIVATE).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public int getTaxDataInt(String key, String section) {
        return (int) parseDouble(getTaxDataString(key, section));
    }

    public long getTaxDataLong(String key, String section) {
        try {
            return Long.parseLong(getTaxDataString(key, section).trim());
        } catch (NumberFormatException e) {
            return (long) parseDouble(getTaxDataString(key, section));
        }
    }

    public double getTaxDataDouble(String key, String section) {
        return parseDouble(getTaxDataString(key, section));
    }

    public boolean getTaxDataBool(String key, String section) {
        String value = getTaxDataString(key, section).trim();
        return value.equals("1") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true");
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
        return wrapContext(this).getString(resId);
    }

    /** The language stored under key as a language code ("ru-RU"), or the device's. */
    public String resolveLanguage(String key, Context context) {
        String code = languageCodes.get(getSetting(key));
        return code != null ? code : context.getResources().getConfiguration().locale.toLanguageTag();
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

    public void log(String text) {
        Log.i(TAG, text);
    }

    public void logAction(String label, String text) {
        Log.i(TAG, label + ": " + text);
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

    /** Reads the firm, servers and credentials back from the settings. */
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
    }

    // ---- HTTP ----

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
        if (mainActivity != null) {
            mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.setOnlineState(isConnected() && online);
                }
            });
        }
    }

    /** The status line and its icon on the main screen. */
    public void setStatus(final String text, final int iconRes) {
        if (mainActivity != null) {
            mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.setStatusText(text);
                    mainActivity.statusLabel.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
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
        String value = getJsonString(json, key).trim();
        return value.equals("1") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true");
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

    public String formatComment(String text) {
        return formatInfo(text);
    }

    public String formatOrderText(String text) {
        return formatInfo(text);
    }

    public String prepareOrderText(String text) {
        return formatInfo(text);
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

    public ArrayList<HashMap<String, String>> sortPreOrders(ArrayList<HashMap<String, String>> orders) {
        return sortOrders(orders);
    }

    // ---- settings kept beside the store ----

    public void saveDriverSetting(String key, String value) {
        if (driverSettings == null) {
            driverSettings = new HashMap<>();
        }
        driverSettings.put(key, value);
        saveSetting(key, value);
    }

    public void saveLanguage(String key, String language) {
        saveSetting(key, language);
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
                saveSetting(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        applyServiceSettings();
    }

    /** The firm is forgotten: its servers and the dispatch address are cleared. */
    public void resetFirmData() {
        configureService("", "", "", "", "", 0, "", "");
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

    /** Hosts to ask for a password, the central host first. */
    public ArrayList<String> getServerList() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getServerHost());
        if (!webServer.equals("") && !list.contains(webServer)) {
            list.add(webServer);
        }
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
        getPredzDao().insert(Long.parseLong(id.trim()), "", date, description, firm, time, most, delivery);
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

    /** The lists of the square screen are built again from the server's next lines. */
    public void resetSquareStorage() {
        clearSquares();
    }

    // ---- screens ----

    public boolean appVisible;
    public boolean loaderShown;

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

    public void showWaitMessage(String message, Activity activity) {
        showProgress(message, activity);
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
        loaderShown = false;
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
        if (timerDialog != null) {
            timerDialog.dismiss();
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

    public boolean canShowDialog() {
        return mainActivity != null && !mainActivity.paused;
    }

    /** The current screen closes and the main screen shows. */
    public void goBack() {
        if (currentActivity != null && currentActivity != mainActivity) {
            currentActivity.finish();
        }
        returnToMain();
    }

    public void navigateBack() {
        goBack();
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

    public void onExit() {
        exitApp();
    }

    /** The side-menu entries of the option menus: home returns to the main screen. */
    public boolean handleMenuItem(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return false;
    }

    public boolean handleContextItem(android.view.MenuItem item) {
        return handleMenuItem(item);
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

    /** The registration form of a new driver opens. */
    public void openRegistration() {
        Intent intent = new Intent(this, telsanix.stepper.LoginFormActivity.class);
        intent.putExtra("numf", firmId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void clearSession() {
        resetConnection();
        saveCredentials("", "", false);
        password = null;
    }

    public void resetSession() {
        resetConnection();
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
        offlineMode = !online;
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

    // ---- navigation ----

    public void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // ==== taximeter and location (issues 8, 10) ====
    // (members of this part go below this line)

    // ==== districts, free orders and pre-orders (issues 9, 13) ====
    // (members of this part go below this line)

    // ==== chats, push, sounds, balance and bonus (issues 12, 15) ====
    // (members of this part go below this line)

    // ==== settings, history, update and feedback (issues 13, 14) ====
    // (members of this part go below this line)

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
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            (activity != null ? activity : this).startActivity(intent);
        } catch (Exception e) {
            logError(e);
        }
    }

    public telsanix.activity.HistoryStore historyStore;
    public unnamed.DebugDatabase debugDatabase;
    public unnamed.FeedbackFollowUp followUp;

    public telsanix.activity.HistoryStore getHistoryStore() {
        if (historyStore == null) {
            historyStore = new telsanix.activity.HistoryStore(this);
        }
        return historyStore;
    }

    public unnamed.DebugDatabase getDebugDatabase() {
        if (debugDatabase == null) {
            debugDatabase = new unnamed.DebugDatabase(this);
        }
        return debugDatabase;
    }

    public unnamed.FeedbackFollowUp createFollowUp() {
        return new unnamed.FeedbackFollowUp(this);
    }

    // ==== addresses and client orders (issue 16) ====
    // (members of this part go below this line)

    // ==== other screens (issue 17) ====
    // (members of this part go below this line)
}
