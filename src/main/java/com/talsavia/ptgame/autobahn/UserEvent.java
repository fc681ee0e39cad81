/*
 * String constants for push events. AutobahnWamp matches "event" against LOGIN and LOGOUT and
 * reads login bodies by USER_NAME and USER_TOKEN.
 */
package com.talsavia.ptgame.autobahn;

/**
 * 	用户行为事件event
 */
public class UserEvent {
	
	/**
	 * 	注册
	 */
	public class Register{
		public static final String REGISTER = "register";
	}
	
	/**
	 * 	登陆
	 */
	public class Login{
		public static final String LOGIN = "login";
		public static final String USER_NAME = "username";
		public static final String USER_TOKEN = "token";
		
	}
	
	/**
	 * 退出
	 */
	public class Logout{
		public static final String LOGOUT = "logOut";
	}

}
