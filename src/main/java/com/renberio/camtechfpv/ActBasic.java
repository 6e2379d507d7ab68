/*
 * Base activity that keeps the screen on, applies the app language, and records screen size,
 * navigation-bar data and permission flags for its subclasses. updateScreenMetrics fills the size
 * fields and turns the orientation listener on or off, so onCreate must build the listener before
 * calling it. The listener compares the display rotation with lastRotation and logs each change to
 * a landscape rotation. The permission helpers only check at start-up, and
 * onRequestPermissionsResult sets the flags when a later request is granted.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.LogUtil;
import unnamed.NetUtil;

public class ActBasic extends Activity {
	/**
	 * Fixed English locale, so formatted dates and times do not vary with the device locale.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
	
	/**
	 * Zero until updateScreenMetrics runs; the navigation-bar height is added to the long side of
	 * the current orientation.
	 */
	public float screenWidth = 0.0f;
	public float screenHeight = 0.0f;
	/**
	 * Two percent of the shorter display side, e.g. 1080x2340 gives 21.6.
	 */
	public float smallSideUnit = 0.0f;
	
	/**
	 * Last Surface rotation seen by the orientation listener; it starts at ROTATION_0.
	 */
	public int lastRotation = 0;
	public OrientationEventListener orientationListener = null;
	
	public boolean hasLocationPermission = false;
	public boolean hasStoragePermission = false;
	
	public boolean hasNavBar = false;
	public float navBarHeight = 0.0f;
	
	/**
	 * Returns true only if the permission is already granted; otherwise it may start an
	 * asynchronous request and returns false, and the answer arrives in onRequestPermissionsResult
	 * with req_code.
	 */
	public final boolean requestPermission(String permission, int req_code, boolean request_new) {
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		
		if (request_new)
			ActivityCompat.requestPermissions(this, new String[]{permission}, req_code);
		
		return false;
	}
	
	public boolean requestLocationPermission(boolean request_new) {
		// Request code 2 is matched by case 2 in onRequestPermissionsResult.
		hasLocationPermission = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, request_new);
		return hasLocationPermission;
	}
	public boolean requestStoragePermission(boolean request_new)
	{
		// Request code 1 is matched by case 1 in onRequestPermissionsResult.
		hasStoragePermission = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, request_new);
		return hasStoragePermission;
	}
	public final void updateScreenMetrics() {
		hasNavBar = NetUtil.hasNavigationBar(this);
		navBarHeight = NetUtil.getNavigationBarHeight(this);
		
		boolean is_portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Portrait 1080x2160 with a 120 px bar gives 1080x2280; in landscape the bar height is
		// added to the width instead.
		smallSideUnit = Math.min(dm.widthPixels, dm.heightPixels) * 0.02f;
		
		if (is_portrait) {
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels + (hasNavBar ? navBarHeight : 0);
			logPortraitSize(screenWidth, screenHeight);
		}
		else {
			screenWidth = dm.widthPixels + (hasNavBar ? navBarHeight : 0);
			screenHeight = dm.heightPixels;
			logLandscapeSize(screenWidth, screenHeight);
		}
		
		// The listener runs only in landscape, and only when the sensor can report orientation;
		// this throws if called before onCreate creates it.
		if (is_portrait) this.orientationListener.disable();
		else {
			if (this.orientationListener.canDetectOrientation())
				this.orientationListener.enable();
		}
	}
	
	public final void logLandscapeSize(float w, float h) {
		String tag = "ActBasic";
		LogUtil.debug(tag, "横屏 WxH:%.0fx%.0f", w, h);
	}
	
	public final void logPortraitSize(float w, float h) {
		String tag = "ActBasic";
		LogUtil.debug(tag, "竖屏 WxH:%.0fx%.0f", w, h);
	}
	
	public void logLandscapeState(boolean is_right) {
		String tag = "ActBasic";
		// The bar height is logged only when a bar exists and the rotation is ROTATION_270.
		float bar_h = hasNavBar & is_right ? navBarHeight : 0;
		LogUtil.info(tag, "横屏[%d] WxH:%.0fx%.0f  barH:%.0f", is_right ? 1 : 0, screenWidth, screenHeight, bar_h);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppSettings.applyLanguage(this);
		
		this.updateScreenMetrics();
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyLanguage(this);
		
		// 屏幕常亮	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 3 is the sensor rate, the value of SensorManager.SENSOR_DELAY_NORMAL; the degrees
		// argument is ignored and the display rotation is read instead.
		this.orientationListener = new OrientationEventListener(this, 3) {
			@Override
			public void onOrientationChanged(int orientation) {
				int newRotate = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
				// Only a change in rotation is handled, and only ROTATION_90 and ROTATION_270 are
				// logged.
				if (getLastRotation(ActBasic.this) != newRotate) {
					setLastRotation(ActBasic.this, newRotate);
					
					if (newRotate == Surface.ROTATION_90 || newRotate == Surface.ROTATION_270) {
						logLandscapeState((newRotate == Surface.ROTATION_270));
					}
				}
			}
		};
		// Starts disabled; the updateScreenMetrics call below enables it when the device is in
		// landscape.
		this.orientationListener.disable();
		
		// false checks without showing a dialog, so the flags reflect only grants that already
		// exist.
		requestStoragePermission(false);
		requestLocationPermission(false);
		
		this.updateScreenMetrics();
		
		String tag = "ActBasic";
		LogUtil.debug(tag, "onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// The orientation sensor is released while paused; onResume enables it again.
		this.orientationListener.disable();
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The first granted entry sets the flag for the request code, then the loop stops; denials
		// leave both flags unchanged.
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
					case 1:
						hasStoragePermission = true;
						break;
					case 2:
						hasLocationPermission = true;
						break;
					default:
						break;
				}
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recomputing here re-enables the listener in landscape after onPause disabled it.
		this.updateScreenMetrics();
		
		Locale simplifiedChinese = Locale.SIMPLIFIED_CHINESE;
		Locale traditionalChinese = Locale.TRADITIONAL_CHINESE;
		
		String simpleLang = simplifiedChinese.getLanguage();
		String simpleDisplay = Locale.CHINESE.getDisplayName();
		String simpleCountry = traditionalChinese.getCountry();
		
		String message = "onResume: " + simpleLang + " " + simpleDisplay + " " + simpleCountry;
	}
	
	/**
	 * Static accessors through which the anonymous listener reads and writes lastRotation.
	 */
	public static int getLastRotation(ActBasic act) {
		return act.lastRotation;
	}
	
	public static int setLastRotation(ActBasic act, int value) {
		act.lastRotation = value;
		return value;
	}
	
}
