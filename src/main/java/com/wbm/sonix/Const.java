package com.wbm.sonix;

public class Const {
	/**
	 * Every camera network's SSID starts with this: the default camera SSID "iRearCamAP" less its
	 * trailing "AP".
	 */
	public static final String WIFI_PREFIX = "iRearCam";
}
