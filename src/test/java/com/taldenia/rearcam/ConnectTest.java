/*
 * Starts the app while the phone is on an unrelated network. It checks that the preview adds the
 * saved camera network with its WPA password and a fixed phone address, and shows frames once the
 * phone reports the camera's SSID. It also hands a settings-screen result back to the preview and
 * checks that the new SSID is added with its WEP key.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;

/** With saved settings and no camera Wi-Fi, the preview joins the saved camera network. */
public class ConnectTest extends CameraTest {
	public ConnectTest(String pkg) {
		super(pkg);
	}

	@Override
	protected void joinWifi() {
		Phone.onWifi("HomeNet", true);
	}

	/**
	 * Finds a saved configuration by its quoted SSID, the form Wi-Fi configurations store, or
	 * returns null.
	 */
	private static WifiConfiguration added(String ssid) {
		for (WifiConfiguration config : Phone.wifi().getConfiguredNetworks())
			if (config.SSID.equals("\"" + ssid + "\""))
				return config;
		return null;
	}

	@Test
	public void connectLoopAddsTheSavedNetworkAndShowsFramesOnceJoined() {
		assertTrue(Phone.idleUntil(() -> text(R.id.ConnectionState).matches("Connecting...\\d+"), 3000));
		WifiConfiguration config = added(SSID);
		assertEquals("\"12345\"", config.preSharedKey);
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The phone's address on the camera network is set as a static IP with a /24 prefix, as
		// CreateWifiInfo builds it.
		assertEquals("192.168.0.5", config.getStaticIpConfiguration().getIpAddress().getAddress().getHostAddress());

		Phone.onWifi(SSID, true);
		waitForFrames();
	}

	@Test
	public void setupResultBecomesTheNewTarget() throws Exception {
		main.findViewById(R.id.set_cam).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// ENTYPE 1 means WEP in CreateWifiInfo, so the password is checked in wepKeys[0] and not
		// in preSharedKey.
		Intent result = new Intent().putExtra("RESULT", "PASSWORD").putExtra("SSID", "iRearCam_B")
				.putExtra("PASSWORD", "54321").putExtra("ENTYPE", 1);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		assertTrue(Phone.idleUntil(() -> added("iRearCam_B") != null, 3000));
		assertEquals("\"54321\"", added("iRearCam_B").wepKeys[0]);
	}
}
