/*
 * Hands request results to a Handler's thread. postResponse marks the request delivered, tags it,
 * and posts a DeliveryRunnable through an Executor that wraps Handler.post. On that thread, the
 * runnable drops canceled requests. It passes a success value to the JSON listener or an error to
 * deliverError, then finishes the request unless the result is intermediate.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Delivers responses.
 */
public class HandlerExecutorDelivery implements ResponseDelivery {

	/**
	 * Used for posting responses, typically to the main thread.
	 */
	public final Executor executor;

	/**
	 * Creates a new response delivery interface.
	 * @param handler Handler to post responses on
	 */
	public HandlerExecutorDelivery(final Handler handler) {
		executor = new Executor() {
			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	public void postResponse(Request<?> request, Result2<?> result) {
		request.markDelivered();
		request.addMarker("post-response");
		executor.execute(
				new DeliveryRunnable(request, result, null));
	}

	/**
	 * A Runnable used for delivering responses to a listener on the
	 * main thread.
	 */
	@SuppressWarnings("rawtypes")
	public static class DeliveryRunnable implements Runnable {
		public final Request request;
		public final Result2 response;
		public final Runnable callback;

		public DeliveryRunnable(Request request, Result2 response, Runnable callback) {
			this.request = request;
			this.response = response;
			this.callback = callback;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			//  If this request has been canceled, finish it and don't deliver.
			if (request.isCanceled()) {
				request.finish("canceled-at-delivery");
				return;
			}

			if (response.error == null) {
				// Success delivery assumes the request is a JsonObjectApiRequest whose result
				// value is a JSONObject.
				JsonObjectApiRequest jsonRequest = (JsonObjectApiRequest) request;
				jsonRequest.listener.onResponse((JSONObject) response.value);
			} else {
				request.deliverError(response.error);
			}

			// Intermediate results only add a marker and leave the request unfinished.
			if (response.intermediate) {
				request.addMarker("intermediate-response");
			} else {
				request.finish("done");
			}

			// The callback runs last, after finish; postResponse always passes null, so it never
			// runs from that path.
			if (callback != null) {
				callback.run();
			}
		}
	}
}
