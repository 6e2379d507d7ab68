// Stand-in for the maker's GL video view and recorder (com.lxProLib.lxEglView): a plain View that
// keeps the last frame it is given (Bitmap or YUV420P) and draws it with its rotate/mirror/scale/
// split settings, takes snapshots (JPEG file or ARGB pixels) and records the frames it is given to
// an H.264 .mp4 by handing on to org.jcodec (no sound: the music path is only kept).
package com.lxProLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lxProLib.lxFilter.lxFilterLookup;
import com.lxProLib.lxFilter.lxFilterWaterRipple;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class lxEglView extends View {

    public enum ContentMode {ScaleToFill, AspectFit, AspectFill}

    public interface GestureCbk {
        void lxEglViewScaleChangeCbk(lxEglView view, int flag);

        void lxEglViewTouchEvenCbk(lxEglView view, int clickType);
    }

    public interface SnapshotCbk {
        void onSnapshotCbk(int state, int w, int h, int stride, int srcW, int srcH, int[] pixels, String path);
    }

    public static final int REC_IDLE = 0;
    public static final int REC_RECORDING = 2;
    // jcodec's H264Encoder writes Baseline level 4.0, whose frames hold at most 8192 macroblocks.
    public static final int MAX_REC_MACROBLOCKS = 8192;
    // Frames waiting for the encoder beyond this are dropped, as a live recorder does.
    private static final int MAX_PENDING_FRAMES = 8;

    public boolean bAutoRander = false;
    public GestureCbk mGestureCbk = null;

    public float rotate = 0;
    public boolean mirrorH = false;
    public boolean mirrorV = false;
    public float scale = 1f;
    public float minScale = 1f;
    public float maxScale = 1f;
    public boolean bFollowContentMode = false;
    public boolean vr3d = false;
    public ContentMode contentMode = ContentMode.ScaleToFill;
    public int splitCols = 1;
    public int splitRows = 1;
    public final List<Object> filters = new ArrayList<>();

    public String musicPath = null;
    public String recordPath = null;
    public boolean recordFlag = false;
    public int recordWidth = 0;
    public int recordHeight = 0;

    private Bitmap frame = null;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile int curFps = 0;
    private int fpsCount = 0;
    private long fpsStartMs = 0;
    private long lastFrameMs = 0;

    private volatile int recState = REC_IDLE;
    private long recStartMs = 0;
    private SequenceEncoder encoder = null;
    private ExecutorService encodeThread = null;
    private final AtomicInteger pendingFrames = new AtomicInteger();
    private Bitmap recBitmap = null;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public lxEglView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                invalidate();
                if (mGestureCbk != null) mGestureCbk.lxEglViewScaleChangeCbk(lxEglView.this, 1);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mGestureCbk != null) mGestureCbk.lxEglViewScaleChangeCbk(lxEglView.this, 0);
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mGestureCbk != null) mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this, 1);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) tapDetector.onTouchEvent(event);
        return true;
    }

    /* ---------------- frames ---------------- */

    public void set(Bitmap bitmap) {
        if (bitmap == null) return;
        synchronized (this) {
            frame = bitmap;
        }
        onFrameIn();
    }

    public void set(byte[] yuv420p, int w, int h) {
        if (yuv420p == null || w <= 0 || h <= 0 || yuv420p.length < w * h * 3 / 2) return;
        int[] argb = new int[w * h];
        int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y / 2) * (w / 2) + Math.min(x / 2, w / 2 - 1);
                int yy = yuv420p[y * w + x] & 0xff;
                int u = (yuv420p[uOff + c] & 0xff) - 128;
                int v = (yuv420p[vOff + c] & 0xff) - 128;
                argb[y * w + x] = Color.rgb(clip(yy + 1.402f * v), clip(yy - 0.344f * u - 0.714f * v), clip(yy + 1.772f * u));
            }
        }
        set(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888));
    }

    private void onFrameIn() {
        long now = System.currentTimeMillis();
        lastFrameMs = now;
        fpsCount++;
        if (now - fpsStartMs >= 1000) {
            curFps = fpsStartMs == 0 ? 0 : (int) (fpsCount * 1000L / (now - fpsStartMs));
            fpsCount = 0;
            fpsStartMs = now;
        }
        if (recState == REC_RECORDING) recordFrame();
        if (bAutoRander) postInvalidate();
    }

    public int getCurFps() {
        return System.currentTimeMillis() - lastFrameMs > 2000 ? 0 : curFps;
    }

    public void requestRender() {
        postInvalidate();
    }

    /* ---------------- settings ---------------- */

    public void setRotate(int degrees) {
        rotate = degrees;
    }

    // Roll: turns the picture on by dx degrees each call.
    public void setRotateDx(int dx) {
        rotate = (rotate + dx) % 360;
    }

    public void setMirror(boolean horizontal, boolean vertical) {
        mirrorH = horizontal;
        mirrorV = vertical;
    }

    public void setLimtScale(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setScale(float value) {
        scale = Math.max(minScale, Math.min(maxScale, value));
    }

    public float getScale() {
        return scale;
    }

    public void setbFollowContentMode(boolean follow) {
        bFollowContentMode = follow;
    }

    public void setVr3d(boolean on) {
        vr3d = on;
        postInvalidate();
    }

    public void setContentMode(ContentMode mode) {
        contentMode = mode;
    }

    public void setSplitScreen(int cols, int rows) {
        splitCols = Math.max(1, cols);
        splitRows = Math.max(1, rows);
    }

    public void addFilter(lxFilterLookup filter) {
        filters.add(filter);
    }

    /**
     * Filters are only kept in this list; render never reads them, so neither a lookup nor a
     * ripple filter changes what is drawn or recorded here, unlike the library view, which applies
     * the filters it is given to the picture.
     */
    public void addFilter(lxFilterWaterRipple filter) {
        filters.add(filter);
    }

    /* ---------------- drawing ---------------- */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas, getWidth(), getHeight());
    }

    // Draws the last frame into a w x h area: one cell per split (two side by side for VR), each
    // cell filled by the content mode, then zoomed, mirrored and rotated about its centre.
    private synchronized void render(Canvas canvas, int w, int h) {
        // The stub draws with a plain Canvas on the UI thread, not with GL. Only the last frame
        // set() was given is shown, and only when bAutoRander is on or requestRender() is called.
        canvas.drawColor(Color.BLACK);
        Bitmap bmp = frame;
        if (bmp == null || bmp.isRecycled() || w <= 0 || h <= 0) return;
        int cols = vr3d ? 2 : splitCols, rows = vr3d ? 1 : splitRows;
        float cw = w / (float) cols, ch = h / (float) rows;
        boolean turned = Math.abs(Math.round(rotate / 90f)) % 2 == 1;
        float fw = turned ? bmp.getHeight() : bmp.getWidth();
        float fh = turned ? bmp.getWidth() : bmp.getHeight();
        float sx = cw / fw, sy = ch / fh;
        if (contentMode == ContentMode.AspectFit) sx = sy = Math.min(sx, sy);
        if (contentMode == ContentMode.AspectFill) sx = sy = Math.max(sx, sy);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                canvas.save();
                canvas.clipRect(c * cw, r * ch, (c + 1) * cw, (r + 1) * ch);
                canvas.translate(c * cw + cw / 2, r * ch + ch / 2);
                canvas.scale(scale * (mirrorH ? -1 : 1), scale * (mirrorV ? -1 : 1));
                canvas.rotate(rotate);
                canvas.scale(turned ? sy : sx, turned ? sx : sy);
                canvas.drawBitmap(bmp, -bmp.getWidth() / 2f, -bmp.getHeight() / 2f, paint);
                canvas.restore();
            }
        }
    }

    private Bitmap renderTo(Bitmap target, int w, int h) {
        if (target == null || target.getWidth() != w || target.getHeight() != h) {
            target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        render(new Canvas(target), w, h);
        return target;
    }

    /* ---------------- snapshot ---------------- */

    public void snapshot(int w, int h, int type, String path) {
        snapshot(w, h, type, path, null);
    }

    // With a path, the last frame drawn at w x h is written there as a JPEG; without one, its ARGB
    // pixels go to cbk (state 0, or -1 when there is no frame to take).
    public void snapshot(int w, int h, int type, String path, SnapshotCbk cbk) {
        Bitmap src = frame;
        if (src == null || w <= 0 || h <= 0) {
            if (cbk != null) cbk.onSnapshotCbk(-1, w, h, w, 0, 0, null, path);
            return;
        }
        Bitmap shot = renderTo(null, w, h);
        if (path != null) {
            try (OutputStream out = new FileOutputStream(path)) {
                shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cbk != null) cbk.onSnapshotCbk(0, w, h, w, src.getWidth(), src.getHeight(), null, path);
        } else if (cbk != null) {
            int[] pixels = new int[w * h];
            shot.getPixels(pixels, 0, w, 0, 0, w, h);
            cbk.onSnapshotCbk(0, w, h, w, src.getWidth(), src.getHeight(), pixels, null);
        }
        shot.recycle();
    }

    /* ---------------- recording ---------------- */

    // Returns 0 when recording has started, -2 for a size the H.264 encoder can't take (odd, not
    // positive, or over its macroblock limit), -1 when busy or the file can't be made.
    public synchronized int startARecord(int w, int h, String music, String mp4Path, boolean flag, Context context) {
        if (recState != REC_IDLE || mp4Path == null) return -1;
        if (w <= 0 || h <= 0 || w % 2 != 0 || h % 2 != 0
                || ((w + 15) / 16) * ((h + 15) / 16) > MAX_REC_MACROBLOCKS) {
            return -2;
        }
        int fps = getCurFps() > 0 ? Math.min(60, getCurFps()) : 25;
        try {
            encoder = SequenceEncoder.createSequenceEncoder(new File(mp4Path), fps);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        musicPath = music;
        recordPath = mp4Path;
        recordFlag = flag;
        recordWidth = w;
        recordHeight = h;
        encodeThread = Executors.newSingleThreadExecutor();
        pendingFrames.set(0);
        recStartMs = System.currentTimeMillis();
        recState = REC_RECORDING;
        recordFrame();
        return 0;
    }

    public int getRecState() {
        return recState;
    }

    public long getRecTimeMs() {
        return recState == REC_RECORDING ? System.currentTimeMillis() - recStartMs : 0;
    }

    // Draws the last frame at the record size and queues it for the encoder.
    private synchronized void recordFrame() {
        if (recState != REC_RECORDING || frame == null || pendingFrames.get() >= MAX_PENDING_FRAMES) return;
        recBitmap = renderTo(recBitmap, recordWidth, recordHeight);
        final int w = recordWidth, h = recordHeight;
        final int[] argb = new int[w * h];
        recBitmap.getPixels(argb, 0, w, 0, 0, w, h);
        final SequenceEncoder enc = encoder;
        pendingFrames.incrementAndGet();
        encodeThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    enc.encodeNativeFrame(toRgbPicture(argb, w, h));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pendingFrames.decrementAndGet();
            }
        });
    }

    // Finishes the .mp4: waits for the queued frames, then writes the file's index.
    public void stopRecord() {
        final SequenceEncoder enc;
        ExecutorService worker;
        synchronized (this) {
            if (recState != REC_RECORDING) return;
            recState = REC_IDLE;
            enc = encoder;
            worker = encodeThread;
            encoder = null;
            encodeThread = null;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    enc.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.shutdown();
        try {
            worker.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // jcodec keeps RGB samples interleaved in one plane as signed bytes, each value minus 128;
    // SequenceEncoder turns them into YUV420J for H.264.
    private static Picture toRgbPicture(int[] argb, int w, int h) {
        Picture pic = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = pic.getPlaneData(0);
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            rgb[3 * i] = (byte) (((p >> 16) & 0xff) - 128);
            rgb[3 * i + 1] = (byte) (((p >> 8) & 0xff) - 128);
            rgb[3 * i + 2] = (byte) ((p & 0xff) - 128);
        }
        return pic;
    }

    private static int clip(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
    }
}
