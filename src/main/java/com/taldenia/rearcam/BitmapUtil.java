package com.taldenia.rearcam;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
	/**
	 * The app's picture folder on external storage, under which SaveSnapShotToFile makes its day
	 * folders.
	 */
	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/iRearCam/Picture";
	}

	/**
	 * Writes the bitmap as a JPEG at path, making its folder if needed; true on success.
	 */
	public static boolean saveBitmapToSDCard(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
