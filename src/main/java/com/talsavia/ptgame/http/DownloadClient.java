/*
 * Supports one ranged GET: a caller builds a client, sets the range on the request, runs it,
 * checks the status and then opens the body. Network failures come back as null rather than as
 * exceptions, so each step's result must be checked before the next step uses it.
 */
package com.talsavia.ptgame.http;

import com.talsavia.ptgame.utils.Debug;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * The HTTP calls of DownloadThread: ranged GETs that must answer 206.
 */
public class DownloadClient {
	private static final String TAG = "DownloadClient ";

	public static HttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds, so a stalled connect or a stalled read gives up after
		// 30 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Asks for the bytes from the downloaded count on, replacing the range of an earlier pass.
	 */
	public static HttpGet setRangeHead(HttpGet httpGet, long total, long downloaded) {
		// Both ends of the header are inclusive: downloaded 40 and total 100 give bytes=40-100.
		httpGet.setHeader("Range", "bytes=" + downloaded + "-" + total);
		return httpGet;
	}

	/**
	 * The response, or null when the request failed.
	 */
	public static HttpResponse getHttpResponse(HttpClient client, HttpGet httpGet) {
		try {
			return client.execute(httpGet);
		} catch (IOException e) {
			Debug.d(TAG + "getHttpResponse failed: " + e);
			return null;
		}
	}

	public static boolean checkRequestSucess(HttpResponse response) {
		// Any other status, even a plain 200, counts as failure, as does the null that
		// getHttpResponse returns on an IOException.
		return response != null
				&& response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT;
	}

	public static InputStream readInputStreamFromResponse(HttpResponse response) {
		try {
			return response.getEntity().getContent();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
