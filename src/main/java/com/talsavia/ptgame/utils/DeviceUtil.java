/*
 * Reads device identity. getModel runs cat /proc/cpuinfo and returns the text after the colon on
 * the first line that starts with "Hardware", or null when no such line appears. getSerial returns
 * the hardware address of the first interface whose name starts with wlan or eth, written as hex.
 */
package com.talsavia.ptgame.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

//设备信息：硬件型号与MAC地址
class DeviceUtil {
	private static String TAG = DeviceUtil.class.getCanonicalName();

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	static String getModel() {
		String model = null;
		Debug.d(TAG + ": getModel");
		Runtime runtime = Runtime.getRuntime();
		String command = "cat /proc/cpuinfo";
		Process proc = null;
		try {
			proc = runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
			Debug.d(TAG + ": IOException :" + e.getMessage());
		}
		// Everything below reads the command's standard output line by line until a Hardware line
		// or the end of the stream.
		InputStreamReader inReader = new InputStreamReader(proc.getInputStream());
		LineNumberReader lineReader = new LineNumberReader(inReader);
		while (true) {
			String line = null;
			try {
				line = lineReader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			//读到末尾仍未找到Hardware行
			if (null == line)
				break;
			if (!line.equals("")) {
				Debug.v(TAG, "Get line:" + line);
				if (line.startsWith("Hardware")) {
					// Takes the text after the first colon and trims it. For example "Hardware\t:
					// abc" gives "abc".
					model = line.substring(line.indexOf(":") + 1, line.length()).trim();
					try {
						lineReader.close();
						inReader.close();
					} catch (IOException e) {
						e.printStackTrace();
						Debug.d(TAG + ": IOException :" + e.getMessage());
					}
					break;
				}
			}
		}
		// The process is destroyed whether or not a Hardware line was found.
		proc.destroy();
		Debug.d(TAG + ": getModel end return mModel :" + model);
		return model;
	}

	@SuppressLint("DefaultLocale")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	static String getSerial() {
		Debug.d(TAG + ": getSerial ");
		Enumeration<NetworkInterface> interfaces;
		// Because onlyWired is false, the first half of the test below is always true. The match
		// then depends only on a wlan or eth name prefix.
		boolean onlyWired = false;
		// The result is lowercase hex with no separators. It is empty when no interface matches or
		// the first match has no hardware address, and null only when the interfaces cannot be listed.
		String mac = "";
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e1) {
			e1.printStackTrace();
			return null;
		}
		for (; interfaces.hasMoreElements();) {
			NetworkInterface ni = interfaces.nextElement();
			String ncName = ni.getName().toLowerCase();
			if (!(onlyWired && !ncName.startsWith("eth")) && (ncName.startsWith("wlan") || ncName.startsWith("eth"))) {
				byte[] mac_bytes = null;
				try {
					mac_bytes = ni.getHardwareAddress();
				} catch (SocketException e) {
					e.printStackTrace();
				}
				for (int j = 0; mac_bytes != null && j < mac_bytes.length; j++) {
					// Bytes from 0 to 15 equal their own low nibble and would print as one digit,
					// so a 0 is prepended. For example 0x0a gives "0a".
					if ((Integer.valueOf(mac_bytes[j]) & 0x0f) == mac_bytes[j]) {
						mac += "0" + Integer.toHexString(mac_bytes[j]);
					} else if ((Integer.valueOf(mac_bytes[j]) & 0x80) != 0) {
						// Negative bytes are sign-extended to eight hex digits, so only the last
						// two are kept. For example (byte)0xAB gives "ffffffab", which becomes
						// "ab". Bytes 0x10 to 0x7f fall to the else branch, where 0x3c prints as
						// "3c".
						mac += Integer.toHexString(mac_bytes[j]).substring(6, 8);
					} else
						mac += Integer.toHexString(mac_bytes[j]);
				}
				// Stops at the first interface whose name matches, even if it yielded no address
				// bytes.
				break;
			}
		}
		Debug.d(TAG + ": getSerial end :" + mac);
		return mac;
	}
}
