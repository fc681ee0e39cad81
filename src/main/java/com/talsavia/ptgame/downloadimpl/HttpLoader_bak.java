/*
 * Fetches a URL through the shared AsyncHttp client and keeps a 200 response's body in static
 * fields, both as text and as raw bytes. The Haxe object only receives the marker "ok" through
 * httpData and must then read the data back with getReStr or getByteAry. Failures and exceptions
 * call httpError. A non-200 status that reaches onSuccess is only logged, so the Haxe side gets no
 * callback in that case.
 */
package com.talsavia.ptgame.downloadimpl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.talsavia.ptgame.model.AsyncHttp;

import org.apache.http.Header;
import org.haxe.nme.HaxeObject;

public class HttpLoader_bak {
    private static Context context ;
    private static Object[] objAry;
    private static String reStr ;
    private static byte[] byteAry ;

    public static String getReStr( )  {
        Log.i("trace", reStr);
        return reStr;
    }
    /**
     * Call this only after httpData has fired, because byteAry stays null until a 200 response is
     * stored.
     */
    public static byte[] getByteAry( )  {

        Log.i("trace", byteAry.toString());
        Log.i("trace", byteAry.length + "");
        return byteAry;
    }

    public static void httpGet(final String url,final HaxeObject hxObj){
        Log.i("trace", "httpGet ===========>>== ");
        Log.i("trace", url);
        AsyncHttp.get(url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {

                    // The library calls onSuccess for any 2xx status, so a 204 reply, for example,
                    // lands in the else branch.
                    if (statusCode == 200) {
                        Log.i("trace", "httpGet 200===========>>== ");
                        reStr = new String(responseBody);
                        // Each 200 response overwrites both fields, so the getters always reflect
                        // the most recent successful request.
                        byteAry = responseBody;

                        hxObj.call1("httpData", "ok");
                    } else {
                        Log.i("trace", statusCode + "");
                    }
                } catch (Exception e) {
                    Log.i("trace", "MappingError");
                    hxObj.call1("httpError", "okokok");
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.i("trace", "CoverError statusCode " + statusCode);
                hxObj.call1("httpError", "okokok");
            }
        });

    }


    private static Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else {
            return null;
        }
    }




}
