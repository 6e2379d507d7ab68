/*
 * Plays a video from the URL passed in the intent extra, draws each decoded YUV frame into a
 * custom view, and shows top and bottom control bars that hide themselves about 4 seconds after
 * they appear. The player reports state changes and frames through callbacks. These post message
 * codes (101, 102) to a main-thread handler, which then updates the duration, the time text and
 * the seek bar. Touching the video toggles the bars with slide animations. Dragging the seek bar
 * holds the hide timer and seeks on release only if the position changed. onDestroy detaches the
 * callback interface, stops and releases the player, and empties the handler queue.
 */
package com.renberio.camtechfpv;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.ralvinex.lgXxhView;
import com.lxProLib.lgAVPlayer;

import unnamed.LayoutHelper;

/**
 * Registered with the player as its callback interface in onCreate, so the state and stream
 * callbacks below are driven by the player.
 */
public class ImagePagerVideo extends Activity implements View.OnClickListener, lgAVPlayer.AVPlayerInterface {
    private lgAVPlayer player = null;
    private lgAVPlayer.Ste playState;

    private TextView curTimeView, totalTimeView, nameView;
    private TextView loadingView;
    private ImageView playButton, backButton;
    private SeekBar seekBar;
    /**
     * Attached to the seek bar only when an URL was supplied, so without a URL dragging the bar
     * has no effect.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekListener();
    private View topLayout, bottomLayout;
    private lgXxhView videoView;
    private FrameLayout videoLayout;
    public static String EXTRA_VIDEO_URL = "VIDEO_URL";

    /**
     * Calls toggleControls rather than hiding directly. It therefore relies on being removed
     * whenever the bars are hidden, so that a pending run can only ever hide visible bars.
     */
    private Runnable hideRunnable = new Runnable() {
        public void run() {
            toggleControls();
        }
    };

