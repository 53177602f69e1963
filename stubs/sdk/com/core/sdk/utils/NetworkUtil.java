/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network state and hardware addresses. Static helpers; it can also be injected (public no-arg
 * constructor), as UserLoadTask does.
 */
public class NetworkUtil {

	/** Android's answer when the real hardware address is hidden from apps. */
	private static final String HIDDEN_MAC = "02:00:00:00:00:00";

	public NetworkUtil() {
	}

	/** True when a network is connected or connecting. */
	public static boolean isAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/** The Wi-Fi MAC address, or null when there is none or Android hides it. */
	public static String getLocalMacAddressFromWifi(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null) {
				return null;
			}
			WifiInfo info = wm.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return usableMac(mac);
		} catch (Exception e) {
			return null;
		}
	}

	/** The Bluetooth MAC address, or null when there is no adapter or Android hides it. */
	public static String getLocalMacAddressFromBluetooth() {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter == null ? null : usableMac(adapter.getAddress());
		} catch (Exception e) {
			return null;
		}
	}

	private static String usableMac(String mac) {
		if (mac == null || mac.trim().length() == 0 || HIDDEN_MAC.equals(mac.trim())) {
			return null;
		}
		return mac.trim();
	}
}
