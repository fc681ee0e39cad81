package com.talsavia.ptgame.WebView;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link inside the web view instead of handing it to a browser.
 */
public class PtWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
