/*
 * Checks the live picture against StandInCamera: each frame matches its WIDTH and HEIGHT, the FPS
 * text shows a positive count, the switch-view button mirrors the picture, and losing frames
 * brings back the connecting text until they return.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import stubs.StandInCamera;

public class LivePictureTest extends CameraTest {
	public LivePictureTest(String pkg) {
		super(pkg);
	}

	@Test
	public void framesFromTheCameraAreShownWithTheirRate() {
		waitForFrames();
		Bitmap frame = shown();
		assertEquals(StandInCamera.WIDTH, frame.getWidth());
		assertEquals(StandInCamera.HEIGHT, frame.getHeight());
		assertTrue(Phone.idleUntil(() -> text(R.id.tv_fps).matches("FPS=[1-9][0-9]*"), 5000));
	}

	@Test
	public void switchViewMirrorsTheFrames() {
		waitForFrames();
		// Pixel (10, 10) starts mostly red and turns mostly blue after the switch; redOrBlue keeps
		// only whichever channel is larger, so JPEG colour noise does not matter.
		assertEquals(Color.RED, redOrBlue(shown().getPixel(10, 10)));
		main.findViewById(R.id.iv_switch_view).performClick();
		assertTrue(Phone.idleUntil(() -> redOrBlue(shown().getPixel(10, 10)) == Color.BLUE, 5000));
	}

	@Test
	public void lostPictureShowsConnectingUntilFramesComeBack() {
		waitForFrames();
		camera.pause();
		assertTrue(Phone.idleUntil(() -> shown() == null && text(R.id.ConnectionState).startsWith("Connecting..."), 10000));
		camera.resume();
		waitForFrames();
	}

	private static int redOrBlue(int pixel) {
		return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
	}
}
