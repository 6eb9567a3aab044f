// Stand-in for the answer type of an unidentified Kotlin HTTP client (ResponseHandler,
// CurlResponseHandler): the request's id, the HTTP status and the body text.
package unnamed;

public class HttpResponse {
    public final int requestId;
    /** HTTP status, or -1 when no answer came (the body then holds the error text). */
    public final int code;
    public final String response;

    public HttpResponse(int requestId, int code, String response) {
        this.requestId = requestId;
        this.code = code;
        this.response = response;
    }
}
