/*
 * Small working replacement for the push client library core.push (not served by any registry).
 * A channel to a push server: connect, subscribe to topics, disconnect.
 */
package core.push;

public interface PushChannel {

	interface ConnectionHandler {
		void onOpen();

		void onClose(int code, String reason);
	}

	interface EventHandler {
		void onEvent(String subscriptionId, Object event);
	}

	void connect(String url, ConnectionHandler handler);

	boolean isConnected();

	void subscribe(String topic, Class<?> eventType, EventHandler handler);

	void disconnect();
}
