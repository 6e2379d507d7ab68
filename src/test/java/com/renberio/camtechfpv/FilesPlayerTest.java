/*
 * Before each test, writes a real JPEG and a 4 s mp4 into the app's picture and record folders.
 * The tests then walk the files screen, the photo and video lists and the video player under
 * Robolectric. The player's private video view is replaced by reflection with FrameLog, which
 * records every YUV frame handed to it. Decoding runs on the player's own threads, so the helpers
 * pair real sleeps with main-looper idling until enough frames have arrived. Frame content is
 * compared with jcodec's own decode at the same time, and view animations are advanced by drawing
 * the window.
 */
package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lcfld.vision410w.R;
import com.lxProLib.lgAVPlayer;
import com.ralvinex.lgXxhView;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FileUtils;

/** The files screen, the media lists and the video player, on a real 4 s mp4 and a real JPEG. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FilesPlayerTest {
    private File photo, video;

    /** Records the frames the player screen hands to its video view (there is no GL here). */
    static class FrameLog extends lgXxhView {
        /**
         * updateYuvFrame is synchronized, so frames delivered from the player's thread are
         * appended one at a time, and frames and sizes stay index-aligned.
         */
        final List<byte[]> frames = new ArrayList<>();
        final List<int[]> sizes = new ArrayList<>();

        FrameLog(Context c) {
            super(c);
        }

        @Override
        public synchronized int updateYuvFrame(byte[] data, int width, int height) {
            frames.add(data);
            sizes.add(new int[]{width, height});
            // The super call keeps the view's usual frame handling, so the screen behaves as it
            // would with its own view.
            return super.updateYuvFrame(data, width, height);
        }
    }

    @Before
    public void makeMedia() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both folders are created first so the files can be written straight into them.
        File pics = new File(FileUtils.getAppDir(app, "WiFi UAV PIC"));
        File recs = new File(FileUtils.getAppDir(app, "WiFi UAV REC"));
        pics.mkdirs();
        recs.mkdirs();
        photo = new File(pics, "20260101_120000.jpg");
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff2080c0);
        FileOutputStream out = new FileOutputStream(photo);
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // 100 grey frames at 25 fps (4 s); frame i has grey level 30 + 2 i, so luma tells the time.
        video = new File(recs, "20260101_120100.mp4");
        SequenceEncoder enc = SequenceEncoder.createSequenceEncoder(video, 25);
        for (int i = 0; i < 100; i++) {
            Picture p = Picture.create(64, 48, ColorSpace.RGB);
            // jcodec stores samples shifted by -128, so the stored value 30 + 2i - 128 is level 30
            // + 2i. That is 30 for frame 0 and 228 for frame 99, never past 255.
            Arrays.fill(p.getPlaneData(0), (byte) (30 + 2 * i - 128));
            enc.encodeNativeFrame(p);
        }
        // finish completes the mp4 container; the encoded frames are not a readable file before
        // it.
        enc.finish();
    }

    @Test
    public void filesScreenCountsMakesThumbnailsAndOpensLists() {
        // Only the File object is made here. The file itself is created after the first resume, so
        // only the second resume can remove it.
        File stray = new File(video.getParentFile(), "broken.tmp");
        ActivityController<FilesActivity> files = Robolectric.buildActivity(FilesActivity.class);
        files.setup();
        FilesActivity a = files.get();
        screenshot(a, "files");
        assertEquals("1", ((TextView) a.findViewById(R.id.poto_file_count)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.record_file_count)).getText().toString());
        // The thumbnail is looked up next to the video with .pic appended, and a height of 480 is
        // expected for the 480 argument.
        Bitmap thumb = MyScanActivity.loadThumbnail(video.getPath() + ".pic", 480);
        assertNotNull("the video got its .pic thumbnail", thumb);
        assertEquals(480, thumb.getHeight());

        // Files that are neither media nor thumbnails are removed from the video folder on resume.
        try {
            new FileOutputStream(stray).close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Pausing and resuming reruns the screen's resume work without rebuilding the activity.
        files.pause().resume();
        assertFalse(stray.exists());

        a.findViewById(R.id.files_poto).performClick();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(MyScanActivity.class.getName(), it.getComponent().getClassName());
        // PHOTONAME true asks for the photo list; the record button in the next test sends false.
        assertTrue(it.getBooleanExtra("PHOTONAME", false));
        MyScanActivity photos = Robolectric.buildActivity(MyScanActivity.class, it).setup().get();
        View row = listRow(photos, 0);
        // Rows are read by child index: child 0 is the thumbnail image and child 1 is the file
        // name text.
        assertEquals(photo.getName(), ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString());
        assertNotNull(((ImageView) ((android.view.ViewGroup) row).getChildAt(0)).getDrawable());

        a.findViewById(R.id.files_back_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoListPlaysTheRecordingWithTimeSeekAndControls() throws Exception {
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        files.findViewById(R.id.files_record).performClick();
        Intent list = shadowOf(files).getNextStartedActivity();
        assertFalse(list.getBooleanExtra("PHOTONAME", true));
        MyScanActivity scan = Robolectric.buildActivity(MyScanActivity.class, list).setup().get();
        // The ListView is the first child of the activity's content frame; listRow relies on the
        // same structure.
        ListView lv = (ListView) ((android.view.ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, lv.getCount());
        View row = listRow(scan, 0);
        assertEquals(video.getName(), ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString());
        assertNotNull("thumbnail from the .pic", ((ImageView) ((android.view.ViewGroup) row).getChildAt(0)).getDrawable());
        // performItemClick runs the list's item listener, and the Intent it starts must carry the
        // video's absolute path.
        lv.performItemClick(row, 0, 0);
        Intent play = shadowOf(scan).getNextStartedActivity();
        assertEquals(video.getAbsolutePath(), play.getStringExtra(ImagePagerVideo.EXTRA_VIDEO_URL));

        ActivityController<ImagePagerVideo> ctl = Robolectric.buildActivity(ImagePagerVideo.class, play).setup();
        ImagePagerVideo p = ctl.get();
        // The view is swapped right after setup, so every frame delivered from then on lands in
        // the log.
        FrameLog log = logFrames(p);
        TextView cur = p.findViewById(R.id.reviewplay_time);
        TextView total = p.findViewById(R.id.reviewtotal_time);
        SeekBar bar = p.findViewById(R.id.reviewseekbar);

        // Three frames show that playback has started.
        runUntil(log, 3);
        assertEquals("00:04", total.getText().toString());
        // Elapsed time must still be under 4 s, and playback may already be a few frames in.
        assertTrue(cur.getText().toString(), cur.getText().toString().matches("00:0[0-3]/00:04"));
        // The seek bar counts in milliseconds, so a 4 s clip gives a max of 4000.
        assertEquals(4000, bar.getMax());
        // A 64 x 48 YUV 4:2:0 frame holds 3072 luma bytes plus two quarter-size chroma planes,
        // 4608 bytes in all.
        assertEquals(64 * 48 * 3 / 2, log.frames.get(0).length);
        assertEquals(64, log.sizes.get(0)[0]);
        assertEquals(48, log.sizes.get(0)[1]);
        screenshot(p, "player");

        // Pause, then drag the seek bar to 3 s and to 0.5 s: the frame there is shown although paused.
        p.findViewById(R.id.reviewplay_btn).performClick();
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        for (int ms : new int[]{3000, 500}) {
            seek.onStartTrackingTouch(bar);
            bar.setProgress(ms);
            seek.onStopTrackingTouch(bar);
            // The time label updates as soon as the drag ends: 3000 ms shows 00:03 and 500 ms
            // shows 00:00.
            assertEquals(String.format("00:%02d/00:04", ms / 1000), cur.getText().toString());
            int before = log.frames.size();
            // A seek while paused must still deliver exactly one new frame, the one at the target
            // time.
            runUntil(log, before + 1);
            Picture want = FrameGrab.getFrameAtSec(video, ms / 1000.0);
            // Compares the centre pixel (row 24, column 32) with jcodec's decode at the same
            // second; adding 128 undoes jcodec's offset. At 3 s that is frame 75, about level 180.
            assertEquals("frame from " + ms + " ms", want.getPlaneData(0)[64 * 24 + 32] + 128, luma(log.frames.get(before)));
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            // 200 ms later the count must still be before + 1, which shows the player stayed
            // paused.
            assertEquals("paused: no more frames", before + 1, log.frames.size());
        }

        // Controls hide 4 s after the last touch and come back on a tap on the video.
        View top = p.findViewById(R.id.reviewvideo_top_layout);
        // 5 s of main-looper time covers the 4 s hide delay that runs from the last touch.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The hide is animated, and the window must be drawn for the animation to finish and the
        // bar to become GONE.
        runAnimations(p);
        assertEquals(View.GONE, top.getVisibility());
        long t = SystemClock.uptimeMillis();
        // A DOWN followed by an UP makes a tap, and the controls must be visible straight away,
        // with no draw needed.
        p.findViewById(R.id.reviewvideolayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        p.findViewById(R.id.reviewvideolayout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(View.VISIBLE, top.getVisibility());

        // Playing on to the end closes the player.
        p.findViewById(R.id.reviewplay_btn).performClick();
        // Waits up to 200 rounds of 50 ms, about 10 s, for the rest of the 4 s clip to play and
        // the screen to finish itself.
        for (int i = 0; i < 200 && !p.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(p.isFinishing());
        // destroy runs the screen's teardown before the next test begins.
        ctl.destroy();
    }

    @Test
    public void playerCallbacksFromThePlayersOwnThread() throws Exception {
        // An empty Intent carries no video path; it is used only to reach the player object and
        // call its callbacks.
        ImagePagerVideo p = Robolectric.buildActivity(ImagePagerVideo.class, new Intent()).setup().get();
        // player is a private field, so reflection reads it.
        Field f = ImagePagerVideo.class.getDeclaredField("player");
        f.setAccessible(true);
        lgAVPlayer player = (lgAVPlayer) f.get(p);
        // A blank 64 x 48 frame is delivered from a worker thread, after which the loading view
        // must be GONE.
        fromPlayerThread(() -> p.lgAVPlayerStreamCallback(player, 0, new byte[64 * 48 * 3 / 2], 64 * 48 * 3 / 2, 64, 48));
        assertEquals(View.GONE, p.findViewById(R.id.loading).getVisibility());
        fromPlayerThread(() -> p.lgAVPlayerSateCallback(player, lgAVPlayer.Ste.Stop));
        // A Stop state must reset the time text to zeros and close the screen.
        assertEquals("00:00/00:00", ((TextView) p.findViewById(R.id.reviewplay_time)).getText().toString());
        assertTrue(p.isFinishing());
    }

    @Test
    public void barsHideWhilePlayingAndAHeldDragKeepsItsPlace() throws Exception {
        Intent play = new Intent(RuntimeEnvironment.getApplication(), ImagePagerVideo.class)
                .putExtra(ImagePagerVideo.EXTRA_VIDEO_URL, video.getAbsolutePath());
        ActivityController<ImagePagerVideo> ctl = Robolectric.buildActivity(ImagePagerVideo.class, play).setup();
        ImagePagerVideo p = ctl.get();
        FrameLog log = logFrames(p);
        SeekBar bar = p.findViewById(R.id.reviewseekbar);
        runUntil(log, 3);

        // A held drag keeps its place while frames arrive.
        long t = SystemClock.uptimeMillis();
        // Using half the bar's height keeps the touch on the track.
        int y = bar.getHeight() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.75f, y, 0));
        int held = bar.getProgress();
        // A touch at 75 % of the width must give more than 2500 of the 4000 ms, which leaves room
        // for the bar's padding.
        assertTrue(held + "", held > 2500);
        runUntil(log, log.frames.size() + 2);
        // The held position must survive two more frames, so playback progress may not overwrite a
        // drag in progress.
        assertEquals(held, bar.getProgress());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, y, 0));

        // Frames keep coming while 5 s pass: the bars still hide 4 s after the last touch.
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 500 ms of looper time add up to 5 s. The short real sleeps keep frames
            // arriving, and the UP above is the last touch before them.
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        runAnimations(p);
        assertEquals(View.GONE, p.findViewById(R.id.reviewvideo_top_layout).getVisibility());
        ctl.destroy();
    }

    /** Puts a FrameLog in place of the player screen's video view. */
    private static FrameLog logFrames(ImagePagerVideo p) throws Exception {
        FrameLog log = new FrameLog(p);
        // Replaces the screen's private videoView field.
        Field f = ImagePagerVideo.class.getDeclaredField("videoView");
        f.setAccessible(true);
        f.set(p, log);
        return log;
    }

    /** Runs a player callback the way a device library calls it: from its own thread. */
    private static void fromPlayerThread(Runnable callback) throws InterruptedException {
        // A frame's layout pass first, so that a view change made off the main thread is caught.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Anything thrown on the worker thread would never reach the test thread, so it is caught
        // into this array and rethrown as an AssertionError.
        Throwable[] error = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                callback.run();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        t.start();
        // join waits for the callback to finish, and the idle then runs whatever it posted to the
        // main looper.
        t.join();
        if (error[0] != null) throw new AssertionError("callback off the main thread", error[0]);
        ShadowLooper.idleMainLooper();
    }

    /** View animations advance when the window is drawn. */
    private static void runAnimations(Activity a) {
        // Three draws, each followed by 1 s of looper time, carry a short view animation to its
        // end.
        for (int i = 0; i < 3; i++) {
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    private static View listRow(Activity a, int position) {
        ListView lv = (ListView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // A fresh row is built from the adapter rather than read from a laid-out child, so it
        // exists even if the list has not laid out any rows.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void runUntil(FrameLog log, int frames) throws InterruptedException {
        // Polls up to 200 times every 30 ms, about 6 s, idling the main looper each round so
        // posted frames are delivered, and fails with the count it reached.
        for (int i = 0; i < 200 && log.frames.size() < frames; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("frames delivered: " + log.frames.size(), log.frames.size() >= frames);
    }

    private static int luma(byte[] yuv) {
        // The Y byte at row 24, column 32 of the 64-wide frame, its centre, read as 0..255.
        return yuv[64 * 24 + 32] & 0xff;
    }

    private static void screenshot(Activity a, String name) {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Screenshots are written under target/screens for viewing; no test compares them.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
