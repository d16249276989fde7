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
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapshotTest extends CameraTest {
	public SnapshotTest(String pkg) {
		super(pkg);
	}

	private static File[] jpegs(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
		return files == null ? new File[0] : files;
	}

	@Test
	public void snapshotButtonSavesThePreviewWhileFramesShow() {
		File folder = new File(BitmapUtil.getSDPath());
		camera.pause();
		assertTrue(Phone.idleUntil(() -> text(R.id.ConnectionState).startsWith("Connecting..."), 10000));
		main.findViewById(R.id.live_snapshot).performClick();
		Phone.idleUntil(() -> false, 1000);
		assertEquals(0, jpegs(folder).length);

		camera.resume();
		waitForFrames();
		main.findViewById(R.id.live_snapshot).performClick();
		assertTrue(Phone.idleUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()), 5000));
		File[] saved = jpegs(folder);
		assertEquals(1, saved.length);
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(main.findViewById(R.id.live_video).getWidth(), picture.getWidth());
		assertEquals(main.findViewById(R.id.live_video).getHeight(), picture.getHeight());
	}

	@Test
	public void cameraSnapshotIsSavedInTheDayFolderAndBothAreBrowsed() throws Exception {
		waitForFrames();
		main.findViewById(R.id.live_snapshot).performClick();
		assertTrue(Phone.idleUntil(() -> "save success".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// the app's snapshot command, sent by its own thread
		Constructor<?> create = Class.forName(pkg + ".RearCamSendSnapshotCMDThread").getDeclaredConstructor(Handler.class);
		create.setAccessible(true);
		Thread command = (Thread) create.newInstance(new Handler(Looper.getMainLooper()));
		command.getClass().getMethod("setSnapshot", boolean.class).invoke(command, false);
		command.getClass().getMethod("setRunning", boolean.class).invoke(command, true);
		command.start();
		File day = new File(BitmapUtil.getSDPath(), new SimpleDateFormat("yyyyMMdd").format(new Date()));
		boolean saved = Phone.idleUntil(() -> jpegs(day).length == 1 && jpegs(day)[0].length() > 0, 10000);
		command.getClass().getMethod("setRunning", boolean.class).invoke(command, false);
		command.join(2000);
		assertTrue(saved);
		File snapshot = jpegs(day)[0];
		assertTrue(snapshot.getName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.jpg"));
		Phone.idleUntil(() -> false, 500);
		Bitmap picture = BitmapFactory.decodeFile(snapshot.getPath());
		assertNotNull(picture);
		assertEquals(640, picture.getWidth());
		assertEquals(480, picture.getHeight());

		main.findViewById(R.id.iv_folder).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity browser = Robolectric.buildActivity(BrowserPicActivity.class, next).setup().get();
		ListView list = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals(snapshot.getName(), ((TextView) list.getChildAt(0)).getText().toString());
	}
}