    /**
     * Built with the no-argument constructor while the activity is being created, so it is bound
     * to the main thread's Looper. The player callbacks send message codes here so that views are
     * only touched on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                // stop playback and close the screen
                case 111: {
                    player.StopPlay();
                    finish();
                }
                break;
                // show or hide the controls
                case 2:
                    toggleControls();
                    break;
                // player opened: show the total duration
                case 101:
                    totalTimeView.setText(LayoutHelper.formatDuration(player.GetDurTimeMs()) + "");
                    break;
                // new frame: hide the loading text, update time text and seek bar (not while the
                // user drags it)
                case 102:
                    loadingView.setVisibility(View.GONE);
                    // Skipped while the thumb is held, so incoming frames do not pull the bar away
                    // from the user's finger.
                    if (player.PlayState() == lgAVPlayer.Ste.Start && !seekBar.isPressed()) {
                        setTimeText(player.GetCurTimeMs(), player.GetDurTimeMs());
                        // Uses the times cached by the stream callback. The int cast holds for
                        // durations up to about 24.8 days in milliseconds, and it makes seek bar
                        // units milliseconds.
                        seekBar.setMax((int) durTimeMs);
                        seekBar.setProgress((int) curTimeMs);
                        totalTimeView.setText(LayoutHelper.formatDuration(player.GetDurTimeMs()) + "");
                    }
                    break;
            }
        }
    };

    private void stopAndExit() {
        player.StopPlay();
        setPlaying(false);
        finish();
    }

    @Override
    public void lgAVPlayerSateCallback(lgAVPlayer player, lgAVPlayer.Ste state) {
        new StringBuilder().append("lgAVPlayerSateCallbac: ").append(state);
        this.playState = state;
        if (state == lgAVPlayer.Ste.Open) {
            handler.sendEmptyMessage(101);
        } else if (state == lgAVPlayer.Ste.Start) {
            setPlaying(true);
        } else if (state == lgAVPlayer.Ste.Pause) {
            setPlaying(false);
        } else if (state == lgAVPlayer.Ste.Stop) {
            runOnUiThread(new Runnable() {
                public void run() {
                    stopAndExit();
                    // Runs after stopAndExit, so it records the last position the stopped player
                    // reports in the time text.
                    setTimeText(player.GetCurTimeMs(), player.GetDurTimeMs());
                }
            });
        }
    }

    @Override
    public void lgAVPlayerTailDataCbk(lgAVPlayer player, byte[] data) {
    }


    /**
     * Mirrors the play icon state. It starts true because playback begins as soon as the URL is
     * opened.
     */
    private boolean playing = true;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for every event consumes the whole gesture, which is what lets
            // ACTION_UP arrive here. Returning false on ACTION_DOWN would stop later events.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleControls();
            }
            return true;
        }
    };

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_videoplayer);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int W = dm.widthPixels;
        float designH = MyApplication.designHeight;
        float H = dm.heightPixels;
        // Sizes are in design units and are scaled by H / designHeight. For example, with
        // designHeight 720 and a screen 1080 px tall, a minMargin of 60 becomes 90 px.
        float minMargin = 40;
        float topButtonWidth = 50;
        float titleTextSize = 30;
        player = new lgAVPlayer(this);
        player.Interface = this;
        curTimeView = (TextView) findViewById(R.id.reviewplay_time);
        totalTimeView = (TextView) findViewById(R.id.reviewtotal_time);
        playButton = (ImageView) findViewById(R.id.reviewplay_btn);
        seekBar = (SeekBar) findViewById(R.id.reviewseekbar);
        nameView = (TextView) findViewById(R.id.reviewvideonames);
        videoView = (lgXxhView) findViewById(R.id.reviewv1);
        topLayout = findViewById(R.id.reviewvideo_top_layout);
        bottomLayout = findViewById(R.id.reviewvideo_bottom_layout);
        videoLayout = (FrameLayout) findViewById(R.id.reviewvideolayout);
        loadingView = (TextView) findViewById(R.id.loading);
        backButton = (ImageView) findViewById(R.id.reviewvideoback_btn);
        // Tablets get a thinner top bar and smaller title than phones. For example, the margin is
        // 50 rather than 60.
        if (LayoutHelper.isTablet(this)) {
            minMargin = 50;
            topButtonWidth = 40;
            titleTextSize = 28;
        } else {
            titleTextSize = 30;
            topButtonWidth = 50;
            minMargin = 60;
        }

        // Changed in onCreate before the first layout pass, so the new sizes take effect without
        // an explicit requestLayout.
        topLayout.getLayoutParams().height = (int) (minMargin / designH * H);
        backButton.getLayoutParams().width = (int) (topButtonWidth / designH * H);
        backButton.getLayoutParams().height = (int) (topButtonWidth / designH * H);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (titleTextSize / MyApplication.designHeight) * H);
        nameView.setText("视频播放");

        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // With no URL nothing plays and the seek bar stays unwired, but the touch toggle below
        // still works.
        if (url != null) {
            playUrl(url);
            seekBar.setOnSeekBarChangeListener(seekListener);
        }

        videoView.setOnTouchListener(touchListener);
    }

    protected void onDestroy() {
        if (player != null) {
            // Cleared first so that no state or frame callback can reach this activity while the
            // player shuts down.
            player.Interface = null;
            player.StopPlay();
            player.lgAvRelease();
        }
        handler.removeMessages(0);
        // Drops every pending message and runnable, including hideRunnable, so nothing runs
        // against destroyed views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    private void playUrl(String url) {
        new StringBuilder().append("url = ").append(url);
        if (null == url)
            return;

        // Playback starts asynchronously; duration and frames arrive later through the callbacks.
        player.StartPlay(-1, url);
        videoView.requestFocus();

        // Removed before posting so that at most one hide is ever pending.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 4000L);

        videoLayout.setOnTouchListener(touchListener);
    }

    /**
     * Only re-arms while the bars are visible. When they are hidden no hide is pending, and
     * posting one would make them reappear.
     */
    private void resetHideTimer() {
        if (topLayout.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 4000L);
        }
    }

    // The player reports Start and Pause from its own thread, so the icon is set on the main thread.
    private void setPlaying(final boolean yes) {
        // The flag changes at once on the calling thread, while the icon change is queued to the
        // UI thread.
        playing = yes;
        runOnUiThread(new Runnable() {
            public void run() {
                playButton.setImageResource(yes ? R.drawable.video_btn_on : R.drawable.video_btn_down);
            }
        });
    }

    /**
     * Only finishes; the player is stopped in onDestroy.
     */
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.reviewplay_btn:
                // The flag is flipped first, and the new value decides whether to resume or pause.
                setPlaying(!playing);
                if (playing) {
                    player.ContinuePlay();
                } else {
                    player.PausePlay();
                }
                resetHideTimer();
                break;
            case R.id.reviewvideoback_btn:
                finish();
                break;
        }
    }

    /**
     * Written by the stream callback and read on the main thread when message 102 is handled and
     * while seeking.
     */
    private long curTimeMs = 0, durTimeMs = 0;


    /**
     * The parameters shadow the fields of the same name. Minutes are not wrapped into hours. For
     * example, 125500 ms of 3600000 ms gives 125 s → 02:05, and 3600 s → 60:00, so the text is
     * "02:05/60:00".
     */
    private void setTimeText(long curTimeMs, long durTimeMs) {
        long curTotalSec = curTimeMs / 1000;
        long curSec = curTotalSec % 60;
        long curMin = curTotalSec / 60;

        long durTotalSec = durTimeMs / 1000;
        long durSec = durTotalSec % 60;
        long durMin = durTotalSec / 60;

        new StringBuilder().append("SetTimeText: curTimeMs:").append(curTimeMs).append("  durTimeMs:").append(durTimeMs);

        String timeText = String.format(java.util.Locale.ENGLISH, "%02d:%02d/%02d:%02d", curMin, curSec, durMin, durSec);
        curTimeView.setText(timeText);
    }

    /**
     * Frames with a null buffer are skipped entirely. Otherwise each one is pushed to the view,
     * the times are cached, and a 102 message is posted for the UI update.
     */
    @Override
    public void lgAVPlayerStreamCallback(lgAVPlayer player,
                                         long pts, byte[] realbuffer, int realsize, int nWidth, int nHeight) {
        if (realbuffer != null) {
            if (videoView != null)
                videoView.updateYuvFrame(realbuffer, nWidth, nHeight);
            curTimeMs = player.GetCurTimeMs();
            durTimeMs = player.GetDurTimeMs();
            handler.sendEmptyMessage(102);
        }
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * progress holds the latest bar value in milliseconds; start holds the value when a drag
         * began.
         */
        int progress, start;

        @Override
        public void onProgressChanged(SeekBar sb, int prg, boolean fromUser) {
            // Frames move the bar too; only a user's change outside a drag re-arms the hide timer.
            if (fromUser && !sb.isPressed()) resetHideTimer();
            progress = prg;

            // Progress is already in milliseconds because the bar's max is set to the duration, so
            // the time text follows the thumb while it is dragged.
            setTimeText(progress, durTimeMs);
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {
            start = sb.getProgress();
            // The hide timer is cancelled so the bars stay up for the whole drag.
            handler.removeCallbacks(hideRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            setTimeText(progress, durTimeMs);
            resetHideTimer();
            // A tap that leaves the thumb where it started causes no seek.
            if (sb.getProgress() != start) {
                player.SeekTar(progress);
            }
        }
    }

    /**
     * Hiding plays the leave animations, and the listeners set GONE only when each one ends.
     * Showing sets VISIBLE before animating so the entry animation is visible, then re-arms the 4
     * s hide.
     */
    private void toggleControls() {
        if (topLayout.getVisibility() == View.VISIBLE) {
            topLayout.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.option_leave_from_top);
            anim.setAnimationListener(new TopAnimationListener());
            topLayout.startAnimation(anim);
            bottomLayout.clearAnimation();
            anim = AnimationUtils.loadAnimation(this, R.anim.option_leave_from_bottom);
            anim.setAnimationListener(new BottomAnimationListener());
            bottomLayout.startAnimation(anim);
            handler.removeCallbacks(hideRunnable);
        } else {
            topLayout.setVisibility(View.VISIBLE);
            topLayout.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.option_entry_from_top);
            topLayout.startAnimation(anim);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.clearAnimation();
            anim = AnimationUtils.loadAnimation(this, R.anim.option_entry_from_bottom);
            bottomLayout.startAnimation(anim);
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 4000L);
        }
    }

    /**
     * Gives empty defaults so the two subclasses only override onAnimationEnd.
     */
    private abstract class BaseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

    }

    // Hides the top bar once its leave animation has finished.
    private class TopAnimationListener extends BaseAnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            topLayout.setVisibility(View.GONE);
        }
    }

    // Hides the bottom bar once its leave animation has finished.
    private class BottomAnimationListener extends BaseAnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            bottomLayout.setVisibility(View.GONE);
        }
    }
}
