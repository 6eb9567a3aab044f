/*
 * Sends a form POST with Volley and returns the parsed JSON answer. The caller's parameters are
 * copied and null values are blanked. Device and firm fields are then filled in where the caller
 * left them empty. One request queue is created on first use and reused for later requests. Every
 * request ends in exactly one callback: the listener with a JSONObject, or errorListener on a
 * network or parse error.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import telsanix.driver.OsmandApplication;

/**
 * Client of the registration and login API: posts the form parameters with the device's
 * identity to driverService2/api.php on the central host and hands the JSON answer
 * {method_name, status, body} to the listener.
 */
public class ApiClient {

    public interface ResponseListener {
        void onResponse(Object jsonObject);
    }

    public final OsmandApplication app;
    public RequestQueue requestQueue;

    public ApiClient(OsmandApplication app) {
        this.app = app;
    }

    public void send(HashMap<String, String> params, final ResponseListener listener, final Response.ErrorListener errorListener) {
        // The request works on a copy, so the caller's map is never changed.
        final Map<String, String> postParams = new HashMap<>(params);
        // a value the form has not got (a photo left out) goes as empty: Volley refuses a null value
        postParams.replaceAll((key, value) -> value == null ? "" : value);
        // putIfEmpty fills a key only when it is missing or empty, so a value the caller gave
        // always wins over these defaults.
        putIfEmpty(postParams, "locale", Locale.getDefault().getLanguage());
        putIfEmpty(postParams, "firmId", app.firmId);
        putIfEmpty(postParams, "id_bort", app.boardId);
        putIfEmpty(postParams, "fbtoken", app.getFirebaseToken());
        putIfEmpty(postParams, "imei", app.getImei());
        putIfEmpty(postParams, "sign", app.getSignature());
        putIfEmpty(postParams, "ver", String.valueOf(app.getVersionCode()));
        // The queue is created on the first send and shared by every later send of this client.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(app);
        }
        String url = "http://" + app.getServerHost() + "/driverService2/api.php";
        requestQueue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String answer) {
                try {
                    // An answer that is not a JSON object is logged and delivered to errorListener
                    // as a ParseError, not to the listener.
                    listener.onResponse(new JSONObject(answer));
                } catch (Exception e) {
                    app.logError(e);
                    errorListener.onErrorResponse(new com.android.volley.ParseError(e));
                }
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes the returned map as the POST body.
                return postParams;
            }
        });
    }

    public void sendRequest(HashMap<String, String> params, ResponseListener listener, Response.ErrorListener errorListener) {
        send(params, listener, errorListener);
    }

    private static void putIfEmpty(Map<String, String> params, String key, String value) {
        String old = params.get(key);
        // A null default is skipped, so the key stays as the caller left it.
        if ((old == null || old.equals("")) && value != null) {
            params.put(key, value);
        }
    }
}
