/*
 * Checks that the preview shows the camera's version with the second and third numbers padded to
 * two digits, so {1, 2, 3} reads 1.02.03 and {2, 10, 7} reads 2.10.07. Both the app and the camera
 * are restarted between the two checks.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StandInCamera;

public class FirmwareTest extends CameraTest {
	public FirmwareTest(String pkg) {
		super(pkg);
	}

	@Test
	public void previewShowsTheCamerasFirmwareVersion() throws Exception {
		assertTrue(Phone.idleUntil(() -> text(R.id.text_fw_version).equals("FW Version: 1.02.03"), 10000));

		controller.pause().stop().destroy();
		camera.stop();
		camera = new StandInCamera("127.0.0.1", new int[] {2, 10, 7}).start();
		startApp();
		assertTrue(Phone.idleUntil(() -> text(R.id.text_fw_version).equals("FW Version: 2.10.07"), 10000));
	}
}
