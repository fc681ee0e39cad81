package com.talsavia.ptgame.handler;

public interface UserPushHandler {
	/**
	 * Disconnects from the push server
	 */
	void disconnect();
}
