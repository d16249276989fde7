/*
 * Checks two ways pictures get saved. The preview button saves nothing while the camera is paused;
 * once frames show, it writes one JPEG the size of the preview view into the pictures folder. A
 * camera snapshot is started by building the app's own command thread by reflection, and it lands
 * in today's folder under a time-stamped name. The picture browser then lists that folder's
 * pictures.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SnapshotTest extends CameraTest {
	public SnapshotTest(String pkg) {
		super(pkg);
	}

	/**
	 * listFiles returns null when the folder is missing or unreadable; turning that into an empty
	 * array lets a count read 0 instead of failing.
	 */
	private static File[] jpegs(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
		return files == null ? new File[0] : files;
	}

	@Test
	public void snapshotButtonSavesThePreviewWhileFramesShow() {
		File folder = new File(BitmapUtil.getSDPath());
		// While paused the camera sends no frames, so the app stays at its connecting state and
		// the click below has no picture to save.
		camera.pause();
		assertTrue(Phone.idleUntil(() -> text(R.id.ConnectionState).startsWith("Connecting..."), 10000));
		main.findViewById(R.id.live_snapshot).performClick();
		// A condition that never holds just idles for a full second, giving any save a chance to
		// happen before the count is checked.
		Phone.idleUntil(() -> false, 1000);
		assertEquals(0, jpegs(folder).length);

		camera.resume();
		waitForFrames();
		main.findViewById(R.id.live_snapshot).performClick();
		assertTrue(Phone.idleUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()), 5000));
		File[] saved = jpegs(folder);
		assertEquals(1, saved.length);
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		// The file takes the preview view's width and height, not a fixed camera frame size.
		assertEquals(main.findViewById(R.id.live_video).getWidth(), picture.getWidth());
		assertEquals(main.findViewById(R.id.live_video).getHeight(), picture.getHeight());
	}

	/** The names of the day folder's snapshots, in time order. */
	private static List<String> snapshots(File day) {
		// Names have the form yyyy-MM-dd-HH-mm-ss.jpg, checked below, so sorting the strings sorts
		// by time: 2026-12-17-10-00-05 comes before 2026-12-17-10-00-06.
		List<String> names = new ArrayList<>();
		for (File f : jpegs(day))
			names.add(f.getName());
		Collections.sort(names);
		return names;
	}

	/**
	 * Starts the app's own snapshot command thread as the app's field; the app saves the camera's
	 * snapshot and then ends that thread itself.
	 */
	private void takeCameraSnapshot() throws Exception {
		Field field = main.getClass().getDeclaredField("mRearCamSendSnapshotCMDThread");
		field.setAccessible(true);
		// The class is looked up under pkg, so the helper serves each package the test runs for;
		// its Handler is bound to the main looper, whose messages run while the test idles.
		Constructor<?> create = Class.forName(pkg + ".RearCamSendSnapshotCMDThread").getDeclaredConstructor(Handler.class);
		create.setAccessible(true);
		Thread command = (Thread) create.newInstance(new Handler(Looper.getMainLooper()));
		command.getClass().getMethod("setSnapshot", boolean.class).invoke(command, false);
		command.getClass().getMethod("setRunning", boolean.class).invoke(command, true);
		// The field must hold the thread before it starts, because the wait below treats the app
		// setting this field back to null as the sign that the snapshot was saved.
		field.set(main, command);
		command.start();
		boolean ended = Phone.idleUntil(() -> {
			try {
				return field.get(main) == null;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		// Stopping and joining come before the assertion, so a failed wait still leaves no command
		// thread running into the next test.
		command.getClass().getMethod("setRunning", boolean.class).invoke(command, false);
		command.join(2000);
		assertTrue("the snapshot was not saved", ended);
	}

	@Test
	public void cameraSnapshotsAreSavedInTheDayFolderAndBrowsed() throws Exception {
		waitForFrames();
		main.findViewById(R.id.live_snapshot).performClick();
		assertTrue(Phone.idleUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// The day folder is named for today in yyyyMMdd form, for example 20261217.
		File day = new File(BitmapUtil.getSDPath(), new SimpleDateFormat("yyyyMMdd").format(new Date()));
		takeCameraSnapshot();
		List<String> first = snapshots(day);
		assertEquals(1, first.size());
		assertTrue(first.get(0).matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.jpg"));
		// a second snapshot, a second later, is saved too
		Phone.idleUntil(() -> false, 1000);
		takeCameraSnapshot();
		Phone.idleUntil(() -> false, 500);
		List<String> all = snapshots(day);
		String newest = all.get(all.size() - 1);
		// A later time stamp sorts after the first name, so the newest file is a second snapshot
		// rather than an overwrite of the first.
		assertTrue(newest.compareTo(first.get(0)) > 0);
		Bitmap picture = BitmapFactory.decodeFile(new File(day, newest).getPath());
		assertNotNull(picture);
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());

		main.findViewById(R.id.iv_folder).performClick();
		// The click only records the intent, so the browser screen is built from it by hand.
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity browser = Robolectric.buildActivity(BrowserPicActivity.class, next).setup().get();
		ListView list = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric does not lay the list out by itself; populateItems turns the adapter's items
		// into child views that can be counted.
		shadowOf(list).populateItems();
		// The list holds one row beyond the day folder's snapshots, and its first row names the
		// newest of them.
		assertEquals(1 + all.size(), list.getChildCount());
		assertEquals(newest, ((TextView) list.getChildAt(0)).getText().toString());
	}
}
