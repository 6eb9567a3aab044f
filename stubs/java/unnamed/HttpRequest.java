// Stand-in for the request type of an unidentified Kotlin HTTP client (ResponseHandler): one call
// to send, numbered so its answer can be matched to it.
package unnamed;

public class HttpRequest {
    public final int requestId;
    public final String method;
    public final String url;
    /** Sent as the request body when not null. */
    public final String body;

    public HttpRequest(int requestId, String method, String url, String body) {
        this.requestId = requestId;
        this.method = method;
        this.url = url;
        this.body = body;
    }
}
