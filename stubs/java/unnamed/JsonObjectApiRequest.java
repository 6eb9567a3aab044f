// Stand-in for the app's Volley JSON request type that HandlerExecutorDelivery hands answers to
// (the request class itself is not in the first commit).
package unnamed;

import com.android.volley.Response;

import org.json.JSONObject;

public class JsonObjectApiRequest extends Request<JSONObject> {
    public final Response.Listener<JSONObject> listener;

    public JsonObjectApiRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(errorListener);
        this.listener = listener;
    }
}
