/*
 * Contract for a connection that connects to a host and port, publishes ConnectionEvent state
 * changes and string-pair messages as observables, and can connect with topics and an auth flag.
 * That variant reports the outcome through a callback as a ConnectResult. Holder is a memberless
 * singleton.
 */
package unnamed;

import java.net.URISyntaxException;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public interface RequestLogger {
	Holder INSTANCE = Holder.INSTANCE;

	void connect(String host, int port) throws URISyntaxException;

	Observable<ConnectionEvent> observeState();

	Observable<Pair<String, String>> observeMessages();

	void connectWithOptions(String host, List<String> topics, boolean useAuth,
							Function1<? super RequestLogger.ConnectResult, Void> connectCallback);

	enum ConnectionEvent {
		ConnectSuccess,
		ConnectError,
		Disconnect,
		DataReceiveError,
		WeakNetwork,
		NormalNetwork,
		Reconnect
	}

	enum ConnectResult {
		Success,
		Failure
	}

	final class Holder {
		public static final Holder INSTANCE = new Holder();
	}
}
