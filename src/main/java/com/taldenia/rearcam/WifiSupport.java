package com.taldenia.rearcam;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scan results and saved configurations of the phone's Wi-Fi.
 */
public class WifiSupport {
	public enum WifiCipherType {
		WIFICIPHER_NOPASS, WIFICIPHER_WEP
	}

	private static WifiManager wifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static List<ScanResult> getWifiScanResult(Context context) {
		return wifiManager(context).getScanResults();
	}

	/**
	 * Keeps the first result of each SSID and drops the ones with an empty SSID.
	 */
	public static List<ScanResult> noSameName(List<ScanResult> results) {
		List<ScanResult> kept = new ArrayList<ScanResult>();
		Set<String> seen = new HashSet<String>();
		for (ScanResult result : results) {
			if (result.SSID != null && !result.SSID.isEmpty() && seen.add(result.SSID))
				kept.add(result);
		}
		return kept;
	}

	/**
	 * The saved configuration of this SSID, or null.
	 */
	public static WifiConfiguration isExsits(String ssid, Context context) {
		for (WifiConfiguration config : configured(context)) {
			if (("\"" + ssid + "\"").equals(config.SSID))
				return config;
		}
		return null;
	}

	/** The saved networks; none while Wi-Fi is off, when the system gives null. */
	static List<WifiConfiguration> configured(Context context) {
		List<WifiConfiguration> configs = wifiManager(context).getConfiguredNetworks();
		return configs != null ? configs : new ArrayList<WifiConfiguration>();
	}

	/**
	 * The type for a typed password: open when it is empty, else WEP with it as the key.
	 */
	public static WifiCipherType cipherFor(String password) {
		return password.isEmpty() ? WifiCipherType.WIFICIPHER_NOPASS : WifiCipherType.WIFICIPHER_WEP;
	}

	/**
	 * A network's configuration: open for WIFICIPHER_NOPASS, else WEP with the password as key.
	 */
	public static WifiConfiguration createWifiConfig(String ssid, String password, WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFICIPHER_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		}
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	/**
	 * Adds a new configuration, or takes a saved one's id, enables it and reconnects; true when
	 * the network was enabled.
	 */
	public static boolean addNetWork(WifiConfiguration config, Context context) {
		WifiManager wifiManager = wifiManager(context);
		int netId = config.networkId != -1 ? config.networkId : wifiManager.addNetwork(config);
		boolean enabled = netId != -1 && wifiManager.enableNetwork(netId, true);
		wifiManager.reconnect();
		return enabled;
	}

	public static WifiInfo getConnectedWifiInfo(Context context) {
		return wifiManager(context).getConnectionInfo();
	}
}
