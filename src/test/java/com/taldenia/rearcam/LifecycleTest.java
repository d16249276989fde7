/*
 * Starting from a preview that already shows frames, checks that pausing stops the worker threads
 * and resuming starts them again, that the wake lock is released on stop, and that a posted
 * reconnect clears the picture and connects again.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

/** Leaving and returning to the preview, and the messages that the workers post to it. */
public class LifecycleTest extends CameraTest {
	public LifecycleTest(String pkg) {
		super(pkg);
	}

	private long workers() {
		// Workers are counted by class name: every live thread whose class name begins with the
		// package name followed by .RearCam.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(pkg + ".RearCam")).count();
	}

	@Test
	public void leavingStopsTheWorkersAndReturningStartsThemAgain() {
		waitForFrames();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertEquals(0, workers());
		controller.resume();
		assertTrue(workers() > 0);
		waitForFrames();
		controller.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.start().resume();
	}

	@Test
	public void reconnectMessageClearsThePictureAndConnectsAgain() throws Exception {
		waitForFrames();
		camera.pause();
		// Letting the looper run for 300 ms after pausing the camera gives frames time to stop
		// before the reconnect code 601 is posted.
		Phone.idleUntil(() -> false, 300);
		main.getClass().getMethod("PostReconnect", int.class).invoke(main, 601);
		Phone.idleUntil(() -> false, 0);
		assertNull(shown());
		assertEquals("Connecting...", text(R.id.ConnectionState));
		camera.resume();
		waitForFrames();
	}
}
