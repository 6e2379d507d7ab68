package com.renberio.camtechfpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.example.sdk.UAVSDK;
import com.lcfld.vision410w.R;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.renberio.camtechfpv.lxCtrlView.lxCtrlView;
import com.renberio.camtechfpv.lxCtrlView.lxUavCtrlView;

// Photo and video recording from the control screen's buttons, with the UAV stand-in
// connected and sending 800x480 JPEG frames (computePreviewSize keeps that size).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PhotoRecordTest {

    private static byte[] jpegFrame(int color) {
        Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void sendFrame(UAVSDK.DataListener device, int color) {
        device.handleJpeg(jpegFrame(color), 0, (byte) 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File onlyFile(NewControlActivity act, String folder, String ext) {
        File[] files = new File(act.getExternalFilesDir(null), folder).listFiles((d, n) -> n.endsWith(ext));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    private static Bitmap decode(File f) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void photoAndRecordingButtonsWriteJpegAndMp4() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainStart).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<NewControlActivity> screen =
                Robolectric.buildActivity(NewControlActivity.class, intent).setup();
        NewControlActivity act = screen.get();
        UAVSDK.DataListener device = UAVSDK.getInstance().listener;
        byte[] version = "\u0001\u0065SS60X_V1.0.0".getBytes("ISO-8859-1");
        device.handleCtlMsg(version, 0);
        sendFrame(device, Color.RED);
        lxUavCtrlView uav = (lxUavCtrlView) act.ctrlView.views.get(lxCtrlView.ViewType.elxCtrlViewTypeUav);

        // Photo: a JPEG of the current frame at the preview size, and the "snapshot" toast.
        uav.screenshotBtn.performClick();
        assertEquals(act.getString(R.string.snapshot), ShadowToast.getTextOfLatestToast());
        Bitmap photo = decode(onlyFile(act, "WiFi UAV PIC", ".jpg"));
        assertEquals(800, photo.getWidth());
        assertEquals(480, photo.getHeight());
        int c = photo.getPixel(400, 240);
        assertTrue(Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);

        // Record: start, three frames, stop.
        uav.recordBtn.performClick();
        assertEquals(2, act.eglView.getRecState());
        sendFrame(device, Color.GREEN);
        sendFrame(device, Color.BLUE);
        sendFrame(device, Color.WHITE);
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uav.recordTimeText.getText().toString().matches("\\d\\d:\\d\\d"));
        uav.recordBtn.performClick();
        assertEquals(0, act.eglView.getRecState());

        File mp4 = onlyFile(act, "WiFi UAV REC", ".mp4");
        Bitmap thumb = decode(new File(mp4.getPath() + ".pic"));
        assertEquals(800, thumb.getWidth());
        assertEquals(480, thumb.getHeight());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        int frames = 0;
        for (Picture p; (p = grab.getNativeFrame()) != null; frames++) {
            assertEquals(800, p.getCroppedWidth());
            assertEquals(480, p.getCroppedHeight());
        }
        assertTrue("frames: " + frames, frames >= 3);

        // The finished video is handed to the gallery (Android Q and later).
        ShadowContentResolver resolver = shadowOf(act.getContentResolver());
        boolean inserted = false;
        for (ShadowContentResolver.InsertStatement s : resolver.getInsertStatements()) {
            inserted |= s.getUri().equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                    && mp4.getName().equals(s.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        assertTrue(inserted);
        screen.pause().stop().destroy();
    }
}
