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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.MessageCipher;
import unnamed.NameValuePair;

import telsanix.activity.RequestPermissionsNotificationActivity;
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

    // ---- navigation ----

    public void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
