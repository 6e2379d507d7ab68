/*
 * Drives the control screen under Robolectric in an 800x480 landscape configuration and checks
 * what the UAVSDK singleton records as sent. The screen is reached the way a user reaches it, from
 * the home screen. openConnected answers the version request and feeds a generated JPEG. sentUntil
 * polls the recorded messages while keeping frames flowing and the main looper idle, and
 * frameWhere checks each 20-byte control frame's header, length, checksum and trailer. The tests
 * cover how sticks and buttons map to frame bytes, the roll patch and the power-off sequence,
 * accelerometer steering, and the zoom, VR, folder and exit buttons.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.sdk.UAVSDK;
import com.lcfld.vision410w.R;
import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxUavCtrlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import unnamed.FrameBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ControlScreenTest {
    /**
     * The SDK object is a process-wide singleton, so messages from earlier tests stay in ctlMsgs.
     * The helpers read only what was appended after a start index.
     */
    private final UAVSDK dev = UAVSDK.getInstance();
    private ActivityController<MainActivity> homeCtl;
    private ActivityController<NewControlActivity> ctl;
    private NewControlActivity act;
    private lxUavCtrlView uav;
    private byte[] jpeg;

    @After
    public void close() {
        // Ends the activities' worker loops so they stop sending into the next test.
        if (ctl != null) ctl.pause().stop().destroy();
        if (homeCtl != null) homeCtl.pause().stop().destroy();
    }

    /** Home screen -> start button -> control screen; the UAV answers the version request and sends a frame. */
    private void openConnected() throws Exception {
        homeCtl = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records the Intent from the start button instead of launching anything, so
        // the control screen is built from that Intent by hand.
        homeCtl.get().findViewById(R.id.mainStart).performClick();
        Intent intent = shadowOf(homeCtl.get()).getNextStartedActivity();
        ctl = Robolectric.buildActivity(NewControlActivity.class, intent).setup();
        act = ctl.get();
        uav = (lxUavCtrlView) act.ctrlView.views.get(lxCtrlView.ViewType.elxCtrlViewTypeUav);
        // These bytes are passed in as the reply to the version request, and idle then runs
        // whatever the handler posted to the main looper.
        dev.listener.handleCtlMsg(new byte[]{0x01, 0x65, 'V', '1'}, 0);
        idle();
        // A flat colour of known RGB lets the screenshot check find the video by its pixel value,
        // and quality 90 keeps the colour within a few levels.
        Bitmap pic = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.rgb(40, 160, 60));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        dev.listener.handleJpeg(jpeg, 0, (byte) 0, 0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages the stand-in records from now until done holds (at most 3 s); the camera keeps streaming. */
    private List<byte[]> sentUntil(Predicate<List<byte[]>> done) throws InterruptedException {
        // Only messages appended after this index count, so traffic from earlier in the test or
        // from other screens is skipped.
        int from = dev.ctlMsgs.size();
        List<byte[]> sent = new ArrayList<>();
        // The loop runs at most 300 rounds of 10 ms, about 3 s. A JPEG is fed every tenth round,
        // roughly every 100 ms, so the camera appears to keep streaming.
        for (int i = 0; i < 300 && !done.test(sent); i++) {
            Thread.sleep(10);
            if (i % 10 == 0) dev.listener.handleJpeg(jpeg, 0, (byte) 0, 0);
            idle();
            // ctlMsgs is appended from other threads, so the snapshot is copied under its lock.
            synchronized (dev.ctlMsgs) {
                sent = new ArrayList<>(dev.ctlMsgs.subList(from, dev.ctlMsgs.size()));
            }
        }
        return sent;
    }

    /**
     * The first 20-byte control frame sent from now that matches (screens other tests left open may
     * send too); every frame must keep FrameBuilder's rules.
     */
    private byte[] frameWhere(Predicate<byte[]> match) throws InterruptedException {
        // Waits until a matching 20-byte frame appears. Messages of other lengths are other
        // traffic and are neither matched nor checked.
        List<byte[]> sent = sentUntil(s -> s.stream().anyMatch(m -> m.length == 20 && match.test(m)));
        byte[] found = null;
        for (byte[] f : sent) {
            if (f.length != 20) continue;
            assertEquals((byte) 0x66, f[0]);
            assertEquals(20, f[1]);
            assertEquals((byte) 0x99, f[19]);
            byte xor = 0;
            // The checksum in byte 18 is the XOR of the 16 payload bytes, 2 through 17.
            for (int i = 2; i <= 17; i++) xor ^= f[i];
            assertEquals("XOR of bytes 2..17", xor, f[18]);
            if (found == null && match.test(f)) found = f;
        }
        assertTrue("no matching frame", found != null);
        return found;
    }

    /**
     * Locks on the list that is passed in, which matters when that list is the shared dev.ctlMsgs.
     */
    private static List<byte[]> ofLength(List<byte[]> sent, int n) {
        List<byte[]> out = new ArrayList<>();
        synchronized (sent) {
            for (byte[] m : sent) if (m.length == n) out.add(m);
        }
        return out;
    }

    /** Holds a finger on the stick at (fx, fy) of the view's size. */
    private static void touch(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no UP follows, so the stick stays held for the rest of the
        // test. For example, fx 1 with fy 0.5 presses the middle of the right edge.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
    }

    /**
     * Reads a byte as 0..255, so (byte) 0xFF compares as 255 and not as -1.
     */
    private static int u(byte b) {
        return b & 0xff;
    }

    @Test
    public void flyFromTheStickAndButtons() throws Exception {
        openConnected();
        StartApp.save(act, "control");
        // The JPEG is on screen (between the sticks, above the buttons).
        View root = act.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The pixel is sampled at half the width and 30 % of the height. Red and green must each
        // be within 12 levels of the 40 and 160 the JPEG was filled with.
        int px = shot.getPixel(root.getWidth() / 2, root.getHeight() * 3 / 10);
        assertTrue(Integer.toHexString(px), Math.abs(Color.green(px) - 160) < 12 && Math.abs(Color.red(px) - 40) < 12);

        // Centred sticks and trims: 127.5 -> 128; altitude hold (always on here) sets byte 7 bit 1.
        byte[] f = frameWhere(m -> true);
        assertArrayEquals(new byte[]{(byte) 128, (byte) 128, (byte) 128, (byte) 128, 0, 2}, Arrays.copyOfRange(f, 2, 8));

        // Right stick (aileron/elevator, on the right by default) pushed full right at speed 30 %.
        touch(uav.eaSlider, 1f, 0.5f);
        f = frameWhere(m -> u(m[2]) != 128);
        // The expectation is centre plus half the range times the speed weight: with a 0.3 weight,
        // 127.5 + 0.5 * 255 * 0.3 = 165.75, which rounds to 166.
        assertEquals(Math.round(127.5 + 0.5 * 255 * FrameBuilder.WEIGHTS[0]), u(f[2]));
        assertEquals(128, u(f[5]));
        // Left stick full up: throttle is never weighted by speed.
        touch(uav.trSlider, 0.5f, 0f);
        // Touching the top edge (fy 0) must give the full 255 in byte 4, with no weight applied.
        assertEquals(255, u(frameWhere(m -> u(m[4]) != 128)[4]));

        // Speed button twice: 100 %.
        uav.speedBtn.performClick();
        uav.speedBtn.performClick();
        // Two clicks from the starting state reach state 2. From then on, the right stick still
        // held at the right edge must drive byte 2 to 255.
        assertEquals(2, act.ctrlView.getSpeedBtnState());
        frameWhere(m -> u(m[2]) == 255);

        // Take-off: byte 6 bit 0 for a moment.
        uav.upDownBtn.performClick();
        frameWhere(m -> m[6] == 1);
    }

    @Test
    public void rollPatchesTheFrameAndPowerOffSendsOffFrames() throws Exception {
        openConnected();
        // 360-roll armed, then the right stick pushed up picks the Y roll: byte 3 becomes 0xFF.
        uav.rollBtn.performClick();
        touch(uav.eaSlider, 0.5f, 0f);
        // getXyRollFlag reports 2 once the upward push has chosen the roll direction.
        assertEquals(2, uav.getXyRollFlag());
        frameWhere(m -> u(m[3]) == 0xFF); // unpatched it would be 166 at speed 30 %

        // Power off: 10 power-off frames, then one empty frame, then nothing.
        uav.onoffBtn.performClick();
        // Waits for at least 11 eight-byte messages after the click, then keeps only the
        // eight-byte ones.
        List<byte[]> sent = ofLength(sentUntil(s -> ofLength(s, 8).size() >= 11), 8);
        // The total is taken, then 200 ms more must add no eight-byte message, which shows that
        // sending has stopped.
        int count = ofLength(dev.ctlMsgs, 8).size();
        Thread.sleep(200);
        assertEquals(count, ofLength(dev.ctlMsgs, 8).size());
        assertEquals(11, sent.size());
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(new byte[]{102, -128, -128, -128, -128, 64, 64, -103}, sent.get(i));
        }
        // The eleventh message must be eight zero bytes.
        assertArrayEquals(new byte[8], sent.get(10));
    }

    @Test
    public void gyroButtonLetsTheAccelerometerMoveTheRightStick() throws Exception {
        // The accelerometer is registered before openConnected, so it already exists when the
        // control screen starts.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        openConnected();
        uav.moreBtn.performClick();
        uav.gyoBtn.performClick();
        idle();
        StartApp.save(act, "control_more");
        // Tilt: x -3 and y 4 m/s² -> stick at 50 + 40 right and 50 + 30 up (of 0..100).
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[]{-3f, 4f, 8f}).setTimestamp(1).build());
        // The 0..100 stick positions are read back as fractions, 90 as 0.9 and 80 as 0.8, within
        // 1e-4.
        assertEquals(0.9f, uav.eaSlider.getXPercent(), 1e-4);
        assertEquals(0.8f, uav.eaSlider.getYPercent(), 1e-4);
        // Gyro off: the stick returns to the centre.
        uav.gyoBtn.performClick();
        // Only the x fraction is checked for the return to 0.5.
        assertEquals(0.5f, uav.eaSlider.getXPercent(), 1e-4);
    }

    @Test
    public void zoomVrFolderAndExit() throws Exception {
        openConnected();
        // Zoom slider: drag to the middle of its track -> scale 1 + 0.5 * 4.9.
        uav.moreBtn.performClick();
        uav.sclBtn.performClick();
        long t = SystemClock.uptimeMillis();
        // The touch lands at half the track plus half the thumb width, putting the thumb's centre
        // at 50 % of the track. That gives 1 + 0.5 * 4.9 = 3.45.
        float x = uav.sclSlider.trackLength / 2 + uav.sclSlider.thumbWidth / 2;
        uav.sclSlider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        uav.sclSlider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 5, 0));
        assertEquals(3.45f, act.eglView.scale, 1e-3);
        // A pinch on the video moves the zoom slider back.
        act.eglView.setScale(2f);
        // The scale-change callback is called directly, as the video view would call it, so the
        // slider has to follow the new scale of 2.
        act.lxEglViewScaleChangeCbk(act.eglView, 0);
        assertEquals(2f, uav.sclSlider.getValue(), 1e-3);

        uav.vr3DBtn.performClick();
        assertTrue(act.eglView.vr3d);
        uav.folderBtn.performClick();
        // The folder button's Intent is recorded by Robolectric, and its target must be
        // FilesActivity.
        assertEquals(FilesActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        uav.exitBtn.performClick();
        // isFinishing is true as soon as finish has been called, even though the activity has not
        // been destroyed yet.
        assertTrue(act.isFinishing());
    }
}
