/*
 * Reports whether any network is connected, using the context stored in Common.mainContext. It
 * returns true at the first network in the CONNECTED state, and false when the context or
 * ConnectivityManager is null or when no network is connected.
 */
package com.talsavia.ptgame.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.utils.Debug;

public class NetManager {
    private static final String TAG = "NetManager ";
   
    /***
     * 根据获取的全局context来检测网络状况
     * @return true or false
     */
   
    public static boolean isNetworkAvailable(){
        Debug.d(TAG + ": "+" isNetworkAvailable() :");
        boolean bol = false;
        Context mContext = Common.mainContext;
        if(mContext!=null){
            ConnectivityManager mConnectManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(mConnectManager!=null){
                NetworkInfo[] info = mConnectManager.getAllNetworkInfo();
                if(info!=null){
                    for(int i=0 ; i<info.length ; i++){
                        Debug.d(TAG + ":  isNetworkAvailable state is:" + info[i].getState());
                        // Only the CONNECTED state counts; states such as CONNECTING are passed
                        // over.
                        if(NetworkInfo.State.CONNECTED == info[i].getState()){
                            return true;
                        }
                    }
                }
                Debug.d(TAG + ":  isNetworkAvailable :" + bol);
            }else{
                bol = false;
            }
        }else{
            bol = false;
        }
        return bol;
    }
   
   
}
