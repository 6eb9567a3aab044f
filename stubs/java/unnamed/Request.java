// Stand-in for Volley's Request as Volley's ExecutorDelivery sees it (HandlerExecutorDelivery is a
// copy of it). Volley keeps finish(String) package-private, so the copy in package unnamed works on
// this class: it records markers, the canceled/delivered/finished state, and hands errors to the
// request's Volley error listener.
package unnamed;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public abstract class Request<T> {
    public final Response.ErrorListener errorListener;
    public final List<String> markers = new ArrayList<>();
    public boolean canceled;
    public boolean delivered;
    public boolean finished;

    protected Request(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void addMarker(String tag) {
        markers.add(tag);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void markDelivered() {
        delivered = true;
    }

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /** Ends the request; tag says why ("done", "canceled-at-delivery"). */
    public void finish(String tag) {
        // Volley's finish also tells the RequestQueue that the request ended; this stub only marks
        // it.
        addMarker(tag);
        finished = true;
    }
}
