/*
 * Builds a list screen from one media folder when the activity is created. The folder is listed
 * once, filtered to non-empty files with photo or video extensions, sorted in reverse and shown
 * through an adapter that builds each row in code. Each row's thumbnail is decoded from disk when
 * getView binds it, through loadThumbnail, which subsamples in two BitmapFactory passes. Only
 * video rows react to taps, opening ImagePagerVideo with the file's absolute path. The list is
 * never refreshed after onCreate.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FileUtils;
import unnamed.NetUtil;

/**
 * Lists the photos ("PHOTONAME" true) or videos (false) of the app's media folder with their
 * thumbnails; tapping a video plays it in ImagePagerVideo.
 */
public class MyScanActivity extends Activity {

	public final List<File> files = new ArrayList<File>();
	public boolean isPhoto;
	public ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPhoto = getIntent().getBooleanExtra("PHOTONAME", true);
		File[] all = new File(FileUtils.getAppDir(this, isPhoto ? "WiFi UAV PIC" : "WiFi UAV REC")).listFiles();
		// listFiles returns null when the folder is missing or unreadable, which leaves the list
		// empty.
		if (all != null) {
			for (File file : all) {
				if (file.isFile() && file.length() > 0 && (isPhoto
						? NetUtil.hasExtension(file.getName(), "jpg", "jpeg", "png")
						: NetUtil.hasExtension(file.getName(), "mov", "mp4", "avi"))) {
					files.add(file);
				}
			}
		}
		// The names are capture times, so the newest comes first.
		Collections.sort(files, Collections.reverseOrder());

		listView = new ListView(this);
		listView.setAdapter(new FileAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a photo row does nothing.
				if (!isPhoto) {
					Intent it = new Intent(MyScanActivity.this, ImagePagerVideo.class);
					it.putExtra(ImagePagerVideo.EXTRA_VIDEO_URL, files.get(position).getAbsolutePath());
					startActivity(it);
				}
			}
		});
		setContentView(listView);
	}

	/** Decodes the photo itself or the video's ".pic", shrunk to about the thumbnail height. */
	public static Bitmap loadThumbnail(String path, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the image header into outHeight and outWidth, without
		// allocating pixels.
		opts.inJustDecodeBounds = true;
		decode(path, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Doubles the sample size while the next power of two still leaves at least height rows.
		// Example: outHeight 1080 and height 144 give 540 >= 144 (2), 270 >= 144 (4), then 135 <
		// 144, so inSampleSize is 4 and the bitmap is 270 pixels tall, not shorter than the
		// requested height.
		while (opts.outHeight / (opts.inSampleSize * 2) >= height) {
			opts.inSampleSize *= 2;
		}
		return decode(path, opts);
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			// A missing or unreadable file, such as a video without its ".pic", yields null, which
			// clears the row's image.
			return null;
		}
	}

	private class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			float dp = getResources().getDisplayMetrics().density;
			// Recycled rows are reused as they are; the casts below rely on child 0 being the
			// ImageView and child 1 the TextView built here.
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(MyScanActivity.this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
				ImageView thumb = new ImageView(MyScanActivity.this);
				thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				row.addView(thumb, new LinearLayout.LayoutParams((int) (128 * dp), (int) (72 * dp)));
				TextView name = new TextView(MyScanActivity.this);
				name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				name.setPadding((int) (12 * dp), 0, 0, 0);
				row.addView(name);
			}
			File file = files.get(position);
			String thumbPath = isPhoto ? file.getAbsolutePath() : file.getAbsolutePath() + ".pic";
			((ImageView) row.getChildAt(0)).setImageBitmap(loadThumbnail(thumbPath, (int) (72 * dp)));
			((TextView) row.getChildAt(1)).setText(file.getName());
			return row;
		}
	}
}
