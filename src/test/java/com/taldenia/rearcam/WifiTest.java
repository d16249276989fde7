/*
 * Calls the Wi-Fi setup helpers directly, with fixed inputs. getAuth turns capability strings into
 * security codes for each package's settings screen. CreateWifiInfo turns a code into a
 * configuration with quoted SSID and key and a static address. noSameName filters scan results by
 * network name.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** The rules under the Wi-Fi setup: security codes, camera configurations, scan results. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
	@Test
	public void getAuthCodesTheSecurityOfBothSettingsScreens() throws Exception {
		// Each entry's first element is a package name, and the same table is checked for every
		// package.
		for (Object[] pkg : Phone.PACKAGES) {
			// getAuth is static, so it is invoked with a null target.
			Method getAuth = Phone.activity((String) pkg[0], "DeviceListActivity").getMethod("getAuth", String.class);
			String[] caps = {"[WPA2-EAP-CCMP]", "[WPA-Enterprise]", "[WPA2-PSK-CCMP]", "[WPA-PSK-TKIP]", "[WEP]", "", "[ESS]", "[IBSS]"};
			// EAP or Enterprise gives 4, WPA2-PSK gives 3, WPA-PSK gives 2, WEP gives 1, no flags
			// or only ESS gives 0, and IBSS gives 5.
			int[] codes = {4, 4, 3, 2, 1, 0, 0, 5};
			for (int i = 0; i < caps.length; i++)
				assertEquals(pkg[0] + " " + caps[i], codes[i], getAuth.invoke(null, caps[i]));
		}
	}

	@Test
	public void createWifiInfoSetsTheSecurityOfEachType() {
		WifiAdmin admin = new WifiAdmin(RuntimeEnvironment.getApplication());
		// Type 0 is open: no key management, no WEP key, and the given static address.
		WifiConfiguration open = admin.CreateWifiInfo("iRearCam_A", "", 0, "192.168.0.7");
		assertEquals("\"iRearCam_A\"", open.SSID);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertNull(open.wepKeys[0]);
		assertEquals("192.168.0.7", open.getStaticIpConfiguration().getIpAddress().getAddress().getHostAddress());

		// Type 1 puts the quoted password in the first WEP key slot.
		WifiConfiguration wep = admin.CreateWifiInfo("iRearCam_A", "abcde", 1, "192.168.0.7");
		assertEquals("\"abcde\"", wep.wepKeys[0]);
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		// Types 2 and 3 both use WPA-PSK with the quoted password.
		for (int type : new int[] {2, 3}) {
			WifiConfiguration wpa = admin.CreateWifiInfo("iRearCam_A", "abcde", type, "192.168.0.7");
			assertEquals("\"abcde\"", wpa.preSharedKey);
			assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		}
	}

	@Test
	public void noSameNameKeepsTheFirstOfEachNamedNetwork() {
		ScanResult first = SettingsTest.scan("iRearCam_A", "[ESS]");
		ScanResult other = SettingsTest.scan("HomeNet", "[WPA2-PSK-CCMP][ESS]");
		// Of these four results, the empty name and the second iRearCam_A are dropped, and the two
		// kept stay in their original order.
		List<ScanResult> kept = WifiSupport.noSameName(Arrays.asList(first, SettingsTest.scan("", "[ESS]"), other,
				SettingsTest.scan("iRearCam_A", "[WEP][ESS]")));
		assertEquals(Arrays.asList(first, other), kept);
	}
}
