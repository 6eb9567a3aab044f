/*
 * Fetches a URL on the calling thread and reports the outcome through the fetcher's scheduler.
 * run() prepares the fetcher, opens the connection, then reads the status code, headers and whole
 * body. It then disconnects and posts a FetchResultTask carrying the code, any exception, the body
 * and the headers. The constructor requires a non-empty package name and non-null URL and
 * callback.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpFetchTask implements Runnable {
	public final HttpFetcher fetcher;

    public final URL url;
	public final FetchCallback callback;
	public final String name;

	public HttpFetchTask(HttpFetcher fetcher,
			String packageName, URL url, FetchCallback callback) {
		this.fetcher = fetcher;

		Checks.checkNotEmpty(packageName);
		Checks.checkNotNull(url);
		Checks.checkNotNull(callback);

		this.url = url;
		this.callback = callback;
		this.name = packageName;
	}

	/**
	 * Hands the result over to the fetcher's scheduler.
	 */
	public final void deliverResult(final int statusCode,
			final Exception exception, final byte[] responseData,
			final Map<String, List<String>> headers) {

		this.fetcher.service.getScheduler().post(new FetchResultTask(this, statusCode,
				exception, responseData, headers));
	}

	@Override
	public final void run() {
		this.fetcher.ensureReady();
		// Stays 0 if opening the connection or getResponseCode fails, so the delivered result then
		// carries code 0.
		int responseCode = 0;
		HttpURLConnection httpURLConnection = null;
		Map<String, List<String>> headers = null;
		byte[] responseData;
		try {
			httpURLConnection = this.fetcher.openConnection(this.url);
			responseCode = httpURLConnection.getResponseCode();
			headers = httpURLConnection.getHeaderFields();

			InputStream inputStream = null;
			try {
				ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

				inputStream = httpURLConnection.getInputStream();
				byte[] buffer = new byte[1024];
				while (true) {
					int read = inputStream.read(buffer);
					// The body is gathered in 1024-byte chunks, and a read returning 0 or -1 ends
					// the loop.
					if (read <= 0) {
						break;
					}

					responseStream.write(buffer, 0, read);
				}
				responseData = responseStream.toByteArray();
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
		} catch (IOException exception) {
			// I/O failures are reported with the exception and a null body instead of being
			// rethrown.
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
			this.deliverResult(responseCode, exception, null, headers);
			return;
		} catch (Throwable throwable) {
			// Other throwables still post a result, with a null exception and body, before they
			// propagate.
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
			this.deliverResult(responseCode, null, null, headers);
			throw throwable;
		}

		httpURLConnection.disconnect();
		this.deliverResult(responseCode, null, responseData, headers);
	}
}
