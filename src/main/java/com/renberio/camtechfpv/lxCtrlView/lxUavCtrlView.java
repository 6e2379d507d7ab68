/*
 * Builds a touch overlay for flying a drone: side and bottom buttons, two dual-axis sticks, a
 * path-drawing surface, a vertical scale slider and a drop-down menu row, all stacked in
 * FrameLayouts and positioned from the view's size. Other code polls the getters for button
 * states, stick positions and path offsets. Clicks enter through onClick and go to setters that
 * change button selection, visibility and enablement, and pass many changes to the inherited
 * callback, which can veto some of them. init starts a thread that ticks every 5 ms: it ends the
 * up/down pressed pulse and posts checks that release the stop, roll and gyro check buttons after
 * a hold limit. resetState ends that thread through runState, and setLayoutParams performs layout
 * only after init has set layoutReady.
 */
package com.renberio.camtechfpv.lxCtrlView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.renberio.camtechfpv.myview.lxBtn;
import com.renberio.camtechfpv.myview.lxHraeSlider;
import com.renberio.camtechfpv.myview.lxPathView;
import com.renberio.camtechfpv.myview.lxSclSlider;

import unnamed.NetUtil;
import unnamed.PrefsUtil;
import unnamed.ViewAnimator;

/**
 * Receives its own sliders', path view's and buttons' events, because each create helper registers
 * this view as the listener. Children are added to this view in the order scale slider,
 * controlLayer, record text, moreLayer, so later ones draw on top; controlLayer also contains
 * mainLayer, which holds the sticks and the path view.
 */
public class lxUavCtrlView extends lxBasicView implements lxSclSlider.SliderListener, lxHraeSlider.Listener, lxPathView.PathListener, View.OnClickListener {
    /**
     * Hold limits used by the background loop: the up/down flag and the gyro check button are
     * released after 1200 ms and the stop button after 1200 ms; the roll button is released after
     * 3000 ms with no direction chosen, or 500 ms after a direction is chosen.
     */
    private static final int POINTER_HOLD_TIMEOUT_MS = 1200;
    private static final int STOP_HOLD_TIMEOUT_MS = 1200;
    private static final int ROLL_HOLD_TIMEOUT_MS = 3000;
    private static final int XY_ROLL_HOLD_TIMEOUT_MS = 500;
    /**
     * Path offset reported by getPathPercentX/Y, set by onPathPoint and zeroed whenever path mode
     * or flight mode changes; x stays within -0.4 to 0.4.
     */
    public final PointF pathPercent;
    public Context context;
    /**
     * Loop state shared with the background thread: 0 not running, 1 running, 2 stop requested by
     * resetState. It is volatile so the thread sees writes made on the UI thread.
     */
    public volatile int runState;
    public float viewWidth;
    public float viewHeight;
    /**
     * Set on the UI thread by the up/down button and cleared by the background thread 1200 ms
     * later, so the up and down getters read a short pulse.
     */
    public volatile boolean upDownPressed;
    /**
     * Roll direction chosen by onHraeEvent while the roll button is selected: 0 none, 1 or -1 from
     * the stick's horizontal axis, 2 or -2 from its vertical axis. resetButton on the roll button
     * sets it back to 0.
     */
    public int xyRollFlag;
    /**
     * Width and height last used by setCtrlUdrlRLmode to place the sticks.
     */
    public float savedWidth;
    public float savedHeight;
    public float bottomOffset;
    /**
     * Index into the speed drawables, 0 to 2, kept in range by setSpeedLevel.
     */
    public int speedLevel;
    /**
     * Set at the end of init. Until then setLayoutParams only records the size, because the
     * children it positions are created inside init.
     */
    public boolean layoutReady;
    public FrameLayout mainLayer;
    public FrameLayout controlLayer;
    public FrameLayout moreLayer;
    public lxBtn exitBtn;
    public lxBtn recordBtn;
    public lxBtn onoffBtn;
    public lxBtn speedBtn;
    public lxBtn upDownBtn;
    public lxBtn moreBtn;
    public lxBtn stopBtn;
    public lxBtn rollBtn;
    public lxBtn vr3DBtn;
    public lxBtn mvBtn;
    public lxBtn folderBtn;
    public lxBtn swCamBtn;
    public lxBtn screenshotBtn;
    public lxBtn handFlowBtn;
    public lxBtn sclBtn;
    public lxBtn pathBtn;
    public lxBtn gyoBtn;
    public lxBtn gyoCheckBtn;
    public lxBtn headlessBtn;
    public lxBtn mirrorBtn;
    public lxBtn gestureBtn;
    public lxBtn personFlowBtn;
    public TextView recordTimeText;
    public lxHraeSlider eaSlider;
    public lxHraeSlider trSlider;
    public lxPathView pathView;
    public lxSclSlider sclSlider;

    /**
     * Each constructor zeroes the geometry and then calls init, which creates the children and
     * starts the background loop; context is set to null here and assigned inside init.
     */
    public lxUavCtrlView(@NonNull Context context) {
        super(context);
        this.context = null;
        this.pathPercent = new PointF(0.0f, 0.0f);
        this.viewWidth = 0.0f;
        this.viewHeight = 0.0f;
        this.bottomOffset = 0.0f;
        this.savedWidth = 0.0f;
        this.savedHeight = 0.0f;
        this.init(context);
    }

