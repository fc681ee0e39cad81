/*
 * Chooses a scale level and reads device memory. getWidth sets METRICS to 1 only when the default
 * display is 1920 pixels wide and /proc/meminfo reports more than 512 MB in total; otherwise it
 * sets 2. getSysMemoryInfo parses the first line of /proc/meminfo, converts kB to MB, and also
 * stores the result in TOTALMEM. isBigSize checks whether the display is wider than 1800 and
 * taller than 900.
 */
package com.talsavia.ptgame.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.haxe.extension.Extension;

//比例相关，屏幕相关
public class Display {
	/**
	 * METRICS stays 0 until a getWidth call succeeds, and TOTALMEM stays 0 until getSysMemoryInfo
	 * runs.
	 */
	public static int METRICS = 0;
	public static int TOTALMEM = 0;
	
	//根据屏幕宽度与内存设置比例
	public static void getWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindow().getWindowManager().
	    getDefaultDisplay().getMetrics(dm);
	    if (dm.widthPixels == 1280) {
	    	METRICS = 2;
	    } else if(dm.widthPixels == 1920 && getSysMemoryInfo()>512){
	    	METRICS = 1;
	    } else {
	    	METRICS = 2;
	    }
	}
	
	public static void getWidth() {
		Activity activity=Extension.mainActivity;
		// When the main activity is null, METRICS keeps whatever value it had before.
		if(activity!=null){
		    getWidth(activity);
		}
	}	
	
	public static boolean isBigSize(Activity activity){
		// A null activity skips the display check and returns true.
		boolean isBig = true;
		if(activity != null){
			WindowManager windowmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			android.view.Display display = windowmanager.getDefaultDisplay();
			if(display.getHeight()>900 && display.getWidth()>1800){
				isBig = true;
			}else{
				isBig = false;
			}
		}
		return isBig;
	}
	/** 
	 * 显示系统内存信息 
	 * @param pContext 
	 */  
	private  static long displayBriefMemory(Activity pContext) {  
		ActivityManager activityManager = (ActivityManager) pContext  
		.getSystemService(Context.ACTIVITY_SERVICE);  
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();  
		activityManager.getMemoryInfo(info);  
		Log.i("PTL","系统剩余内存:" + (info.availMem>>10>>10) + "mb");  
		Log.i("PTL","系统是否处于低内存运行：" + info.lowMemory);  
		Log.i("PTL","当系统剩余内存低于" + info.threshold + "时就看成低内存运行");   
		// Shifting right by 10 twice divides by 1048576, turning bytes into whole megabytes.
		return info.availMem>>10>>10;
	}  
	public static long getSysMemoryInfo(){
	    String path = "/proc/meminfo";   
	    String firstLine = null;  
	    long totalMem = 0; 
	   
	    FileReader fileReader = null;    
	    BufferedReader br = null;  
	   
	    try {    
	        fileReader = new FileReader(path);    
	        br = new BufferedReader(fileReader, 8);    
	        firstLine = br.readLine();    
	    } catch (FileNotFoundException e) {    
	        e.printStackTrace();    
	    } catch (IOException e) {    
	        e.printStackTrace();    
	    }
		finally{
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    
	    // For a line like "MemTotal: 2048000 kB", the substring runs from after the colon up to
	    // the first 'k'. After trimming it parses as 2048000, and dividing by 1024 gives 2000 MB.
	    int begin = firstLine.indexOf(':');    
	    int end = firstLine.indexOf('k');    
	    totalMem = Integer.parseInt(firstLine.substring(begin + 1,end).trim());
	    
	    totalMem = totalMem/1024;
	    Log.i("PTL","总共: >>>>>>>>>> " + totalMem);
	    TOTALMEM = (int)totalMem;
	    return totalMem;    
	}  
}
