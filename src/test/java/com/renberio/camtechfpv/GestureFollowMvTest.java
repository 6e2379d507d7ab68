package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.sdk.UAVSDK;
import com.lcfld.vision410w.R;
import com.lgProLib.lxGesture;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxMvView;
import com.renberio.camtechfpv.lxCtrlView.lxUavCtrlView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

// Gestures, palm and person follow, and the MV panel on the control screen, started from
// the home screen's start button with the UAV stand-in connected and sending JPEG frames.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GestureFollowMvTest {

    private ActivityController<NewControlActivity> screen;
    private NewControlActivity act;
    private lxUavCtrlView uav;
    private UAVSDK.DataListener device;
    private byte[] jpeg;

    @Before
    public void startConnected() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainStart).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(NewControlActivity.class, intent).setup();
        act = screen.get();
        device = UAVSDK.getInstance().listener;
        device.handleCtlMsg("\u0001\u0065SS60X_V1.0.0".getBytes("ISO-8859-1"), 0);
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        jpeg = out.toByteArray();
        sendFrame();
        uav = (lxUavCtrlView) act.ctrlView.views.get(lxCtrlView.ViewType.elxCtrlViewTypeUav);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();   // ends its control loop
    }

    private void sendFrame() {
        device.handleJpeg(jpeg, 0, (byte) 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // The first 20-byte steering frame the control loop sends from now on that matches.
    private byte[] nextControlFrame(Predicate<byte[]> match) throws InterruptedException {
        List<byte[]> sent = UAVSDK.getInstance().ctlMsgs;
        int from = sent.size();
        for (int i = 0; i < 100; i++) {
            idleFor(30);
            Thread.sleep(20);
            synchronized (sent) {
                for (int k = from; k < sent.size(); k++) {
                    byte[] f = sent.get(k);
                    if (f.length == 20 && f[0] == 0x66 && match.test(f)) return f;
                }
            }
        }
        throw new AssertionError("no matching control frame");
    }

    private void tap(View v, float fx, float fy) {
        tapAt(v, v.getWidth() * fx, v.getHeight() * fy);
    }

    private void tapAt(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void track(int flag, float... box) {
        device.handleTrack(flag, box);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    @Test
    public void palmTrackDrawsBoxAndSteersThrottleAndRudder() throws Exception {
        uav.handFlowBtn.performClick();
        assertTrue(uav.handFlowBtn.getSel());
        assertTrue(UAVSDK.getInstance().palmTracking);
        idleFor(50);
        assertEquals(View.VISIBLE, act.rectView.getVisibility());
        byte[] still = nextControlFrame(f -> (f[7] & 4) != 0);   // hand-flow flag, no palm yet

        sendFrame();
        track(200, 0.6f, 0.2f, 0.8f, 0.4f);   // palm up and to the right of centre
        float w = act.rectView.getWidth(), h = act.rectView.getHeight();
        assertEquals(0.6f * w, act.rectView.drawLeft, 1);
        assertEquals(0.4f * h, act.rectView.drawBottom, 1);
        // Throttle up, rudder right.
        nextControlFrame(f -> u(f[4]) > u(still[4]) + 20 && u(f[5]) > u(still[5]) + 5);

        track(201);
        assertEquals(0f, act.rectView.drawRight, 0);
        track(303);
        assertEquals(act.getString(R.string.lossFollowfailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personFollowTapsTargetTimesOutAndSteers() throws Exception {
        uav.personFlowBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.lossFollowSelectTheTarget), ShadowToast.getTextOfLatestToast());
        idleFor(50);

        sendFrame();
        tap(act.rectView, 0.25f, 0.5f);
        assertTrue(UAVSDK.getInstance().personTracking);
        assertEquals(0.25f, UAVSDK.getInstance().personX, 0.01f);
        // No answer from the device within 1500 ms.
        for (int i = 0; i < 100 && !act.getString(R.string.lossFollowTimeOut).equals(ShadowToast.getTextOfLatestToast()); i++) {
            idleFor(100);
            Thread.sleep(20);
        }
        assertEquals(act.getString(R.string.lossFollowTimeOut), ShadowToast.getTextOfLatestToast());

        // Second tap; the device locks on and reports the target left of and above centre.
        sendFrame();
        tap(act.rectView, 0.3f, 0.3f);
        byte[] still = nextControlFrame(f -> true);
        track(301, 0.1f, 0.1f, 0.3f, 0.3f);
        // Rudder left, elevator forward.
        nextControlFrame(f -> u(f[5]) < u(still[5]) - 5 && u(f[3]) > u(still[3]) + 5);
    }

    @Test
    public void palmGestureStartsRecordingAndYesTakesPhoto() throws Exception {
        uav.moreBtn.performClick();
        uav.gestureBtn.performClick();
        lxGesture detector = act.gestureDetector;
        detector.results.add(Collections.singletonList(new lxGesture.lxBox(2)));
        detector.results.add(Collections.singletonList(new lxGesture.lxBox(2)));
        detectUntil(detector, 3);
        assertEquals(480, detector.lastHeight);
        assertEquals(2, act.eglView.getRecState());
        assertTrue(uav.recordBtn.getSel());

        detector.results.add(Collections.<lxGesture.lxBox>emptyList());
        detector.results.add(Collections.singletonList(new lxGesture.lxBox(3)));
        detectUntil(detector, 6);
        assertEquals(act.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
    }

    // Hands in frames until the detector has run `count` times; each detection re-arms itself
    // after its delay on the main looper.
    private void detectUntil(lxGesture detector, int count) throws InterruptedException {
        for (int i = 0; i < 60 && detector.detectCount < count; i++) {
            sendFrame();
            Thread.sleep(30);
            idleFor(350);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, detector.detectCount);
    }

    @Test
    public void mvPanelSetsFilterAndMusic() throws Exception {
        uav.mvBtn.performClick();
        idleFor(500);
        lxMvView mv = act.mvView;
        assertEquals(0, mv.getLeft());   // slid in over the screen
        assertTrue(act.eglView.filters.contains(mv.lookupFilter));
        assertTrue(act.eglView.filters.contains(mv.waterRippleFilter));

        mv.filterButton.performClick();
        idleFor(50);
        assertEquals(View.VISIBLE, mv.effectListView.getVisibility());
        View third = mv.effectListView.getChildAt(2);
        tapAt(mv.effectListView, (third.getLeft() + third.getRight()) / 2f, third.getHeight() / 2f);
        assertTrue(((lxMvView.Option) mv.filters.get(2)).selected);
        assertTrue(mv.lookupFilter.isUse);
        assertNotNull(mv.lookupFilter.bitmap);
        assertEquals(View.VISIBLE, mv.intensitySeekBar.getVisibility());
        StartApp.save(act, "mv");

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        mv.musicButton.performClick();
        ViewGroup content = (ViewGroup) mv.popupWindow.getContentView();
        ListView list = (ListView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        list.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mv.musicPath.endsWith("/music/Counting Sheep.m4v"));
        assertTrue(mv.musicButton.getSel());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mv.musicPlayer.player).getState());

        mv.musicButton.performClick();
        list = (ListView) ((ViewGroup) ((ViewGroup) mv.popupWindow.getContentView()).getChildAt(1)).getChildAt(0);
        list.performItemClick(null, 0, 0);   // "Null"
        assertNull(mv.musicPath);
        assertNull(mv.musicPlayer.player);

        mv.exitButton.performClick();   // the panel slides back out to the right
        idleFor(500);
        assertEquals(View.GONE, mv.effectListView.getVisibility());
        assertEquals(act.ctrlView.getWidth(), mv.getLeft());
    }
}
