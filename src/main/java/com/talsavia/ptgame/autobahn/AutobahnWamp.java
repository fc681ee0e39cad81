/*
 * Wraps one shared push connection behind a singleton. Callers go in order: autoConnect opens the
 * link, autoAuthenticate sends credentials, and autoSubscribe listens for events. The last two do
 * nothing unless the connection is already open. Each step reports through
 * User.autoConnectCallBack with a step name and 1 or 0. Login events become a hashed token that is
 * stored with the username.
 */
package com.talsavia.ptgame.autobahn;

import android.content.Context;

import core.push.AuthPushChannel;
import core.push.AuthPushConnection;
import core.push.PushChannel;
import core.push.PushLog;
import core.push.TokenUtil;

import com.talsavia.ptgame.GrapeApplication;
import com.talsavia.ptgame.extension.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AutobahnWamp {

	private static AutobahnWamp instance = new AutobahnWamp();
    private static Context context=null;
    String tag = AutobahnWamp.class.getName();
    /**
     * The connection is static, so every caller and isServerConnected share one connection for the
     * life of the process.
     */
    private static final AuthPushChannel connection = new AuthPushConnection();

	public static AutobahnWamp getInstance() {
		if(context != null){
			context =  GrapeApplication.getAppContext();
		}
		return instance;
	}

	private void connectServer(final Authenticater authenticater) {
		final String tempTag = tag;		
		if(!isServerConnected()){		
			// The server address comes from the system property "ptgame.push.url", with a built-in
			// default when that property is unset.
			connection.connect(System.getProperty("ptgame.push.url", "ws://push.game-portal.example:25001/"), new PushChannel.ConnectionHandler() {
				
				@Override
				public void onOpen() {
					PushLog.log(tempTag," connectServer onOpen");
					PushLog.log("push",tempTag + " connectServer onOpen");
					// A successful connect is reported as ("connect", 1). onClose only logs and
					// reports nothing.
					User.autoConnectCallBack(authenticater, "connect", 1);
				}
				
				@Override
				public void onClose(int code, String reason) {
					PushLog.log(tempTag," connectServer onClose code:"+code+" reason:"+reason);
					PushLog.log("push",tempTag + " connectServer onClose code:"+code+" reason:"+reason);
					if(isServerConnected() != true){
					}
					
				}
			});
		}else{
			PushLog.log("push",tag + " connectServer server is connected already...:");
		}
		
	}

	/**
	 * 订阅
	 * @param eventURI		后台服务器要推送值的uri
	 */
	private void subscribe(String eventURI,Class<?> clazz) {
		final String tempTag = tag;
		PushLog.log("push",tempTag + " call subscribe isServerConnected():"+isServerConnected()+" ,mConnection:"+ connection);
		// Subscribing needs an open connection. Otherwise the call is skipped, leaving only the
		// log line above.
		if(connection != null && isServerConnected()){
			
			connection.subscribe(eventURI,clazz,new PushChannel.EventHandler() {
				@Override
				public void onEvent(String subscriptionId, Object event){ 
					User.autoConnectCallBack(null, "subscribe", 1);
					// The payload is cast to String, so a non-string event throws
					// ClassCastException before any parsing.
					PushLog.log(tempTag ," subscribe event string:"+(String)event);
					PushLog.log("push",tempTag + " subscribe event string:"+(String)event);
					try {
						JSONObject jsonObject = new JSONObject((String)event);
						if(jsonObject != null){
							// Expects {"event": name, "body": ...}. For "login", the body is
							// itself a JSON string holding username and token. A missing key
							// throws JSONException, which is caught below and ends handling.
							String eventName = jsonObject.getString("event"); 
							if(UserEvent.Login.LOGIN.equals(eventName)){
								jsonObject = new JSONObject(jsonObject.getString("body"));
								String username = jsonObject.getString(UserEvent.Login.USER_NAME);
								String token = jsonObject.getString(UserEvent.Login.USER_TOKEN);
								
								PushLog.log("push",tempTag +" subscribe call onEvent subscribe_id:"+subscriptionId+",user_name:"+username);
								
								// The saved token is not the raw one. It is combined with the
								// username and hashed through TokenUtil first.
								token = TokenUtil.hash(TokenUtil.combine(token, username));
								
								User.setPre("user_token", token);
								User.setPre("user_name", username);
								
								PushLog.log("push",tempTag +" call resultSucess from subscribe username:"+username);
								User.resultSuccess("login", username, 1);
								
							}else if(UserEvent.Logout.LOGOUT.equals(eventName)){
							}
							
						}else{
							PushLog.log("push",tempTag + " json object is null............:"+(String)event);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					PushLog.log(tempTag," subscribe call onEvent subscribe_id:"+subscriptionId);
					PushLog.log("push",tempTag + " subscribe call onEvent subscribe_id:"+subscriptionId);
					
				}
			}); 
			
		}
		
	}

	/**
	 * 用户认证
	 * @param userAuthenticater
	 */
	private void userAuthenticate(final Authenticater userAuthenticater) {
		final String tempTag = tag;
		
		if(connection != null && isServerConnected()){
			// Credentials are read from the Authenticater at call time. The handler reports
			// ("authenticate", 0) on error and 1 on success, passing that same Authenticater back.
			connection.authenticate(new AuthPushChannel.AuthHandler() {
				@Override
				public void onAuthError(String errorUri, String errorDesc){
					PushLog.log(tempTag ," userAuthenticate() onAuthError errorUri:"+errorUri+" errorDesc:"+errorDesc);
					PushLog.log("push",tempTag + " userAuthenticate() onAuthError errorUri:"+errorUri+" errorDesc:"+errorDesc);
					User.autoConnectCallBack(userAuthenticater, "authenticate", 0);
				}
				
				@Override
				public void onAuthSuccess(Object result) {
					PushLog.log(tempTag ," userAuthenticate() onAuthSuccess");
					PushLog.log("push",tempTag + " userAuthenticate() onAuthSuccess");
					User.autoConnectCallBack(userAuthenticater, "authenticate", 1);
				}
			}, userAuthenticater.getAuth_key(),userAuthenticater.getAuth_secret(),userAuthenticater.getAuth_realm());
		}
	}

	static boolean isServerConnected(){
		return connection.isConnected();
	}

	public void disconnect() {

		if(connection !=null && isServerConnected()){
			connection.disconnect();
		}
	}
	
	/**
	 * The public entry points delegate to the private steps. autoSubscribe's id is used as the
	 * event URI.
	 */
	public void autoConnect(Authenticater authenticater){
		 connectServer(authenticater);
	}
	public void autoAuthenticate(Authenticater authenticater){
		userAuthenticate(authenticater);
	}
	public void autoSubscribe(String subscribe_id,Class<?> clazz){
		subscribe(subscribe_id, clazz);
	}

}
