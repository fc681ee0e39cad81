/*
 * Singleton UserPushHandler whose disconnect forwards to User.diconnect. The instance is created
 * eagerly, so getInstance finds it already set.
 */
package com.talsavia.ptgame.extension;

import com.talsavia.ptgame.handler.UserPushHandler;

public class UserPushHandlerImpl implements UserPushHandler {

	private static UserPushHandlerImpl instance = new UserPushHandlerImpl();

	public static UserPushHandlerImpl getInstance() {

		if (instance == null) {
			instance = new UserPushHandlerImpl();
		}
		return instance;
	}

	@Override
	public void disconnect() {
		User.diconnect();
	}

}
