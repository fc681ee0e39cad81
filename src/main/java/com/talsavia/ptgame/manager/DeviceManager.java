/*
 * Builds device identity strings. getDeviceModel joins the Hardware field read from /proc/cpuinfo
 * with Build.MODEL and lowercases the result. getDeviceSerial prefers the hex MAC of the first
 * wlan or eth interface. Failing that, it uses ANDROID_ID, or a random 64-bit hex value when
 * ANDROID_ID is missing, shorter than 15 characters or equal to one excluded value. The random
 * fallback is generated anew on each call, so the serial repeats only while a MAC or a usable
 * ANDROID_ID is found.
 */
package com.talsavia.ptgame.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.talsavia.ptgame.extension.Common;
import com.talsavia.ptgame.utils.Debug;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

public class DeviceManager {
	private static final String TAG = "DeviceManager ";

	@SuppressLint("DefaultLocale")
	public static String getDeviceModel() {
		// Example: Hardware "Qualcomm" and model "SM-G900" give "qualcomm@sm-g900"; with no
		// Hardware line the result starts with "@".
		String model = getModel();
		model = model + "@" + Build.MODEL;
		model = model.toLowerCase();
		
		Debug.d(TAG + " getDeviceModel() model:" + model);
		return model;
	}

	/**
	 * 获取设备的唯一标识
	 */
	public static String getDeviceSerial() {
		String serial = getSerial();
		// getSerial returns null when interfaces cannot be enumerated, and an empty string when no
		// interface matches or it has no address; both fall back to getUDID.
		if (serial == null || "".equals(serial) || "" == serial) {
			serial = getUDID();
		}
		
		Debug.d(TAG + " getDeviceSerial() serial:" + serial);
		return serial;
	}

	private static String getUDID() {
		String OpenUDID = Settings.Secure.getString(
				Common.mainContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (OpenUDID == null || OpenUDID.equals("9774d56d682e549c")
				|| OpenUDID.length() < 15) {
			final SecureRandom random = new SecureRandom();
			// The value is uniform in [0, 2^64); toString(16) drops leading zeros, so the result
			// can be shorter than 16 hex digits.
			OpenUDID = new BigInteger(64, random).toString(16);
		}
		Debug.d(TAG + " getUDID OpenUDID:" + OpenUDID);
		return OpenUDID;
	}

	/**
	 * 用网卡mac地址作为唯一标识符
	 */
	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String getSerial() {
		Debug.d(TAG + ": getSerial() ");
		
		String mac = "";
		boolean onlyWired = false;
		final Enumeration<NetworkInterface> netInterface;
		try {
			netInterface = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}

		while (netInterface.hasMoreElements()) {
			final NetworkInterface ni = netInterface.nextElement();
			String ncName = ni.getName().toLowerCase();

			// With onlyWired false, an interface is kept only if its lowercased name starts with
			// "wlan" or "eth"; names such as "lo" are skipped.
			if ((onlyWired && !ncName.startsWith("eth"))
					|| !(ncName.startsWith("wlan") || ncName.startsWith("eth"))) {
				continue;
			}

			byte[] mac_bytes = null;
			try {
				mac_bytes = ni.getHardwareAddress();
			} catch (SocketException e) {
				e.printStackTrace();
			}

			// Each byte becomes two hex digits with no separator: 0x0a gives "0a" and 0x00 gives
			// "00". A negative byte such as 0xab is sign-extended by toHexString to "ffffffab", so
			// only its last two digits "ab" are kept. A null address leaves mac empty.
			for (int j = 0; mac_bytes != null && j < mac_bytes.length; j++) {
				if (((mac_bytes[j]) & 0XF) == mac_bytes[j]) {
					mac = mac + "0" + Integer.toHexString(mac_bytes[j]);
				} else if (((mac_bytes[j]) & 0x80) != 0) {
					mac = mac
							+ Integer.toHexString(mac_bytes[j]).substring(6, 8);
				} else {
					mac = mac + Integer.toHexString(mac_bytes[j]);
				}
			}
			// Stops at the first matching interface even when its address is null, so the serial
			// comes from that interface alone.
			break;
		}

		Debug.d(TAG + ": getSerial() end :" + mac);
		return mac;

	}
	
    
	
    /**
     * 读文件获取机器名称
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static String getModel()
    {
		Debug.d(TAG + ": getModel()");
		
        String mModel="";
        
        // Runs a shell command and reads its standard output line by line.
        String command="cat /proc/cpuinfo"; 
        Process proc = null;
        try 
        {
			proc = Runtime.getRuntime().exec(command);
		} catch (IOException e) 
		{
			e.printStackTrace();
			Debug.d(TAG + ": IOException :"+e.getMessage());
		}
        
        InputStreamReader inReader = new InputStreamReader(proc.getInputStream());
        LineNumberReader lineReader = new LineNumberReader(inReader);
        
        String line = null;
        while (true) 
        {
        	try 
        	{
				line = lineReader.readLine();
			} 
        	catch (IOException e) 
        	{
				e.printStackTrace();
				continue;
			}
        	
        	// 读到文件末尾仍未找到 Hardware 行
        	if (line == null)
        		break;
        	
        	if (line.isEmpty())
        		continue;
        	
        	Log.v(TAG, "Get line:" + line);
        	// Only the first line starting with "Hardware" is used: the text after its first
        	// colon, trimmed, becomes the model, so "Hardware : Qualcomm" gives "Qualcomm".
        	// Without such a line the result is empty.
        	if (line.startsWith("Hardware"))
        	{
        		mModel=line.substring(line.indexOf(":")+1, line.length());
        		mModel=mModel.trim();
        		break;
        	}
        }
        
        try 
        {
			lineReader.close();
			inReader.close();
		} catch (IOException e) 
		{
			e.printStackTrace();
			Debug.d(TAG + ": IOException :"+e.getMessage());
		}
        
        Debug.d(TAG + ": getModel() end return mModel :"+mModel);
        
        return mModel;
    }
}
