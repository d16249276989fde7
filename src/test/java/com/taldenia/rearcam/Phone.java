/*
 * Phone-side helpers shared by the tests: the two app packages that each parameterized test runs
 * against, finding an activity class by package, the shadowed WifiManager, and the network the
 * phone reports. idleUntil drives the main looper in small steps, so messages posted by the app's
 * background threads run while a test waits.
 */
package com.taldenia.rearcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: its Wi-Fi, and the main looper that the app's threads post to.
 */
public class Phone {
	public static final List<Object[]> PACKAGES = Arrays.asList(
			new Object[] {"com.taldenia.rearcam"}, new Object[] {"talrilor.swd.rearcam"});

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activity(String pkg, String name) throws ClassNotFoundException {
		// The class is found by name because the same activity exists in both packages; the cast
		// to an Activity type is unchecked.
		return (Class<? extends Activity>) Class.forName(pkg + "." + name);
	}

	public static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone is on the network ssid, connected or not. */
	public static void onWifi(String ssid, boolean connected) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi()).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the connection's SSID and the Wi-Fi NetworkInfo are set, because
		// WifiAdmin.isConnected needs the SSID to contain the name and the NetworkInfo to be
		// connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Runs the main looper's due messages until the condition holds, or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Each pass runs the messages due in the next 20 ms of looper time, then sleeps 20 ms
			// of real time so other threads can post; the condition is checked at least once, even
			// with a zero wait.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
