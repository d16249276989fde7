package com.taldenia.rearcam;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


import stubs.StandInCamera;

/**
 * The phone is on a camera's Wi-Fi with saved settings, the stand-in camera runs on loopback, and
 * the package's preview screen is started.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CameraTest extends BothPackages {
	public static final String SSID = "iRearCam_0001";

	protected StandInCamera camera;
	protected ActivityController<? extends Activity> controller;
	protected Activity main;

	protected CameraTest(String pkg) {
		super(pkg);
	}

	@Before
	public void startCameraAndApp() throws Exception {
		camera = new StandInCamera("127.0.0.1", new int[] {1, 2, 3}).start();
		// ENTYPE 3 is one of WifiAdmin.CreateWifiInfo's WPA-PSK codes; commit writes before it
		// returns, so the values are in place before startApp runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("RearCamSetting", Context.MODE_PRIVATE).edit()
				.putString("SSID", SSID).putString("PASSWORD", "12345").putInt("ENTYPE", 3).commit();
		joinWifi();
		startApp();
	}

	/** The phone's Wi-Fi when the app starts: the camera's. */
	protected void joinWifi() {
		Phone.onWifi(SSID, true);
	}

	protected void startApp() throws Exception {
		controller = Robolectric.buildActivity(Phone.activity(pkg, "MainActivity")).setup();
		main = controller.get();
	}

	@After
	public void stopAppAndCamera() {
		// controller stays null if startApp threw, and the camera is stopped either way.
		if (controller != null)
			controller.pause().stop().destroy();
		camera.stop();
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The picture that live_video shows, or null. */
	protected Bitmap shown() {
		Drawable d = ((ImageView) main.findViewById(R.id.live_video)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	protected void waitForFrames() {
		// Frames count as shown once live_video holds a bitmap and the status text is empty,
		// waiting up to 15 seconds.
		assertTrue("no frames shown", Phone.idleUntil(() -> shown() != null && text(R.id.ConnectionState).isEmpty(), 15000));
	}
}
