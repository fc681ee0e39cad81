/*
 * Small working replacement for the push client library core.push (not served by any registry).
 * A push channel that can authenticate with a key, a secret and a realm.
 */
package core.push;

public interface AuthPushChannel extends PushChannel {

	interface AuthHandler {
		void onAuthSuccess(Object result);

		void onAuthError(String errorUri, String errorDesc);
	}

	void authenticate(AuthHandler handler, String authKey, String authSecret, String authRealm);
}
