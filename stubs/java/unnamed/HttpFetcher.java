// Stand-in for Play-services measurement's network fetcher.
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Opens the HTTP connections of measurement fetches. */
public class HttpFetcher {
  public final MeasurementHost service;

  public HttpFetcher(MeasurementHost service) {
    this.service = service;
  }

  public void ensureReady() {
    ThreadAsserts.check();
  }

  public HttpURLConnection openConnection(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      throw new IOException("Failed to obtain HTTP connection");
    }
    HttpURLConnection http = (HttpURLConnection) connection;
    http.setDefaultUseCaches(false);
    http.setConnectTimeout(60000);
    http.setReadTimeout(61000);
    http.setInstanceFollowRedirects(false);
    http.setDoInput(true);
    return http;
  }
}