    public lxUavCtrlView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = null;
        this.pathPercent = new PointF(0.0f, 0.0f);
        this.viewWidth = 0.0f;
        this.viewHeight = 0.0f;
        this.bottomOffset = 0.0f;
        this.savedWidth = 0.0f;
        this.savedHeight = 0.0f;
        this.init(context);
    }

    public lxUavCtrlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = null;
        this.pathPercent = new PointF(0.0f, 0.0f);
        this.viewWidth = 0.0f;
        this.viewHeight = 0.0f;
        this.bottomOffset = 0.0f;
        this.savedWidth = 0.0f;
        this.savedHeight = 0.0f;
        this.init(context);
    }

    /**
     * Creates a layer with the given background colour and appends it to parent, so a layer
     * created later draws above earlier siblings in the same parent.
     */
    private FrameLayout createLayer(Context context, FrameLayout parent, int argb) {
        FrameLayout layer = new FrameLayout(context);
        layer.setBackgroundColor(argb);
        parent.addView(layer);
        return layer;
    }

    /**
     * Creates the scale slider directly in this view, then controlLayer for the side and bottom
     * buttons, then mainLayer inside controlLayer for the path view and both sticks. The boolean
     * passed to createButton selects the lxBtn toggle mode. The path view and the mv button start
     * hidden.
     */
    private void initFlightControls() {
        this.sclSlider = this.createSclSlider(this.context, this);
        this.sclSlider.listener = this;
        this.sclSlider.setVisibility(View.GONE);
        this.controlLayer = this.createLayer(this.context, this, 0);
        this.mainLayer = this.createLayer(this.context, this.controlLayer, Color.TRANSPARENT);
        this.pathView = this.createPathView(this.context, this.mainLayer, this);
        // Both sticks span 0 to 100 on each axis and are drawn at 60% opacity over whatever lies
        // behind them.
        this.trSlider = this.createHraeSlider(this.context, this.mainLayer, 0.0F, 100.0F, this);
        this.trSlider.setAlpha(0.6F);
        this.eaSlider = this.createHraeSlider(this.context, this.mainLayer, 0.0F, 100.0F, this);
        this.eaSlider.setAlpha(0.6F);
        this.exitBtn = this.createButton(this.context, this.controlLayer, false, this, R.drawable.btn_exit, R.drawable.btn_exit_pre);
        this.swCamBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.btn_qiehuan, R.drawable.btn_qiehuan_pre);
        this.folderBtn = this.createButton(this.context, this.controlLayer, false, this, R.drawable.btn_folder, R.drawable.btn_folder_pre);
        // The up/down button shows the rising image when unselected and the landing image when
        // selected.
        this.upDownBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.btn_rising, R.drawable.btn_landing);
        this.moreBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.btn_menu, R.drawable.btn_menu_pre);
        // Starts on the first speed image for both states; setSpeedLevel replaces both images when
        // the level changes.
        this.speedBtn = this.createButton(this.context, this.controlLayer, false, this, R.drawable.btn_speed_30, R.drawable.btn_speed_30);
        this.screenshotBtn = this.createButton(this.context, this.controlLayer, false, this, R.drawable.btn_screenshots, R.drawable.btn_screenshots_pre);
        this.recordBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.btn_video, R.drawable.btn_video_pre);
        this.onoffBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.btn_flight_mode, R.drawable.btn_flight_mode_pre);
        this.stopBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.btn_stop, R.drawable.btn_stop_pre);
        this.rollBtn = this.createButton(this.context, this.controlLayer, true, this, R.drawable.roll360_nor, R.drawable.roll360_sel);
        this.mvBtn = this.createButton(this.context, this.controlLayer, false, this, R.drawable.btn_mv, R.drawable.btn_mv_pre);
        this.pathView.setVisibility(View.GONE);
        this.mvBtn.setVisibility(View.GONE);
    }

    /**
     * Builds the menu row in moreLayer. It is added after controlLayer and the record text, so it
     * draws above them, and it stays hidden until setMoreBtnState shows it.
     */
    private void initTopButtons() {
        this.moreLayer = this.createLayer(this.context, this, 0);
        this.handFlowBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.bg_palm, R.drawable.bg_palm_pre);
        this.pathBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.bg_trail, R.drawable.bg_trail_pre);
        this.vr3DBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_vr, R.drawable.btn_vr_pre);
        this.mirrorBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_rev, R.drawable.btn_rev_pre);
        this.gyoBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_inverted_image, R.drawable.btn_inverted_imagepre);
        this.gyoCheckBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_gyocheck, R.drawable.btn_gyocheck_pre);
        this.headlessBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_headless_mode, R.drawable.btn_headless_mode_pre);
        this.personFlowBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.bg_body, R.drawable.bg_body_press);
        this.sclBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_scl, R.drawable.btn_scl_pre);
        this.gestureBtn = this.createButton(this.context, this.moreLayer, true, this, R.drawable.btn_gesture, R.drawable.btn_gesture_pre);
        this.moreLayer.setVisibility(View.GONE);
    }

    /**
     * Record timer label, hidden until setRecordBtnState turns recording on.
     */
    private void initRecordText() {
        this.recordTimeText = new TextView(this.context);
        this.recordTimeText.setText("00:00");
        this.recordTimeText.setTextColor(Color.RED);
        this.recordTimeText.setVisibility(View.GONE);
        this.addView(this.recordTimeText);
    }

    /**
     * Reads stored settings. The hand-mode value decides, through setCtrlUdrlRLmode, which stick
     * sits on which side, and the udrl value goes to both sticks' setbHidden. The sticks must
     * already exist, so this runs from setLayoutParams only after layoutReady is set.
     */
    private void loadSettings() {
        boolean autoSave = (Boolean) PrefsUtil.getPref(this.context, "UserDataAudoSave", Boolean.TRUE);
        Float defaultTune = 32.0F;
        float elevatorTune = (Float) PrefsUtil.getPref(this.context, "UserDataELEVTun", defaultTune);
        float aileronTune = (Float) PrefsUtil.getPref(this.context, "UserDataAILETun", defaultTune);
        float rudderTune = (Float) PrefsUtil.getPref(this.context, "UserDataRUDDTun", defaultTune);
        boolean rlHand = (Boolean) PrefsUtil.getPref(this.context, "UserDataRLHand", Boolean.FALSE);
        boolean udrlMode = (Boolean) PrefsUtil.getPref(this.context, "UserDataUdrlMode", Boolean.FALSE);
        this.setCtrlUdrlRLmode(rlHand);
        this.trSlider.setbHidden(udrlMode);
        this.eaSlider.setbHidden(udrlMode);
    }

    /**
     * Clears a button's selection. For the roll button it also drops the chosen roll direction, so
     * the next roll starts again from 0. A null button is ignored.
     */
    private void resetButton(lxBtn btn) {
        if (btn == null) {
            return;
        }

        if (btn == this.rollBtn) {
            this.xyRollFlag = 0;
        }

        btn.setSel(false);
    }

    /**
     * Positions the side buttons, bottom buttons and rotated scale slider from the view size.
     * Button size is 10% of the height capped at 120, and the margin is 2% of the height. For a
     * 1280x720 view that gives 72 px buttons, 14.4 px margins and rows 108 px apart at y 14.4,
     * 122.4, 230.4 and 338.4.
     */
    private void layoutMainControls() {
        float btnSize;
        float marginIn;
        float edge;
        float centerX;

        float w = this.viewWidth;
        float h = this.viewHeight;
        float maxSize = 120.0F;
        btnSize = Math.min(0.1F * h, maxSize);
        marginIn = 0.02F * h;
        float sliderLen = 0.6F * h;
        // The slider is laid out horizontally and then rotated 270 degrees about its centre to
        // stand upright. For 1280x720 its length is 432, x = 1280 - 43.2 - 72 - 216 - 36 = 912.8
        // and y = 324. Its centre lands at x 1128.8, so its rotated right side ends two margins
        // left of the right button column at 1193.6.
        float sliderPos = w - 3.0F * marginIn - btnSize - sliderLen / 2.0F - btnSize / 2.0F;
        float sliderTop = (h - btnSize) / 2.0F;
        NetUtil.setBounds(sliderPos, sliderTop, sliderLen, btnSize, this.sclSlider);
        this.sclSlider.setRotation(270.0F);
        // The three full-size layers cover the whole view, so their children use the same
        // coordinates as this view.
        NetUtil.setBounds(0.0F, 0.0F, this.viewWidth, this.viewHeight, this.controlLayer);
        NetUtil.setBounds(0.0F, 0.0F, this.viewWidth, this.viewHeight, this.mainLayer);
        NetUtil.setBounds(0.0F, 0.0F, this.viewWidth, this.viewHeight, this.pathView);
        edge = marginIn;
        float x = 0.0F + marginIn;
        float row0 = edge;
        float rowSpacing = marginIn * 2.5F + btnSize;
        float row1 = edge + rowSpacing;
        float row2 = row1 + rowSpacing;
        float row3 = row2 + rowSpacing;
        // Bottom row y and right column x; for 1280x720 these are 633.6 and 1193.6.
        float bottom = h - edge - btnSize;
        float rightEdge = w - edge - btnSize;
        NetUtil.setBounds(x, row0, btnSize, btnSize, this.exitBtn);
        NetUtil.setBounds(x, row1, btnSize, btnSize, this.swCamBtn);
        NetUtil.setBounds(x, row2, btnSize, btnSize, this.folderBtn);
        NetUtil.setBounds(x, row3, btnSize, btnSize, this.mvBtn);
        NetUtil.setBounds(x, bottom, btnSize, btnSize, this.upDownBtn);
        NetUtil.setBounds(rightEdge, row0, btnSize, btnSize, this.moreBtn);
        rightEdge -= 0.0F;
        NetUtil.setBounds(rightEdge, row1, btnSize, btnSize, this.speedBtn);
        NetUtil.setBounds(rightEdge, row2, btnSize, btnSize, this.screenshotBtn);
        NetUtil.setBounds(rightEdge, row3, btnSize, btnSize, this.recordBtn);
        NetUtil.setBounds(w - edge - btnSize, bottom, btnSize, btnSize, this.onoffBtn);
        // Stop and roll are centred horizontally near the bottom; for 1280x720 both sit at x 604,
        // with stop at y 655.2 and roll at y 540.
        centerX = (w - btnSize) / 2.0F;
        NetUtil.setBounds(centerX, h - 0.9F * btnSize, btnSize, btnSize, this.stopBtn);
        NetUtil.setBounds(centerX, h - 2.5F * btnSize, btnSize, btnSize, this.rollBtn);
    }

    /**
     * Sizes and places the menu row. Its width counts 8 buttons, plus one each for the scale and
     * gesture buttons when they are not GONE. With both shown on 1280x720, 10 buttons give width
     * 720 + 9*14.4 = 849.6 and left edge 1280 - 72 - 14.4 - 849.6 - 14.4 = 329.6, so the row ends
     * one margin left of the more button.
     */
    private void layoutTopButtons(int deviceOrientation) {
        float w = this.viewWidth;
        float h = this.viewHeight;
        float spacing = 0.02F * h;
        float btnSize = Math.min(h * 0.1F, 120.0F);
        int buttonCount = this.sclBtn.getVisibility() == View.GONE ? 8 : 9;
        if (this.gestureBtn.getVisibility() != View.GONE) {
            ++buttonCount;
        }

        float menuWidth = buttonCount * btnSize + (buttonCount - 1) * spacing;
        float menuLeft = w - btnSize - spacing - menuWidth - spacing;
        NetUtil.setBounds(menuLeft, spacing, menuWidth, btnSize, this.moreLayer);
        float firstX = 0.0F;
        // Buttons go into fixed slots one stride apart inside moreLayer, with gesture first and
        // scale second; the stride is 86.4 for a height of 720.
        float stride = spacing + btnSize;
        NetUtil.setBounds(firstX, 0.0F, btnSize, btnSize, this.gestureBtn);
        NetUtil.setBounds(firstX + stride, 0.0F, btnSize, btnSize, this.sclBtn);
        float posX = firstX + 2.0F * stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.handFlowBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.personFlowBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.pathBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.vr3DBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.mirrorBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.gyoBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.gyoCheckBtn);
        posX += stride;
        NetUtil.setBounds(posX, 0.0F, btnSize, btnSize, this.headlessBtn);
    }

    /**
     * Places the record timer right of the exit button, centred on it vertically; for height 720
     * the box is 126x36 at (100.8, 32.4). Text size unit 0 is pixels, giving 25.2 px text.
     */
    private void layoutRecordText() {
        float h = this.viewHeight;
        float margin = 0.02F * h;
        float btnSize = Math.min(0.1F * h, 120.0F);
        float textHeight = 0.05F * h;
        NetUtil.setBounds(margin + btnSize + margin, margin + (btnSize - textHeight) / 2.0F, 3.5F * textHeight, textHeight, this.recordTimeText);
        this.recordTimeText.setTextSize(0, 0.7F * textHeight);
    }

    /**
     * Auto-release timer for one button. While the button is unselected, firstTime[0] is refreshed
     * on each call, so after it is selected the stamp holds roughly the press time. Once more than
     * timeoutMillis has passed, resetButton deselects it. Example: stop selected at t=10000 with a
     * 1200 ms limit is cleared on the first check after t=11200.
     */
    private void checkHoldTimeout(lxBtn btn, long[] firstTime, long timeoutMillis) {
        if (btn != null && firstTime != null) {
            long now = System.currentTimeMillis();
            if (btn.getSel()) {
                if (now - firstTime[0] > timeoutMillis) {
                    this.resetButton(btn);
                }
            } else {
                firstTime[0] = now;
            }
        }
    }

    /**
     * Creates the children in the order flight controls, record text, menu, which also sets their
     * drawing order. It then turns flight mode on, starts the background loop, applies the default
     * camera state and finally sets layoutReady.
     */
    private void init(Context context) {
        this.context = context;
        this.setBackgroundColor(Color.TRANSPARENT);
        initFlightControls();
        initRecordText();
        initTopButtons();
        // Turning flight mode on enables the flight buttons, shows mainLayer and clears path,
        // gyro, person flow and hand flow state.
        setOnoffBtnState(true);

        // Background loop that releases held buttons once their timeouts pass. It is marked running
        // before it starts, so a resetState made before its first pass still ends it.
        lxUavCtrlView.setRunState(lxUavCtrlView.this, 1);
        new Thread(new Runnable() {
            // The timestamps live on this runnable and persist across ticks; the one-element
            // arrays are final so the posted runnables can capture and update them.
            long firstPressTime = 0L;
            final long[] stopTime = new long[]{0L};
            final long[] rollTime = new long[]{0L};
            final long[] rollHoldTime = new long[]{0L};
            final long[] gyoCheckTime = new long[]{0L};

            @Override
            public void run() {
                // Runs until runState is no longer 1, or until the thread is interrupted during
                // its 5 ms sleep.
                while(lxUavCtrlView.getRunState(lxUavCtrlView.this) == 1) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        break;
                    }

                    final long now = System.currentTimeMillis();
                    // firstPressTime follows the clock while up/down is not pressed, so it marks
                    // the press moment and the flag is cleared 1200 ms after it.
                    if (lxUavCtrlView.isUpDownPressed(lxUavCtrlView.this)) {
                        if (now - firstPressTime > POINTER_HOLD_TIMEOUT_MS) {
                            lxUavCtrlView.setUpDownPressed(lxUavCtrlView.this, false);
                        }
                    } else {
                        firstPressTime = now;
                    }

                    // Button checks are posted to the UI thread because they change button
                    // selection. One runnable is posted per 5 ms tick, and it uses the time
                    // sampled on this thread.
                    lxUavCtrlView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            lxUavCtrlView mainFlightView = lxUavCtrlView.this;
                            lxUavCtrlView.runHoldCheck(mainFlightView, lxUavCtrlView.getStopBtn(mainFlightView), stopTime, STOP_HOLD_TIMEOUT_MS);

                            // With a roll direction chosen, rollHoldTime is kept current so the
                            // 3000 ms check cannot fire, and the roll button is released 500 ms
                            // after the direction was set, which also zeroes xyRollFlag. With no
                            // direction, rollTime is kept current instead, so only the 3000 ms
                            // limit applies from the moment roll was selected.
                            if (lxUavCtrlView.getXyRollState(mainFlightView) != 0) {
                                rollHoldTime[0] = now;
                                lxUavCtrlView.runHoldCheck(mainFlightView, lxUavCtrlView.getRollBtn(mainFlightView), rollTime, XY_ROLL_HOLD_TIMEOUT_MS);
                            } else {
                                rollTime[0] = now;
                            }

                            lxUavCtrlView.runHoldCheck(mainFlightView, lxUavCtrlView.getRollBtn(mainFlightView), rollHoldTime, ROLL_HOLD_TIMEOUT_MS);
                            lxUavCtrlView.runHoldCheck(mainFlightView, lxUavCtrlView.getGyoCheckBtn(mainFlightView), gyoCheckTime, POINTER_HOLD_TIMEOUT_MS);
                        }
                    });
                }

                // Marks the loop as stopped after it exits, turning the 2 set by resetState into
                // 0.
                lxUavCtrlView.setRunState(lxUavCtrlView.this, 0);
            }
        }).start();
        // Starts on the default camera, which loads that camera's stored mirror setting into the
        // mirror button.
        setSwCamSel(false);
        layoutReady = true;
    }

    /**
     * Limits value to the range -1 to 1.
     */
    private float clampUnit(float value) {
        if (value < -1.0F) {
            return -1.0F;
        } else {
            return value > 1.0F ? 1.0F : value;
        }
    }

    /**
     * Marks up/down as pressed for the background loop's 1200 ms pulse, whatever state is passed,
     * and shows the button in that state.
     */
    private void setUpDownBtnState(boolean state) {
        this.upDownPressed = true;
        this.upDownBtn.setSel(state);
    }

    /**
     * Creates an unselected button with its normal and pressed drawables, sends its clicks to
     * listener and adds it to parent; toggle is passed as the lxBtn mode.
     */
    private lxBtn createButton(Context context, FrameLayout parent, boolean toggle, View.OnClickListener listener, int normalRes, int pressedRes) {
        lxBtn btn = new lxBtn(context);
        btn.setStateWithMode(false, toggle, normalRes, pressedRes);
        btn.setOnClickListener(listener);
        parent.addView(btn);
        return btn;
    }

    private lxPathView createPathView(Context context, FrameLayout parent, lxPathView.PathListener listener) {
        lxPathView view = new lxPathView(context);
        view.listener = listener;
        parent.addView(view);
        return view;
    }

    private lxSclSlider createSclSlider(Context context, FrameLayout parent) {
        lxSclSlider slider = new lxSclSlider(context);
        parent.addView(slider);
        return slider;
    }

    /**
     * Creates a stick whose two axes both span min to max, with offset (0, 0.35), then registers
     * the listener and adds it to parent.
     */
    private lxHraeSlider createHraeSlider(Context context, FrameLayout parent, float min, float max, lxHraeSlider.Listener listener) {
        lxHraeSlider slider = new lxHraeSlider(context);
        slider.setXRange(min, max);
        slider.setYRange(min, max);
        slider.setOfst(new lxHraeSlider.Offset(0.0F, 0.35F));
        slider.listener = listener;
        parent.addView(slider);
        return slider;
    }

    @Override
    public lxCtrlView.ViewType getViewType() {
        return lxCtrlView.ViewType.elxCtrlViewTypeUav;
    }

    @Override
    public boolean getMoreBtnState() {
        return this.moreBtn.getSel();
    }

    /**
     * Returns the level index, 0 to 2, not a selection flag.
     */
    @Override
    public int getSpeedBtnState() {
        return this.speedLevel;
    }

    @Override
    public boolean getOnoffBtnState() {
        return this.onoffBtn.getSel();
    }

    @Override
    public boolean getRecordBtnState() {
        return this.recordBtn.getSel();
    }

    /**
     * Asks the background loop to stop by moving runState from 1 to 2. States 0 and 2 are left
     * unchanged, so repeated calls have no further effect and a stopped loop is not restarted.
     */
    @Override
    public void resetState() {
        if (this.runState != 0) {
            if (this.runState == 1) {
                this.runState = 2;
            }

        }
    }

    /**
     * The four tuning values are fixed at the midpoint 0.5.
     */
    @Override
    public float getRTuningVpercent() {
        return 0.5F;
    }

    @Override
    public float getTTuningVpercent() {
        return 0.5F;
    }

    @Override
    public float getETuningVpercent() {
        return 0.5F;
    }

    @Override
    public float getATuningVpercent() {
        return 0.5F;
    }

    @Override
    public boolean getRollBtnState() {
        return this.rollBtn.getSel();
    }

    @Override
    public int getXyRollFlag() {
        return this.xyRollFlag;
    }

    @Override
    public float getTrSliderXpercent() {
        return this.trSlider.getXPercent();
    }

    @Override
    public float getTrSliderYpercent() {
        return this.trSlider.getYPercent();
    }

    @Override
    public float getEaSliderXpercent() {
        return this.eaSlider.getXPercent();
    }

    @Override
    public float getEaSliderYpercent() {
        return this.eaSlider.getYPercent();
    }

    /**
     * Up and down both report the same pressed pulse, which the up/down button sets.
     */
    @Override
    public boolean getDownBtnState() {
        return this.upDownPressed;
    }

    @Override
    public boolean getUpBtnState() {
        return this.upDownPressed;
    }

    @Override
    public boolean getBackBtnState() {
        return false;
    }

    @Override
    public boolean getHlBtnState() {
        return true;
    }

    @Override
    public void setHlBtnState(boolean state) {
    }

    @Override
    public boolean getVr3DBtnState() {
        return this.vr3DBtn.getSel();
    }

    @Override
    public boolean getStopBtnState() {
        return this.stopBtn.getSel();
    }

    @Override
    public boolean getPathBtnState() {
        return this.pathBtn.getSel();
    }

    @Override
    public float getPathPercentX() {
        return this.pathPercent.x;
    }

    @Override
    public float getPathPercentY() {
        return this.pathPercent.y;
    }

    @Override
    public boolean getMirrorBtnState() {
        return this.mirrorBtn.getSel();
    }

    @Override
    public boolean getGyoCheckBtnState() {
        return this.gyoCheckBtn.getSel();
    }

    @Override
    public boolean getHeadlessBtnState() {
        return this.headlessBtn.getSel();
    }

    @Override
    public boolean getGyoBtnState() {
        return this.gyoBtn.getSel();
    }

    @Override
    public boolean getHandFlowState() {
        return this.handFlowBtn.getSel();
    }

    @Override
    public boolean getGestureBtnState() {
        return this.gestureBtn.getSel();

    }

    /**
     * Reads the stored mirror flag for the given camera; each camera has its own key, and the
     * result is false when nothing is stored.
     */
    @Override
    public boolean readMirror(boolean frontCamera) {
        return (Boolean) PrefsUtil.getPref(this.context, frontCamera ? "UserDataMirrorUavJc" : "UserDataMirrorUavMc", Boolean.FALSE);
    }

    @Override
    public void setEaSliderPosition(float x, float y) {
        this.eaSlider.setPosition(x, y);
    }

    @Override
    public void setSclSliderValue(float value, int flag) {
        this.sclSlider.setValueWithLabel(value, flag);
    }

    /**
     * Only reruns the menu row layout.
     */
    @Override
    public void setDeviceOrientation(int orientation) {
        this.layoutTopButtons(orientation);
    }

    /**
     * Proceeds only when a callback exists and accepts the switch. When state is true, the gesture
     * button is deselected and disabled. In both cases the switch button shows the new state, and
     * the mirror button is reloaded from that camera's stored flag, which also notifies the
     * callback.
     */
    @Override
    public void setSwCamBtnState(boolean state) {
        if (callback != null && callback.onSwitchCameraRequested(this, state)) {
            new StringBuilder().append("setSwCamBtnState 0: ").append(state);

            if (state) {
                this.gestureBtn.setSel(false);
            }

            this.gestureBtn.setEnable(!state);
            this.swCamBtn.setSel(state);
            this.setMirrorBtnState(readMirror(state));
        }
    }

    /**
     * If the callback accepts hand flow, gyro and path modes are turned off. If hand flow ends up
     * selected, gesture and scale are cleared as well. The second check reads the button rather
     * than the request, so a refused request still clears them when hand flow was already on.
     */
    @Override
    public void setHandFlowBtnState(boolean state) {
        if (this.tryHandFlow(state)) {
            this.setGyoBtnState(false);
            this.setPathBtnState(false);
        }

        if (this.handFlowBtn.getSel()) {
            this.gestureBtn.setSel(false);
            this.setSclBtnState(false);
        }

        new StringBuilder().append("setHandFlowBtnState: ").append(state);
    }

    /**
     * Asks the callback to change hand flow and applies the change only if it is accepted. The
     * button then shows the state, mainLayer is hidden while hand flow is on, and person flow,
     * gesture and scale are disabled. Returns false when there is no callback.
     */
    public final boolean tryHandFlow(boolean state) {
        boolean accepted = callback != null && callback.onHandFlowRequested(this, state);
        if (accepted) {
            this.handFlowBtn.setSel(state);
            this.mainLayer.setVisibility(state ? FrameLayout.INVISIBLE : FrameLayout.VISIBLE);
            this.personFlowBtn.setEnable(!state);
            this.gestureBtn.setEnable(!state);
            this.sclBtn.setEnable(!state);
        }
        return accepted;
    }

    /**
     * Shows or hides the scale slider and moves mainLayer down by its own height to make room, or
     * back up. When mainLayer is not visible the move is applied at once; otherwise it is animated
     * over 200 ms. For a 720-tall layer at top 0, showing moves it from 0 to 720 and hiding moves
     * it from 720 to 0.
     */
    public void setSclBtnState(boolean state) {
        this.sclBtn.setSel(state);
        this.sclSlider.setVisibility(this.sclBtn.getSel() ? FrameLayout.VISIBLE : FrameLayout.GONE);
        boolean showSlider = this.sclBtn.getSel();
        float height = this.mainLayer.getHeight();
        float left = this.mainLayer.getLeft();
        float top = this.mainLayer.getTop();

        if (this.mainLayer.getVisibility() != FrameLayout.VISIBLE) {
            float targetY = showSlider ? height : 0.0F;
            NetUtil.setBounds(0.0F, targetY, this.mainLayer.getWidth(), this.mainLayer.getHeight(), this.mainLayer);
        } else {
            float startY = showSlider ? 0.0F - top : height - top;
            float endY = showSlider ? height - top : 0.0F - top;
            ViewAnimator.animate(0.0F - left, 0.0F - left, startY, endY, 200L, this.mainLayer, null, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lxUavCtrlView.getMainLayer(lxUavCtrlView.this).getLayoutParams();
                    new StringBuilder().append("Animation End  : ").append(lp.leftMargin).append("  ").append(lp.topMargin);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

    }

    /**
     * Passes the gyro state to eaSlider's gyoEnabled, redraws the stick, then notifies the
     * callback.
     */
    @Override
    public void setGyoBtnState(boolean state) {
        this.gyoBtn.setSel(state);
        this.eaSlider.gyoEnabled = state;
        this.eaSlider.refresh();
        if (this.callback != null) {
            this.callback.onGyoChanged(this, state);
        }

    }

    /**
     * Applies person flow, then turns gyro and path off in every case; turning person flow on also
     * clears gesture and scale.
     */
    @Override
    public void setPersonFlowBtnState(boolean state) {
        this.applyPersonFlow(state);
        this.setGyoBtnState(false);
        this.setPathBtnState(false);
        if (state) {
            this.gestureBtn.setSel(false);
            this.setSclBtnState(false);
        }

    }

    @Override
    public void setStopBtnState(boolean state) {
        this.stopBtn.setSel(state);
    }

    /**
     * Person flow and hand flow are cleared first because each sets mainLayer visibility; setting
     * visibility afterwards makes it follow state. Turning off disables the flight buttons and
     * hides the sticks and path layer. Both directions clear the path and gyro mode.
     */
    @Override
    public void setOnoffBtnState(boolean state) {
        this.onoffBtn.setSel(state);
        this.applyPersonFlow(false);
        this.tryHandFlow(false);
        this.mainLayer.setVisibility(state ? FrameLayout.VISIBLE : FrameLayout.INVISIBLE);
        this.upDownBtn.setEnable(state);
        this.speedBtn.setEnable(state);
        this.stopBtn.setEnable(state);
        this.rollBtn.setEnable(state);
        this.gyoBtn.setEnable(state);
        this.gyoCheckBtn.setEnable(state);
        this.headlessBtn.setEnable(state);
        this.personFlowBtn.setEnable(state);
        this.handFlowBtn.setEnable(state);
        this.pathBtn.setEnable(state);
        this.pathPercent.x = 0.0F;
        this.pathPercent.y = 0.0F;
        this.pathView.clearPath();
        this.setGyoBtnState(false);
    }

    @Override
    public void setRollBtnState(boolean state) {
        this.rollBtn.setSel(state);
    }

    /**
     * Path mode shows the path view, clears any drawn path and its offset, and hides eaSlider.
     * eaSlider is shown only when path mode is off and flight mode is on.
     */
    @Override
    public void setPathBtnState(boolean state) {
        this.pathBtn.setSel(state);
        this.pathView.setVisibility(state ? FrameLayout.VISIBLE : FrameLayout.GONE);
        this.pathView.clearPath();
        this.pathPercent.x = 0.0F;
        this.pathPercent.y = 0.0F;
        this.eaSlider.setVisibility(!this.pathBtn.getSel() && this.onoffBtn.getSel() ? FrameLayout.VISIBLE : FrameLayout.GONE);
    }

    @Override
    public void setMoreBtnState(boolean state) {
        this.moreBtn.setSel(state);
        this.moreLayer.setVisibility(state ? FrameLayout.VISIBLE : FrameLayout.GONE);
    }

    /**
     * The callback's return value replaces the requested state, so the button and timer follow
     * what it returns; the timer restarts at 00:00.
     */
    @Override
    public void setRecordBtnState(boolean state) {
        if (this.callback != null) {
            state = this.callback.onRecordRequested(this, state);
        }

        this.recordBtn.setSel(state);
        this.recordTimeText.setVisibility(state ? FrameLayout.VISIBLE : FrameLayout.GONE);
        this.recordTimeText.setText("00:00");
    }

    @Override
    public void setVr3DBtnState(boolean state) {
        this.vr3DBtn.setSel(state);
        if (this.callback != null) {
            this.callback.onVr3DChanged(this, state);
        }
    }

    @Override
    public void setRecordText(String text) {
        this.recordTimeText.setText(text);
    }

    /**
     * Wraps the level into 0 to 2 and sets both button images to match; negative levels give 0.
     * Example: from level 2 a click passes 3, which becomes 0, so repeated clicks cycle through
     * the three images.
     */
    public void setSpeedLevel(int level) {
        final int[] speedDrawables = new int[]{R.drawable.btn_speed_30, R.drawable.btn_speed_60, R.drawable.btn_speed_100};
        int count = speedDrawables.length;
        this.speedLevel = count >= 0 ? (level >= 0 ? level % count : 0) : 0;
        this.speedBtn.setStateWithMode(false, false, speedDrawables[this.speedLevel], speedDrawables[this.speedLevel]);
        new StringBuilder().append("onSpeedBtnState: ").append(this.speedLevel);
    }

    /**
     * Both setters ignore their argument: up shows the unselected image and down shows the
     * selected one.
     */
    @Override
    public void setUpBtnState(boolean state) {
        this.upDownBtn.setSel(false);
    }

    @Override
    public void setDownBtnState(boolean state) {
        this.upDownBtn.setSel(true);
    }

    @Override
    public void setMirrorBtnState(boolean state) {
        this.mirrorBtn.setSel(state);
        if (this.callback != null) {
            this.callback.onMirrorChanged(this, state);
        }

    }

    /**
     * Does the same camera bookkeeping as setSwCamBtnState but without asking the callback.
     */
    @Override
    public void setSwCamSel(boolean sel) {
        new StringBuilder().append("setSwCamBtnState 1: ").append(sel);
        if (sel) {
            this.gestureBtn.setSel(false);
        }

        this.gestureBtn.setEnable(!sel);
        this.swCamBtn.setSel(sel);
        this.setMirrorBtnState(readMirror(sel));
    }

    @Override
    public void setVr3DSel(boolean sel) {
        this.vr3DBtn.setSel(sel);
    }

    /**
     * Notifies the callback first, then applies person flow whatever the callback does: mainLayer
     * is hidden while it is on, and gesture, scale and hand flow are disabled.
     */
    public final void applyPersonFlow(boolean state) {
        if (this.callback != null) {
            this.callback.onPersonFlowChanged(this, state);
        }

        this.personFlowBtn.setSel(state);
        this.mainLayer.setVisibility(state ? FrameLayout.INVISIBLE : FrameLayout.VISIBLE);
        this.gestureBtn.setEnable(!state);
        this.sclBtn.setEnable(!state);
        this.handFlowBtn.setEnable(!state);
    }

    /**
     * Each call records the size, and once layoutReady is set it reruns all layout and reloads
     * stored settings. params.width and params.height are used directly as pixel sizes, so callers
     * pass explicit sizes rather than MATCH_PARENT or WRAP_CONTENT.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        this.viewWidth = params.width;
        this.viewHeight = params.height;
        if (!this.layoutReady) {
            return;
        }

        Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getRotation();
        this.layoutRecordText();
        this.layoutMainControls();
        this.layoutTopButtons(orientation);
        this.loadSettings();
    }

    /**
     * Splits the area above bottomOffset into two halves with one stick in each. When enabled,
     * eaSlider goes left and trSlider right; otherwise they are swapped. Stick width is half the
     * view width, so the side offsets work out to 0; for 1280x720 each stick is 640x720, at x 0
     * and x 640. Every axis is enabled in both modes.
     */
    @Override
    public void setCtrlUdrlRLmode(boolean enabled) {
        float w = this.viewWidth;
        float h = this.viewHeight - this.bottomOffset;
        this.savedWidth = w;
        this.savedHeight = h;
        float stickWidth = w / 2.0F;
        float size = h;
        new StringBuilder().append("setCtrlUdrlRLmode: ").append(enabled);
        float markPos;
        float centerX;
        if (enabled) {
            centerX = w / 2.0F;
            markPos = (h - size) / 2.0F;
            NetUtil.setBounds((centerX - stickWidth) / 2.0F, markPos, stickWidth, size, this.eaSlider);
            NetUtil.setBounds(centerX + (centerX - stickWidth) / 2.0F, markPos, stickWidth, size, this.trSlider);
            this.eaSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
            this.trSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
        } else {
            centerX = w / 2.0F;
            markPos = (centerX - stickWidth) / 2.0F;
            float y = (h - size) / 2.0F;
            NetUtil.setBounds(markPos, y, stickWidth, size, this.trSlider);
            NetUtil.setBounds(centerX + markPos, y, stickWidth, size, this.eaSlider);
            this.trSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
            this.eaSlider.setEnMg(new lxHraeSlider.HraeEnableMask(true, true, true, true));
        }

    }

    /**
     * Routes clicks by button identity and ignores views that are not buttons. Stop, roll, gyro
     * check, headless and gesture only toggle their selection; the background loop later releases
     * stop, roll and gyro check.
     */
    @Override
    public void onClick(View v) {
        StringBuilder logBuilder = new StringBuilder().append("onClick: xxx ");
        boolean isButton = v instanceof lxBtn;
        logBuilder.append(isButton).append("  ").append(this.callback);
        if (!isButton)
            return;
        lxBtn button = (lxBtn) v;

        if (button == this.exitBtn) {
            if (this.callback != null)
                this.callback.onExitClicked(this);
        } else if (button == this.swCamBtn) {
            this.setSwCamBtnState(!button.getSel());
        } else if (button == this.folderBtn) {
            if (this.callback != null) {
                this.callback.onFilesClicked(this);
            }
        } else if (button == this.upDownBtn) {
            this.setUpDownBtnState(!button.getSel());
        } else if (button == this.moreBtn) {
            this.setMoreBtnState(!button.getSel());
        } else if (button == this.speedBtn) {
            this.setSpeedLevel(this.speedLevel + 1);
        } else if (button == this.screenshotBtn) {
            if (this.callback != null) {
                this.callback.onPhotoClicked(this);
            }
        } else if (button == this.recordBtn) {
            this.setRecordBtnState(!button.getSel());
        } else if (button == this.onoffBtn) {
            this.setOnoffBtnState(!button.getSel());
        } else if (button == this.stopBtn) {
            button.toggle();
        } else if (button == this.rollBtn) {
            button.toggle();
        } else if (button == this.handFlowBtn) {
            this.setHandFlowBtnState(!button.getSel());
        } else if (button == this.personFlowBtn) {
            this.setPersonFlowBtnState(!button.getSel());
        } else if (button == this.pathBtn) {
            this.tryHandFlow(false);
            this.applyPersonFlow(false);
            this.setPathBtnState(!button.getSel());
            this.setGyoBtnState(false);
        } else if (button == this.vr3DBtn) {
            this.setVr3DBtnState(!button.getSel());
        } else if (button == this.mirrorBtn) {
            final boolean mirrored = !button.getSel();
            boolean frontCamera = this.swCamBtn.getSel();
            String mirrorKey;
            if (frontCamera) {
                mirrorKey = "UserDataMirrorUavJc";
            } else {
                mirrorKey = "UserDataMirrorUavMc";
            }

            PrefsUtil.putPref(this.context, mirrorKey, mirrored);
            this.setMirrorBtnState(mirrored);
        } else if (button == this.gyoBtn) {
            this.setGyoBtnState(!button.getSel());
            this.tryHandFlow(false);
            this.applyPersonFlow(false);
            this.setPathBtnState(false);
        } else if (button == this.gyoCheckBtn) {
            button.toggle();
        } else if (button == this.headlessBtn) {
            button.toggle();
        } else if (button == this.sclBtn) {
            this.setSclBtnState(!button.getSel());
        } else if (button == this.gestureBtn) {
            button.toggle();
        } else if (button == this.mvBtn) {
            this.setSclBtnState(false);
            if (this.callback != null) {
                this.callback.onMvClicked(this);
            }
        }

    }

    /**
     * Forwards the slider's current value for every event type.
     */
    @Override
    public void onSliderEvent(lxSclSlider sclSlider, int event) {
        if (this.callback != null) {
            this.callback.onValueChanged(this, sclSlider.getValue());
        }

    }

    /**
     * Scales the point by 0.8/20 and then by 0.4; only x is clamped, to -0.4..0.4. Example: point
     * (30, 30) gives x 1.2, clamped to 1, times 0.4 = 0.4, and y 1.2 * 0.4 = 0.48.
     */
    @Override
    public void onPathPoint(lxPathView pathView, PointF point) {
        this.pathPercent.set(this.clampUnit(point.x / 20.0F * 0.8F) * 0.4F, point.y / 20.0F * 0.8F * 0.4F);
    }

    /**
     * Chooses the roll direction once per roll. With roll selected and no direction yet, a
     * horizontal deflection of more than 0.25 from centre gives 1 or -1; otherwise a vertical one
     * gives 2 or -2, so horizontal wins when both exceed. Example: x 0.8 gives 1; x 0.6 with y 0.1
     * gives -2.
     */
    @Override
    public void onHraeEvent(lxHraeSlider hraeSlider, lxHraeSlider.Event event) {
        if (hraeSlider == null) {
            return;
        }

        if (hraeSlider == this.eaSlider && this.rollBtn.getSel() && this.xyRollFlag == 0) {
            if (Math.abs(this.eaSlider.getXPercent() - 0.5F) > 0.25F) {
                this.xyRollFlag = this.eaSlider.getXPercent() - 0.5F > 0.0F ? 1 : -1;
            } else if (Math.abs(this.eaSlider.getYPercent() - 0.5F) > 0.25F) {
                this.xyRollFlag = this.eaSlider.getYPercent() - 0.5F > 0.0F ? 2 : -2;
            }
        }

    }

    /**
     * Static accessors through which the background thread and its posted runnables reach this
     * view's state.
     */
    public static int setRunState(lxUavCtrlView view, int state) {
        view.runState = state;
        return state;
    }

    public static int getRunState(lxUavCtrlView view) {
        return view.runState;
    }

    public static boolean isUpDownPressed(lxUavCtrlView view) {
        return view.upDownPressed;
    }

    public static boolean setUpDownPressed(lxUavCtrlView view, boolean pressed) {
        view.upDownPressed = pressed;
        return pressed;
    }

    public static lxBtn getStopBtn(lxUavCtrlView view) {
        return view.stopBtn;
    }

    public static void runHoldCheck(lxUavCtrlView view, lxBtn btn, long[] firstTime, long timeoutMillis) {
        view.checkHoldTimeout(btn, firstTime, timeoutMillis);
    }

    public static int getXyRollState(lxUavCtrlView view) {
        return view.xyRollFlag;
    }

    public static lxBtn getRollBtn(lxUavCtrlView view) {
        return view.rollBtn;
    }

    public static lxBtn getGyoCheckBtn(lxUavCtrlView view) {
        return view.gyoCheckBtn;
    }

    public static FrameLayout getMainLayer(lxUavCtrlView view) {
        return view.mainLayer;
    }

}
