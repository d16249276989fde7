/*
 * Exercises DeviceListActivity in both packages. Before each test the phone's scan results hold
 * the same camera network twice, a home network, an empty SSID and a second camera network;
 * location is on and coarse location is granted, so the spinner should list each camera SSID once.
 * The tests cover the location permission and location-off paths, joining an open or WEP network
 * with the confirm button, the scan icon's list, an already saved network, the password length
 * check and the show-password toggle.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen lists the camera networks and joins the chosen one. */
public class SettingsTest extends BothPackages {
	private final Application app = RuntimeEnvironment.getApplication();

	public SettingsTest(String pkg) {
		super(pkg);
	}

	static ScanResult scan(String ssid, String capabilities) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		return result;
	}

	@Before
	public void phone() {
		// The repeated and the empty SSID are the cases WifiSupport.noSameName drops, and HomeNet
		// lacks Const.WIFI_PREFIX, so two names should remain.
		shadowOf(Phone.wifi()).setScanResults(Arrays.asList(scan("iRearCam_A", "[ESS]"), scan("HomeNet", "[WPA2-PSK-CCMP][ESS]"),
				scan("iRearCam_A", "[ESS]"), scan("", "[ESS]"), scan("iRearCam_B", "[ESS]")));
		location(true);
		// With coarse location granted the activity can list right away;
		// asksForLocationPermissionThenLists takes the grant back to test the request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private void location(boolean on) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	private Activity open() throws Exception {
		return Robolectric.buildActivity(Phone.activity(pkg, "DeviceListActivity")).setup().get();
	}

	/**
	 * Reads the spinner adapter's SSID strings in their order.
	 */
	private static List<String> listed(Activity settings) {
		Spinner spinner = (Spinner) settings.findViewById(R.id.spinner_device_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			names.add((String) spinner.getAdapter().getItem(i));
		return names;
	}

	private static List<WifiConfiguration> configured() {
		return Phone.wifi().getConfiguredNetworks();
	}

	@Test
	public void listsEachCameraNetworkOnce() throws Exception {
		assertEquals(Arrays.asList("iRearCam_A", "iRearCam_B"), listed(open()));
	}

	@Test
	public void asksForLocationPermissionThenLists() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity settings = open();
		// 4001 is the request code expected for the location request; the list stays empty until
		// the grant is reported through onRequestPermissionsResult with that code.
		assertEquals(4001, shadowOf(settings).getLastRequestedPermission().requestCode);
		assertTrue(listed(settings).isEmpty());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		settings.onRequestPermissionsResult(4001, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Arrays.asList("iRearCam_A", "iRearCam_B"), listed(settings));
	}

	@Test
	public void locationOffOpensLocationSettings() throws Exception {
		location(false);
		Activity settings = open();
		// With both providers off, GpsUtil.isOPen is false; a toast and the location settings
		// screen are expected on opening, and the scan icon opens that screen again.
		assertEquals("请打开定位服务", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
		settings.findViewById(R.id.scan_wifi).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void confirmJoinsTheOpenCameraNetworkAndReturnsItWhenConnected() throws Exception {
		Activity settings = open();
		((Spinner) settings.findViewById(R.id.spinner_device_list)).setSelection(1);
		// The selection above picks the second camera network, and the short idle lets the
		// selection be handled before confirm is clicked.
		Phone.idleUntil(() -> false, 100);
		settings.findViewById(R.id.btn_confirm).performClick();
		WifiConfiguration added = configured().get(0);
		assertEquals("\"iRearCam_B\"", added.SSID);
		// The password field is empty, so the network is added as open with NONE key management,
		// as WifiSupport.cipherFor gives for an empty password.
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// The last enabled network must be the one just added, so it was enabled as well as saved.
		assertEquals(added.networkId, (int) shadowOf(Phone.wifi()).getLastEnabledNetwork().first);

		Phone.onWifi("iRearCam_B", true);
		// The activity learns of the connection through a network-state broadcast; onWifi runs
		// first, so the connection info already names the new SSID when the broadcast is handled.
		Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		settings.sendBroadcast(connected);
		assertTrue(Phone.idleUntil(settings::isFinishing, 2000));
		// 10001 is the result code the settings screen returns after a successful join, and the
		// returned SSID must name the chosen network.
		assertEquals(10001, shadowOf(settings).getResultCode());
		assertTrue(shadowOf(settings).getResultIntent().getStringExtra("SSID").contains("iRearCam_B"));
	}

	@Test
	public void typedPasswordGoesIntoTheNewNetwork() throws Exception {
		Activity settings = open();
		Phone.idleUntil(() -> false, 100);
		((EditText) settings.findViewById(R.id.password_input)).setText("abcde");
		settings.findViewById(R.id.btn_confirm).performClick();
		// A five-character password makes a WEP configuration with the quoted text as key 0.
		assertEquals("\"abcde\"", configured().get(0).wepKeys[0]);
	}

	@Test
	public void scanIconListsTheCameraNetworksAndMarksTheSavedOne() throws Exception {
		// The saved camera SSID with an empty password is the network that next_step_layout is
		// expected to join as the first saved configuration.
		app.getSharedPreferences("RearCamSetting", Context.MODE_PRIVATE).edit().putString("SSID", "iRearCam_B")
				.putString("PASSWORD", "").commit();
		Activity settings = open();
		settings.findViewById(R.id.scan_wifi).performClick(); // the phone answers with its scan results
		Phone.idleUntil(() -> false, 100);
		// Three rows match what remains of the five scan results once noSameName drops the
		// repeated and the empty SSID.
		assertEquals(3, ((ListView) settings.findViewById(R.id.wifi_list)).getAdapter().getCount());
		settings.findViewById(R.id.next_step_layout).performClick();
		assertEquals("\"iRearCam_B\"", configured().get(0).SSID);
	}

	@Test
	public void savedCameraNetworkClosesAtOnce() throws Exception {
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"iRearCam_A\"";
		// The first camera network is saved beforehand, so confirm finds it already saved and the
		// activity shows the success toast and finishes with 10001 right after the click.
		Phone.wifi().addNetwork(saved);
		Activity settings = open();
		Phone.idleUntil(() -> false, 100);
		settings.findViewById(R.id.btn_confirm).performClick();
		assertEquals("Wifi connection success", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
		assertEquals(10001, shadowOf(settings).getResultCode());
	}

	@Test
	public void passwordOfWrongLengthIsRefused() throws Exception {
		Activity settings = open();
		Phone.idleUntil(() -> false, 100);
		((EditText) settings.findViewById(R.id.password_input)).setText("1234");
		// A four-character password is refused with a toast before any configuration is added.
		settings.findViewById(R.id.btn_confirm).performClick();
		assertEquals("Password length invalid.", ShadowToast.getTextOfLatestToast());
		assertTrue(configured().isEmpty());
	}

	@Test
	public void passwordCanBeShownAndHidden() throws Exception {
		Activity settings = open();
		EditText password = (EditText) settings.findViewById(R.id.password_input);
		ImageView button = (ImageView) settings.findViewById(R.id.show_password_btn);
		button.performClick();
		// The password variation bit is read by masking with TYPE_TEXT_VARIATION_PASSWORD; the
		// first click clears it and switches to the checked icon, and the second restores both.
		assertEquals(0, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
		assertEquals(R.drawable.ic_show_password_checked, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertNotEquals(0, password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
		assertEquals(R.drawable.ic_show_password_default, shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
