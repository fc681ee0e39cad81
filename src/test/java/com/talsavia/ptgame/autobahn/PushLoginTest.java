/*
 * Drives AutobahnWamp against a local PushServer and checks that each login step reaches the
 * HaxeObject registered through BaseExtension. setUp starts the activity, registers the listener,
 * starts the server with a key and a secret, and publishes its URL in the ptgame.push.url system
 * property; tearDown disconnects the shared connection, stops the server and clears the property.
 * Tests compare recorded calls with expected name-and-argument lists through awaitCall.
 */
package com.talsavia.ptgame.autobahn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsavia.ptgame.MainActivity;
import com.talsavia.ptgame.extension.BaseExtension;
import com.talsavia.ptgame.extension.UserPushHandlerImpl;

import java.util.Arrays;
import java.util.List;

import core.push.PushServer;
import core.push.TokenUtil;

import org.haxe.nme.HaxeObject;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push login against the push server stand-in; the steps reach the game's registered listener. */
@RunWith(RobolectricTestRunner.class)
public class PushLoginTest {
	private final HaxeObject game = new HaxeObject();
	private PushServer server;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // User.setPre stores through mainContext
		BaseExtension.addEventListener(game);
		// The server accepts only this key and secret; auth() always sends this key with whatever
		// secret a test chooses.
		server = new PushServer("game-key", "game-secret").start();
		// System properties are JVM-wide, so the property is cleared in tearDown to keep the URL
		// out of later tests.
		System.setProperty("ptgame.push.url", server.getUrl());
	}

	@After
	public void tearDown() {
		AutobahnWamp.getInstance().disconnect(); // the connection is one per class load
		server.stop();
		System.clearProperty("ptgame.push.url");
	}

	@Test
	public void connectAuthenticateLoginThenDisconnect() throws Exception {
		AutobahnWamp.getInstance().autoConnect(auth("game-secret"));
		// With the right secret, connect and then authenticate are each reported with 1.
		awaitCall("onStateChanged", "connect", 1);
		awaitCall("onStateChanged", "authenticate", 1);

		AutobahnWamp.getInstance().autoSubscribe("user/login", String.class);
		// Publishing only once the server counts one subscriber on the topic, waiting up to five
		// seconds, keeps the message from going out before the client listens.
		assertTrue(server.awaitSubscribers("user/login", 1, 5000));
		String body = new JSONObject().put("username", "alice").put("token", "t0k").toString();
		// The message is JSON with an event and a body, and the body is itself a JSON string
		// carrying the username and token.
		server.publish("user/login", new JSONObject().put("event", "login").put("body", body).toString());
		awaitCall("onSuccess", "login", "alice", 1);
		SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
		assertEquals("alice", user.getString("user_name", null));
		// The stored token is not the raw "t0k" but TokenUtil.hash of the token combined with the
		// username.
		assertEquals(TokenUtil.hash(TokenUtil.combine("t0k", "alice")), user.getString("user_token", null));

		UserPushHandlerImpl.getInstance().disconnect();
		assertTrue(server.awaitConnectionCount(0, 5000));
		assertFalse(AutobahnWamp.isServerConnected());
	}

	@Test
	public void wrongSecretReportsAuthenticateZero() throws Exception {
		AutobahnWamp.getInstance().autoConnect(auth("not-the-secret"));
		awaitCall("onStateChanged", "connect", 1);
		// A wrong secret still reports connect as 1 but authenticate as 0.
		awaitCall("onStateChanged", "authenticate", 0);
	}

	private static Authenticater auth(String secret) {
		Authenticater auth = new Authenticater();
		auth.setAuth_key("game-key");
		auth.setAuth_secret(secret);
		return auth;
	}

	/** The push client answers on its own thread; waits for that call to reach the game. */
	private void awaitCall(Object... expected) throws InterruptedException {
		List<Object> call = Arrays.asList(expected);
		// Polls up to 100 times at 50 ms, about five seconds; contains is used, so other calls may
		// also be recorded and their order is not checked.
		for (int i = 0; i < 100 && !game.calls.contains(call); i++) {
			Thread.sleep(50);
		}
		assertTrue(call + " not in " + game.calls, game.calls.contains(call));
	}
}
