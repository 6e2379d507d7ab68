/*
 * Privacy screen: a WebView shows a bundled HTML asset below a top bar whose left button closes
 * the activity. onCreate relies on ActBasic.onCreate having filled screenWidth and screenHeight
 * before layoutViews sizes the views. onDestroy releases NetUtil's WebView state and then detaches
 * and destroys this WebView.
 */
package com.renberio.camtechfpv;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lcfld.vision410w.R;
import com.renberio.camtechfpv.myview.lxTopView;

import unnamed.NetUtil;

public class ActivityPrivacy extends ActBasic implements lxTopView.TopViewListener {
	public FrameLayout mainView = null;
	public lxTopView topView = null;
	
	public WebView webView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_privacy);
		NetUtil.setFullScreen(this, true);
		initViews();
		
		layoutViews();
		
		// The asset file name comes from a string resource, so it can differ by locale.
		String filePath = "file:///android_asset/" + getString(R.string.PrivacyHttp);
		NetUtil.loadUrl(webView, filePath, new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				WebView wv = getWebView(ActivityPrivacy.this);
			}
		});
	}
	
	public static WebView getWebView(ActivityPrivacy act)
	{
		return act.webView;
	}
	/**
	 * Detaches the view before clearing and destroying it; nothing happens when the view or
	 * mainView is null.
	 */
	public final void removeWebView(WebView v) {
		if(v != null && mainView != null) {
			mainView.removeView(v);
			v.removeAllViews();
			v.clearCache(true);
			v.clearHistory();
			v.clearFormData();
			v.clearSslPreferences();
			v.destroy();
		}
	}
	@Override
	public void onDestroy() {
		NetUtil.releaseWebView();
		removeWebView(webView);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public final void initViews() {
		
		mainView = (FrameLayout)findViewById(R.id.ActPrivacyMainView);
		webView = (WebView) findViewById(R.id.ActPrivacyWebView);
		
		topView = new lxTopView(this);
		{
			topView.setTitle(getString(R.string.PrivacyText));
			topView.getLeftButton().setBackgroundResource(R.drawable.top_icon_return);
			topView.getLeftButton().setVisibility(View.VISIBLE);
			topView.getRightButton().setVisibility(View.GONE);
			
			topView.listener = this;
			mainView.addView(topView);
		}
		// From touch-down until touch-up, the parent is asked not to intercept, so the WebView
		// keeps its own scroll gestures; returning false lets the WebView still handle each event.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getParent().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
	}
	
	/**
	 * With a client height of 1080, the bar is 118.8 px tall and margin is 27, so the WebView sits
	 * at (13.5, 132.3) and is 934.2 px tall and clientWidth minus 27 wide.
	 */
	public final void layoutViews()  {
		float clientWidth = this.screenWidth;
		float clientHeight = this.screenHeight;
		
		// 列表图项高度
		float listItemHeight = clientHeight * 0.11f;
		
		float margin = clientHeight * 0.025f;

		float leftBtnMax = clientHeight * 49.0f / MyApplication.baseHeight;
		float leftBtnSize = Math.min(150, leftBtnMax);
		NetUtil.setViewFrame(0.0f, 0.0f, clientWidth, listItemHeight,topView);

		NetUtil.setViewFrame(margin/2,listItemHeight+margin/2,clientWidth-margin,clientHeight-listItemHeight-margin,webView);
	}
	
	@Override
	public void onTopViewClick(lxTopView view, lxTopView.ButtonPosition which) {
		switch (which)
		{
			// Only the left (return) button is handled; other positions fall through and do
			// nothing.
			case Left:
				finish();
				break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		this.layoutViews();
		super.onConfigurationChanged(newConfig);
		
		boolean is_portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		String message = "onConfigurationChanged: " + is_portrait;
	}
	
}
