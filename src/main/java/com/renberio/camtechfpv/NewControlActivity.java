/*
 * Shows live video from a connected device in a GL view under an on-screen flight panel, and sends
 * remote-control frames to the device from a background loop. Frames arrive through onFrame.
 * Bitmap frames can also start gesture detection, which runs snapshot, then onSnapshotCbk, then a
 * detection thread, and is re-armed through uiHandler. Tracking results arrive in onTrack and are
 * stored in palmOffset, which sendControlFrame turns into stick values. The SDK, accelerometer,
 * rectangle and gesture listeners are attached in onResume and detached in onPause. The loop
 * thread runs until onDestroy clears loopRunning.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lcfld.vision410w.R;
import com.lgProLib.lxDrawView;
import com.lgProLib.lxGesture;
import com.lxProLib.lxEglView;
import com.lxProLib.lxPro;
import com.renberio.camtechfpv.lxCtrlView.lxBasicView;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;
import com.renberio.camtechfpv.lxCtrlView.lxRectView;
import com.renberio.camtechfpv.myview.lx2bSlider;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.ConnectionState;
import unnamed.ControllerBase;
import unnamed.DateFormats;
import unnamed.DeviceWatcher;
import unnamed.FileUtils;
import unnamed.FrameBuilder;
import unnamed.LayoutHelper;
import unnamed.LogUtil;
import unnamed.MediaStoreUtil;
import unnamed.NetUtil;
import unnamed.UavController;
import unnamed.PrefsUtil;
import unnamed.SdkManager;
import unnamed.ViewAnimator;

/**
 * One object serves as the callback target for the SDK manager (state, data, frames, config), the
 * panel views, the slider and the accelerometer helper. onResume registers it for most of these
 * and onPause removes those registrations.
 */
@SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
public class NewControlActivity extends Activity implements
        lxMvView.PanelListener, lxEglView.SnapshotCbk, lxEglView.GestureCbk,
        lxRectView.OnPointTouchListener, DeviceWatcher.Listener, SdkManager.StateListener
        , SdkManager.DataListener, SdkManager.FrameListener
        , SdkManager.CfgListener, lx2bSlider.ValueListener, lxCtrlView.Callback
        , AccelHelper.ViewCallback {
    private final int modeCodeA = 100;
    // The Message.what value that re-arms gesture detection. It is posted by onSnapshotCbk on
    // failure and by the detection thread when it ends.
    private final int detectReadyCode = 200;//手势检测

    // Loop-control flag for the background thread started in onCreate. The thread sets it to true
    // itself, and onDestroy sets it to false to end the loop.
    boolean loopRunning = false;
    // Container for the views built in code: ctrlView, mvView and fpsText are all added here by
    // initViews.
    FrameLayout ctrlContainer = null;
    lxCtrlView ctrlView;
    lxMvView mvView;
    lx2bSlider vlcSlider;
    TextView debugLog;

    TextView debugText;
    TextView testButton;//test
    TextView timeButton;//time
    TextView devBusyView;

    FrameLayout qrTestView;
    EditText qrQ1Edit;
    EditText qrQ2Edit;
    EditText qrTh1Edit;
    EditText qrTh2Edit;
    Button qrOkButton;

    lxGesture gestureDetector = null;
    lxEglView eglView;
    lxDrawView drawView = null;
    lxRectView rectView;

    // Path of the current or last recording. startRecording sets it and stopRecording sets it to
    // null, so the TextUtils.isEmpty check there covers both null and "".
    String recordPath = "";//录像路径
    boolean debugVisible = false;
    // Shared SDK manager singleton; every device command and listener registration in this
    // activity goes through it.
    SdkManager sdk = SdkManager.getInstance();
    // Reused for every control frame. sendControlFrame overwrites all of its stick, trim and
    // button fields before each build(), so no value from an earlier tick carries over.
    FrameBuilder rcState = new FrameBuilder();//遥控对象
    TextView fpsText = null;
    AccelHelper accelHelper;
    // Decoded in onCreate and shown whenever the SDK is not ready. Its size also seeds frameSize
    // before the first video frame arrives.
    Bitmap startBitmap = null;
    //1、StorageP 2、LocationP
    boolean locationGranted = false;
    boolean storageGranted = false;

    // Starts at 0, which equals Surface.ROTATION_0. The orientation listener therefore reacts only
    // when the display rotation actually changes away from the value it saw last.
    int lastRotation = 0;
    OrientationEventListener orientationListener = null;


    // Delivery of detectReadyCode sets detectPending again, so onFrame may take the next gesture
    // snapshot.
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any other message code falls through to the base class and has no effect here.
            if (msg.what == detectReadyCode) {
                detectPending = true;
            }
        }
    };
    private boolean initialized = false;
    //调试action
    private boolean pauseToggle = true;
    // When non-null, this replaces the SDK-computed recording size in startRecording. The fallback
    // sizes still apply if the encoder refuses it.
    private PointF forcedSize = null;
    // Counts gesture snapshot callbacks; the running count is passed to startGestureDetect as its
    // sequence number.
    private int snapshotCount = 0;

    // 开关机
    private int onoffCountdown = 10;
    // Allows exactly one all-zero frame after the power-off frames have been sent. It becomes true
    // again whenever a power-off frame or a normal control frame is sent.
    private boolean sendPending = true;

    // 遥控器状态（行人跟随/手势）
    private final PointF frameSize = new PointF(640f, 480f);
    Bitmap lastFrame = null;
    // Person-follow toggle from the panel. onPointTouched starts a track only while this is true.
    private boolean trackingEnabled = false;
    // The background loop resets a track that stays at 1 for more than 1500 ms, and onTrack moves
    // it to 2 or back to 0.
    private int trackState = 0; // 1=tracking,2=following
    // Set by onTrack flag 301 and cleared by flags 302 and 303, by the timeout and by switching
    // person-follow off. While true, sendControlFrame steers the rudder and elevator from
    // palmOffset.
    private boolean followingActive = false;
    // Hysteresis state for person-follow elevation. It is set beyond +0.09 or -0.06, cleared
    // within ±0.06, and kept as it was in between.
    private boolean elevLatched = false;
    // Time of the last person-follow update. sendControlFrame uses the offsets only if this is
    // less than 200 ms old.
    private long lastFollowTime = 0;
    // True after a palm box arrives and false after palm loss. Together with lastPalmTime it
    // selects the palm branch in sendControlFrame.
    private boolean palmValid = false;
    // Smoothed offset of the target centre from the frame centre, shared by palm and person
    // follow. x is positive to the right, y is positive upward, and each lies roughly in
    // -0.5..0.5.
    private final PointF palmOffset = new PointF(0f, 0f);
    // Four-slot ring of recent target offsets that is averaged for smoothing. The array also
    // serves as the lock object for clearing and averaging.
    private final PointF[] palmHistory = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
    private int palmIndex = 0;
    private long lastPalmTime = 0;
    // Edge latches for the handle's extended button messages. A held button fires once, and any
    // other button id clears both latches.
    private boolean picLatch = false;
    private boolean recLatch = false;
    private boolean handFlowActive = false;
    // True when a new gesture snapshot may be taken. onFrame clears it, and only the
    // detectReadyCode message sets it again.
    private boolean detectPending = true;
    private int gestureSeq = 0;

    // Current slot in the gesture sliding window. It is advanced before each write, so after a
    // clear the writes go to slots 1, 2 and 3.
    private int gestureIndex = 0;
    // Effective window is min(4, 10) = 4 slots of gestureClasses; the remaining six slots are
    // never touched.
    private int gestureWindow = 4;
    private int[] gestureClasses = new int[10];
    // Required counts for isGestureConfirmed, chosen by sdk.isFld(). Each detection pass sets both
    // to 1 when the snapshot's shorter side is under 720 px, and to 2 otherwise.
    private int handThresholdHigh = 2;
    private int handThresholdLow = 2;

    // Handles only the debug test button. Each tap flips pauseToggle and then either queries the
    // play state or switches to the main camera and clears the camera-switch button.
    public void onControlClick(View v) {
        switch (v.getId()) {
            case R.id.testBtn: {
                pauseToggle = !pauseToggle;
                if (pauseToggle) {
                    sdk.getPlayState();
                } else {
                    sdk.selectMainCamera();
                    ctrlView.setSwCamSel(false);
                }
            }
            break;
        }
    }

    // Setup order matters. AppSettings is initialised before the layout is inflated, initViews
    // must run before layoutViews because layoutViews sizes the views it creates, and the SDK
    // connects before the control loop starts sending.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppSettings.init(this);
        setContentView(R.layout.activity_control);

        startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.startimg);
        // Logs landscape changes only when the display rotation really changes, because many
        // sensor ticks arrive at the same rotation.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    return;
                }
                lastRotation = rotation;
                // Portrait rotations still update lastRotation but are not logged; ROTATION_270 is
                // reported as reverse landscape.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    boolean reverseLandscape = rotation == Surface.ROTATION_270;
                    logOrientation(reverseLandscape);
                }
            }
        };
        // Devices without a usable sensor simply get no orientation logging.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        initViews();
        layoutViews();
        // The helper is created here but delivers nothing until onResume sets its listener.
        accelHelper = new AccelHelper(this);
        gestureDetector = new lxGesture(this);
        sdk.onCreate(savedInstanceState);
        sdk.connect();
        resetOnoffCountdown();
        // A single polling thread with separate timers: effects above 25 ms, follow timeout above
        // 1500 ms, record time above 330 ms, fps above 250 ms, and control frames above 50 ms. All
        // UI updates are posted with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loopRunning = true;
                long lastFollowCheck = 0;
                long lastFpsUpdate = 0;
                long lastControlSend = 0;
                long lastRecUpdate = 0;
                long lastEffectUpdate = 0;
                while (loopRunning) {
                    try {
                        // The 1 ms sleep stops the loop from spinning a core; an interrupt ends
                        // the thread.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        break;
                    }
                    long nowTime = System.currentTimeMillis();

                    // Roughly 40 Hz animation tick for the ripple and roll effects. A render is
                    // requested only when one of them is active, so a still picture is not redrawn
                    // needlessly.
                    if (nowTime - lastEffectUpdate > 25) {
                        lastEffectUpdate = nowTime;
                        if (eglView != null && mvView != null) {
                            boolean bwaterEnable = mvView.getWaterRippleFilter();
                            boolean broll = mvView.getBRoll();
                            eglView.setbFollowContentMode(broll);
                            if (bwaterEnable) {
                                mvView.setWaterRippleAddSpeed(0.1f);
                            }
                            if (broll) {
                                eglView.setRotateDx(1);
                            }
                            if (bwaterEnable || broll) {
                                eglView.requestRender();
                            }
                        }
                    }

                    // lastFollowCheck follows the clock while trackState is not 1, so the
                    // difference measures time spent waiting in state 1. For example, a touch at
                    // t=0 with no 300 or 301 result resets tracking and shows a toast once t
                    // passes 1500 ms.
                    if (trackState == 1) {
                        if (nowTime - lastFollowCheck > 1500L) {
                            trackState = 0;
                            followingActive = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NetUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowTimeOut));
                                }
                            });
                        }
                    } else {
                        lastFollowCheck = nowTime;
                    }
                    // While getRecState() is 2, the record label is refreshed about three times a
                    // second. In other states the timer is kept current so the first refresh is
                    // not immediate.
                    if (eglView != null && eglView.getRecState() == 2) {
                        if (nowTime - lastRecUpdate > 330L) {
                            lastRecUpdate = nowTime;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ctrlView.setRecordText(formatRecTime(eglView.getRecTimeMs()));
                                }
                            });
                        }
                    } else {
                        lastRecUpdate = nowTime;
                    }

                    // The label shows 0 fps whenever the SDK is not ready, even if the GL view
                    // still reports a rate.
                    if (nowTime - lastFpsUpdate > 250L) {
                        lastFpsUpdate = nowTime;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fpsText.setText((sdk.isReady() ? eglView.getCurFps() : 0) + " fps");
                            }
                        });
                    }
                    // Control frames go out from this background thread at just under 20 Hz; every
                    // check that decides whether to send is inside sendControlFrame.
                    if (nowTime - lastControlSend > 50L) {
                        lastControlSend = nowTime;
                        sendControlFrame();
                    }

                }

            }
        }).start();
    }

    // Returns "mm:ss" built from total minutes and seconds, with minutes not wrapped at 60 and no
    // hours or milliseconds in the result. For example, 65432 ms gives "01:05" and 3725000 ms
    // gives "62:05".
    public static String formatRecTime(long msTime) {
        long hour = 0, minute = 0, second = 0, millSecond = 0;
        millSecond = msTime % 1000;
        second = (msTime / 1000) % 60;
        minute = msTime / 60000;
        hour = msTime / 3600000;

        String strTemp = "";
        strTemp = minute < 10 ? "0" + minute + ":" : minute + ":";
        strTemp += second < 10 ? "0" + second : "" + second;
        strTemp = "h:M:s:ms = " + hour + ":" + minute + ":" + second + ":" + millSecond + "   msTime:" + msTime;
        strTemp = minute < 10 ? "0" + minute + ":" : minute + ":";
        strTemp += second < 10 ? "0" + second : "" + second;
        return strTemp;
    }

    // Binds the layout views and builds the panel views in code. ctrlView is added before mvView,
    // so mvView draws on top; layoutViews later places mvView one screen width to the right,
    // off-screen.
    private void initViews() {
        ctrlContainer = findViewById(R.id.ctrlView);
        drawView = findViewById(R.id.ActMainlxDrawView);
        drawView.setVisibility(View.GONE);// 调试用
        eglView = findViewById(R.id.sView);
        eglView.bAutoRander = true;
        // Zoom is kept between 1.0 and 5.9.
        eglView.setLimtScale(1.0f, 5.9f);

        rectView = findViewById(R.id.track_RectView);
        rectView.setVisibility(View.GONE);

        ctrlView = new lxCtrlView(NewControlActivity.this);
        ctrlView.setCallback(this);
        ctrlContainer.addView(ctrlView);

        mvView = new lxMvView(NewControlActivity.this);
        mvView.listener = this;
        // mvView drives its ripple and roll effects on this GL view; the background loop reads
        // those effect states back from mvView.
        mvView.setGlView(eglView);
        ctrlContainer.addView(mvView);
        vlcSlider = findViewById(R.id.VLCSldier);
        vlcSlider.listener = this;

        debugLog = findViewById(R.id.debugtexts);
        debugText = findViewById(R.id.debugtext);
        testButton = findViewById(R.id.testBtn);
        timeButton = findViewById(R.id.timeBtn);
        devBusyView = findViewById(R.id.devBusyTextV);
        debugLog.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Slider range 0..120. The slider is only visible when debugVisible is true, and its
        // changes are only logged.
        vlcSlider.setRange(0, 120);
        vlcSlider.setValue(0);
        vlcSlider.setTitleShow(true);

        // With debugVisible false, which is its initial value, all debug widgets are hidden and
        // the log text is emptied.
        if (!debugVisible) {
            vlcSlider.setVisibility(View.GONE);
            debugLog.setVisibility(View.GONE);
            debugText.setVisibility(View.GONE);
            testButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
            debugLog.setText("");
        }

        // 二维码实验面板
        qrTestView = findViewById(R.id.setQRtestView);
        qrQ1Edit = findViewById(R.id.setQRtestQ1);
        qrQ2Edit = findViewById(R.id.setQRtestQ2);
        qrTh1Edit = findViewById(R.id.setQRtestTh1);
        qrTh2Edit = findViewById(R.id.setQRtestTh2);
        qrOkButton = findViewById(R.id.setQRtestOk);
        qrTestView.setVisibility(View.GONE);
        // The OK button sends the four fields to the SDK. parseEditInt maps empty or non-numeric
        // text to 0, so a blank field sends 0.
        qrOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StringBuilder().append("onClick: ").append(qrQ1Edit.getText()).append(" ")
                        .append(qrQ2Edit.getText()).append(" ")
                        .append(qrTh1Edit.getText()).append(" ")
                        .append(qrTh2Edit.getText());
                sdk.setQParams(
                        parseEditInt(qrQ1Edit)
                        , parseEditInt(qrQ2Edit)
                        , parseEditInt(qrTh1Edit)
                        , parseEditInt(qrTh2Edit)
                );
            }
        });

        // 显示启动图片
        eglView.set(startBitmap);
        eglView.setRotate(0);
        frameSize.set(startBitmap.getWidth(), startBitmap.getHeight());

        // Red, right-aligned label for the frame rate. It is created hidden, but the loop still
        // updates its text.
        fpsText = createTextView(this, ctrlContainer, "", Color.RED, 1);
        boolean showVideoFps = (boolean) PrefsUtil.getPref(this, "bShowFpsText", Boolean.FALSE);
        fpsText.setVisibility(View.GONE);
    }

    /**
     * 把文字显示在FrameLayout上面
     *
     * @param context 上下文
     * @param parent  父容器
     * @param str     字符
     */
    public TextView createTextView(Context context, FrameLayout parent, String str, int textColor, int pos) {
        TextView textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setText(str);
        if (pos < 0) {
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);// 左
        } else if (pos > 0) {
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);// 右
        } else {
            textView.setGravity(Gravity.CENTER);// 居中
        }
        parent.addView(textView);
        return textView;
    }

    @Override
    public void onSdkChanged(SdkManager.SdkType type) {
        // Config changes can arrive before initViews has built the panel; nothing is updated then.
        if (ctrlView == null) {
            return;
        }
        setUavViewType(sdk.isUav() && sdk.isFlowDev());
    }

    private void setUavViewType(boolean isHand) {
        ctrlView.setViewType(isHand ? lxCtrlView.ViewType.elxCtrlViewTypeUav : lxCtrlView.ViewType.elxCtrlViewTypeUav);
    }

    // Handles the two frame kinds. Type 2 passes a raw YUV buffer with its reported size. Type 1
    // is an encoded image decoded by BitmapFactory, and undecodable data returns before frameSize
    // changes. For other types only frameSize is updated, from W and H when both are positive.
    @Override
    public void onFrame(ControllerBase ss, lxPro.lgFrameInFo frameInfo) {
        //收到图像帧数据（bitmap,yuv）
        if (ss == null || frameInfo == null) {
            return;
        }
        // The follow-content mode tracks the roll effect on every frame as well as on every loop
        // tick.
        eglView.setbFollowContentMode(mvView.getBRoll());

        int nWidth = frameInfo.W;
        int nHeight = frameInfo.H;

        switch (frameInfo.FrameType) {
            case 2: {//yuv
                if (eglView != null) {
                    eglView.set(frameInfo.FrameBuf, nWidth, nHeight);
                    eglView.requestRender();
                }
            }
            break;

            case 1: {//bitmap
                byte[] data = frameInfo.FrameBuf;
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return;
                }
                if (eglView != null) {
                    lastFrame = bitmap;
                    nWidth = lastFrame.getWidth();
                    nHeight = lastFrame.getHeight();
                    // A frame whose shorter side is under 320 px, such as 320x240, is treated as
                    // the small-frame case for rotation and mirroring.
                    boolean bFld = Math.min(nWidth, nHeight) < 320;

                    boolean bHomeLocation = ss.isHomeLocation();
                    if (!mvView.getBRoll()) {
                        // Only when the roll effect is off: a small frame at the home location is
                        // rotated -90 degrees and its width and height are swapped. A 320x240
                        // frame is therefore stored as 240x320 in frameSize.
                        if (bFld && bHomeLocation) {
                            eglView.setRotate(-90);
                            int temp = nWidth;
                            nWidth = nHeight;
                            nHeight = temp;
                        } else {
                            eglView.setRotate(0);
                        }
                    }

                    // Mirroring is decided by ctrlView from the small-frame flag and applied to
                    // both axes.
                    boolean bmirrorHor = ctrlView.isMirrored(bFld);//镜像
                    eglView.setMirror(bmirrorHor, bmirrorHor);

                    eglView.set(bitmap);
                    eglView.requestRender();
                }

                // detectPending is cleared here and set again only by the detectReadyCode message, so at
                // most one gesture snapshot and detection is in flight.
                if (detectPending && !ctrlView.getHandFlowState() && ctrlView.getGestureBtnState()) {//手势
                    detectPending = false;
                    new StringBuilder().append("onGestureDetectDd: ").append(ctrlView.getMirrorBtnState());
                    // Scales the snapshot so its shorter side is 480 px. For example, 1280x720
                    // gives a scale of 0.667 and a snapshot of 853x480.
                    float fScale = 480f / Math.min(nWidth, nHeight);
                    int szw = (int) (nWidth * fScale);
                    int szh = (int) (nHeight * fScale);
                    // A null path marks this as a gesture snapshot; onSnapshotCbk only acts on
                    // snapshots whose path is null.
                    eglView.snapshot(szw, szh, 1, null, this);
                }
            }
            break;
        }
        // Stores the displayed size, after any swap, for recording, photo and mirror logic.
        if (nWidth > 0 && nHeight > 0) {
            frameSize.set(nWidth, nHeight);
        }
    }

    @Override
    public boolean onSwitchCameraRequested(lxBasicView view, boolean isChecked) {
        return applyCameraSwitch(isChecked);
    }

    // The toggle is reported as accepted only when the SDK is ready; only a UAV receives switchCamera.
    private boolean applyCameraSwitch(boolean on) {
        if (sdk.isUav()) {
            sdk.switchCamera(on);
        }
        return sdk.isReady();
    }

    // The return value tells the panel whether the record toggle holds. A failed start returns
    // false, and a stop returns false as requested. If an exception escapes, ok keeps the
    // requested state and a failure toast is shown.
    @Override
    public boolean onRecordRequested(lxBasicView view, boolean isChecked) {//录像
        boolean ok = isChecked;
        try {
            if (isChecked) {
                ok = startRecording();
            } else {
                stopRecording();
            }
        } catch (Exception e) {
            e.printStackTrace();
            NetUtil.showToast(NewControlActivity.this, getString(R.string.enableFail));
        }
        return ok;
    }

    // On Android 9 and lower, write-storage permission is checked, and requested when missing. The
    // call then returns false, so the user must tap record again once the permission is granted.
    private boolean startRecording() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            storageGranted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, true);
            if (!storageGranted) {
                return false;
            }
        }
        new StringBuilder().append("startVideo: ").append(eglView.getRecState());
        // Recording starts only when the SDK is ready and no recording is in progress, that is,
        // when the record state is 0.
        if (sdk.isReady() && eglView.getRecState() == 0) {
            // The SDK derives the recording size from the displayed frame size; a null result
            // aborts the start.
            Point recSize = sdk.computePreviewSize((int) frameSize.x, (int) frameSize.y, false, false);
            if (forcedSize != null) {
                recSize = new Point((int) forcedSize.x, (int) forcedSize.y);
            }
            if (recSize == null) {
                return false;
            }
            // Output goes to the "WiFi UAV REC" media folder as a timestamp-named .mp4 file.
            String recFolder = FileUtils.getMediaDir(this, "WiFi UAV REC");
            FileUtils.makeDirs(recFolder);
            Date now = new Date();
            String timeTag = DateFormats.FILE_TIME_FORMAT.format(now);
            recordPath = new File(recFolder, timeTag + ".mp4").getAbsolutePath();
            // The SDK flag set here is cleared again in stopRecording and in onPause.
            sdk.setFlag(true);
            new StringBuilder().append("startVideo: ").append(mvView.musicPath);//录像声音路径
            // A return of -2 moves to the next fixed size: 4096x2160, 3840x2160, 2560x1440,
            // 1920x1080, then 1280x720. recSize ends as the accepted size. For example, if the
            // computed size and 4096x2160 are refused and 3840x2160 is accepted, recSize becomes
            // 3840x2160. If every size is refused, an error toast is shown and false is returned.
            if (eglView.startARecord(recSize.x, recSize.y, mvView.musicPath, recordPath, false, this) == -2) {//录像
                if (eglView.startARecord(4096, 2160, mvView.musicPath, recordPath, false, this) == -2) {
                    if (eglView.startARecord(3840, 2160, mvView.musicPath, recordPath, false, this) == -2) {
                        if (eglView.startARecord(2560, 1440, mvView.musicPath, recordPath, false, this) == -2) {
                            if (eglView.startARecord(1920, 1080, mvView.musicPath, recordPath, false, this) == -2) {
                                if (eglView.startARecord(1280, 720, mvView.musicPath, recordPath, false, this) == -2) {
                                    Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                recSize.x = 1280;
                                recSize.y = 720;
                            } else {
                                recSize.x = 1920;
                                recSize.y = 1080;
                            }
                        } else {
                            recSize.x = 2560;
                            recSize.y = 1440;
                        }
                    } else {
                        recSize.x = 3840;
                        recSize.y = 2160;
                    }
                } else {
                    recSize.x = 4096;
                    recSize.y = 2160;
                }
            }

            // The thumbnail keeps the video's aspect ratio with a shorter side of 480 px, for
            // example 1920x1080 becomes 853x480. It is written next to the video as the video path
            // plus ".pic".
            float thumbScale = 480f / Math.min(recSize.x, recSize.y);
            //eglView.snapshot 小图 --> pic
            eglView.snapshot((int) (recSize.x * thumbScale), (int) (recSize.y * thumbScale), 1, recordPath + ".pic");
            MyApplication.logEvent(4, 0);
            new StringBuilder().append("开始录像 [").append(recSize.x).append("x").append(recSize.y)
                    .append("]:").append(recordPath);
            return true;
        }
        // Reached when the SDK is not ready or a recording is already running.
        NetUtil.showToast(NewControlActivity.this, getString(R.string.plsConnect));
        return false;
    }

    // Does nothing while the record state is 0. Otherwise it clears the SDK flag, stops the
    // encoder and registers the file with the gallery.
    private void stopRecording() {
        if (eglView.getRecState() != 0) {
            sdk.setFlag(false);
            eglView.stopRecord();
            if (!TextUtils.isEmpty(recordPath)) {//更新相册和保存列表
                MyApplication.logEvent(5, 0);
                // On Android 10 and later the file is inserted through MediaStore; older versions
                // get a media-scanner broadcast for the file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean ok = MediaStoreUtil.insertToGallery(this, new File(recordPath));
                    new StringBuilder().append("录像 path:[>=29 ").append(ok).append("] ").append(recordPath);
                } else {//按照系统指定广播，更新系统相册
                    try {
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + recordPath));
                        sendBroadcast(scanIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new StringBuilder().append("录像 path:[<29] ").append(recordPath);
                }
            }
            // The path is cleared so the same file is not registered again.
            recordPath = null;
        }
    }

    // Switching on shows the target rectangle view and a distance prompt, resets the zoom to 1 and
    // syncs the panel's zoom progress. Switching off stops the SDK track and clears all follow
    // state and palm history.
    @Override
    public boolean onPersonFlowChanged(lxBasicView view, boolean isChecked) {
        trackingEnabled = isChecked;
        rectView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        if (isChecked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewControlActivity.this).setTitle(getString(R.string.lossFollowSafeDistance));
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    NetUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowSelectTheTarget));
                }
            });
            builder.create().show();
            eglView.setScale(1);
            eglView.requestRender();
            ctrlView.updateProgress(1f, 0);
        } else {
            trackState = 0;
            followingActive = false;
            sdk.stopPersonTrack();
            rectView.resetPath();
            clearPalmHistory();
        }
        return false;
    }

    // The SDK decides whether hand-follow can change. The rectangle view and the zoom reset apply
    // only when the SDK accepted a request to turn it on.
    @Override
    public boolean onHandFlowRequested(lxBasicView view, boolean isChecked) {
        boolean ok = sdk.setHandFlow(isChecked);
        handFlowActive = ok && isChecked;
        rectView.setVisibility(handFlowActive ? View.VISIBLE : View.GONE);
        if (handFlowActive) {
            eglView.setScale(1);
            eglView.requestRender();
            ctrlView.updateProgress(1f, 0);
        }
        if (ok) {
            new StringBuilder().append("HandFlow : ").append(handFlowActive ? "开始 检测跟随" : "停止 检测跟随");
        }
        return ok;
    }

    // Restarts the power-off sequence so sendControlFrame sends its 10 power-off frames again.
    private void resetOnoffCountdown() {
        onoffCountdown = 10;
    }

    @Override
    public void onDeviceChanged(DeviceWatcher ss) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onData(ControllerBase c, byte[] dd) {
    }

    // On connect, the controller is started, the camera selection is reset and the power-off
    // countdown is re-armed, so the next power-off sends the full sequence; the busy view is
    // hidden. On disconnect, the record button is released.
    @Override
    public void onStateChanged(ControllerBase con, ConnectionState state) {
        if (state == ConnectionState.Ed) {//连接
            con.start();
            if (ctrlView != null) {
                ctrlView.setSwCamSel(false);
            }

            resetOnoffCountdown();

            devBusyView.setVisibility(View.GONE);
        } else if (state == ConnectionState.Dis) {
            if (ctrlView != null) {
                ctrlView.setRecordBtnState(false);
            }

        }
    }

    // Only config type 0 with non-empty JSON is read. For the device-callback command, a picture
    // key triggers a photo whatever its value, and a record key drives the record button only when
    // its value differs from the last one seen. Parse errors are printed and ignored.
    @Override
    public void onCfg(ControllerBase c, int type, String json) {
        // uav平台中fld
        int nCmd = -1;
        if (type == 0
                && !TextUtils.isEmpty(json)) {
            new StringBuilder().append("onFldSdkCmdCbk: ").append(type).append("  ").append(json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                nCmd = jsonObject.has(lxPro.lxCmd.keyCmd()) ? jsonObject.getInt(lxPro.lxCmd.keyCmd()) : -1;
                if (nCmd == lxPro.lgDevCbk.getKId()) {//fld
                    if (jsonObject.has(lxPro.lgDevCbk.keyDevCbkPic())) {
                        jsonObject.getInt(lxPro.lgDevCbk.keyDevCbkPic());
                        takeSnapshot();
                    }
                    if (jsonObject.has(lxPro.lgDevCbk.keyDevCbkRec())) {
                        int nRecVal = jsonObject.getInt(lxPro.lgDevCbk.keyDevCbkRec());
                        // lastRecState starts at -1, so the first record report from the device is
                        // always applied. A value of 1 presses the button and any other value
                        // releases it.
                        if (lastRecState != nRecVal) {
                            lastRecState = nRecVal;
                            final boolean on = (nRecVal == 1);
                            ctrlView.setRecordBtnState(on);
                        }
                    }
                } else if (nCmd == lxPro.lgStrSet.getKId()) {//lgStrSet

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 上次录制状态：-1=无效, 0=停止, 1=开始
    private int lastRecState = -1;

    // The first byte selects the message kind: 0 for handle buttons and 1 for replies. Messages
    // that are empty or null are dropped.
    @Override
    public void onMessage(ControllerBase con, byte[] data) {
        if (data == null || data.length < 1) {
            return;
        }
        switch (data[0]) {
            case 0: {//手柄按钮
                NetUtil.logHex("onUavSrlDataCbk", true, data, data.length);
                // Two-byte handle messages act immediately: 0x71 takes a photo and 0x72 toggles
                // the record button.
                if (data.length == 2 && data[1] == 0x71) {//take pic
                    takeSnapshot();
                } else if (data.length == 2 && data[1] == 0x72) {
                    ctrlView.setRecordBtnState(!ctrlView.getRecordBtnState());
                } else if (data.length > 5 && data[1] == 0x66 && data.length > data[2]) {
                    byte btnID = data[5];
                    switch (btnID) {
                        case 2://take pic
                        {
                            // Latching makes a held button act once. For example, ids 2, 2, 0, 2
                            // take two photos, because id 0 reaches the default branch and clears
                            // the latches.
                            if (!picLatch) {
                                picLatch = true;
                                takeSnapshot();
                            }
                        }
                        break;
                        case 0x4://录像
                        {
                            if (!recLatch) {
                                recLatch = true;
                                ctrlView.setRecordBtnState(!ctrlView.getRecordBtnState());
                            }
                        }
                        break;
                        default://非按下记录
                            picLatch = false;
                            recLatch = false;
                            break;
                    }
                }

            }
            break;
            case 1: {//reply
                switch (data[1]) {
                    case 0x67:
                    {
                        String strVal = new String(data, 2, data.length - 2);
                    }
                    break;
                    case 0x65:
                    {
                        String strVal = new String(data, 2, data.length - 2);
                    }
                    break;
                    // The busy view shown here stays visible until the next connect hides it or
                    // onResume re-evaluates it.
                    case 0x69://服务正忙
                    {
                        devBusyView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
            break;
        }
    }

    // Counts how often classId appears in the first min(gestureWindow, length) slots and compares
    // that count with the threshold chosen by sdk.isFld(), which is raised to at least 1. For
    // example, slots [0,2,2,0] with threshold 2 confirm class 2.
    private boolean isGestureConfirmed(int classId) {
        int count = 0;
        int window = Math.min(gestureWindow, gestureClasses.length);
        for (int i = 0; i < window; i++) {
            if (gestureClasses[i] == classId) {
                count++;
            }
        }
        int threshold = sdk.isFld() ? handThresholdHigh : handThresholdLow;
        threshold = Math.max(threshold, 1);
        return count >= threshold;
    }

    // Empties the window and resets the index so the next pass writes slot 1.
    private void clearGestureClasses() {
        gestureIndex = 0;
        for (int i = 0; i < gestureClasses.length; i++) {
            gestureClasses[i] = 0;
        }
    }

    @Override
    public void onMirrorChanged(lxBasicView view, boolean isChecked) {
        updateMirror(isChecked);
    }

    // Syncs the VR button with the panel's split mode, where split 1 means VR. mvView is animated
    // by its own width and ctrlView by minus its width over 200 ms, the reverse of onMvClicked.
    @Override
    public void onPanelHidden(lxMvView view) {
        int split = mvView.getSplit();
        boolean isVr3D = (split == 1);
        ctrlView.setVr3DSel(isVr3D);
        animateView(mvView.getWidth(), 0, 200, mvView);
        animateView(-mvView.getWidth(), 0, 200, ctrlView);
    }

    // The record button is released before finishing, so a running recording is stopped through
    // the panel first.
    @Override
    public void onExitClicked(lxBasicView view) {
        ctrlView.setRecordBtnState(false);
        sdk.getPlayState();
        finish();
    }

    @Override
    public void onMvClicked(lxBasicView view) {
        animateView(-mvView.getWidth(), 0, 200, mvView);
        animateView(mvView.getWidth(), 0, 200, ctrlView);
    }

    @Override
    public void onFilesClicked(lxBasicView view) {
        // The record button is released before opening the file list, so a running recording is
        // stopped first.
        ctrlView.setRecordBtnState(false);
        Intent jump = new Intent(this, FilesActivity.class);
        startActivity(jump);
    }

    @Override
    public void onPhotoClicked(lxBasicView view) {
        takeSnapshot();
    }

    @Override
    public void onGyoChanged(lxBasicView view, boolean isChecked) {
        lockOrientation(isChecked);
    }

    // Locking fixes the screen to the current landscape side: ROTATION_270 maps to reverse
    // landscape and any other rotation to landscape. Unlocking lets the user's setting choose
    // between the two landscape sides. The accelerometer helper follows the same switch.
    private void lockOrientation(boolean lock) {
        accelHelper.setEnabled(lock);
        if (lock) {
            int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            setRequestedOrientation(rotation == Surface.ROTATION_270
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    // VR mode is applied to the GL view and mirrored into mvView's split value, 1 for VR and 0 for
    // normal.
    @Override
    public void onVr3DChanged(lxBasicView view, boolean isChecked) {
        if (eglView != null) {
            eglView.setVr3d(isChecked);
            mvView.setSplit((isChecked ? 1 : 0));
        }
    }

    // Re-applies mirroring, with the same small-frame rule onFrame uses, and redraws so the change
    // shows without waiting for a new frame.
    private void updateMirror(boolean bSelMirror) {
        if (eglView != null) {
            // Same under-320 px rule as onFrame, applied to the last stored frame size.
            boolean fld = Math.min(frameSize.x, frameSize.y) < 320;
            boolean bSet = ctrlView.isMirrored(fld);
            new StringBuilder().append("setMirrorBtnState: ").append(bSelMirror).append("  ").append(bSet).append("  ").append(fld);
            eglView.setMirror(bSet, bSet);
            eglView.requestRender();
        }
    }

    // A touch starts a person track only when follow is enabled and no track is pending or active.
    // The coordinates are fractions of the view. trackState becomes 1 whatever the SDK returns, so
    // a failed start is caught by the 1500 ms timeout in the loop.
    @Override
    public void onPointTouched(PointF ptPercent) {
        if (trackingEnabled && trackState == 0) {
            trackState = 1;
            boolean ok = sdk.startPersonTrack(ptPercent.x, ptPercent.y);
            String fmt = String.format(Locale.ENGLISH, "ptPercent[%d]:[%.2f  %.2f]", ok ? 1 : 0, ptPercent.x, ptPercent.y);
        } else {
            new StringBuilder().append("onlxRectViewClickCbk: ").append(trackingEnabled).append("  ").append(trackState);
        }
    }

    /**
     * 发送控制数据帧
     */
    private void sendControlFrame() {
        // Nothing is sent until the SDK is ready and reports status 1.
        if (!sdk.isReady() || sdk.getStatus() != 1) {
            return;
        }

        // 关机状态：先发送若干次关机帧，再发送一次空帧
        if (!ctrlView.getOnoffBtnState()) {//关机
            // Up to 10 power-off frames, one per tick, which is roughly half a second. After that,
            // a UAV gets a single all-zero 8-byte frame. Nothing more is sent until power is
            // switched back on.
            if (onoffCountdown > 0) {//关机帧
                onoffCountdown -= 1;
                sdk.sendData(new byte[]{102, -128, -128, -128, -128, 64, 64, -103});
                sendPending = true;
            } else if (sdk.isUav() && sendPending) {
                sendPending = false;//关闭
                byte[] frame = new byte[8];
                sdk.sendData(frame);
            }
            return;
        }

        // Re-arms the zero frame for the next power-off.
        sendPending = true;
        long nowMs = System.currentTimeMillis();
        boolean uavFlow = ctrlView.getHandFlowState();
        float handX;
        float handY = 0.5f;
        float followY;
        // 手掌跟随
        if (palmValid && (nowMs - lastPalmTime < 200)) {
            float offsetY = palmOffset.y;
            float offsetX = palmOffset.x;
            float dead = 0.035f;
            if (offsetY > dead) {
                offsetY -= dead;
            } else if (offsetY < -dead) {
                offsetY += dead;
            } else {
                offsetY = 0f;
            }
            handY = offsetY + 0.5f;
            dead = 0.03f;
            if (offsetX > dead) {
                offsetX -= dead;
            } else if (offsetX < -dead) {
                offsetX += dead;
            } else {
                offsetX = 0f;
            }
            handX = offsetX + 0.5f;
            float min_y = 0.25f;
            float max_y = 0.7f;
            if (handY > max_y) {
                handY = max_y;
            } else if (handY < min_y) {
                handY = min_y;
            }
            float min_x = 0.38f;
            float max_x = 0.62f;
            if (handX > max_x) {
                handX = max_x;
            } else if (handX < min_x) {
                handX = min_x;
            }
            followY = 0.5f;
        } else if (followingActive && (nowMs - lastFollowTime < 200)) {
            // 行人跟随
            float posY = palmOffset.y;
            float offsetY = posY;
            if (offsetY > 0.09f || offsetY < -0.06f) {
                elevLatched = true;
            }
            if (offsetY <= 0.06f && offsetY >= -0.06f) {
                elevLatched = false;
            }
            float dead = 0.06f;
            if (offsetY > dead) {
                offsetY -= dead;
            } else if (offsetY < -dead) {
                offsetY += dead;
            } else {
                offsetY = 0f;
            }
            followY = (elevLatched ? offsetY : 0) + 0.5f;
            String fmt = String.format(Locale.ENGLISH, "y:%6.3f  min:%6.3f  max:%6.3f  elev:%5.3f rudd:%6.3f  sl:%6.3f   %d    whpc:%4.2f:%4.2f"
                    , posY, 0.12f, 0.18f, followY, 0.28f, 0.2f, (elevLatched ? 1 : 0), 0.09f, 0.12f);
            // Rudder uses a dead zone of 0.045, and followY and handX are clamped to 0.22..0.78
            // and 0.3..0.7.
            float offsetX = palmOffset.x;
            dead = 0.045f;
            if (offsetX > dead) {
                offsetX -= dead;
            } else if (offsetX < -dead) {
                offsetX += dead;
            } else {
                offsetX = 0f;
            }
            handX = offsetX + 0.5f;
            float min_y = 0.22f;
            float max_y = 0.78f;
            if (followY > max_y) {
                followY = max_y;
            } else if (followY < min_y) {
                followY = min_y;
            }
            float min_x = 0.3f;
            float max_x = 0.7f;
            if (handX > max_x) {
                handX = max_x;
            } else if (handX < min_x) {
                handX = min_x;
            }
        } else {
            // With no fresh palm or follow data, both automatic values rest at the neutral 0.5.
            followY = 0.5f;
            handX = 0.5f;
        }


        // Mixing rules: throttle comes from palm height only in hand-flow mode. Rudder follows
        // handX in hand-flow or person-follow mode. Elevator uses followY only while following,
        // otherwise the slider plus the path offset. Aileron is always the slider plus the path
        // offset. Speed is forced to 0 in either automatic mode.
        float throttleNorm = uavFlow ? handY : ctrlView.getTrSliderYpercent();
        float rudderNorm = (uavFlow || followingActive) ? handX : ctrlView.getTrSliderXpercent();
        float aileronPct = ctrlView.getEaSliderXpercent() + ctrlView.getPathPercentX();
        float elevatorPct = (followingActive ? followY : ctrlView.getEaSliderYpercent() + ctrlView.getPathPercentY());
        rcState.throttle = throttleNorm;
        rcState.rudder = rudderNorm;
        rcState.aileron = aileronPct;
        rcState.elevator = elevatorPct;
        rcState.throttleTrim = ctrlView.getTTuningVpercent();
        rcState.rudderTrim = ctrlView.getRTuningVpercent();
        rcState.aileronTrim = ctrlView.getATuningVpercent();
        rcState.elevatorTrim = ctrlView.getETuningVpercent();
        rcState.upBtn = ctrlView.getUpBtnState();
        rcState.downBtn = ctrlView.getDownBtnState();
        rcState.stopBtn = ctrlView.getStopBtnState();
        rcState.rollBtn = ctrlView.getRollBtnState();
        rcState.backBtn = ctrlView.getBackBtnState();
        rcState.headlessBtn = ctrlView.getHeadlessBtnState();
        rcState.gyroCheckBtn = ctrlView.getGyoCheckBtnState();
        rcState.hlBtn = ctrlView.getHlBtnState();
        rcState.speed = (followingActive || uavFlow) ? 0 : ctrlView.getSpeedBtnState();
        rcState.handFlow = uavFlow;
        rcState.follow = followingActive;

        // The built frame is then patched for a roll gesture: flags ±1 set the X roll and ±2 the Y
        // roll. A positive flag writes -1 and a negative flag writes 0; any other flag leaves the
        // frame unchanged.
        byte[] frame = rcState.build();
        int rollFlag = ctrlView.getXyRollFlag();
        switch (rollFlag) {
            case 1:
                rcState.setXRoll(frame, (byte) -1, 1);
                break;
            case -1:
                rcState.setXRoll(frame, (byte) 0, 1);
                break;
            case 2:
                rcState.setYRoll(frame, (byte) -1, 1);
                break;
            case -2:
                rcState.setYRoll(frame, (byte) 0, 1);
                break;
            default:
                break;
        }
        sdk.sendData(frame);
    }

    // Locks on palmHistory, the same monitor getAveragePalmPoint uses, so an average never reads a
    // half-cleared ring.
    private void clearPalmHistory() {
        synchronized (palmHistory) {
            palmIndex = 0;
            for (int i = 0; i < palmHistory.length; i++) {
                palmHistory[i].set(0f, 0f);
            }
        }
    }

    // Tilt steering, active only while the panel's gyro button is on. Axes are negated in reverse
    // landscape, readings within ±1 count as 0, and the rest are scaled by 10 around a centre of
    // 50. For example, y=2.5 and x=0.5 give dx=-25 and dy=0, so the touch position is (75, 50).
    @Override
    public void onAccelerateCallback(float accelX, float accelY) {
        if (ctrlView == null || !ctrlView.getGyoBtnState()) {
            return;
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        float x = accelX;
        float y = accelY;
        if (rotation == Surface.ROTATION_270) {
            x = -accelX;
            y = -accelY;
        }
        String msg = String.format(Locale.ENGLISH, "onAccelerateCallback 0: %3d %4.1f %4.1f  主线程:%b", rotation, x, y, NetUtil.isMainThread());

        float threshold = 1f;
        float fs = 10f;
        float dx = -((y < threshold && y > -threshold ? 0 : y) * fs);
        float dy = (x < threshold && x > -threshold ? 0 : x) * fs;
        msg = String.format(Locale.ENGLISH, "onAccelerateCallback 1: %4.1f %4.1f %4.1f", 50f, dx, dy);
        ctrlView.setTouchPosition(50f - dx, 50f - dy);
    }

    // Zoom changes from the panel go straight to the GL view and are redrawn at once.
    @Override
    public void onValueChanged(lxBasicView view, float value) {
        if (eglView == null) {
            return;
        }
        eglView.setScale(value);
        eglView.requestRender();
        new StringBuilder().append("lxCtrlViewSclChangeCbk: ").append(value);
    }

    // Zoom changed on the GL view, for example by a pinch, is reflected back into the panel's
    // progress so the two stay in step.
    @Override
    public void lxEglViewScaleChangeCbk(lxEglView view, int flag) {
        new StringBuilder().append("lxEglViewScaleChangeCbk: ").append(view.getScale());
        ctrlView.updateProgress(view.getScale(), flag);
    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView eglView, int clickType) {
    }

    @Override
    public void onValueChanged(lx2bSlider slider) {
        new StringBuilder().append("onlx2bSliderValueChange: ").append(slider.value);
    }

    // Finishes directly rather than calling super.
    @Override
    public void onBackPressed() {
        finish();
    }

    // Clearing loopRunning ends the background thread at its next tick, about 1 ms later, so no
    // control frames follow the activity's destruction.
    @Override
    public void onDestroy() {
        ctrlView.resetState();
        orientationListener.disable();
        loopRunning = false;
        super.onDestroy();
    }

    // The first granted entry sets the flag for its request code (1 for storage, 2 for location)
    // and ends the scan; denied entries change nothing.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 1://StorageP
                        storageGranted = true;
                        break;
                    case 2://LocationP
                        locationGranted = true;
                        break;
                }
                break;
            }
        }
    }

    // Detaches every listener attached in onResume so no callbacks reach the paused activity, then
    // releases recording and clears the SDK flag before the base pause.
    @Override
    public void onPause() {
        ctrlView.setOnoffBtnState(ctrlView.getOnoffBtnState());
        sdk.onPause();
        sdk.stateListener = null;
        sdk.frameListener = null;
        sdk.cfgListener = null;
        accelHelper.listener = null;
        sdk.dataListener = null;
        rectView.listener = null;
        eglView.mGestureCbk = null;
        ctrlView.setRecordBtnState(false);
        sdk.setFlag(false);
        sdk.getPlayState();

        super.onPause();
    }

    // Mirrors onPause by reattaching every listener. It re-selects the main camera when connected
    // and shows the start image when not. Location permission is only checked here, never
    // requested, because bRequest is false.
    @Override
    public void onResume() {
        super.onResume();
        sdk.onResume();
        sdk.stateListener = NewControlActivity.this;
        sdk.frameListener = NewControlActivity.this;
        sdk.cfgListener = this;
        sdk.dataListener = this;
        accelHelper.listener = this;
        rectView.listener = this;
        eglView.mGestureCbk = this;
        devBusyView.setVisibility(sdk.isCameraInfoReady() ? View.VISIBLE : View.GONE);
        if (sdk.isReady()) {
            sdk.selectMainCamera();
            ctrlView.setSwCamSel(false);
        }

        if (!sdk.isReady() && eglView != null) {
            eglView.set(startBitmap);
            frameSize.set(startBitmap.getWidth(), startBitmap.getHeight());
            eglView.setRotate(0);
            eglView.requestRender();
        }
        new StringBuilder().append("onResume: ").append(sdk.isReady()).append(" ").append(sdk.getDeviceInfo());
        locationGranted = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 2, false);
        setUavViewType(sdk.isUav() && sdk.isFlowDev());
        boolean bSelMirror = ctrlView.getMirrorBtnState();
        eglView.setMirror(bSelMirror, bSelMirror);
        new StringBuilder().append("initView: bmirror：").append(bSelMirror);
    }

    // Returns true only if the permission is already granted. When asked to request it, a
    // permission that was requested before and has no rationale to show gets a dialog pointing to
    // the app settings; otherwise the system prompt is shown and the first request is recorded.
    // The grant itself arrives later in onRequestPermissionsResult, so this call still returns
    // false.
    public boolean requestPermission(String permission, int code, boolean bRequest) {
        boolean ok = true;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ok = false;
            if (bRequest) {
                int applyCount = getPermRequestCount(this, permission);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && applyCount != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.tip_openPermission));
                    builder.setNegativeButton(getString(R.string.tip_YesBtn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetUtil.openAppSettings(NewControlActivity.this);
                        }
                    });
                    builder.setPositiveButton(getString(R.string.tip_NoBtn), null);
                    builder.create().show();
                } else {
                    new StringBuilder().append("RequestPower: 没有权限，向系统请求权限 rqCount:").append(applyCount);
                    //向系统申请某个权限
                    ActivityCompat.requestPermissions(this, new String[]{permission}, code);
                    if (applyCount == 0) {
                        putPermRequestCount(this, permission, 1);
                    }
                }
            }
        }
        return ok;
    }

    // The request count is stored in preferences under "XXH-" plus the permission name; 0 means it
    // has never been requested.
    public static int getPermRequestCount(Context mContext, String permission) {
        return (int) PrefsUtil.getPref(mContext, "XXH-" + permission, 0);
    }

    public static void putPermRequestCount(Context mContext, String permission, int rqCount) {
        PrefsUtil.putPref(mContext, "XXH-" + permission, rqCount);
    }

    private void animateView(float toX, float toY, long duration, View v) {
        ViewAnimator.translate(0.0f, toX, 0.0f, toY, duration, v, null, null);
    }

    public void logOrientation(boolean reverseLandscape) {
        LogUtil.log("NewControlActivity", "横屏[%d]", reverseLandscape ? 1 : 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutViews();
    }

    // Sizes everything from the long screen side as width and the short side as height, whatever
    // the current orientation, scaled against the design size. On a 1080 px short side, for
    // example, sHeight is 21 px and the fps text is 75.6 px tall.
    private void layoutViews() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        MyApplication.screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        MyApplication.screenHeight = Math.min(dm.widthPixels, dm.heightPixels);


        int sWidth = (int) (MyApplication.screenWidth * (240. / MyApplication.designWidth));
        int sHeight = (int) (MyApplication.screenHeight * 0.1 * 0.2f);
        float spzX = MyApplication.screenWidth * (448f / MyApplication.designWidth);
        double spzY = MyApplication.screenHeight * (94. / MyApplication.designHeight);
        float tbSize = MyApplication.screenWidth * (72f / MyApplication.designWidth);
        // ctrlView covers the screen, and mvView starts one full width to the right, off-screen,
        // until onMvClicked slides it in.
        NetUtil.layoutView(0, 0, MyApplication.screenWidth, MyApplication.screenHeight, ctrlView);
        NetUtil.layoutView(MyApplication.screenWidth, 0, MyApplication.screenWidth, MyApplication.screenHeight, mvView);
        LayoutHelper.setRect((MyApplication.screenWidth / 2 - sWidth) / 2, spzY, sWidth, (int) (MyApplication.screenHeight * 0.08), vlcSlider);
        LayoutHelper.setRect(0., MyApplication.screenHeight * 0.12f, MyApplication.screenWidth, MyApplication.screenHeight * 0.1, fpsText);

        fpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyApplication.screenHeight * 0.1f * 0.7f);
        fpsText.setPadding(0, 0, (int) (MyApplication.screenWidth * 0.11), 0);
        LayoutHelper.setRect(0., MyApplication.screenHeight * 0.45f, MyApplication.screenWidth, MyApplication.screenHeight * 0.3, debugLog);
        LayoutHelper.setRect(0., MyApplication.screenHeight * 0.75f, MyApplication.screenWidth, MyApplication.screenHeight * 0.1, debugText);
        LayoutHelper.setRect(spzX - tbSize / 2f - 5, (spzY + tbSize + 10), tbSize, tbSize, testButton);
        LayoutHelper.setRect(spzX + tbSize / 2f + 5, (spzY + tbSize + 10), tbSize, tbSize, timeButton);

        // 其他控件也进行适当调整
        debugLog.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.03));
        debugText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.03));
        testButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.05));
        timeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.035));
        devBusyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (MyApplication.screenHeight * 0.035));
        devBusyView.setPadding(sHeight * 2, sHeight, sHeight * 2, sHeight);
        NetUtil.setRoundBackground(Integer.MIN_VALUE, 0, 0, MyApplication.screenHeight * 0.1f / 2, devBusyView);
        // The QR panel uses fixed pixel sizes: five 70 px rows stacked at 0, 70, 140, 210 and 280
        // fill its 350 px height, and it is centred vertically.
        int rowY, labelWidth = 100, buttonHeight = 70;
        LayoutHelper.setRect(MyApplication.screenWidth * 0.2f, (MyApplication.screenHeight - 350f) / 2f, labelWidth, 350, qrTestView);
        rowY = 0;
        LayoutHelper.setRect(0, rowY, labelWidth, buttonHeight, qrQ1Edit);
        qrQ1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.35 * buttonHeight));
        LayoutHelper.setRect(0, rowY += buttonHeight, labelWidth, buttonHeight, qrQ2Edit);
        qrQ2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.35 * buttonHeight));
        LayoutHelper.setRect(0, rowY += buttonHeight, labelWidth, buttonHeight, qrTh1Edit);
        qrTh1Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.35 * buttonHeight));
        LayoutHelper.setRect(0, rowY += buttonHeight, labelWidth, buttonHeight, qrTh2Edit);
        qrTh2Edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.35 * buttonHeight));
        LayoutHelper.setRect(0, rowY += buttonHeight, labelWidth, buttonHeight, qrOkButton);
        qrOkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (0.35 * buttonHeight));
    }

    // Acts only on gesture snapshots, which have a null path, while the gesture button is on. A
    // successful capture is handed to detection as pixel data of kind 1, tagged with the running
    // snapshot count.
    @Override
    public void onSnapshotCbk(int state, int w, int h, int stride, int srcW, int srcH, int[] pixels, String path) {
        if (ctrlView != null && ctrlView.getGestureBtnState() && path == null) {
            snapshotCount++;
            if (state != 0) {
                // A failed snapshot re-arms detection as a pass without a result does.
                uiHandler.sendEmptyMessageDelayed(detectReadyCode, 300);
                return;
            }
            startGestureDetect(new SnapshotFrame(pixels, 1), w, h, snapshotCount);
        }
    }

    // Checks storage permission the same way startRecording does. When connected, it writes a
    // timestamp-named .jpg into the "WiFi UAV PIC" folder at the SDK-computed size, sends
    // sdk.setParam(1) and shows a toast; otherwise it asks the user to connect.
    private void takeSnapshot() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            storageGranted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, true);
            if (!storageGranted) {
                return;
            }
        }
        if (sdk.isReady()) {//pic
            String photoFolder = FileUtils.getMediaDir(this, "WiFi UAV PIC");
            FileUtils.makeDirs(photoFolder);
            Date now = new Date();
            String timeTag = DateFormats.FILE_TIME_FORMAT.format(now);
            String fullPath = new File(photoFolder, timeTag + ".jpg").getAbsolutePath();
            Point picSize = sdk.computePreviewSize((int) frameSize.x, (int) frameSize.y, true, true);
            eglView.snapshot(picSize.x, picSize.y, 1, fullPath);
            sdk.setParam(1);
            MyApplication.logEvent(1, 0);
            Toast.makeText(NewControlActivity.this, getString(R.string.snapshot), Toast.LENGTH_SHORT).show();
        } else {
            NetUtil.showToast(NewControlActivity.this, getString(R.string.plsConnect));
        }
    }

    @Override
    public void onTrack(int flag, UavController.TrackData result) {
        // Flags 200 and 301 carry a box. The ring index is advanced first and the newest offset
        // stored there, with y inverted so up is positive. For example, x 0.6..0.8 and y 0.2..0.4
        // give (0.2, 0.2). The drawn rectangle uses the raw box, while the selection rectangle is
        // centred on the smoothed offset.
        if (flag == 200) {
            lastPalmTime = System.currentTimeMillis();//手掌
            palmIndex = (palmIndex + 1) % palmHistory.length;
            PointF cur = palmHistory[palmIndex];
            cur.set((result.x1 + result.x2) / 2 - 0.5f, 0.5f - (result.y1 + result.y2) / 2);
            cur = getAveragePalmPoint();
            rectView.setDrawRect(result.x1, result.y1, result.x2, result.y2);
            float w2 = Math.abs(result.x1 - result.x2) / 2;
            float h2 = Math.abs(result.y1 - result.y2) / 2;
            rectView.setSelectRect(0.5f + cur.x - w2, 0.5f - cur.y - h2, 0.5f + cur.x + w2, 0.5f - cur.y + h2);
            palmOffset.set(cur);
            palmValid = true;
        } else if (flag == 201) {
            clearPalmHistory();
            palmOffset.set(0f, 0f);
            palmValid = false;
            rectView.setDrawRect(0f, 0f, 0f, 0f);
            rectView.setSelectRect(0f, 0f, 0f, 0f);
            new StringBuilder().append("onTrakePalmCbk: ").append(flag).append("  手掌目标丢失");
        } else if (flag == 300) {
            trackState = 2;//手掌识别定点--跟随中
            clearPalmHistory();
            palmOffset.set(0f, 0f);
            rectView.resetPath();
        } else if (flag == 301) {//行人跟踪对准跟随
            lastFollowTime = System.currentTimeMillis();
            palmIndex = (palmIndex + 1) % palmHistory.length;
            PointF cur = palmHistory[palmIndex];
            cur.set((result.x1 + result.x2) / 2 - 0.5f, 0.5f - (result.y1 + result.y2) / 2);
            cur = getAveragePalmPoint();
            rectView.setDrawRect(result.x1, result.y1, result.x2, result.y2);
            float w2 = Math.abs(result.x1 - result.x2) / 2;
            float h2 = Math.abs(result.y1 - result.y2) / 2;
            rectView.setSelectRect(0.5f + cur.x - w2, 0.5f - cur.y - h2, 0.5f + cur.x + w2, 0.5f - cur.y + h2);
            palmOffset.set(cur);
            followingActive = true;
            trackState = 2;
            String fmt = String.format(Locale.ENGLISH, "行人跟随中 [%5.2f %5.2f]", palmOffset.x, palmOffset.y);
        } else if (flag == 302) {
            followingActive = false;
            trackState = 0;
            clearPalmHistory();
            palmOffset.set(0f, 0f);
            rectView.resetPath();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowing));
                }
            });
        } else if (flag == 303) {
            followingActive = false;
            trackState = 0;
            clearPalmHistory();
            sdk.stopPersonTrack();
            palmOffset.set(0f, 0f);
            rectView.resetPath();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetUtil.showToast(NewControlActivity.this, getString(R.string.lossFollowfailed));
                }
            });
        }
    }

    // Averages the ring while skipping entries with both coordinates within 0.01 of zero, so
    // cleared slots do not pull the result to the centre. For example,
    // [(0,0),(0.2,0.1),(0.1,0.1),(0,0)] gives (0.15, 0.1). With no usable entry it returns (0,0).
    private PointF getAveragePalmPoint() {
        PointF avg = new PointF();
        int count = 0;
        synchronized (palmHistory) {
            for (PointF p : palmHistory) {
                if (Math.abs(p.x) < 0.01 && Math.abs(p.y) < 0.01) {
                    continue;
                }
                avg.x += p.x;
                avg.y += p.y;
                count++;
            }
        }
        if (count > 0) {
            avg.x /= count;
            avg.y /= count;
        }
        return avg;
    }

    // Detection runs on its own thread. Only one runs at a time, because detectPending is set
    // again only by the detectReadyCode message this thread posts at its end.
    private void startGestureDetect(final FrameData gestureFrame, final int w, final int h, final int seq) {
        if (gestureFrame == null || w <= 0 || h <= 0 || gestureDetector == null) {
            return;
        }
        gestureSeq = seq;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<lxGesture.lxBox> result = null;
                if (gestureFrame instanceof SnapshotFrame) {
                    // Only SnapshotFrame input is detected; any other FrameData subtype is
                    // recorded as class 0.
                    result = gestureDetector.Detect(gestureFrame.getData(), w, h, gestureFrame.getKind() == 1);
                }
                // Advances the index, then stores the top box's class or 0 when nothing is found.
                gestureIndex = (gestureIndex + 1) % Math.min(gestureWindow, gestureClasses.length);//滑动数组
                if (result != null && result.size() > 0) {
                    gestureClasses[gestureIndex] = result.get(0).classname;
                } else {
                    gestureClasses[gestureIndex] = 0;
                }
                // Snapshots from onFrame have a 480 px shorter side, so in practice both
                // thresholds become 1.
                boolean lowShot = Math.min(w, h) < 720;
                handThresholdHigh = lowShot ? 1 : 2;
                handThresholdLow = lowShot ? 1 : 2;
                long delayMs = 0;
                // The window is judged when the index reaches 3 and is then cleared. Since writes
                // after a clear go to slots 1 to 3, each verdict covers three detections.
                if (gestureIndex >= Math.min(gestureWindow, gestureClasses.length) - 1) {
                    // Class 2 is checked before class 3. Class 2 sets the record button on when
                    // idle and off when recording, then pauses detection for 2 s; class 3 takes a
                    // photo and pauses for 1 s.
                    if (isGestureConfirmed(2)) {
                        String tip = String.format(Locale.ENGLISH, "执行手势[%d]: 手掌", gestureWindow);
                        NewControlActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ctrlView.setRecordBtnState((eglView.getRecState() == 0));
                            }
                        });
                        delayMs = 2000L;//执行手势，过2s延时
                    } else if (isGestureConfirmed(3)) {
                        String tip = String.format(Locale.ENGLISH, "执行手势[%d]: YES", gestureWindow);
                        NewControlActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                takeSnapshot();
                            }
                        });
                        delayMs = 1000L;//执行手势，过1s延时
                    }
                    clearGestureClasses();
                }
                // Without a confirmed gesture, the next snapshot is allowed after 300 ms.
                if (delayMs > 0) {
                    uiHandler.sendEmptyMessageDelayed(detectReadyCode, delayMs);
                } else {
                    uiHandler.sendEmptyMessageDelayed(detectReadyCode, 300);
                }
            }
        }).start();
    }

    // Carries snapshot pixels as ints and a kind value; the detection thread passes kind 1 as a
    // flag to the detector.
    public abstract static class FrameData {
        public byte[] payload = null;
        public int[] data;
        public int kind;

        public FrameData(int[] data, int kind) {
            this.data = data;
            this.kind = kind;
        }

        public int[] getData() {
            return data;
        }

        public int getKind() {
            return kind;
        }
    }

    // The only frame subtype the detection thread passes to the detector.
    public static class SnapshotFrame extends FrameData {
        public SnapshotFrame(int[] data, int kind) {
            super(data, kind);
        }
    }

    // Returns 0 for a null field, empty text or text that is not a whole number. For example,
    // "12a" gives 0 and "-5" gives -5.
    private int parseEditInt(EditText editText) {
        if (editText == null) {
            return 0;
        }
        String sValue = editText.getText().toString();
        if (TextUtils.isEmpty(sValue)) {
            return 0;
        }
        try {
            return Integer.parseInt(sValue);
        } catch (Exception e) {
            return 0;
        }
    }
}
