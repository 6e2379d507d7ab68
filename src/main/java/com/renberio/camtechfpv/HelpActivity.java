/*
 * Help screen that pages through help images chosen by the current language, with a back button, a
 * title, and a version label. onCreate builds one pager page per image and adds indicator dots
 * only when there are several images. Then it places every view using a bar height scaled from
 * MyApplication's screen height. The pager's page callback recolours the dots, and a long press on
 * the version label toggles the "bShowFpsText" preference.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.vision410w.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.LayoutHelper;
import unnamed.NetUtil;
import unnamed.PrefsUtil;

public class HelpActivity extends Activity implements ViewPager.OnPageChangeListener
{
	public ImageView backButton;
	public ViewPager viewPager;
	public List<View> pageViews = null;
	public List<View> dotViews = null;
	public TextView versionText = null;
	public FrameLayout mainView = null;
	
	public final List<Integer> imageResIds = new ArrayList<>();
	public boolean hasNavBar = false;

	// 按语言加载帮助图片
	public final void loadHelpImages(List<Integer> list, String curLang) {
		// A null list is left alone; otherwise the list is cleared and exactly one drawable is
		// added. A branch matches when the locale's language code begins with curLang, e.g. "zh"
		// gives help_uav_zh, and every other branch gives help_uav_en.
		if (list == null) return;
		
		list.clear();

		if (Locale.CHINESE.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_zh);
		else if (Locale.ENGLISH.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (Locale.JAPANESE.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (Locale.GERMAN.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (Locale.FRENCH.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (Locale.ITALIAN.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (AppSettings.extraLanguage.startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (Locale.KOREAN.getLanguage().startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (AppSettings.secondExtraLanguage.startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else if (AppSettings.thirdExtraLanguage.startsWith(curLang))
			list.add(R.drawable.help_uav_en);
		else
			list.add(R.drawable.help_uav_en);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AppSettings.applyLanguage(this);
		setContentView(R.layout.activity_help);
		
		pageViews = new ArrayList<>();
		dotViews = new ArrayList<>();
		mainView = (FrameLayout)findViewById(R.id.act_help_main_view);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		versionText = (TextView)findViewById(R.id.versionText);
		TextView HelpTitle = (TextView)findViewById(R.id.helptitle);
		
		hasNavBar = AppSettings.isNavBarVisible(this);
		
		String curLang = AppSettings.getLanguage(this);
		loadHelpImages(imageResIds, curLang);
		
		// loadHelpImages always yields one image, so this loop makes one page and no dots.
		for (int rid : imageResIds) {
			// dynamic add help_item layout
			View view = LayoutInflater.from(this).inflate(R.layout.help_item,null);
			// set photo
			ImageView img = (ImageView) view.findViewById(R.id.helpImg);
			img.setImageResource(rid);
			pageViews.add(view);
			// indicator dots
			if (imageResIds.size() > 1) {
				View dotView = new View(this);
				mainView.addView(dotView);
				dotViews.add(dotView);
			}
		}
		
		// set adapter
		viewPager.setAdapter(new MyPageAdatpter(pageViews));
		// set page change listener
		viewPager.addOnPageChangeListener(this);
		
		int mScreenW = MyApplication.screenWidth;
		int mScreenH = MyApplication.screenHeight;
		
		// Scales 78 units of baseHeight to the real height; a screen exactly baseHeight tall gives
		// 78 px, and one twice as tall gives 156.
		int bar_h = (int) (MyApplication.screenHeight * (78.0 / MyApplication.baseHeight));
		
		float listItemHeight = bar_h;
		backButton = (ImageView) findViewById(R.id.helpback);
		// left button
		{
			// The back button is a square the bar's height, inset by 1% of its size.
			double leftBtnSize = bar_h;
			double leftBtnLeft = leftBtnSize * 0.01;
			double leftBtnTop = 0.0;
			
			LayoutHelper.setFrame(leftBtnLeft, leftBtnTop,
							leftBtnSize, leftBtnSize, backButton);
		}
		
		// title
		LayoutHelper.setFrame(0.0, 0.0,
						-1.0, bar_h, HelpTitle);
		
		// 版本号
		{
			// The version label takes the right third; mScreenW/3 is integer division, e.g. 1920
			// gives 640 wide at left 1280.
			float textWidth = mScreenW/3;
			LayoutHelper.setFrame(mScreenW/3*2, 0.0f,
							textWidth, listItemHeight, versionText);
		}
		float listImageHeight = mScreenH-bar_h;
		
		// photos
		LayoutHelper.setFrame(0.0f, bar_h,
				-1, listImageHeight, viewPager);
		
		// version text
		String message =  "v1.0.4(20250828)  ";
		
		versionText.setText(message);
		{
			float textSize = listItemHeight * 0.25f;
			versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		HelpTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, listItemHeight * 0.4f);
		
		// dots
		if (dotViews.size() > 0) {
			float dotWidth = 8;
			float dotMargin = 10;
			float dotTop = mScreenH - dotWidth - 15;
			float dotWidths = dotViews.size()*dotWidth+(dotViews.size()-1)*dotMargin;
			float dotLeft = (mScreenW-dotWidths)/2;
			
			for (View dotView : dotViews) {
				NetUtil.setViewFrame(dotLeft, dotTop, dotWidth, dotWidth, dotView);
				dotLeft += dotWidth+dotMargin;
			}
			
			updateDots(0);
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		versionText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Returning true consumes the long press, so no click follows it.
				boolean oldValue = (boolean) PrefsUtil.getPref(HelpActivity.this, "bShowFpsText", false);
				boolean newValue = !oldValue;
				PrefsUtil.putPref(HelpActivity.this, "bShowFpsText", newValue);
				
				String message = "onLongClick: " + newValue;
				return true;
			}
		});
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		updateDots(position);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The selected page's dot is red and every other dot is grey.
	 */
	public final void updateDots(int position) {
		for (int i = 0; i < dotViews.size(); i++) {
			int color = position == i ? 0xffff0000:0xff999999;
			dotViews.get(i).setBackgroundColor(color);
		}
	}
	
	//适配器
	public class MyPageAdatpter extends PagerAdapter {
		public List<View> views;
		public MyPageAdatpter(List<View> v) {
			this.views = v;
		}
		
		/**
		 * 判断是否由对象生成界面
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		/**
		 * 获得页面的总数
		 */
		@Override
		public int getCount() {
			return views.size();
		}
		
		/**
		 * 销毁position位置的界面
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
		
		/**
		 * 初始化position位置的界面
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position),0);
			return views.get(position);
		}
		
	}
}
