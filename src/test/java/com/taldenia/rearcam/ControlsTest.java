/*
 * Exercises MainActivity's own controls and dialogs, with no camera running, once for each
 * package: the radar-line and overlay toggles, the error dialog shown when Wi-Fi is off, a refused
 * storage permission, the status text posted through PostReconnect and PostSSID, and the back key.
 * Each test starts a fresh activity through start().
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


/** The preview's own controls and dialogs, with no camera around. */
public class ControlsTest extends BothPackages {

	public ControlsTest(String pkg) {
		super(pkg);
	}

	private Activity start() throws Exception {
		return Robolectric.buildActivity(Phone.activity(pkg, "MainActivity")).setup().get();
	}

	@Test
	public void radarLineAndOverlayViewsToggle() throws Exception {
		Activity main = start();
		View radar = main.findViewById(R.id.iv_radar_line);
		// Each click flips the radar line between invisible and visible, so two clicks bring it
		// back to where it started.
		main.findViewById(R.id.iv_radar_line_click).performClick();
		assertEquals(View.INVISIBLE, radar.getVisibility());
		main.findViewById(R.id.iv_radar_line_click).performClick();
		assertEquals(View.VISIBLE, radar.getVisibility());

		// The placeholder click hides the title and the FPS view as INVISIBLE but the bottom bar
		// as GONE, so the bar also stops taking layout space.
		main.findViewById(R.id.view_placeholder).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_title).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_fps).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bot_layout).getVisibility());
		main.findViewById(R.id.view_placeholder).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_title).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_fps).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bot_layout).getVisibility());
	}

	@Test
	public void wifiOffShowsAnErrorDialogWhoseOkTurnsWifiOn() throws Exception {
		// Wi-Fi is off before the activity starts, so the dialog is expected to be up once setup
		// returns.
		Phone.wifi().setWifiEnabled(false);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please turn Wi-Fi on", shadowOf(dialog).getMessage().toString());
		// A visible icon is what CamAlertDialog.Builder.setIsError(true) produces, because it sets
		// the alert icon.
		assertEquals(View.VISIBLE, dialog.findViewById(android.R.id.icon).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Wi-Fi may be turned on through a posted message, so the looper is run for up to a second
		// before the check gives up.
		assertTrue(Phone.idleUntil(() -> Phone.wifi().isWifiEnabled(), 1000));
	}

	@Test
	public void permissionRefusedForGoodLeadsToAppSettingsOrClosing() throws Exception {
		Activity main = start();
		// 321 is the request code expected for the startup permission request; the test answers
		// with that same code and a denial of write storage.
		assertEquals(321, shadowOf(main).getLastRequestedPermission().requestCode);
		main.onRequestPermissionsResult(321, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button of the dialog that follows the denial must end up finishing the
		// activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Phone.idleUntil(main::isFinishing, 1000));
	}

	@Test
	public void postedErrorsAndSsidShowInTheStatus() throws Exception {
		Activity main = start();
		TextView status = (TextView) main.findViewById(R.id.ConnectionState);
		for (int error : new int[] {102, 301, 302}) {
			// Both methods are reached by reflection because the activity class differs per
			// package. The message is posted to the main looper, so idleUntil with a zero wait
			// runs it at least once before the status is read.
			main.getClass().getMethod("PostReconnect", int.class).invoke(main, error);
			Phone.idleUntil(() -> false, 0);
			assertEquals("ERR : " + error, status.getText().toString());
		}
		main.getClass().getMethod("PostSSID", int.class, String.class).invoke(main, 600, "iRearCam_X");
		Phone.idleUntil(() -> false, 0);
		assertEquals("SSID : iRearCam_X", status.getText().toString());
	}

	@Test
	public void backClosesThePreview() throws Exception {
		Activity main = start();
		// The back key is delivered straight to onKeyDown, and the activity must already be
		// finishing when the call returns.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
