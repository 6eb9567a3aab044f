// Stand-in for the default ResponseHandler of an unidentified Kotlin HTTP client: sends the request
// with HttpURLConnection on the calling thread and passes the answer to the callback.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DefaultRequestHandler implements ResponseHandler {
    public static final DefaultRequestHandler INSTANCE = new DefaultRequestHandler();

    private DefaultRequestHandler() {
    }

    @Override
    public void handleRequest(HttpRequest request, Function1<? super HttpResponse, Unit> callback) {
        HttpResponse response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                connection.setRequestMethod(request.method);
                if (request.body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response = new HttpResponse(request.requestId, code, in == null ? "" : read(in));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            response = new HttpResponse(request.requestId, -1, String.valueOf(e.getMessage()));
        }
        callback.invoke(response);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
