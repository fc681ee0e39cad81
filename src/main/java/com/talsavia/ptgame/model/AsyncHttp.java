/*
 * Keeps one shared AsyncHttpClient, configured when the class loads, and routes GET and POST calls
 * through it. Every request therefore shares the same timeout, retry policy and thread pool.
 */
package com.talsavia.ptgame.model;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncHttp {
  /**
   * Set by the static initializer before any method can run.
   */
  private static AsyncHttpClient instance ; // build a AsyncHttpClient Object Singleton

  static   {
          // Sets a 5000 ms timeout, up to 3 retries with a 3000 ms retry timeout, and a fixed pool
          // of 5 threads. The cast holds because Executors.newFixedThreadPool returns a
          // ThreadPoolExecutor.
          AsyncHttp.instance = new AsyncHttpClient();
          //setTimeout milliseconds
          AsyncHttp.instance.setTimeout(5 * 1000);
          //setMaxRetriesAndTimeout milliseconds
          AsyncHttp.instance.setMaxRetriesAndTimeout(3, 3 * 1000);
          //create a fix length Thread Pool for download task
          AsyncHttp.instance.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(5));
  }

  //out put AsyncHttpClinet singlton
  public static synchronized AsyncHttpClient current() {
          if (AsyncHttp.instance != null)
                  return AsyncHttp.instance;
          // Reached only if instance is null; a client created here gets none of the static
          // initializer's timeout, retry or pool settings.
          AsyncHttp.instance = new AsyncHttpClient();
          return AsyncHttp.instance;
  }

  // thin wrappers around the shared AsyncHttpClient's get and post methods
  public static void get(String url, RequestParams params,BinaryHttpResponseHandler responseHandler) {
          // The wrappers use instance directly rather than current(), so they depend on the static
          // initializer having set it.
          AsyncHttp.instance.get(url, params, responseHandler);
  }

  public static void post(String url, RequestParams params,BinaryHttpResponseHandler responseHandler) {
          AsyncHttp.instance.post(url, params, responseHandler);
  }

  public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
          AsyncHttp.instance.post(url, params, responseHandler);
  }

  public static void get(String url, AsyncHttpResponseHandler responseHandler) {
          AsyncHttp.instance.get(url, responseHandler);
  }


}
