/*
 * Media hub screen that shows how many photos and videos are saved in the app folders and opens
 * MyScanActivity for either kind. The counts are read again on each onResume, so they reflect
 * files added or removed elsewhere. countRecords also makes missing video thumbnails and deletes
 * some files. All sizes are fractions of MyApplication's screen height, centred on the screen
 * width.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.vision410w.R;

import java.io.File;

import unnamed.FileUtils;
import unnamed.NetUtil;

public class FilesActivity extends Activity {

	public ImageView backButton;
	public ImageView photoButton;
	public ImageView recordButton;
	public TextView photoCountView;
	public TextView recordCountView;
	// 统计图片数量
	public long countPhotos() {
		int fileNumber = 0;
		try {
			String pic_path = FileUtils.getAppDir(this, "WiFi UAV PIC");
			FileUtils.makeDirs(pic_path);
			
			File[] picFiles = new File(pic_path).listFiles();
			for (File picFile : picFiles) {
				if (picFile.isFile() && picFile.length() > 0 && NetUtil.hasExtension(picFile.getName(), "jpg", "jpeg", "png")) {
					fileNumber++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileNumber;
	}
	
	// 统计视频数量
	public long countRecords() {
		int videoNumber = 0;
		try {
			String rec_path = FileUtils.getAppDir(this, "WiFi UAV REC");
			FileUtils.makeDirs(rec_path);
			
			File[] recFiles = new File(rec_path).listFiles();
			for (File recFile : recFiles) {
				if (recFile.isFile() && recFile.length() > 0 && NetUtil.hasExtension(recFile.getName(), "mov", "mp4", "avi")) {
					videoNumber++;
					
					String pic_file_path = recFile.getAbsolutePath()+".pic";
					if (!FileUtils.exists(pic_file_path)) {
						FileUtils.createVideoThumbnail(recFile.getAbsolutePath());
					}
				} else if (!NetUtil.hasExtension(recFile.getName(),  "jpg", "png", "jpeg","pic")){
					recFile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videoNumber;
	}
	public final void openScan(boolean isPhoto) {

		Intent it = new Intent().setClass(this, MyScanActivity.class);
		// true opens the photo list and false opens the video list.
		it.putExtra("PHOTONAME", isPhoto);
		startActivity(it);
	}


	public void onClick(View v) {
		int ID = v.getId();
		switch (ID) {
			case R.id.files_back_btn:
				finish();
				break;
			case R.id.files_poto:

				openScan(true);
				break;
			case R.id.files_record:

				openScan(false);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_files);
		int mScreenW = MyApplication.screenWidth;
		int mScreenH = MyApplication.screenHeight;

		photoCountView = (TextView) findViewById(R.id.poto_file_count);
		recordCountView = (TextView) findViewById(R.id.record_file_count);
		photoButton = (ImageView) findViewById(R.id.files_poto);
		recordButton = (ImageView) findViewById(R.id.files_record);
		backButton = (ImageView) findViewById(R.id.files_back_btn);

		// 返回按钮
		float btnWH = 0.12f * mScreenH;
		// With a 1920x1080 screen, the button is 129.6 px square at left 1685.6 and top 64.8.
		NetUtil.setViewFrame(mScreenW - btnWH*3/2-40, btnWH/2, btnWH, btnWH, backButton);

		// 按钮
		float btnWH2 = 0.4f * mScreenH;
		// With height 1080, b = 432: the photo button's left is at 441.6, the video button's left
		// at 1046.4, and both tops at 324, leaving a 0.4b gap centred on the screen.
		float filesPotoL = mScreenW/2-btnWH2;
		float filesRecordL = mScreenW/2+btnWH2/5;
		float btnT2 = (mScreenH-btnWH2)/2;
		// 数量文字高度
		float textHeight = btnWH2 * 0.14f;


		NetUtil.setViewFrame(mScreenW/2-btnWH2-btnWH2/5, btnT2, btnWH2, btnWH2, photoButton);
		NetUtil.setViewFrame(mScreenW/2+btnWH2/5, btnT2, btnWH2, btnWH2, recordButton);

		// Labels sit 65% of the way down each button; the photo label's left works out to the
		// photo button's left, W/2 - 1.2b.
		NetUtil.setViewFrame(filesPotoL-btnWH2/5, btnT2+btnWH2*0.65f, btnWH2, textHeight, photoCountView);
		NetUtil.setViewFrame(filesRecordL, btnT2+btnWH2*0.65f, btnWH2, textHeight, recordCountView);
		float textSize = 0.7f * textHeight;

		photoCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		recordCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Counting runs on the UI thread each time the screen resumes.
		photoCountView.setText(countPhotos() + "");
		recordCountView.setText(countRecords() + "");
	}
	

	
}
