package com.taldenia.rearcam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Adds, enables and disables the phone's saved Wi-Fi networks by SSID.
 */
public class WifiAdmin {
	private final Context mContext;
	private final WifiManager mWifiManager;
	private final ConnectivityManager mConnManager;

	public WifiAdmin(Context context) {
		mContext = context.getApplicationContext();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Type is getAuth's code: 0 open, 1 WEP with the password as key, 2 and 3 WPA-PSK. staticIp
	 * becomes the phone's own address on that network.
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type, String staticIp) {
		WifiConfiguration config;
		if (type == 2 || type == 3) {
			config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config = WifiSupport.createWifiConfig(ssid, password, type == 1
					? WifiSupport.WifiCipherType.WIFICIPHER_WEP : WifiSupport.WifiCipherType.WIFICIPHER_NOPASS);
		}
		config.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
		config.setStaticIpConfiguration(new StaticIpConfiguration.Builder()
				.setIpAddress(new LinkAddress(staticIp + "/24")).build());
		return config;
	}

	/**
	 * Adds the configuration and enables it; true when both succeed.
	 */
	public boolean addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}

	public void enableNework(String ssid) {
		WifiConfiguration config = WifiSupport.isExsits(ssid, mContext);
		if (config != null)
			mWifiManager.enableNetwork(config.networkId, true);
	}

	public void enableOtherNetwork(String ssid) {
		for (WifiConfiguration config : WifiSupport.configured(mContext)) {
			if (!config.SSID.equals("\"" + ssid + "\""))
				mWifiManager.enableNetwork(config.networkId, false);
		}
	}

	public void enableAllnetwork() {
		for (WifiConfiguration config : WifiSupport.configured(mContext))
			mWifiManager.enableNetwork(config.networkId, false);
	}

	/**
	 * Disables the saved network of this SSID.
	 */
	public void disableOtherNework(String ssid) {
		WifiConfiguration config = WifiSupport.isExsits(ssid, mContext);
		if (config != null)
			mWifiManager.disableNetwork(config.networkId);
	}

	/**
	 * True while the phone is connected to a network whose SSID contains ssid.
	 */
	public boolean isConnected(String ssid) {
		String current = mWifiManager.getConnectionInfo().getSSID();
		NetworkInfo wifiInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return current != null && current.contains(ssid) && wifiInfo != null && wifiInfo.isConnected();
	}

	public int getNetworkId() {
		return mWifiManager.getConnectionInfo().getNetworkId();
	}
}
