/*
 * Builds a flight-control overlay entirely in code and keeps its state for a controller that polls
 * it through getters. The overlay has a transparent control area, a top bar of mode buttons, a
 * hidden side column of extra toggles and a recording timer. Nothing is sized until
 * setLayoutParams runs; it lays out the bar first, then the control area, then the side column,
 * and finally reapplies saved preferences. Clicks go through onClick to setters that update
 * related widgets and notify callback when it is set. A background thread posts a task to the UI
 * thread about every 5 ms, and that task unselects momentary buttons after they have been held
 * past a timeout.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.renberio.camtechfpv.myview.lgCarSlider;
import com.renberio.camtechfpv.myview.lxBtn;
import com.renberio.camtechfpv.myview.lxHraeSlider;
import com.renberio.camtechfpv.myview.lxPathView;
import com.renberio.camtechfpv.myview.lxSclSlider;

import unnamed.PrefsUtil;
import unnamed.ViewAnimator;
import unnamed.ViewUtil;

/**
 * The view registers itself as the listener of every child it creates. The scale slider reports to
 * onSliderEvent, the two-axis sliders to onHraeEvent, the path view to onPathPoint, every button
 * to onClick and the three trim sliders to onValueChanged.
 */
public class lxFldCtrlView extends lxBasicView implements lxSclSlider.SliderListener,
        lxHraeSlider.Listener, lxPathView.PathListener, View.OnClickListener, lgCarSlider.ValueChangeListener {
    /**
     * 0 means no poll loop is running, 1 means running, and 2 means a stop was requested.
     * initViews sets 1 before it starts the thread, and the thread sets 0 on exit.
     */
    public volatile int loopState = 0;
    /**
     * Latched by onHraeEvent while roll is selected, and set back to 0 by deselectBtn when the
     * roll button times out.
     */
    public int xyRollFlag = 0;  //0:无 ±1:X轴 ±2:Y轴

    /**
     * Always 0, 1 or 2, because setSpeedLevel reduces it modulo 3. It indexes the speed icon table
     * and is reported as is by getSpeedBtnState.
     */
    public int speedLevel = 0;
    /**
     * Becomes true only at the end of initViews. Until then setLayoutParams records the size but
     * skips layout, because the child fields are still null.
     */
    public boolean initialized = false;

    public lxSclSlider sclSlider;
    public FrameLayout ctrlLayout;
    public lxPathView pathView;
    /**
     * Static, so every instance shares it, and nothing in this class assigns it. It is read once
     * per two-axis slider in createHraeSlider, and again in setCtrlUdrlRLmode to shift the
     * elevator trim vertically by scale * sliderScale.
     */
    public static float sliderScale;
    /**
     * Both sliders get the range 0..100 on each axis. onHraeEvent acts only on eaSlider.
     */
    public lxHraeSlider trSlider, eaSlider;
    /**
     * Trim sliders for elevator, aileron and rudder. Their values are saved under the
     * UserDataELEVTun, UserDataAILETun and UserDataRUDDTun keys, with 32 as the reset value.
     */
    public lgCarSlider
            eTuningSlider,
            aTuningSlider,
            rTuningSlider;
    /**
     * All four are created with autoReset true. The poll loop unselects them after a hold timeout.
     */
    public lxBtn upBtn, downBtn, stopBtn, rollBtn;

    public FrameLayout bottomPanel;
    public lxBtn
            returnBtn,
            photoBtn,
            recordBtn,
            pathBtn,
            speedBtn,
            filesBtn,

            hlBtn,
            gyoBtn,
            onoffBtn,
            moreBtn,

            sclBtn,
            modeViewBtn;
    public TextView recordTimeText;

    public FrameLayout rightPanel;
    public lxBtn
            mirrorBtn,
            gestureBtn,

            vr3DBtn,
            headlessBtn,
            gyoCheckBtn;

    public lxFldCtrlView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public lxFldCtrlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public lxFldCtrlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Order matters here. setHlBtnState needs the four main buttons and trSlider from
     * initMainLayout. setOnoffBtnState touches bar buttons, headlessBtn and gyoCheckBtn from the
     * side column, pathView and eaSlider, so it must run after initRightPanel.
     */
    public final void initViews(Context context) {
        this.context = context;
        setBackgroundColor(Color.TRANSPARENT);

        initMainLayout();
        initBottomPanel();
        initRecordText();
        initRightPanel();

        // Starts with the four main buttons shown. Control is off: ctrlLayout becomes INVISIBLE,
        // the dependent buttons are disabled, the path is cleared and gravity mode is turned off.
        setHlBtnState(true);
        setOnoffBtnState(false);

        // 轮询按钮按住时间，超时自动取消选中. The state is running before the thread starts, so a
        // stopLoop made before its first pass still ends it.
        loopState = 1;
        // The thread does no UI work itself. Each pass posts one Runnable, so the button checks
        // always run on the UI thread.
        Thread loopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element arrays let the posted anonymous Runnable, which can only capture
                // effectively final locals, update the stored timestamps between passes. The
                // arrays are private to this thread run.
                long[] upHoldTm = new long[]{0};
                long[] downHoldTm = new long[]{0};
                long[] stopHoldTm = new long[]{0};
                long[] rollShortHoldTm = new long[]{0};
                long[] rollLongHoldTm = new long[]{0};
                long[] gyoCheckHoldTm = new long[]{0};

                // The loop ends when stopLoop moves the state to 2 or when the sleep is
                // interrupted. Tasks already posted still run after the loop ends.
                while (loopState == 1) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }

                    // Taken on the background thread when the task is queued, so it can be
                    // slightly older than the time updateHold reads when the task runs.
                    long currentTimeMillis = System.currentTimeMillis();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Up, down and stop each stay selected for at most about 1200 ms. For
                            // example, upBtn selected at t = 10 000 keeps its timestamp near 10
                            // 000 and is unselected on the first pass after 11 200.
                            updateHold(upBtn, upHoldTm, 1200);
                            updateHold(downBtn, downHoldTm, 1200);
                            updateHold(stopBtn, stopHoldTm, 1200);

                            // ROLL按钮
                            if (xyRollFlag != 0) {
                                rollLongHoldTm[0] = currentTimeMillis;
                                updateHold(rollBtn, rollShortHoldTm, 500);
                            } else {
                                rollShortHoldTm[0] = currentTimeMillis;
                            }
                            updateHold(rollBtn, rollLongHoldTm, 3000);

                            updateHold(gyoCheckBtn, gyoCheckHoldTm, 1200);
                        }
                    });
                }
                // Reached for both a stop request and an interrupt, which lets stopLoop see that
                // no loop is running.
                loopState = 0;
            }
        });
        loopThread.start();

        initialized = true;
    }

    /**
     * Each create helper adds the new widget at the end of its parent's child list, so within a
     * FrameLayout widgets created later draw on top of earlier ones.
     */
    public final lxSclSlider createSclSlider(Context context, FrameLayout parentView) {
        lxSclSlider sclSlider = new lxSclSlider(context);
        parentView.addView(sclSlider);
        return sclSlider;
    }

    public final lgCarSlider createCarSlider(Context context, FrameLayout parentView,
                                             lgCarSlider.ValueChangeListener listener) {
        lgCarSlider slider = new lgCarSlider(context);
        slider.listener = listener;
        parentView.addView(slider);
        return slider;
    }

    /**
     * Both axes get the same min..max range. The offset uses sliderScale as it stands at creation
     * time, so later changes to it do not reach existing sliders.
     */
    public final lxHraeSlider createHraeSlider(Context context, FrameLayout parentView,
                                               float min, float max,
                                               lxHraeSlider.Listener listener) {
        lxHraeSlider slider = new lxHraeSlider(context);
        slider.setXRange(min, max);
        slider.setYRange(min, max);
        slider.setOfst(new lxHraeSlider.Offset(0, sliderScale));
        slider.listener = listener;
        parentView.addView(slider);
        return slider;
    }

    public final lxPathView createPathView(Context context, FrameLayout parentView,
                                           lxPathView.PathListener listener) {
        lxPathView pathView = new lxPathView(context);
        pathView.listener = listener;
        parentView.addView(pathView);
        return pathView;
    }

    public final FrameLayout createPanel(Context context, FrameLayout parentView, int clr) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(clr);
        parentView.addView(panel);
        return panel;
    }

    /**
     * The button starts unselected, with resId for its normal look and selResId for its selected
     * look.
     */
    public final lxBtn createBtn(Context context, FrameLayout parentView,
                                 boolean autoReset,
                                 View.OnClickListener listener,
                                 int resId, int selResId) {
        lxBtn btn = new lxBtn(context);
        btn.setStateWithMode(false, autoReset, resId, selResId);
        btn.setOnClickListener(listener);
        parentView.addView(btn);
        return btn;
    }

    /**
     * Zero padding leaves the whole button area to the label. The two colors play the roles of the
     * two image resources in createBtn.
     */
    public final lxBtn createTextBtn(Context context, FrameLayout parentView,
                                     boolean autoReset,
                                     View.OnClickListener listener,
                                     String text,
                                     int clr, int clrSel) {
        lxBtn btn = new lxBtn(context);
        btn.setText(text);
        btn.setPadding(0, 0, 0, 0);
        btn.setColors(false, autoReset, clr, clrSel);
        btn.setOnClickListener(listener);
        parentView.addView(btn);
        return btn;
    }

    /**
     * sclSlider is a direct child, kept hidden until sclBtn is selected. Everything else goes into
     * ctrlLayout, with pathView added first so the sliders and buttons draw over the drawn path.
     */
    public final void initMainLayout() {
        sclSlider =
                createSclSlider(context, this);
        sclSlider.listener = this;
        sclSlider.setVisibility(View.GONE);

        ctrlLayout = createPanel(context, this, Color.TRANSPARENT);
        pathView = createPathView(context, ctrlLayout, this);
        trSlider = createHraeSlider(context, ctrlLayout, 0, 100, this);
        trSlider.setAlpha(0.6f);
        eaSlider = createHraeSlider(context, ctrlLayout, 0, 100, this);
        eaSlider.setAlpha(0.6f);
        eTuningSlider =
                createCarSlider(context, ctrlLayout, this);
        aTuningSlider =
                createCarSlider(context, ctrlLayout, this);

        rTuningSlider =
                createCarSlider(context, ctrlLayout, this);
        rollBtn = createBtn(context, ctrlLayout, true, this,
                R.drawable.roll360_nor, R.drawable.roll360_sel);
        upBtn = createBtn(context, ctrlLayout, true, this,
                R.drawable.takeoff_nor, R.drawable.takeoff_sel);
        downBtn = createBtn(context, ctrlLayout, true, this,
                R.drawable.landing_nor, R.drawable.landing_sel);
        stopBtn = createTextBtn(context, ctrlLayout, true,
                this, "Stop", Color.WHITE, 0xFFFF0000);

        // Hidden until path mode is turned on by setPathBtnState.
        pathView.setVisibility(View.GONE);
    }

    /**
     * Twelve buttons go into the bar. layoutBottomPanel places them in its own left-to-right
     * order, which differs from the order they are created here.
     */
    public final void initBottomPanel() {
        bottomPanel = createPanel(context, this, 0x80000000);
        returnBtn = createBtn(context, bottomPanel, false,
                this, R.drawable.return_btn, R.drawable.return_btn_sel);
        photoBtn = createBtn(context, bottomPanel, false,
                this, R.drawable.photo_nor, R.drawable.photo_sel);

        recordBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.record_off, R.drawable.record_press);
        //路线启动按钮
        pathBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.path_off, R.drawable.path_on);

        //速度级别
        speedBtn = createBtn(context, bottomPanel, false,
                this, R.drawable.ctrl_speed_30, R.drawable.ctrl_speed_30);

        // 媒体文件按钮
        filesBtn = createBtn(context, bottomPanel, false,
                this, R.drawable.files_off, R.drawable.files_press);

        hlBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.hl_nor, R.drawable.hl_sel);
        gyoBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.gravity_nor, R.drawable.gravity_sel);
        onoffBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.ctrl_off_btn_1, R.drawable.ctrl_on_btn_1);
        moreBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.ctrl_menu_btn_0, R.drawable.ctrl_menu_btn_1);

        sclBtn = createBtn(context, bottomPanel, true,
                this, R.drawable.btn_scl1, R.drawable.btn_scl_pre1);
        modeViewBtn = createBtn(context, bottomPanel, false,
                this, R.drawable.mv_nor, R.drawable.mv_sel);
    }

    /**
     * Hidden until setRecordBtnState enables recording. It is placed later by layoutRecordText.
     */
    public final void initRecordText() {
        recordTimeText = new TextView(context);
        recordTimeText.setText("00:00");
        recordTimeText.setTextColor(Color.RED);
        recordTimeText.setVisibility(View.GONE);
        addView(recordTimeText);
    }

    /**
     * Hidden until moreBtn is selected. Buttons are created in a different order from the rows
     * layoutRightPanel stacks them in.
     */
    public final void initRightPanel() {
        rightPanel = createPanel(context, this, 0xFF333333);
        rightPanel.setVisibility(View.GONE);
        mirrorBtn = createBtn(context, rightPanel, true,
                this, R.drawable.rev_nor, R.drawable.rev_sel);
        vr3DBtn = createBtn(context, rightPanel, true,
                this, R.drawable.d3_nor, R.drawable.d3_sel);
        headlessBtn = createBtn(context, rightPanel, true,
                this, R.drawable.nohead_nor, R.drawable.nohead_sel);
        gyoCheckBtn = createBtn(context, rightPanel, true,
                this, R.drawable.checkout_nor, R.drawable.checkout_sel);

        gestureBtn = createBtn(context, rightPanel, true,
                this, R.drawable.gesture_off, R.drawable.gesture_on);
        gestureBtn.setSel(false);
    }

    /**
     * Runs from setLayoutParams after layout, so setCtrlUdrlRLmode sees fresh sizes. When
     * auto-save is off, the stored trims are ignored and every trim slider goes to 32.
     */
    public final void loadPrefs() {
        boolean bAutoSave = (boolean) PrefsUtil.getPref(context, "UserDataAudoSave", true);
        float elevatorTune = (float) PrefsUtil.getPref(context, "UserDataELEVTun",
                32.f);
        float aileronTune = (float) PrefsUtil.getPref(context, "UserDataAILETun",
                32.f);
        float rudderTune = (float) PrefsUtil.getPref(context, "UserDataRUDDTun",
                32.f);

        boolean rlHand = (boolean) PrefsUtil
                .getPref(context, "UserDataRLHand", false);
        boolean udrlMode = (boolean) PrefsUtil
                .getPref(context, "UserDataUdrlMode", false);
        boolean bMirror = (boolean) PrefsUtil
                .getPref(context, "UserDataMirrorFldMc", false);

        setCtrlUdrlRLmode(rlHand);
        eTuningSlider.setValue(bAutoSave ?
                elevatorTune : 32.0f);

        aTuningSlider.setValue(bAutoSave ?
                aileronTune : 32.0f);

        rTuningSlider.setValue(bAutoSave ?
                rudderTune : 32.0f);

        trSlider.setbHidden(udrlMode);
        eaSlider.setbHidden(udrlMode);

        //设置镜像
        setMirrorBtnState(bMirror);
    }

    /**
     * Writes 32 to all three trim keys whatever the auto-save setting, then moves the sliders to
     * match.
     */
    public void resetTuning() {
        PrefsUtil.putPref(context, "UserDataELEVTun", 32.f);
        PrefsUtil.putPref(context, "UserDataAILETun", 32.f);
        PrefsUtil.putPref(context, "UserDataRUDDTun", 32.f);
        //校准飞机
        {
            eTuningSlider.setValue(32.f);
            aTuningSlider.setValue(32.f);
            rTuningSlider.setValue(32.f);
        }
    }

    // 按钮选中超过 timeout 毫秒后自动取消选中
    public final void updateHold(lxBtn btn, long[] holdTm, long timeout) {
        // holdTm[0] is refreshed only while the button is unselected, so once selected it holds
        // the moment of the last unselected pass. The button is released on the first pass where
        // now − holdTm[0] is strictly greater than timeout. Null arguments are ignored.
        if (btn != null && holdTm != null) {
            long currentTimeMillis = System.currentTimeMillis();
            if (btn.getSel()) {
                if (currentTimeMillis - holdTm[0] > timeout) {
                    deselectBtn(btn);
                }
            } else {
                holdTm[0] = currentTimeMillis;
            }
        }
    }

    /**
     * Must run after layoutBottomPanel, because it reads bottomBarHeight. It also sets areaWidth
     * and areaHeight for setCtrlUdrlRLmode. co is a 2% margin and coRoll a 13% button size. With a
     * 2000×1000 view and a 120 bar: hMainH = 880, co = 20 and coRoll = 130.
     */
    public final void layoutMainArea() {
        float co = viewHeight * 0.02f;
        float coRoll = viewHeight * 0.13f;

        float hMainH = viewHeight - bottomBarHeight;
        areaWidth = viewWidth;
        areaHeight = hMainH;

        // The slider is laid out as a horizontal 0.6h × coRoll box and then turned 270° about its
        // centre, which makes it a vertical bar. With the sample numbers the box starts at x =
        // 2000 − 60 − 130 − 300 − 65 = 1445 and y = 435. Its centre is (1745, 500), the vertical
        // middle of the whole view.
        ViewUtil.layoutView(viewWidth - 3 * co - coRoll - (viewHeight * 0.6f) / 2 - coRoll / 2,
                (viewHeight - coRoll) / 2,
                viewHeight * 0.6f,
                coRoll,
                sclSlider);
        sclSlider.setRotation(270);

        // The bar sits at y = 0, and ctrlLayout starts directly beneath it and fills the rest of
        // the height.
        ViewUtil.layoutView(0, bottomBarHeight, viewWidth, hMainH, ctrlLayout);

        // Coordinates are relative to ctrlLayout, so the path view covers the whole control area.
        ViewUtil.layoutView(0, 0, viewWidth, hMainH, pathView);

        // Up sits in the lower-left corner of the control area and down in the lower-right. With
        // the sample numbers both are at y = 880 − 20 − 130 = 730, and down is at x = 1850.
        ViewUtil.layoutView(co, hMainH - co - coRoll, coRoll, coRoll, upBtn);

        ViewUtil.layoutView(viewWidth - coRoll - co, hMainH - co - coRoll, coRoll, coRoll, downBtn);

        // Stop is centred horizontally with its top 0.9·coRoll above hMainH, lower than the up and
        // down buttons. Roll is centred at the top edge.
        ViewUtil.layoutView((viewWidth - coRoll) / 2, hMainH - coRoll * 0.9f, coRoll, coRoll, stopBtn);

        ViewUtil.layoutView((viewWidth - coRoll) / 2, co / 2, coRoll, coRoll, rollBtn);

        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the label is 30% of the button size in pixels.
        stopBtn.setTextSize(0, coRoll * 0.3f);
        // The first four radius values are coRoll/2 and the last four are 0.
        ViewUtil.setRoundBackground(0xFFFF6666, 0, 0,
                new float[]{
                        coRoll / 2, coRoll / 2,
                        coRoll / 2, coRoll / 2,
                        0, 0, 0, 0},
                stopBtn);
    }

    /**
     * co is 5% of the height. At height 1000 the timer box is at (25, 135), 175×50, with 35 px
     * text, which places it just under a 120 px bar.
     */
    public final void layoutRecordText() {
        float co = viewHeight * 0.05f;

        ViewUtil.layoutView(co / 2, viewHeight * 0.135f, 3.5f * co, co, recordTimeText);
        recordTimeText.setTextSize(0, co * 0.7f);
    }

    /**
     * Sets bottomBarHeight, which layoutMainArea and setCtrlUdrlRLmode read, so setLayoutParams
     * calls this first.
     */
    public final void layoutBottomPanel() {
        float coBottomBar = viewHeight * 0.12f;
        bottomBarHeight = coBottomBar;

        ViewUtil.layoutView(0, 0, viewWidth, coBottomBar, bottomPanel);

        // The last four radius values are 40% of the bar height and the first four are 0.
        ViewUtil.setRoundBackground(0x80000000,
                0, 0,
                new float[]{
                        0, 0,
                        0, 0,
                        0.4f * bottomBarHeight, 0.4f * bottomBarHeight,
                        0.4f * bottomBarHeight, 0.4f * bottomBarHeight},
                bottomPanel);

        // The width is split into 12 equal columns, one per button, and vco centres a bar-high
        // square inside each column. At 2000×1000: co ≈ 166.7, the square is 120 and vco ≈ 23.3,
        // so returnBtn is at x ≈ 23.3 and moreBtn at ≈ 1856.7. If a column is narrower than the
        // bar height, vco is negative and neighbouring buttons overlap.
        float co = viewWidth / 12;
        float vco = (co - coBottomBar) / 2;
        float w = coBottomBar;
        float h = coBottomBar;
        float x = 0;
        float y = 0;

        {
            x = 0;
            ViewUtil.layoutView(x + vco, y, w, h, returnBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, photoBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, recordBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, pathBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, speedBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, filesBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, hlBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, gyoBtn);
        }

        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, onoffBtn);
        }
        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, sclBtn);
        }
        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, modeViewBtn);
        }
        {
            x += co;
            ViewUtil.layoutView(x + vco, y, w, h, moreBtn);
        }
    }

    public final void layoutRightPanel(int rotation) {
        float co = viewHeight * 0.12f;
        float colw = viewWidth / 10.0f;
        // The panel is centred in the rightmost tenth of the width. At 2000×1000: co = 120, colw =
        // 200, PpLeft = 1840 and PpTop = 135. The panel is five rows tall, 600 px.
        float PpLeft = viewWidth - colw + ((colw - co) / 2) - 0;
        float PpTop = viewHeight * 0.135f;
        float PpWidth = co;
        float PpHeight = 5.f * co;

        ViewUtil.layoutView(PpLeft, PpTop, PpWidth, PpHeight, rightPanel);

        {
            // Rows from top to bottom are mirror, gesture, 3D, headless and check, each co high,
            // at offsets relative to the panel.
            ViewUtil.layoutView(0, 0, co, co, mirrorBtn);
        }

        {
            ViewUtil.layoutView(0, co, co, co, gestureBtn);
        }

        {
            ViewUtil.layoutView(0, co * 2, co, co, vr3DBtn);
        }

        {
            ViewUtil.layoutView(0, co * 3, co, co, headlessBtn);
        }

        {
            ViewUtil.layoutView(0, co * 4, co, co, gyoCheckBtn);
        }

        // Every corner gets a radius of one fifth of the button size.
        float bdp = co / 5;
        ViewUtil.setRoundBackground(0xFF333333, Color.TRANSPARENT, 0,
                new float[]{bdp, bdp, bdp, bdp, bdp, bdp, bdp, bdp},
                rightPanel);
    }

    /**
     * Clamps to [-1, 1]. NaN fails both comparisons and is returned unchanged.
     */
    public final float clampUnit(float value) {
        if (value < -1.0F) {
            return -1.0F;
        } else {
            return value > 1.0F ? 1.0F : value;
        }
    }

    @Override
    public void setCtrlUdrlRLmode(boolean rlHand) {
        float co = viewHeight * 0.02f;
        float coRoll = viewHeight * 0.13f;

        float hMainH = viewHeight - bottomBarHeight;
        // For an area of 2000×880: scale = min(880, 1000)·0.7 = 616, scLen = 616 − 616·0.26 ≈
        // 455.8, and colRevH = 88·455.8/588 ≈ 68.2. The trim sliders therefore keep a fixed 588:88
        // shape.
        float scale = Math.min(areaHeight, areaWidth / 2) * 0.7f;
        float yth = areaHeight;
        float xth = areaWidth / 2;

        float scLen = scale -
                scale * 0.13f * 2.f;
        float colRevW = scLen;
        float colRevH = 88 * scLen / 588;

        // The elevator trim is laid out horizontally and then turned 270° about its centre. The
        // offsets put that centre 0.7·colRevH + 40 px from the chosen edge, about 87.7 px with the
        // sample numbers.
        ViewUtil.layoutView(rlHand
                        ? -colRevW / 2 + 0.7f * colRevH + 40
                        : viewWidth - colRevW / 2 - 0.7f * colRevH - 40,
                (hMainH - colRevH) / 2 + scale * sliderScale,
                colRevW,
                colRevH,
                eTuningSlider);
        eTuningSlider.setRotation(270);

        if (rlHand) {
            // Each stick fills one half of the width and the whole area height. xth is exactly
            // half the width, so the horizontal margin term is 0.
            ViewUtil.layoutView((viewWidth / 2 - xth) / 2, (hMainH - yth) / 2, xth, yth, eaSlider);

            ViewUtil.layoutView((viewWidth / 2 - xth) / 2 + viewWidth / 2, (hMainH - yth) / 2, xth, yth, trSlider);

            // The bottom trims are centred in each half and vertically centred on the row used by
            // the up and down buttons. With the sample numbers y = 880 − 20 − 130 + (130 − 68.2)/2
            // ≈ 760.9.
            ViewUtil.layoutView(viewWidth / 4 - colRevW / 2,
                    hMainH - co - coRoll + (coRoll - colRevH) / 2,
                    colRevW, colRevH, aTuningSlider);

            ViewUtil.layoutView(viewWidth / 2 + viewWidth / 4 - colRevW / 2,
                    hMainH - co - coRoll + (coRoll - colRevH) / 2,
                    colRevW, colRevH, rTuningSlider);

            eaSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
            trSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
        } else {
            ViewUtil.layoutView((viewWidth / 2 - xth) / 2, (hMainH - yth) / 2, xth, yth, trSlider);

            ViewUtil.layoutView((viewWidth / 2 - xth) / 2 + viewWidth / 2, (hMainH - yth) / 2, xth, yth, eaSlider);

            ViewUtil.layoutView(viewWidth / 4 - colRevW / 2,
                    hMainH - co - coRoll + (coRoll - colRevH) / 2,
                    colRevW, colRevH, rTuningSlider);

            ViewUtil.layoutView(viewWidth / 2 + viewWidth / 4 - colRevW / 2,
                    hMainH - co - coRoll + (coRoll - colRevH) / 2,
                    colRevW, colRevH, aTuningSlider);

            trSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
            eaSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
        }

        StringBuilder logMsg = new StringBuilder();
        logMsg.append("setCtrlUdrlRLmode")
                .append(": ").append((coRoll - colRevH) / 2);
    }

    @Override
    public void setDeviceOrientation(int rotation) {
        layoutRightPanel(rotation);
    }


    @Override
    public void onClick(View v) {
        {
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("onClick: xxx ").append(v instanceof lxBtn)
                    .append("  ").append(callback);
        }
        // Clicks from views that are not lxBtn are ignored.
        if (v instanceof lxBtn) {
            lxBtn btn = (lxBtn) v;

            if (btn == rollBtn) {
                btn.toggle();
            } else if (btn == upBtn) {
                btn.toggle();
            } else if (btn == downBtn) {
                btn.toggle();
            } else if (btn == stopBtn) {
                btn.toggle();
            } else if (btn == returnBtn) {
                if (callback != null) {
                    callback.onExitClicked(this);
                }
            } else if (btn == photoBtn) {
                if (callback != null) {
                    callback.onPhotoClicked(this);
                }
            } else if (btn == recordBtn) {
                setRecordBtnState(!btn.getSel());
            } else if (btn == pathBtn) {
                setPathBtnState(!btn.getSel());
                setGyoBtnState(false);   // 关闭重力感应
            } else if (btn == speedBtn) {
                // The level cycles 0 → 1 → 2 → 0 through the modulo in setSpeedLevel.
                setSpeedLevel(speedLevel + 1);
            } else if (btn == filesBtn) {
                if (callback != null) {
                    callback.onFilesClicked(this);
                }
            } else if (btn == hlBtn) {
                setHlBtnState(!btn.getSel());
            } else if (btn == gyoBtn) {
                setGyoBtnState(!btn.getSel());
                setPathBtnState(false);  // 关闭路线启动
            } else if (btn == onoffBtn) {
                setOnoffBtnState(!btn.getSel());
            } else if (btn == moreBtn) {
                setMoreBtnState(!btn.getSel());
            } else if (btn == mirrorBtn) {
                setMirrorBtnState(!btn.getSel());
                // The new state is saved only when the change comes from a click.
                // setMirrorBtnState on its own does not save it.
                PrefsUtil.putPref(context, "UserDataMirrorFldMc", mirrorBtn.getSel());
            } else if (btn == vr3DBtn) {
                setVr3DBtnState(!btn.getSel());
            } else if (btn == headlessBtn) {
                btn.toggle();
            } else if (btn == gyoCheckBtn) {
                btn.toggle();
                // Resets all three trims to 32. The check button then drops back after about 1200
                // ms through the poll loop.
                resetTuning();
            } else if (btn == sclBtn) {
                setSclBtnState(!btn.getSel());
            } else if (btn == gestureBtn) {
                btn.toggle();
            }
            else if (btn == modeViewBtn) {
                // Closes the side column and scale mode before callback receives the click.
                setMoreBtnState(false);
                setSclBtnState(false);

                if (callback != null) {
                    callback.onMvClicked(this);
                }
            }
        }
    }


    @Override
    public void setHandFlowBtnState(boolean bState) {
    }

    @Override
    public void setPersonFlowBtnState(boolean bState) {
    }

    @Override
    public void setSwCamSel(boolean bEnable) {
    }

    @Override
    public void setVr3DSel(boolean bEnable) {
        // Unlike setVr3DBtnState, this changes only the button and does not notify callback.
        vr3DBtn.setSel(bEnable);
    }

    @Override
    public void setSwCamBtnState(boolean bState) {
    }

    // 请求停止按钮轮询线程
    @Override
    public void stopLoop() {
        // 0 means no loop is running. A state of 2 is left as it is, so repeated calls are
        // harmless. The thread sees the request on its next check, within about 5 ms, and then
        // sets the state to 0.
        if (loopState == 0) {
            return;
        }
        if (loopState == 1) {
            loopState = 2;
        }
    }


    @Override
    public void onSliderEvent(lxSclSlider slider, int event) {
        if (callback != null) {
            callback.onValueChanged(this, slider.getValue());
        }
    }

    @Override
    public void onValueChanged(lgCarSlider slider, float value) {
        // The auto-save flag is read again on each change, with true as the default. Only the
        // three trim sliders map to keys, and any other slider is not saved.
        if (slider != null && context != null) {
            boolean bAutoSave = (boolean) PrefsUtil.getPref(context, "UserDataAudoSave", true);
            if (bAutoSave) {
                if (slider == eTuningSlider) {
                    PrefsUtil.putPref(context, "UserDataELEVTun", value);
                } else if (slider == aTuningSlider) {
                    PrefsUtil.putPref(context, "UserDataAILETun", value);
                } else if (slider == rTuningSlider) {
                    PrefsUtil.putPref(context, "UserDataRUDDTun", value);
                }
            }
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("currentVaule: ").append(bAutoSave);
        }
    }

    @Override
    public void onHraeEvent(lxHraeSlider view, lxHraeSlider.Event status) {
        if (view == null) {
            return;
        }
        if (view != eaSlider) {
            return;
        }
        if (rollBtn.getSel()) {
            if (xyRollFlag == 0) {
                float px = eaSlider.getXPercent();
                float py = eaSlider.getYPercent();
                float slz = 0.25f;
                if (Math.abs(px - 0.5f) > slz) {
                    xyRollFlag = ((px - 0.5f) > 0 ? 1 : -1);
                } else if (Math.abs(py - 0.5f) > slz) {
                    xyRollFlag = ((py - 0.5f) > 0 ? 2 : -2);
                }
            }
        }
    }

    @Override
    public void onPathPoint(lxPathView view, PointF point) {
        float scaleSpeed = 0.8f;
        // x is scaled by 0.8/20, clamped to [-1, 1] and then multiplied by 0.4, so it always lies
        // in [-0.4, 0.4]. For example, point.x = 30 gives 1.2 → 1 → 0.4, and point.x = 10 gives
        // 0.16. y uses the same scaling without the clamp, so y = 30 gives 0.48.
        pathPoint.set(clampUnit(point.x / 20 * scaleSpeed) * 0.4f,
                point.y / 20 * scaleSpeed * 0.4f);
    }

    @Override
    public boolean getGestureBtnState() {
        return gestureBtn.getSel();
    }

    @Override
    public float getETuningVpercent() {
        return eTuningSlider.getSeekPrecent();
    }

    @Override
    public float getATuningVpercent() {
        return aTuningSlider.getSeekPrecent();
    }

    @Override
    public float getRTuningVpercent() {
        return rTuningSlider.getSeekPrecent();
    }

    @Override
    public float getTTuningVpercent() {
        // Always the midpoint 0.5, since this view has no throttle trim slider.
        return 0.5f;
    }

    @Override
    public boolean getStopBtnState() {
        return stopBtn.getSel();
    }

    @Override
    public int getSpeedBtnState() {
        return speedLevel;
    }

    @Override
    public boolean getMirrorBtnState() {
        return mirrorBtn.getSel();
    }

    @Override
    public boolean getHandFlowState() {
        return false;
    }

    @Override
    public boolean getBackBtnState() {
        return false;
    }

    @Override
    public boolean isMirrored(boolean fld) {
        // The argument does not affect the result.
        return getMirrorBtnState();
    }

    @Override
    public float getEaSliderXpercent() {
        return eaSlider.getXPercent();
    }

    @Override
    public void setTouchPosition(float x, float y) {
        // Forwards to eaSlider, which lets the stick position be set from outside a touch.
        eaSlider.setPosition(x, y);
    }

    @Override
    public void updateProgress(float v, int i) {
        sclSlider.setValueWithLabel(v, i);
    }

    @Override
    public float getEaSliderYpercent() {
        return eaSlider.getYPercent();
    }

    @Override
    public int getXyRollFlag() {
        return xyRollFlag;
    }

    @Override
    public boolean getOnoffBtnState() {
        return onoffBtn.getSel();
    }

    @Override
    public boolean getUpBtnState() {
        return upBtn.getSel();
    }

    @Override
    public boolean getDownBtnState() {
        return downBtn.getSel();
    }

    @Override
    public boolean getRollBtnState() {
        return rollBtn.getSel();
    }

    @Override
    public boolean getPathBtnState() {
        return pathBtn.getSel();
    }

    @Override
    public float getPathPercentX() {
        return pathPoint.x;
    }

    @Override
    public float getPathPercentY() {
        return pathPoint.y;
    }

    @Override
    public boolean getGyoBtnState() {
        return gyoBtn.getSel();
    }

    public final void deselectBtn(lxBtn btn) {
        // Called by the poll loop's UI task when a hold times out. Clearing xyRollFlag here is the
        // only place the latched roll direction is reset.
        if (btn == null) {
            return;
        }
        if (btn == rollBtn) {
            xyRollFlag = 0;
        }
        btn.setSel(false);
    }

    @Override
    public boolean getGyoCheckBtnState() {
        return gyoCheckBtn.getSel();
    }

    @Override
    public boolean getHlBtnState() {
        return hlBtn.getSel();
    }

    @Override
    public float getTrSliderXpercent() {
        return trSlider.getXPercent();
    }

    @Override
    public float getTrSliderYpercent() {
        return trSlider.getYPercent();
    }

    @Override
    public boolean getHeadlessBtnState() {
        return headlessBtn.getSel();
    }

    @Override
    public boolean getVr3DBtnState() {
        return vr3DBtn.getSel();
    }

    @Override
    public boolean getRecordBtnState() {
        return recordBtn.getSel();
    }

    @Override
    public boolean getMoreBtnState() {
        return moreBtn.getSel();
    }

    @Override
    public lxCtrlView.ViewType getViewType() {
        return lxCtrlView.ViewType.elxCtrlViewTypeFld;
    }

    @Override
    public void setRollBtnState(boolean b) {
        rollBtn.setSel(b);
    }

    @Override
    public void setUpBtnState(boolean b) {
        upBtn.setSel(b);
    }

    /**
     * Shows the scale slider and moves ctrlLayout vertically between the bar height and the full
     * view height, leaving the control area below the view while scale mode is on. getHeight() is
     * 0 until the view has been laid out.
     */
    public void setSclBtnState(boolean b) {
        sclBtn.setSel(b);
        sclSlider.setVisibility(sclBtn.getSel() ? View.VISIBLE : View.GONE);


        boolean isScl = sclBtn.getSel();
        float l = 0;
        float dst = bottomPanel.getHeight();
        float dstUdrl = getHeight();
        float currentLeft = ctrlLayout.getLeft();
        float currentTop = ctrlLayout.getTop();
        if (ctrlLayout.getVisibility() == View.VISIBLE) {
            // Both vertical values are measured from ctrlLayout's current top. With getHeight()
            // 1000, a 120 bar and top 120, they are 0 and 880 when scale mode turns on, and the
            // same two in reverse when it turns off.
            ViewAnimator.translate(
                    0 - currentLeft,
                    0 - currentLeft,
                    isScl ? dst - currentTop : dstUdrl - currentTop,
                    isScl ? dstUdrl - currentTop : dst - currentTop,
                    200,
                    ctrlLayout,
                    null,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ctrlLayout.getLayoutParams();
                            StringBuilder logMsg = new StringBuilder();
                            logMsg.append("Animation End ")
                                    .append(" : ").append(layoutParams.leftMargin)
                                    .append("  ").append(layoutParams.topMargin);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    }
            );
        } else {
            // While control is off, the layout is moved without animation, straight to the target
            // top.
            ViewUtil.layoutView(
                    l,
                    isScl ? dstUdrl : dst,
                    ctrlLayout.getWidth(),
                    ctrlLayout.getHeight(),
                    ctrlLayout
            );
        }
    }

    @Override
    public void setHlBtnState(boolean b) {
        hlBtn.setSel(b);
        upBtn.setVisibility(b ? View.VISIBLE : View.GONE);
        downBtn.setVisibility(b ? View.VISIBLE : View.GONE);
        stopBtn.setVisibility(b ? View.VISIBLE : View.GONE);
        rollBtn.setVisibility(b ? View.VISIBLE : View.GONE);
        trSlider.setMiddleEyVl(b);
        trSlider.refresh();
    }

    public void setSpeedLevel(int level) {
        // Negative levels become 0, and larger ones wrap, so 3 → 0 and 4 → 1. The icon array
        // relies on this to stay in range.
        speedLevel = (level < 0 ? 0 : level) % 3;

        int[] icons = new int[]{
                R.drawable.ctrl_speed_30,
                R.drawable.ctrl_speed_60,
                R.drawable.ctrl_speed_100,
        };
        // Resets the button to unselected and uses the level's icon for both states.
        speedBtn.setStateWithMode(false, false,
                icons[speedLevel], icons[speedLevel]
        );

        {
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("onSpeedBtnState: ").append(speedLevel);
        }
    }

    @Override
    public void setStopBtnState(boolean b) {
        stopBtn.setSel(b);
    }

    @Override
    public void setDownBtnState(boolean b) {
        downBtn.setSel(b);
    }

    @Override
    public void setGyoBtnState(boolean b) {
        gyoBtn.setSel(b);
        eaSlider.gyoEnabled = b;
        eaSlider.refresh();

        if (callback != null) {
            callback.onGyoChanged(this, b);
        }
    }

    @Override
    public void setOnoffBtnState(boolean b) {
        onoffBtn.setSel(b);
        ctrlLayout.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

        speedBtn.setEnable(b);
        hlBtn.setEnable(b);
        gyoBtn.setEnable(b);
        headlessBtn.setEnable(b);
        gyoCheckBtn.setEnable(b);
        pathBtn.setEnable(b);
        pathPoint.x = 0;
        pathPoint.y = 0;
        pathView.clearPath();
        setGyoBtnState(false);
    }

    @Override
    public void setRecordBtnState(boolean b) {
        if (callback != null) {
            b = callback.onRecordRequested(this, b);
        }
        recordBtn.setSel(b);
        recordTimeText.setVisibility(b ? View.VISIBLE : View.GONE);
        recordTimeText.setText("00:00");
    }

    @Override
    public void setRecordText(String text) {
        recordTimeText.setText(text);
    }

    @Override
    public void setMoreBtnState(boolean b) {
        moreBtn.setSel(b);
        rightPanel.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMirrorBtnState(boolean b) {
        mirrorBtn.setSel(b);
        if (callback != null) {
            callback.onMirrorChanged(this, b);
        }
    }

    @Override
    public void setVr3DBtnState(boolean b) {
        vr3DBtn.setSel(b);
        if (callback != null) {
            callback.onVr3DChanged(this, b);
        }
    }

    @Override
    public void setPathBtnState(boolean b) {
        pathBtn.setSel(b);
        pathView.setVisibility(b ? View.VISIBLE : View.GONE);
        pathView.clearPath();

        pathPoint.x = 0;
        pathPoint.y = 0;

        eaSlider.setVisibility((pathBtn.getSel() || !onoffBtn.getSel()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        viewWidth = params.width;
        viewHeight = params.height;

        if (!initialized) {
            return;
        }

        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        layoutBottomPanel();
        layoutRecordText();
        layoutMainArea();
        layoutRightPanel(rotation);

        loadPrefs();
    }

    /**
     * Final but updated in place. onPathPoint writes it, getPathPercentX and getPathPercentY read
     * it, and the on/off and path setters reset it to (0, 0).
     */
    public final PointF pathPoint = new PointF(0, 0);

    /**
     * Pixel sizes from the last setLayoutParams call. Every layout method computes its positions
     * from these.
     */
    public float viewWidth = 0;
    public float viewHeight = 0;

    /**
     * Written by layoutBottomPanel and layoutMainArea and read by setCtrlUdrlRLmode.
     */
    public float bottomBarHeight = 0;
    public float areaWidth = 0;
    public float areaHeight = 0;

    /**
     * Field initializers run before the constructor body, so this null is in place before
     * initViews assigns the real context.
     */
    public Context context = null;
}
