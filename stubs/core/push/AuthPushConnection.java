/*
 * Small working replacement of the push client library core.push, used by runs and tests.
 * A push channel over a plain TCP socket to the host and port of a ws://host:port/ URL,
 * speaking one JSON object per line (UTF-8); the messages are listed in PushServer.
 * All handler callbacks run on the connection's background thread.
 */
package core.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthPushConnection implements AuthPushChannel {
	/** onClose codes. */
	public static final int CLOSE_NORMAL = 1;
	public static final int CLOSE_CANNOT_CONNECT = 2;
	public static final int CLOSE_CONNECTION_LOST = 3;

	private static final String TAG = "push";
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private static final class Subscription {
		final Class<?> eventType;
		final EventHandler handler;

		Subscription(Class<?> eventType, EventHandler handler) {
			this.eventType = eventType;
			this.handler = handler;
		}
	}

	private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
	private volatile Socket socket;
	private volatile Writer out;
	private volatile boolean connecting;
	private volatile Socket closedByUser;
	private volatile AuthHandler authHandler;

	@Override
	public void connect(String url, final ConnectionHandler handler) {
		synchronized (this) {
			if (connecting || isConnected()) {
				PushLog.log(TAG, "connect ignored: already connected or connecting");
				return;
			}
			connecting = true;
		}
		Thread thread = new Thread(() -> run(url, handler), "push-connection");
		thread.setDaemon(true);
		thread.start();
	}

	private void run(String url, ConnectionHandler handler) {
		Socket s = new Socket();
		try {
			URI uri = new URI(url);
			// A wss URL only changes the default port to 443 here; the socket stays plain TCP with
			// no TLS, while a WebSocket client opens TLS for wss and also sends an HTTP upgrade
			// handshake, which this stub never does.
			int port = uri.getPort() != -1 ? uri.getPort() : "wss".equals(uri.getScheme()) ? 443 : 80;
			if (uri.getHost() == null) {
				throw new IOException("no host in " + url);
			}
			s.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
			out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			socket = s;
		} catch (Exception e) {
			closeQuietly(s);
			connecting = false;
			PushLog.log(TAG, "cannot connect to " + url + ": " + e);
			handler.onClose(CLOSE_CANNOT_CONNECT, "cannot connect: " + e.getMessage());
			return;
		}
		connecting = false;
		String reason = "connection closed by server";
		try {
			handler.onOpen();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				dispatch(line);
			}
		} catch (IOException e) {
			reason = "connection lost: " + e.getMessage();
		} finally {
			closeQuietly(s);
			synchronized (this) {
				if (socket == s) {
					socket = null;
					out = null;
				}
			}
			subscriptions.clear();
		}
		boolean byUser = closedByUser == s;
		handler.onClose(byUser ? CLOSE_NORMAL : CLOSE_CONNECTION_LOST, byUser ? "closed by client" : reason);
	}

	private void dispatch(String line) {
		try {
			JSONObject msg = new JSONObject(line);
			String type = msg.optString("type");
			AuthHandler auth = authHandler;
			if ("auth_ok".equals(type) && auth != null) {
				auth.onAuthSuccess(msg.opt("result"));
			} else if ("auth_error".equals(type) && auth != null) {
				auth.onAuthError(msg.optString("uri"), msg.optString("desc"));
			} else if ("event".equals(type)) {
				String topic = msg.optString("topic");
				Subscription sub = subscriptions.get(topic);
				if (sub != null) {
					Object event = msg.isNull("event") ? null : msg.get("event");
					if (event != null && sub.eventType == String.class) {
						event = event.toString();
					}
					sub.handler.onEvent(topic, event);
				}
			} else {
				PushLog.log(TAG, "server message: " + line);
			}
		} catch (JSONException | RuntimeException e) {
			PushLog.log(TAG, "cannot handle server message " + line + ": " + e);
		}
	}

	@Override
	public boolean isConnected() {
		Socket s = socket;
		return s != null && s.isConnected() && !s.isClosed();
	}

	@Override
	public void subscribe(String topic, Class<?> eventType, EventHandler handler) {
		subscriptions.put(topic, new Subscription(eventType, handler));
		send(message("type", "subscribe", "topic", topic));
	}

	@Override
	public void authenticate(AuthHandler handler, String authKey, String authSecret, String authRealm) {
		authHandler = handler;
		if (!send(message("type", "auth", "key", authKey, "secret", authSecret, "realm", authRealm))) {
			handler.onAuthError("push:not-connected", "not connected");
		}
	}

	@Override
	public void disconnect() {
		Socket s = socket;
		if (s != null) {
			closedByUser = s;
			closeQuietly(s);
		}
	}

	private synchronized boolean send(JSONObject message) {
		Writer w = out;
		if (w == null || !isConnected()) {
			PushLog.log(TAG, "not connected, dropped a " + message.optString("type") + " message");
			return false;
		}
		try {
			w.write(message.toString() + "\n");
			w.flush();
			return true;
		} catch (IOException e) {
			PushLog.log(TAG, "send failed: " + e);
			return false;
		}
	}

	/** Builds a message from key, value pairs; null values are left out. */
	static JSONObject message(String... keyValues) {
		JSONObject message = new JSONObject();
		try {
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				message.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return message;
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}
}
