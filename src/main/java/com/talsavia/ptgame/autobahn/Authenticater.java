/*
 * Holds the key, secret and realm that AutobahnWamp reads through these getters and passes to
 * authenticate. Each field starts null until its setter is called.
 */
package com.talsavia.ptgame.autobahn;

public class Authenticater {
	
	private String authKey = null;
	private String authSecret = null;
	private String authRealm = null;

	
	public String getAuth_key() {
		return authKey;
	}
	public String getAuth_realm() {
		return authRealm;
	}
	public String getAuth_secret() {
		return authSecret;
	}
	public void setAuth_key(String auth_key) {
		authKey = auth_key;
	}
	public void setAuth_realm(String auth_realm) {
		authRealm = auth_realm;
	}
	public void setAuth_secret(String auth_secret) {
		authSecret = auth_secret;
	}
	
}
