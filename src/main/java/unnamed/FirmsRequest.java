/*
 * Sends params as the form body through getParams and parses the raw response bytes itself, so the
 * listener receives a JSONObject on success.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** A form POST whose answer is one firm's settings as a JSON object. */
public class FirmsRequest extends Request<JSONObject> {

    public final Map<String, String> params;
    public final Response.Listener<JSONObject> listener;

    public FirmsRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the headers name; the cache
            // headers come from the response as usual.
            return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any decoding or JSON failure becomes a ParseError, which Volley passes to the error
            // listener instead of the listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
