/*
 * A plain stand-in for the push sign-in server, used by runs and tests.
 * Listens on a loopback port and speaks the line protocol of AuthPushConnection,
 * one JSON object per line (UTF-8):
 *   client -> server  {"type":"auth","key":k,"secret":s,"realm":r}   {"type":"subscribe","topic":t}
 *   server -> client  {"type":"auth_ok","result":{"authkey":k}}      {"type":"auth_error","uri":u,"desc":d}
 *                     {"type":"subscribed","topic":t}                {"type":"event","topic":t,"event":"..."}
 *                     {"type":"error","uri":u,"desc":d}
 * Subscribing needs a successful auth first.
 */
package core.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {
	private final String key;
	private final String secret;
	private final String realm;
	private final Set<Client> clients = new CopyOnWriteArraySet<>();
	private ServerSocket serverSocket;
	private int closedCount;

	private final class Client {
		final Socket socket;
		final Writer out;
		final Set<String> topics = new CopyOnWriteArraySet<>();
		volatile boolean authenticated;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void send(JSONObject message) {
			try {
				out.write(message.toString() + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** A server that accepts this key and secret, whatever the realm. */
	public PushServer(String key, String secret) {
		this(key, secret, null);
	}

	/** A server that accepts this key and secret, and this realm unless realm is null. */
	public PushServer(String key, String secret, String realm) {
		this.key = key;
		this.secret = secret;
		this.realm = realm;
	}

	/** Starts listening on a free loopback port. */
	public synchronized PushServer start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "push-server");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The URL to give to AuthPushConnection.connect. */
	public String getUrl() {
		return "ws://" + serverSocket.getInetAddress().getHostAddress() + ":" + getPort() + "/";
	}

	/** Stops listening and closes every connection. */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		closeConnections();
	}

	/** Drops every open connection (the server stays up), e.g. to test connection loss. */
	public void closeConnections() {
		for (Client client : clients) {
			client.close();
		}
	}

	/** Sends event to every subscriber of topic; returns how many got it. */
	public int publish(String topic, String event) {
		int sent = 0;
		for (Client client : clients) {
			if (client.topics.contains(topic)) {
				client.send(AuthPushConnection.message("type", "event", "topic", topic, "event", event));
				sent++;
			}
		}
		return sent;
	}

	/** Open connections. */
	public int connectionCount() {
		return clients.size();
	}

	/** Connections that have closed since start. */
	public synchronized int closedCount() {
		return closedCount;
	}

	public int subscriberCount(String topic) {
		int count = 0;
		for (Client client : clients) {
			if (client.topics.contains(topic)) {
				count++;
			}
		}
		return count;
	}

	/** Waits until exactly n connections are open; false on timeout. */
	public synchronized boolean awaitConnectionCount(int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (clients.size() != n && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return clients.size() == n;
	}

	/** Waits until at least n connections are subscribed to topic; false on timeout. */
	public synchronized boolean awaitSubscribers(String topic, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (subscriberCount(topic) < n && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return subscriberCount(topic) >= n;
	}

	private synchronized void changed() {
		notifyAll();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Client client = new Client(serverSocket.accept());
				clients.add(client);
				changed();
				Thread reader = new Thread(() -> serve(client), "push-server-client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed by stop(), or a failed accept
			}
		}
	}

	private void serve(Client client) {
		try {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				handle(client, line);
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			client.close();
			clients.remove(client);
			synchronized (this) {
				closedCount++;
				notifyAll();
			}
		}
	}

	private void handle(Client client, String line) {
		JSONObject msg;
		try {
			msg = new JSONObject(line);
		} catch (JSONException e) {
			client.send(AuthPushConnection.message("type", "error", "uri", "push:bad-message", "desc", line));
			return;
		}
		String type = msg.optString("type");
		if ("auth".equals(type)) {
			boolean ok = key != null && key.equals(msg.optString("key", null))
					&& secret != null && secret.equals(msg.optString("secret", null))
					&& (realm == null || realm.equals(msg.optString("realm", null)));
			client.authenticated = ok;
			if (ok) {
				JSONObject reply = AuthPushConnection.message("type", "auth_ok");
				try {
					reply.put("result", AuthPushConnection.message("authkey", key));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				client.send(reply);
			} else {
				client.send(AuthPushConnection.message("type", "auth_error", "uri", "push:not-authorized",
						"desc", "wrong key, secret or realm"));
			}
		} else if ("subscribe".equals(type) && client.authenticated) {
			String topic = msg.optString("topic");
			client.topics.add(topic);
			client.send(AuthPushConnection.message("type", "subscribed", "topic", topic));
			changed();
		} else if ("subscribe".equals(type)) {
			client.send(AuthPushConnection.message("type", "error", "uri", "push:not-authorized",
					"desc", "authenticate before subscribing"));
		} else {
			client.send(AuthPushConnection.message("type", "error", "uri", "push:unknown-message", "desc", line));
		}
	}
}
