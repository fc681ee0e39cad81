/*
 * Hosts a full-screen WebView. It loads the URL from the intent extra "web_url", or a fixed
 * default address when that extra is absent, and enables JavaScript. Back walks the page history
 * before the activity closes.
 */
package com.talsavia.ptgame.WebView;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class PtWebView extends Activity{
	private Handler handler = new Handler();
	/*存放URL地址*/
	private String webUrl = null;
	WebView webView;
	static int sequence;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//隐藏自带标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int layoutId = getResources().getIdentifier("webview_layout", "layout", getPackageName());
		setContentView(layoutId);
		int webviewId = getResources().getIdentifier("pt_webview_id","id",getPackageName());
		webView = (WebView) findViewById(webviewId);
		webView.setBackgroundColor(Color.BLACK);
		webUrl = getIntent().getStringExtra("web_url");
		WebSettings webSettings = webView.getSettings(); 
		webSettings.setJavaScriptEnabled(true);
		// Pages whose URL contains "gamepad" skip the app cache and start with an emptied cache,
		// so they always load fresh.
		if (webUrl != null && webUrl.contains("gamepad")) {
			webSettings.setAppCacheEnabled(false);
			webView.clearCache(true);
		}
		// When Back has history, the WebView goes back and the key is consumed. With no history,
		// the activity finishes and false is returned.
		webView.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keycode, KeyEvent keyEvent) {
				boolean result = false;
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keycode) {
					case KeyEvent.KEYCODE_BACK:
						if (webView.canGoBack()) {
							webView.goBack();
							result = true;
						}else {
							finish();
						}
						break;
					default:
						break;
					}
				}
				return result;
			}
		});
		if (webUrl != null) {
			webView.loadUrl(webUrl);
		}else {
			webView.loadUrl("http://www.game-portal.example/");
		}
		webView.setWebViewClient(new PtWebViewClient());
	}
	
	/**
	 * Handles Back when the WebView's own listener has not consumed it, for example when the
	 * WebView lacks focus.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK)&& webView.canGoBack()){
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
