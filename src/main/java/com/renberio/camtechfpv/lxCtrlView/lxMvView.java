/*
 * A FrameLayout control panel that sits over an lxEglView and adds a lookup colour filter with
 * strength slider, a water ripple effect, a rotation switch, content-mode cycling, split-screen
 * layouts and background music. Taps on the buttons built in init reach onClick, which routes them
 * to toggle methods; these change the filters that setGlView registered on the render view and
 * then ask it to redraw. One horizontal list shows either the filter options or the split options,
 * and which one is chosen is kept in the selected flags of the Option objects. Music files are
 * copied from assets to app storage on a background thread at construction, and picking a title in
 * the popup points the MusicPlayer at the copy.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.lxProLib.lxEglView;
import com.lxProLib.lxFilter.lxFilterLookup;
import com.lxProLib.lxFilter.lxFilterWaterRipple;
import com.renberio.camtechfpv.myview.lxBtn;
import com.tools.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.NetUtil;
import unnamed.MusicPlayer;

/**
 * The panel is its own listener for its buttons, for the shared effect list and for the strength
 * slider, so each callback below must tell its sources apart by identity or by Option type.
 */
public class lxMvView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * hideMenu calls this after it has stopped the music and closed the list and slider; hideMenu
     * does not change this view's own visibility.
     */
    public interface PanelListener {
        void onPanelHidden(lxMvView panel);
    }

    public Context context                     = null;
    /**
     * Set only at the end of init; setLayoutParams checks it because the buttons and lists it
     * places are null until init has run.
     */
    public boolean ready                       = false;
    public lxEglView glView                    = null;
    /**
     * Both filters are created disabled here and reach the render view only when setGlView adds
     * them.
     */
    public lxFilterLookup lookupFilter         = new lxFilterLookup();
    public lxFilterWaterRipple waterRippleFilter = new lxFilterWaterRipple();
    public MusicPlayer musicPlayer             = new MusicPlayer();
    public PanelListener listener              = null;

    public lxBtn exitButton;
    public lxBtn filterButton;
    public lxBtn musicButton;
    public lxBtn waterRippleButton;
    public lxBtn rollButton;
    public lxBtn aspectButton;
    public lxBtn splitButton;

    public HorizontalListView effectListView;
    public EffectAdapter effectAdapter;

    public SeekBar intensitySeekBar;

    /**
     * Filter Options: entry 0 has a null path and stands for "no filter"; clicks keep exactly one
     * entry selected.
     */
    public final List filters  = new ArrayList();
    /**
     * Split Options in a fixed order; onItemClick maps positions 0 to 5 onto grid sizes, so the
     * two orders must match.
     */
    public final List splits   = new ArrayList();
    /**
     * Absolute path of the chosen copied music file, or null while no music is chosen.
     */
    public  String   musicPath = null;
    /**
     * The first entry titled "Null" is the "no music" choice, found by its title in
     * showMusicPicker; every other title is both the name shown and the file name under
     * assets/music and in the copy folder.
     */
    public final List musicList = new ArrayList() {{
                    add(new MusicItem("Null"));
                    add(new MusicItem("Aloha Heja.m4v"                      ));
                    add(new MusicItem("Counting Sheep.m4v"                  ));
                    add(new MusicItem("Heartbeat Nightcore.m4v"             ));
                    add(new MusicItem("Now.m4v"                             ));

                    add(new MusicItem("听说.m4v"                             ));
                    add(new MusicItem("火影BGM.m4v"                          ));
                    add(new MusicItem("友情岁月.m4v"                          ));
                    add(new MusicItem("痴心绝对.m4v"                          ));
                    add(new MusicItem("不再说永远.m4v"                        ));

                    add(new MusicItem("承蒙你出现.m4v"                         ));
                    add(new MusicItem("你看这个世界.m4v"                       ));
                    add(new MusicItem("混了一下苹果.m4v"                       ));
                    add(new MusicItem("不去不去怕了怕了.m4v"                   ));
                    add(new MusicItem("不是因为寂寞才想你.m4v"                 ));

                    add(new MusicItem("需要那种能到老的爱情.m4v"               ));
                    add(new MusicItem("请你珍惜在你身边的那个.m4v"            ));
                    add(new MusicItem("你知道世界上最心疼的感觉吗.m4v"           ));
                }};
    /**
     * Always 0, 1 or 2: it indexes both the lxEglView content mode in cycleContentMode and the
     * icon array in applyContentMode.
     */
    public int contentMode                     = 0;
    /**
     * The most recent music popup; showMusicPopup replaces it on every call, and the item click
     * uses it to dismiss.
     */
    public PopupWindow popupWindow             = null;
    public MusicAdapter musicAdapter           = null;

    public lxMvView(@NonNull Context context) {super(context);init(context);}

    public lxMvView(@NonNull Context context, @Nullable AttributeSet attrs) {super(context, attrs);init(context);}

    public lxMvView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);init(context);}

    public final void init(Context ctx) {
        // Must be assigned before copyAssets, because the copy thread reads this field through
        // contextOf.
        context = ctx;

        /* 资源拷贝 */
        copyAssets();

        /* 初始化相关处理效果 默认关闭 */
        lookupFilter.setIsUse(false);
        waterRippleFilter.setIsUse(false);
        // Starts with the "Null" entry selected, matching musicPath being null.
        if (musicList.size()>0)  ((MusicItem)musicList.get(0)).selected = true;

        /* 初始化滤镜选项 */
        filters.add(new Option(null, R.drawable.fliter_0));
        filters.add(new Option("foggy_night.png", R.drawable.fliter_1));
        filters.add(new Option("filmstock.png", R.drawable.fliter_2));
        filters.add(new Option("edgy_amber.png", R.drawable.fliter_3));
        filters.add(new Option("late_sunset.png", R.drawable.fliter_4));
        filters.add(new Option("soft_warming.png", R.drawable.fliter_5));
        filters.add(new Option("lookupTable.png", R.drawable.fliter_6));
        filters.add(new Option("wildbird.png", R.drawable.fliter_7));
        ((Option) filters.get(0)).selected = true;

        /* 初始化分屏选项 */
        splits.add(new Option(R.drawable.s01));
        splits.add(new Option(R.drawable.s02));
        splits.add(new Option(R.drawable.s03));
        splits.add(new Option(R.drawable.s04));
        splits.add(new Option(R.drawable.s05));
        splits.add(new Option(R.drawable.s06));
        ((Option) splits.get(0)).selected = true;

        /* 添加 选项滚动条 - 滤镜分屏 */
        effectAdapter = new EffectAdapter(context, null);
        effectListView = new HorizontalListView(context);
        effectListView.setBackgroundColor(0x00FF0000);
        effectListView.setAdapter(effectAdapter);
        effectListView.setOnItemClickListener(this);
        addView(effectListView);

        /* 添加 滤镜强度条 */
        intensitySeekBar = new SeekBar(context);
        // Range 0 to 300 maps to strength -1.5 to 1.5 in getSliderValue; the start value 230 gives
        // (230 - 150) / 100 = 0.8.
        intensitySeekBar.setMax(300);
        intensitySeekBar.setProgress(230);
        intensitySeekBar.setVisibility(View.GONE);
        intensitySeekBar.setOnSeekBarChangeListener(this);
        addView(intensitySeekBar);

        /* 添加 各功能按钮 */
        exitButton         = createButton(context, true, this, R.drawable.btn_exit      , R.drawable.btn_exit_pre   );
        filterButton       = createButton(context, true, this, R.drawable.mv_filter     , R.drawable.mv_filter_pre  );
        musicButton        = createButton(context, true, this, R.drawable.music_center  , R.drawable.music_center_pre  );
        waterRippleButton  = createButton(context, true, this, R.drawable.waterripple_nor, R.drawable.waterripple_sel);
        rollButton         = createButton(context, true, this, R.drawable.roll_nor      , R.drawable.roll_sel       );
        aspectButton       = createButton(context, true, this, R.drawable.cdm_0         , R.drawable.cdm_0          );
        splitButton        = createButton(context, true, this, R.drawable.split_nor     , R.drawable.split_sel      );
        ready = true;
    }

    /**
     * toggleRoll applies a rotation only when switching off (reset to 0), so the on state is
     * reported here rather than applied by the panel.
     */
    public boolean getBRoll(){return rollButton.getSel();}

    public int getCMode() {return this.contentMode;}

    public String getMusicPath(){return musicPath;}

    /**
     * Index of the highlighted split option, or -1 if setSplit cleared them all.
     */
    public int getSplit() {return getSplListSel();}

    public boolean getWaterRippleFilter() {return this.waterRippleButton.getSel();}

    /**
     * Adds the button to this layout as a side effect, so the order of calls decides drawing
     * order.
     */
    public final lxBtn createButton(Context ctx, boolean hasMode, OnClickListener listener, int resId, int resIdSel) {
        lxBtn btn = new lxBtn(ctx);
        btn.setStateWithMode(false, hasMode, resId, resIdSel);
        btn.setOnClickListener(listener);
        addView(btn);
        return btn;
    }

    /**
     * Steps through the three modes: from 2, (2 + 1) % 3 = 0 gives ScaleToFill. The default branch
     * cannot be reached because the modulo keeps the value in 0 to 2.
     */
    public final void cycleContentMode() {
        if (glView == null) return;
        contentMode = (contentMode + 1) % 3;
        switch (contentMode) {
            case 0:
                glView.setContentMode(lxEglView.ContentMode.ScaleToFill);
                break;
            case 1:
                glView.setContentMode(lxEglView.ContentMode.AspectFit);
                break;
            case 2:
                glView.setContentMode(lxEglView.ContentMode.AspectFill);
                break;
            default:
                return;
        }
        glView.requestRender();
        // Keeps the button icon in step with the mode just applied to the render view.
        applyContentMode(contentMode);
    }

    /* 更改纹理填充方式图标 若改动较大，请更改此处 资源id 数组 */
    public final void applyContentMode(int mode) {
        // Reduces the stored mode modulo 3, so setCMode(4) stores 1 and shows cdm_1; the render
        // view's content mode is not changed here.
        this.contentMode = mode % 3;
        int[] resources = new int[]{R.drawable.cdm_0, R.drawable.cdm_1, R.drawable.cdm_2};
        aspectButton.setBackgroundResource(resources[contentMode]);
    }

    /**
     * 将assets中的音乐文件拷贝到外部存储
     */
    public final void copyAssets(){
        // The copy runs off the UI thread because the files can be large; a music title picked
        // before its copy finishes has no file yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = contextOf(lxMvView.this).getExternalFilesDir("music").getAbsolutePath() + File.separator;
                // Each title, the "Null" entry included, is copied from assets/music/<title> to
                // <app files>/music/<title>; copyAsset skips files that already exist, so later
                // constructions copy nothing.
                for(Object obj : musicListOf(lxMvView.this)){
                    copyAsset(contextOf(lxMvView.this),"music" + File.separator + ((MusicItem)obj).title, path + ((MusicItem)obj).title);
                }
            }
        }).start();
    }

    /**
     * Returns the index of the first selected split, or -1 when none is selected.
     */
    private int getSplListSel() {
        synchronized (splits){
            for(Object obj : splits){
                if(((Option) obj).selected) return splits.indexOf(obj);
            }
        }
        return -1;
    }

    private float getSliderValue() {
        // Maps progress linearly so that 150 is neutral: 0 gives -1.5, 300 gives 1.5, 230 gives
        // 0.8.
        int progress = intensitySeekBar.getProgress();   // 进度150时滤镜参数为0
        return (progress - 150) / 100.0f;
    }

    /**
     * Closes both menus, resets their buttons and stops playback before telling the listener.
     */
    public final void hideMenu() {
        effectListView.setVisibility(View.GONE);
        splitButton.setSel(false);
        filterButton.setSel(false);
        intensitySeekBar.setVisibility(View.GONE);
        musicPlayer.stop();
        if (listener!=null) listener.onPanelHidden(this);
    }

    public final void showFilters() {
        // The value returned by toggle is used as the filter button's new state, so a second tap
        // closes the list.
        boolean hasSelected = filterButton.toggle();
        effectAdapter.setItems(filters);
        splitButton.setSel(false);
        effectListView.setVisibility(hasSelected? View.VISIBLE: View.GONE);
        // The slider appears only when the menu opens with a real filter chosen; getSelectedIndex
        // returns 0 both for "no filter" and for no selection.
        intensitySeekBar.setVisibility((hasSelected && (effectAdapter.getSelectedIndex() > 0))? View.VISIBLE: View.GONE);
    }

    public final void showMusicPicker() {
        // Closes the split and filter menus first so that only the popup is open.
        splitButton.setSel(false);
        filterButton.setSel(false);
        intensitySeekBar.setVisibility(View.GONE);
        effectListView.setVisibility(GONE);
        showMusicPopup(musicPath, musicList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicItem item = (MusicItem) parent.getAdapter().getItem(position);
                new StringBuilder().append("onItemClick: ").append(item.toString());

                synchronized (musicListOf(lxMvView.this)){
                    // Marks only the clicked item, compared by identity, so exactly one title is
                    // highlighted.
                    for(Object i : musicListOf(lxMvView.this)){
                        ((MusicItem) i).selected = (i == item);
                    }
                }
                // Playback stops and the path is cleared before the new choice is checked, so
                // picking "Null" leaves both stopped and null.
                musicPlayerOf(lxMvView.this).stop();
                musicPath = null;
                boolean isSelected = !"Null".equals(item.title);
                musicButtonOf(lxMvView.this).setSel(isSelected);
                if(isSelected){
                    // Builds the same target path that copyAssets writes to, so the player is
                    // given the copied file.
                    String path = contextOf(lxMvView.this).getExternalFilesDir("music").getAbsolutePath() + File.separator;
                    musicPath = path + item.title;
                    musicPlayerOf(lxMvView.this).setSource(musicPath);
                    musicPlayerOf(lxMvView.this).prepare(null);
                }
                // The popup is dismissed after any pick, including "Null".
                if(popupOf(lxMvView.this) != null){
                    popupOf(lxMvView.this).dismiss();
                }
            }
        });
    }

    /**
     * The ripple filter's on state always follows the button state after the toggle.
     */
    public final void toggleWaterRipple() {
        if(glView == null) return;
        this.waterRippleButton.toggle();
        this.waterRippleFilter.setIsUse(this.waterRippleButton.getSel());
        glView.requestRender();
    }

    public final void toggleRoll(){
        if(glView == null) return;
        this.rollButton.toggle();
        // Only the switch-off case touches the render view: it resets the rotation to 0 and
        // redraws.
        if(!this.rollButton.getSel()){
            this.glView.setRotate(0);
            this.glView.requestRender();
        }
    }

    public final void toggleSplit(){
        if(glView == null) return;
        // Closes the filter menu and its slider, then flips the split menu.
        filterButton.setSel(false);
        intensitySeekBar.setVisibility(View.GONE);
        showSplits(!splitButton.getSel());
    }

    public final void showSplits(boolean enabled) {
        splitButton.setSel(enabled);
        // Swaps the shared list to the split options; their selected flags persist, so the earlier
        // choice is highlighted again.
        effectAdapter.setItems(splits);
        effectListView.setVisibility(enabled? View.VISIBLE: View.GONE);
    }

    public final void showMusicPopup(String path, final List items, final AdapterView.OnItemClickListener listener){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float screenWidth = displayMetrics.widthPixels;
        final float screenHeight = displayMetrics.heightPixels;
        // Row height scales with screen height: on 1920 x 1080 it is 390 * 1080 / 1080 / 4 = 97.5,
        // cast to 97; the popup is 633 wide (1920 * 0.33).
        final int itemHeight = (int)(390 * screenHeight / 1080 / 4);
        int w1 = (int)(screenWidth * 0.33f);
        float h1 = itemHeight;
        float gap = h1 * 0.1f;
        /* 列表最多显示5行 */
        float h2 = Math.min(items.size(), 5) * (itemHeight + 1) + 2;
        int w = w1;
        float h = h2 + h1 + gap;

        ViewGroup contentView = new FrameLayout(context);
        TextView textView = new TextView(context);
        contentView.addView(textView);

        ViewGroup listContainerView = new FrameLayout(context);
        contentView.addView(listContainerView);

        ListView listView = new ListView(context);
        listContainerView.addView(listView);

        textView.setTextColor(0xFF000000);
        textView.setGravity(Gravity.CENTER);
        NetUtil.placeView(0, 0, w1, h1, textView);
        NetUtil.placeView(0, h1 + gap, w1, h2, listContainerView);
        // The list sits 1 px inside its container on each side, leaving a 1 px frame in the
        // container's colour.
        NetUtil.placeView(1, 1, w1-2, h2-2, listView);
        NetUtil.styleView(0xFFFFFFFF, 0, 0xFFE5E5E5, 15, textView);
        NetUtil.styleView(0xFF333333, 0, 0xFFE5E5E5, 15, listContainerView);
        NetUtil.styleView(0xFFFFFFFF, 0, 0xFFE5E5E5, 15, listView);
        // Title text is 40% of the header height, 97 / 2.5 = 38.8 px on a 1080-high screen.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,h1/2.5f);
        textView.setText("Music");

        musicAdapter = new MusicAdapter(context, items, itemHeight);
        listView.setAdapter(musicAdapter);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(listener);

        popupWindow = new PopupWindow(contentView, w, (int)h);
        // A background drawable together with outside touch lets a tap outside the popup dismiss
        // it; the transparent colour keeps the styled views' look.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Offsets are relative to this view's bottom-left corner; on 1920 x 1080 they are x =
        // (1920 - 633) / 2 = 643 and y = -1080 + (1080 - 97 - 9.7 - 492) / 2 ≈ -839, which centres
        // the popup on screen when this view's bottom is the screen bottom.
        popupWindow.showAsDropDown(lxMvView.this,(int)(screenWidth-w)/2,(int)(-screenHeight + (screenHeight - h1 - gap - h2)/2f));
    }

    /* 全局(被)点击事件集 */
    @Override
    public void onClick(View v) {
        // Each button is matched by reference; views not listed here are ignored.
        if(v == exitButton)         hideMenu();         // 隐藏并退出mv面板
        else if(v == filterButton)  showFilters();      // 显示滤镜
        else if(v == musicButton)   showMusicPicker();  // 显示音乐列表
        else if(v == waterRippleButton)  toggleWaterRipple();  // 水波纹特效开/关
        else if(v == rollButton)    toggleRoll();       // 翻转播放
        else if(v == aspectButton)  cycleContentMode(); // 填充/非均等比例填充/均等比例填充
        else if(v == splitButton)   toggleSplit();      // 分屏切割
    }

    /* 滤镜 及 分屏 点击 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /* ListView点击事件 position是点击的位置 */
        Option option = (Option) parent.getAdapter().getItem(position);
        // Updates the highlight before acting, so the list shows the choice even when a later step
        // returns early.
        effectAdapter.select(option);
        // The effect list serves both menus, so the Option type tells them apart: 1 for split
        // layouts, 2 for lookup filters.
        switch (option.type) {
            case 1:
                intensitySeekBar.setVisibility(View.GONE);
                // The position picks a fixed integer pair for setSplitScreen; it relies on the
                // splits list order built in init.
                switch (position) {
                    case 0: glView.setSplitScreen(1, 1); break;
                    case 1: glView.setSplitScreen(2, 1); break;
                    case 2: glView.setSplitScreen(3, 1); break;
                    case 3: glView.setSplitScreen(2, 2); break;
                    case 4: glView.setSplitScreen(3, 2); break;
                    case 5: glView.setSplitScreen(3, 3); break;
                    default: return;
                }
                glView.requestRender();
                break;
            case 2:
                // The slider appears only for real filters, since position 0 is "no filter".
                intensitySeekBar.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                if (TextUtils.isEmpty(option.path)) {
                    lookupFilter.setIsUse(false);
                } else {
                    // The lookup image is read from assets on every pick, and the current slider
                    // strength is set before the filter is turned on, so the first frame already
                    // uses it.
                    Bitmap bitmap = loadAssetBitmap(context, option.path);
                    lookupFilter.setVl(getSliderValue());
                    lookupFilter.setBitmap(bitmap);
                    lookupFilter.setIsUse(true);
                }
                glView.requestRender();
                break;
        }
    }

    /* 滤镜强度条变化事件 */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every change, whether from the user or from code, and pushes the new strength
        // to the lookup filter before redrawing.
        lookupFilter.setVl(getSliderValue());
        glView.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Changes only the stored mode and the icon; the render view's content mode stays as it was.
     */
    public void setCMode(int mode) {applyContentMode(mode);}

    public void setGlView(lxEglView view) {
        // Null is ignored and the current view is kept.
        if (view == null) return;
        glView = view;
        // Registers both panel filters on the new view; their on or off state stays as last set.
        glView.addFilter(lookupFilter);
        glView.addFilter(waterRippleFilter);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (!ready) return;

        // Uses the width and height of the layout params as pixel sizes, so they must be concrete
        // values. On 1920 x 1080 the button size is 117.72 and the margin 21.6.
        float w = params.width;
        float h = params.height;
        float bh = h * 0.109f;
        float rate = 0.020f;
        float margin = h * rate;

        /* 角落按钮的摆放规则 */
        NetUtil.placeView(margin, margin, bh, bh, exitButton);
        // Buttons are placed right to left along the top edge, each one button and one margin
        // further left: filter at x ≈ 1780.7, music at ≈ 1641.4, and so on up to split.
        NetUtil.placeView(w - bh - margin, margin, bh, bh, filterButton);
        NetUtil.placeView(w - 2 * bh - 2 * margin, margin, bh, bh, musicButton);
        NetUtil.placeView(w - 3 * bh - 3 * margin, margin, bh, bh, waterRippleButton);
        NetUtil.placeView(w - 4 * bh - 4 * margin, margin, bh, bh, rollButton);
        NetUtil.placeView(w - 5 * bh - 5 * margin, margin, bh, bh, aspectButton);
        NetUtil.placeView(w - 6 * bh - 6 * margin, margin, bh, bh, splitButton);

        /* 底部ListView与SeekBar的摆放规则 */
        bh = 0.20f * h;
        float sx = margin;
        float sy = h - margin - bh;
        float sw = w - 2 * margin;
        float sh = bh;
        NetUtil.placeView(sx, sy, sw, sh + 0, effectListView);

        bh = bh * 0.4f;
        // The slider is 70% of the shorter side wide and centred: 756 wide at x = 582, and 86.4
        // tall, placed one margin above the list at y = 734.4.
        sw = Math.min(w, h) * 0.7f;
        sh = bh + 0;
        sx = (w - sw) / 2;
        sy = sy - (margin + sh);
        NetUtil.placeView(sx, sy, sw, sh + 0, intensitySeekBar);
    }

    /* 外部强行更改选项 */
    public void setSplit(int index) {
        // Sets only the selected flags: the render view is not changed and the list is not
        // refreshed. An index outside 0 to 5 leaves no split selected.
        synchronized (splits) {
            for (int i = 0; i < splits.size(); i++) {
                ((Option) splits.get(i)).selected = (index == i);
            }
        }
    }

    public void setWaterRippleAddSpeed(float speed){
        // Passes the value straight to the ripple filter whether or not the ripple is switched on.
        waterRippleFilter.addSpeed(speed);
    }

    /**
     * Static accessors used by the anonymous listener and thread classes above to reach this
     * panel's fields.
     */
    public static Context contextOf(lxMvView mv){return mv.context;}

    public static List musicListOf(lxMvView mv) {return mv.musicList;}

    public static MusicPlayer musicPlayerOf(lxMvView mv) {return mv.musicPlayer;}

    public static lxBtn musicButtonOf(lxMvView mv) {return mv.musicButton;}

    public static PopupWindow popupOf(lxMvView mv) {return mv.popupWindow;}

    /* 拷贝assets中的文件到对应路径 该步骤针对的类是处于上述点击事件中的 musicPlayer.setSource(path) 方法 */
    public static int copyAsset(Context context, String assetFileName, String targetFilePath) {
        if (context == null || TextUtils.isEmpty(assetFileName) || TextUtils.isEmpty(targetFilePath)) {
            return -1;   // 外因
        } else {
            File outFile = new File(targetFilePath);
            if (outFile.isDirectory()) {
                new StringBuilder().append("文件拷贝失败(非文件地址): ").append(targetFilePath);
                return -2;      // 内因 地址
            } else if (outFile.exists()) {
                // 文件存在 不拷贝
                new StringBuilder().append("文件已经存在,可以直接加载: assets/")
                        .append(assetFileName).append(" -> [").append(outFile.isFile()).append("]")
                        .append(targetFilePath);
                return 0;
            } else {
                // 文件不存在,拷贝
                // 记录时间
                long startTime = System.currentTimeMillis();
                try (InputStream inputStream = context.getAssets().open(assetFileName);
                     FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int byteCount = inputStream.read(buffer);
                        if (byteCount == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, byteCount);
                    }
                    // Both streams are also closed when the copy throws.
                    fileOutputStream.flush();
                    inputStream.close();
                    fileOutputStream.close();
                    // 拷贝完毕,记录拷贝时间
                    long endTime = System.currentTimeMillis();
                    new StringBuilder().append("文件拷贝成功: ").append(endTime - startTime).append("ms")
                            .append("   assets/").append(assetFileName).append(" -> ").append(targetFilePath);
                    return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partial copy would later count as already copied.
                    outFile.delete();
                    new StringBuilder().append("文件拷贝失败(估计文件名错误): ").append(targetFilePath);
                    return -2;      // 内因 文件名
                }
            }
        }
    }

    /* 从assets文件中加载图片 */
    public static Bitmap loadAssetBitmap(Context context, String assetName) {
        // Returns null when the asset cannot be opened or decoded, so callers get a null bitmap
        // instead of an exception.
        AssetManager assetManager = context.getApplicationContext().getResources().getAssets();
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * One adapter serves both menus by swapping its item list; the selection lives in the Option
     * objects, so it survives the swap.
     */
    public static class EffectAdapter extends BaseAdapter {

        public Context context = null;
        public int itemSize = 60;
        public List items = null;

        public static class EffectHolder {

            public View background = null;
            public ImageView image = null;
        }

        public EffectAdapter(Context context, List items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Returns 0 both when entry 0 is selected and when nothing is; in this code it is called
         * only after setItems has supplied a list.
         */
        public int getSelectedIndex() {
            synchronized (items) {
                for (Object obj : items) {
                    if (((Option) obj).selected) {
                        return items.indexOf(obj);
                    }
                }
                return 0;
            }
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Selects by identity and redraws, so exactly one entry of the current list is
         * highlighted.
         */
        public void select(Option select) {
            if (items == null) return;
            synchronized (items) {
                for (Object obj : items) {
                    ((Option) obj).selected = (obj == select);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return ((items != null) && (position >= 0) && (position < items.size())) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EffectHolder holder = null;

            if (convertView == null) {
                convertView = new FrameLayout(context);
                holder = new EffectHolder();
                holder.background = new View(context);
                ((FrameLayout) convertView).addView(holder.background);
                holder.image = new ImageView(context);
                ((FrameLayout) convertView).addView(holder.image);
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                convertView.setTag(holder);

                float h = parent.getHeight();
                float w = h * (1600f / 1000);
                NetUtil.placeRow(0, 0, w, h, convertView);
                NetUtil.placeView(0, 0, w, h, holder.background);
                NetUtil.placeView(4, 4, w - 8, h - 8, holder.image);
            } else {
                holder = (EffectHolder) convertView.getTag();
            }

            Object item = getItem(position);
            if (item instanceof Option) {
                Option model = (Option) item;
                holder.image.setImageResource(model.resId);
                // A selected option gets a half-transparent red fill with a red 4 px border; the
                // others are fully transparent.
                if (model.selected) {
                    NetUtil.styleView(0x80FF0000, 4, 0xFFFF0000, 0, holder.background);
                } else {
                    NetUtil.styleView(0x00000000, 0, 0x00000000, 0, holder.background);
                }
            }

            return convertView;
        }
    }

    /**
     * The constructor fixes the type: icon only gives a split layout (1), path and icon give a
     * lookup filter (2), and onItemClick branches on that type.
     */
    public static class Option {

        public int type = 1;
        public int resId = 0;
        public String path = null;
        public boolean selected = false;

        public Option(int resId) {
            type = 1;
            path = null;
            this.resId = resId;
        }

        public Option(String path, int resId) {
            type = 2;
            this.path = path;
            this.resId = resId;
        }
    }

    /**
     * Rows have a fixed height from showMusicPopup, so the popup's computed list height matches
     * five rows exactly.
     */
    public static class MusicAdapter extends BaseAdapter {

        public Context context = null;
        public LayoutInflater mInflater = null;
        public List items = new ArrayList();
        public int itemHeight = 60;

        public MusicAdapter(Context context,List items,int itemHeight){
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.items = items;
            this.itemHeight = itemHeight;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if(items != null &&
                    (position >= 0) && (position < items.size()))
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MusicHolder holder = null;

            // Read on every call but used only when a new row is created.
            float w = parent.getWidth();

            if(convertView == null){
                convertView = new FrameLayout(context);
                holder = new MusicHolder();
                holder.label = new TextView(context);
                ((FrameLayout)convertView).addView(holder.label);
                holder.label.setTextColor(0xFF000000);
                holder.label.setGravity(Gravity.CENTER);
                convertView.setTag(holder);

                NetUtil.placeRow(0,0,w,itemHeight,convertView);
                NetUtil.placeView(0,0,w,itemHeight,holder.label);
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX,itemHeight/2.5f);
            }else{
                holder = (MusicHolder) convertView.getTag();
            }

            Object item = getItem(position);
            if (item instanceof MusicItem){
                MusicItem model = (MusicItem)item;
                holder.label.setText(model.title);
                // Disabled titles are dimmed to 30% opacity; all titles in musicList start
                // enabled.
                holder.label.setAlpha(model.enabled? 1.0f: 0.3f);
                // The chosen title is drawn red and the others dark grey.
                holder.label.setTextColor((model.selected)? 0xFFFF3333: 0xFF333333);
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return ((items != null) && (position >= 0) && (position < items.size()))
                    ? ((MusicItem)items.get(position)).enabled: false;
        }

        public static class MusicHolder {
            public TextView label = null;
        }
    }

    /**
     * The title serves as the label, as the asset and copy file name, and for "Null" as the
     * no-music sign.
     */
    public static class MusicItem {

        public String title;
        public boolean selected = false;
        public boolean enabled = true;

        public MusicItem(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Text:%s", this.title);
        }
    }
}
