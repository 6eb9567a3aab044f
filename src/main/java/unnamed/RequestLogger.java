package unnamed;

import java.net.URISyntaxException;
import java.util.List;

public interface RequestLogger {
	Holder INSTANCE = Holder.INSTANCE;

	void connect(String host, int port) throws URISyntaxException;

	Observable<ConnectionEvent> observeState();

	Observable<ValuePair<String, String>> observeMessages();

	void connectWithOptions(String host, List<String> topics, boolean useAuth,
							AnimatorCallback<? super RequestLogger.ConnectResult, Void> connectCallback);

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
