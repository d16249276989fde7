/*
 * Walks the folder from BitmapUtil.getSDPath() and every folder below it, collects each file
 * ending in .jpg, and sorts them by modification time with the newest first. Each row is the
 * platform's single-line text item showing the file name, with a reduced decode of the picture
 * drawn to its left. The list is built once in onCreate, so pictures saved while the screen is
 * open appear only after it is created again.
 */
package com.taldenia.rearcam;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the JPEGs in the picture folder and its day folders, newest first, each as its picture
 * with its file name.
 */
public class BrowserPicActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<File> pictures = new ArrayList<File>();
		collect(new File(BitmapUtil.getSDPath()), pictures);
		Collections.sort(pictures, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are swapped so that larger, newer times sort first; Long.compare
				// avoids the overflow that subtracting two longs could hit.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, pictures) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				File file = getItem(position);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes a quarter of the width and height, so a 640x480 JPEG
				// becomes a 160x120 bitmap; each call to getView decodes its file again.
				options.inSampleSize = 4;
				row.setText(file.getName());
				row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),
						BitmapFactory.decodeFile(file.getPath(), options)), null, null, null);
				return row;
			}
		});
		setContentView(list);
	}

	/**
	 * The folder's JPEGs and those of its sub folders.
	 */
	private static void collect(File folder, List<File> pictures) {
		File[] files = folder.listFiles();
		// listFiles gives null for a missing or unreadable folder, so a missing picture folder
		// yields an empty list rather than an exception.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				collect(file, pictures);
			else if (file.getName().endsWith(".jpg"))
				pictures.add(file);
		}
	}
}
