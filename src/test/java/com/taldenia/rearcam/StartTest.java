/*
 * Starts each package's MainActivity. On first start it shows the app version and a prompt, and
 * opens DeviceListActivity by itself; the settings button opens that screen again. A second check
 * saves a small picture under a dated folder, then follows the folder button to BrowserPicActivity
 * and finds that picture listed with a thumbnail.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Both preview screens start, and open the settings screen and the picture browser. */
public class StartTest extends BothPackages {

	public StartTest(String pkg) {
		super(pkg);
	}

	@Test
	public void firstStartShowsVersionAndOpensSettings() throws Exception {
		Activity main = Robolectric.buildActivity(Phone.activity(pkg, "MainActivity")).setup().get();
		assertEquals("App Version: 1.0.0", ((TextView) main.findViewById(R.id.text_app_version)).getText().toString());
		assertEquals("Please go to setting page to set WiFi",
				((TextView) main.findViewById(R.id.ConnectionState)).getText().toString());
		// Starting the screen already launches the settings screen, before any click.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(pkg + ".DeviceListActivity", next.getComponent().getClassName());

		main.findViewById(R.id.set_cam).performClick();
		next = shadowOf(main).getNextStartedActivity();
		Activity settings = Robolectric.buildActivity(Phone.activity(pkg, "DeviceListActivity"), next).setup().get();
		assertEquals("Welcome to your rear camera", ((TextView) settings.findViewById(R.id.welcom_text)).getText().toString());
	}

	@Test
	public void folderButtonOpensTheBrowserWithSavedPictures() throws Exception {
		String path = BitmapUtil.getSDPath() + "/20261217/2026-12-17-10-00-00.jpg";
		// The picture is written before the screen is built, inside a day folder under the
		// pictures path.
		assertTrue(BitmapUtil.saveBitmapToSDCard(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), path));
		Activity main = Robolectric.buildActivity(Phone.activity(pkg, "MainActivity")).setup().get();
		// This discards the settings intent that start-up launches, so the next intent read is the
		// folder button's.
		shadowOf(main).getNextStartedActivity();

		main.findViewById(R.id.iv_folder).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowserPicActivity.class.getName(), next.getComponent().getClassName());
		Activity browser = Robolectric.buildActivity(BrowserPicActivity.class, next).setup().get();
		ListView shown = (ListView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(shown).populateItems();
		TextView row = (TextView) shown.getChildAt(0);
		assertEquals(new File(path).getName(), row.getText().toString());
		// A left compound drawable with a positive width means a thumbnail was drawn beside the
		// name.
		assertTrue(row.getCompoundDrawables()[0].getIntrinsicWidth() > 0);
	}
}
