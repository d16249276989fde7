package com.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log file: each write is appended as one line, with its time, to app.log in the app's
 * files folder.
 */
public class AppLog {
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private FileOutputStream mOut;

	public AppLog(Context context) {
		try {
			mOut = new FileOutputStream(new File(context.getFilesDir(), "app.log"), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void write(byte[] data) {
		if (mOut == null)
			return;
		try {
			mOut.write((mTimeFormat.format(new Date()) + " ").getBytes());
			mOut.write(data);
			mOut.write('\n');
			mOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void close() {
		if (mOut == null)
			return;
		try {
			mOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mOut = null;
	}
}
