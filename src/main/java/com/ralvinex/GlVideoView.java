/*
 * Shows video content in an OpenGL ES 2 view, drawing one of four sources chosen by displayMode: a
 * plain clear colour, a bundled start bitmap, YUV 4:2:0 planes, or frames that arrive through a
 * SurfaceTexture, are rendered into an offscreen framebuffer and then drawn from its texture.
 * GlRenderer does all drawing on the GL thread and sends every source through the shared
 * FrameRenderer in drawer, whose pan, zoom, mirror and view-mode fields it sets before each draw.
 * Touch input on the UI thread drags the image with panBy, pinches with zoomBy, and hands fling
 * speeds to RenderThread, which slows them down and keeps panning about every 20 ms. gestureMask
 * gates all three gestures, and VR mode draws each source twice side by side. onSurfaceCreated
 * must create drawer and the SurfaceTexture before onSurfaceChanged and onDrawFrame use them.
 */
package com.ralvinex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;

import com.lcfld.vision410w.R;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.TextureRenderer;
import unnamed.FrameRenderer;
import unnamed.PendingItemHandler;

public class GlVideoView extends GLSurfaceView implements WindowSurface.ViewCallback, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Chooses the branch onDrawFrame draws. setClearColor selects Color, and every frame reported
     * through onFrameAvailable selects SfTt.
     */
    public enum DisplayMode {
        Color,
        Yuv420P,
        Bitmap,
        SfTt;
        
        /**
         * Builds a new array on each call, in the same order as the constants are declared.
         */
        public static DisplayMode[] allModes() {
            return new DisplayMode[]{Color, Yuv420P, Bitmap, SfTt};
        }
    }

    /**
     * The view is held weakly so queued delayed messages do not keep it alive. Message 256 is the
     * single-tap timer. 257 keeps the display mode and only requests a render.
     */
    public static class MainHandler extends Handler {
        /**
         * A raw WeakReference, so handleMessage casts what get() returns. After the view has been
         * collected, get() returns null and the message is ignored.
         */
        public WeakReference viewRef = null;

        public MainHandler(GlVideoView view) {
            super();
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GlVideoView view = (GlVideoView) this.viewRef.get();
            if (view != null && msg != null) {
                switch (msg.what) {
                    // When the single-tap timer fires, its only effect is to drop any other 256
                    // messages still queued.
                    case 256:
                        removeMessages(256);
                        return;
                    case 257:
                        // Until onSurfaceCreated has created the drawer, a 257 message does
                        // nothing.
                        if (view.drawer == null) {
                            return;
                        }
                        if (view.glRenderer != null) {
                            view.glRenderer.setDisplayMode(null);
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Turns pinch span changes into zoom steps. It only sees events that onTouchEvent forwards
     * while two pointers are down and gestureMask bit 4 is set.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * lastSpan is the span at the previous callback, so each onScale passes only the change
         * since then to zoomBy.
         */
        public float lastSpan = 0.0f;
        public Vec2 lastFocus = new Vec2();

        public ScaleListener() {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.lastSpan = detector.getCurrentSpan();
            Vec2 halfSize = GlVideoView.this.viewSize.half();
            // The focus is converted to view-centre coordinates with y pointing up, matching the
            // pan axes.
            this.lastFocus.set(detector.getFocusX() - halfSize.xValue, halfSize.yValue - detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentSpan = detector.getCurrentSpan();
            // A span change of 200 px changes zoom by 1. The focus fixed at gesture start is used
            // throughout.
            GlVideoView.this.zoomBy((currentSpan - this.lastSpan) / 200.0f, this.lastFocus);
            this.lastSpan = currentSpan;
            GlVideoView.this.requestRefresh();
            // Returning false tells the detector the event was not handled, so its own previous
            // span is not advanced. The zoom step depends only on this listener's lastSpan.
            return false;
        }
    }

    /**
     * Runs the fling inertia loop on its own thread. It reads velocity, newVelocity and
     * gestureMask, which the UI thread writes, and it moves the drawer through the synchronized
     * panBy.
     */
    public class RenderThread extends Thread {
        // Touch handling on the UI thread stops a fling through state.
        public volatile int state = 0;
        /**
         * Cleared by onDetachedFromWindow. onAttachedToWindow checks it to decide whether a new
         * thread is needed.
         */
        public volatile boolean running = true;
        /**
         * A value of 0 means no frame has been timed yet, and the loop then seeds it from the
         * current time.
         */
        public Long lastFrameTime = Long.valueOf(0);

        @Override
        public void run() {
            float deltaTime;
            while (this.running) {
                boolean xRefresh;
                boolean yRefresh;
                // Wall-clock milliseconds. The step is measured from this time to the previous
                // pass, which includes the 20 ms sleep.
                Long currTime = new Date().getTime();
                // On the first pass the previous time is set one millisecond back, so the first
                // elapsed time is 1 and deltaTime is 1 rather than a division by zero.
                if (this.lastFrameTime.longValue() == 0) {
                    this.lastFrameTime = currTime;
                    this.lastFrameTime--;
                }
                // deltaTime is the reciprocal of the elapsed milliseconds, so a 20 ms gap gives 0.05.
                // applyInertia uses it as the time step.
                deltaTime = 1.0f / ((float) (currTime.longValue() - this.lastFrameTime.longValue()));
                this.lastFrameTime = currTime;
                // In state 1 only the axes enabled by gestureMask bit 1 (x) and bit 2 (y) move. Once
                // neither moves, the thread stays in state 0 until a fling sets 1 again.
                if (this.state == 1) {
                    xRefresh = false;
                    if ((GlVideoView.this.gestureMask & 1) == 1) {
                        // stepAxis returns false once the axis has stopped or its pan is pinned at
                        // a bound. Both axes must return false before the state drops to 0.
                        xRefresh = stepAxis(0, deltaTime);
                    }
                    yRefresh = false;
                    if ((GlVideoView.this.gestureMask & 2) == 2) {
                        yRefresh = stepAxis(1, deltaTime);
                    }
                    if (!xRefresh && !yRefresh) {
                        this.state = 0;
                    }
                } else {
                    // Any state other than 1 is reset to 0, so only a fling that sets 1 restarts
                    // motion.
                    this.state = 0;
                }
                // A refresh is requested only while at least one axis is still moving.
                if (this.state != 0) {
                    GlVideoView.this.requestRefresh();
                }
                try {
                    // The thread polls about every 20 ms, and an interrupt during the sleep ends
                    // it.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Axis 0 is x and any other value is y. The method returns true while that axis still
         * moves and its pan is not pinned.
         */
        public final boolean stepAxis(int axis, float deltaTime) {
            if (axis == 0) {
                // Motion stops once the decelerated speed in newVelocity has crossed zero and no
                // longer shares the sign of the previous speed. Two zeros still count as the same
                // sign.
                if (!sameSign(GlVideoView.this.newVelocity.offsetX, GlVideoView.this.velocity.offsetX)) {
                    return false;
                }
                // velocity takes the speed computed on the previous step, and applyInertia writes
                // the new speed into newVelocity.
                GlVideoView.this.velocity.offsetX = GlVideoView.this.newVelocity.offsetX;
                float distance = applyInertia(axis, deltaTime);
                // A distance of 48.125 becomes a pan of 48.125 * 0.05 / 200 ≈ 0.012. A false
                // result from panBy means the pan hit its bound, and that also ends this axis.
                return GlVideoView.this.panBy(distance * 0.05f / 200.0f, 0.0f);
            } else if (!sameSign(GlVideoView.this.newVelocity.offsetY, GlVideoView.this.velocity.offsetY)) {
                return false;
            } else {
                GlVideoView.this.velocity.offsetY = GlVideoView.this.newVelocity.offsetY;
                float distance = applyInertia(axis, deltaTime);
                return GlVideoView.this.panBy(0.0f, distance * 0.05f / 200.0f);
            }
        }

        /**
         * Zero counts as a sign of its own, so a zero compared with any nonzero value gives false.
         * On the first step newVelocity was seeded equal to velocity, so the check passes.
         */
        public final boolean sameSign(float value1, float value2) {
            return (value1 > 0.0f && value2 > 0.0f) || ((value1 < 0.0f && value2 < 0.0f) || (value1 == 0.0f && value2 == 0.0f));
        }

        // Decelerates the velocity on one axis and returns the distance travelled in this step.
        public final float applyInertia(int axis, float deltaTime) {
            // Acceleration always opposes the velocity: -1500 when it is positive and +1500
            // otherwise, so the speed falls towards zero.
            float a = 1500.0f;
            // The x and y branches share one formula. The only differences are which TouchVector
            // fields they read and write.
            if (axis == 0) {
                if (GlVideoView.this.velocity.offsetX > 0.0f) {
                    a = (float) (1500.0f * -1.0d);
                }
                GlVideoView.this.newVelocity.offsetX = GlVideoView.this.velocity.offsetX + (deltaTime * a);
                // Distance follows v² = u² + 2as. Example: u 1000, step 0.05 and a -1500 give a
                // new speed of 925 and a distance of (925² - 1000²) / -3000 = 48.125.
                return (float) ((Math.pow(GlVideoView.this.newVelocity.offsetX, 2.0d) - Math.pow(GlVideoView.this.velocity.offsetX, 2.0d)) / (a * 2.0f));
            }
            // Same as the x branch. A velocity of exactly zero gets +1500, so its new speed turns
            // positive, and the next sameSign check against 0 then stops the axis.
            if (GlVideoView.this.velocity.offsetY > 0.0f) {
                a = (float) (1500.0f * -1.0d);
            }
            GlVideoView.this.newVelocity.offsetY = GlVideoView.this.velocity.offsetY + (deltaTime * a);
            return (float) ((Math.pow(GlVideoView.this.newVelocity.offsetY, 2.0d) - Math.pow(GlVideoView.this.velocity.offsetY, 2.0d)) / (a * 2.0f));
        }
    }

    /**
     * A mutable float pair. Shared instances such as viewSize and textureSize are changed in place
     * with set, so every holder sees the new value.
     */
    public static class Vec2 {
        public float xValue = 0.0f;
        public float yValue = 0.0f;

        public Vec2() {
            this.xValue = 0.0f;
            this.yValue = 0.0f;
        }

        public Vec2(float x, float y) {
            this.xValue = x;
            this.yValue = y;
        }

        /**
         * Returns a new instance and leaves this one unchanged. ScaleListener uses it to find the
         * view centre.
         */
        public Vec2 half() {
            return new Vec2(this.xValue / 2.0f, this.yValue / 2.0f);
        }

        public void set(float x, float y) {
            this.xValue = x;
            this.yValue = y;
        }
    }

    /**
     * A mutable pair used both for touch positions in pixels and for velocities in pixels per
     * second.
     */
    public class TouchVector {
        public float offsetX = 0.0f;
        public float offsetY = 0.0f;

        public void setOffset(float x, float y) {
            this.offsetX = x;
            this.offsetY = y;
        }

    }

    /**
     * Holds one YUV frame. Writers fill the planes and set size while holding this object's lock,
     * which onDrawFrame also takes before drawing.
     */
    public class YuvFrame {
        public final ByteBuffer uPlane;
        public final ByteBuffer vPlane;
        public final ByteBuffer yPlane;
        /**
         * Width and height in pixels, stored as floats. getWidth and getHeight truncate them to
         * int.
         */
        public final Vec2 size;

        public YuvFrame() {
            this.size = new Vec2();
            // Each chroma plane holds a quarter of the luma capacity, which matches 4:2:0
            // subsampling. Direct buffers in native byte order are what the GLES20 calls read
            // from. The size stays 0x0 until set, and drawYuv rejects sizes below 1.
            this.yPlane = ByteBuffer.allocateDirect(16400000);
            this.uPlane = ByteBuffer.allocateDirect(4100000);
            this.vPlane = ByteBuffer.allocateDirect(4100000);
            this.size.set(0.0f, 0.0f);
            this.yPlane.order(ByteOrder.nativeOrder());
            this.uPlane.order(ByteOrder.nativeOrder());
            this.vPlane.order(ByteOrder.nativeOrder());
        }

        public int getWidth() {
            return (int) this.size.xValue;
        }

        public int getHeight() {
            return (int) this.size.yValue;
        }
    }

    public class GlRenderer implements GLSurfaceView.Renderer {
        /**
         * An ARGB colour int. red(), green() and blue() read bytes 0, 1 and 2 of it.
         */
        public int clearColor = 0;
        public DisplayMode displayMode = DisplayMode.Color;
        /**
         * Set by onSurfaceCreated and cleared by the next onSurfaceChanged, so the black reset
         * happens once per new GL context.
         */
        public boolean needsClear = false;
        /**
         * Allocated once with the renderer: 16,400,000 + 2 × 4,100,000 = 24,600,000 bytes of
         * direct memory, which is never reallocated.
         */
        public final YuvFrame frameBuffers = new YuvFrame();
        /**
         * Guarded by its own lock. onDrawFrame takes items from index 0, so producers must add
         * under the same lock, and items are handled in the order they were added.
         */
        public final List pendingItems = new ArrayList();

        /**
         * Binds the given framebuffer, sets the viewport to its size and clears it. On negative
         * input it makes no GL calls and returns false. Width and height are truncated to int for
         * the viewport.
         */
        public final boolean renderToFbo(float r, float g, float b, float width, float height, int fbo) {
            // A negative id is rejected, which covers the -1 held before allocateFbo runs. An id
            // of 0 selects the default framebuffer.
            if (fbo < 0 || width < 0.0f || height < 0.0f) {
                return false;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            GLES20.glViewport(0, 0, (int) width, (int) height);
            GLES20.glClearColor(r, g, b, 1.0f);
            // 36160 is GL_FRAMEBUFFER. The mask clears colour (16384) and depth (256), and the
            // depth test enabled in onSurfaceCreated uses the depth values.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return true;
        }

        /**
         * Returns -1 when a plane, the drawer or a positive size is missing, and otherwise 0,
         * whatever the drawer does.
         */
        public final int drawYuv(Vec2 target, Buffer yBuffer, Buffer uBuffer, Buffer vBuffer, int width, int height) {
            if (yBuffer == null || uBuffer == null || vBuffer == null || GlVideoView.this.drawer == null || width < 1 || height < 1) {
                return -1;
            }
            float viewWidth = target.xValue;
            float viewHeight = target.yValue;
            // Mirror and view mode are copied in on every draw, so changes made on the UI thread
            // show on the next frame.
            GlVideoView.this.drawer.mirrorMode = GlVideoView.this.mirrorMode;
            // VR always uses view mode 3, whatever defaultViewMode holds.
            GlVideoView.this.drawer.viewMode = GlVideoView.this.vrEnabled ? 3 : GlVideoView.this.defaultViewMode;
            if (GlVideoView.this.vrEnabled) {
                // Side-by-side rendering: one half-width image per eye.
                GlVideoView.this.drawer.scaleX = 0.5f;
                // This keeps the frame's aspect ratio inside a half-width eye. Example: a
                // 1920x1080 frame in a 2000x1000 view gives 0.5 * (1080 * 2000 / 1920) / 1000 =
                // 0.5625.
                GlVideoView.this.drawer.scaleY = GlVideoView.this.drawer.scaleX * (((((float) height) * viewWidth) / ((float) width)) / viewHeight);
                // The two eye draws differ only in centerX, -0.25 for the first and 0.25 for the
                // second.
                GlVideoView.this.drawer.centerX = -0.25f;
                GlVideoView.this.drawer.drawYuv(yBuffer, uBuffer, vBuffer, width, height);
                GlVideoView.this.drawer.centerX = 0.25f;
                GlVideoView.this.drawer.drawYuv(yBuffer, uBuffer, vBuffer, width, height);
            } else {
                // centerX is reset because a VR draw leaves it at 0.25.
                GlVideoView.this.drawer.centerX = 0.0f;
                GlVideoView.this.drawer.drawYuv(yBuffer, uBuffer, vBuffer, width, height);
            }
            return 0;
        }

        public float red() {
            return ((float) (this.clearColor & 255)) / 255.0f;
        }

        public float green() {
            return ((float) ((this.clearColor >> 8) & 255)) / 255.0f;
        }

        /**
         * Alpha in bits 24 to 31 is never read, and renderToFbo always clears with alpha 1.
         */
        public float blue() {
            return ((float) ((this.clearColor >> 16) & 255)) / 255.0f;
        }

        /**
         * Passing null keeps the current mode but still asks for a frame.
         * GLSurfaceView.requestRender may be called from any thread, which lets the handler and
         * onFrameAvailable use this method.
         */
        public void setDisplayMode(DisplayMode mode) {
            if (mode != null) {
                this.displayMode = mode;
            }
            GlVideoView.this.requestRender();
        }

        /**
         * Always returns 0. The colour is used on the next frame, when renderToFbo clears with it.
         */
        public int setClearColor(int color) {
            this.clearColor = color;
            setDisplayMode(DisplayMode.Color);
            return 0;
        }

        /**
         * Returns -1 without a bitmap or drawer, and otherwise the drawer's result. In VR the
         * aspect correction uses the bitmap's own size.
         */
        public int drawBitmap(Vec2 target, Bitmap bitmap) {
            if (bitmap == null || GlVideoView.this.drawer == null) {
                return -1;
            }
            float viewWidth = target.xValue;
            float viewHeight = target.yValue;
            GlVideoView.this.drawer.mirrorMode = GlVideoView.this.mirrorMode;
            GlVideoView.this.drawer.viewMode = GlVideoView.this.vrEnabled ? 3 : GlVideoView.this.defaultViewMode;
            if (GlVideoView.this.vrEnabled) {
                float textureWidth = bitmap.getWidth();
                float textureHeight = bitmap.getHeight();
                GlVideoView.this.drawer.scaleX = 0.5f;
                GlVideoView.this.drawer.scaleY = GlVideoView.this.drawer.scaleX * (((textureHeight * viewWidth) / textureWidth) / viewHeight);
                GlVideoView.this.drawer.centerX = -0.25f;
                GlVideoView.this.drawer.drawBitmap(bitmap);
                GlVideoView.this.drawer.centerX = 0.25f;
                // Only the second eye's result is returned; the first draw's result is dropped.
                return GlVideoView.this.drawer.drawBitmap(bitmap);
            }
            GlVideoView.this.drawer.centerX = 0.0f;
            return GlVideoView.this.drawer.drawBitmap(bitmap);
        }

        /**
         * In VR the aspect ratio comes from textureSize, which allocateFbo sets to the input
         * surface's size.
         */
        public int drawTexture(Vec2 target, int textureId) {
            if (GlVideoView.this.drawer == null) {
                return -1;
            }
            if (textureId < 0) {
                String.format(Locale.ENGLISH, "Error: onDrawTextureId(%d)", Integer.valueOf(textureId));
                // -2 means no offscreen texture exists yet, while -1 means the drawer is missing.
                return -2;
            }
            float viewWidth = target.xValue;
            float viewHeight = target.yValue;
            GlVideoView.this.drawer.mirrorMode = GlVideoView.this.mirrorMode;
            GlVideoView.this.drawer.viewMode = GlVideoView.this.vrEnabled ? 3 : GlVideoView.this.defaultViewMode;
            if (GlVideoView.this.vrEnabled) {
                float textureWidth = GlVideoView.this.textureSize.xValue;
                float textureHeight = GlVideoView.this.textureSize.yValue;
                GlVideoView.this.drawer.scaleX = 0.5f;
                GlVideoView.this.drawer.scaleY = GlVideoView.this.drawer.scaleX * (((textureHeight * viewWidth) / textureWidth) / viewHeight);
                GlVideoView.this.drawer.centerX = -0.25f;
                GlVideoView.this.drawer.drawTexture(textureId);
                GlVideoView.this.drawer.centerX = 0.25f;
                return GlVideoView.this.drawer.drawTexture(textureId);
            }
            GlVideoView.this.drawer.centerX = 0.0f;
            return GlVideoView.this.drawer.drawTexture(textureId);
        }

        /**
         * GLSurfaceView calls this on the GL thread each time a context is created, including a
         * new context after the old one was lost, so everything tied to GL is rebuilt here.
         */
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The drawer and the SurfaceTexture are created here because they need the GL context
            // current on this thread. needsClear makes the next onSurfaceChanged set a black clear
            // colour.
            // A new context holds none of the old offscreen objects, so allocateFbo makes them again.
            GlVideoView.this.textureSize.set(0.0f, 0.0f);
            GlVideoView.this.textureId = GlVideoView.this.framebufferId = GlVideoView.this.renderbufferId = -1;
            GlVideoView.this.drawer = new FrameRenderer(null);
            GlVideoView.this.initSurface();
            this.needsClear = true;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            // viewSize is written here on the GL thread and read by the touch and zoom code on the
            // UI thread. It stays 0x0 until the first call.
            GlVideoView.this.viewSize.set((float) width, (float) height);
            // GLSurfaceView always calls onSurfaceCreated before this, so drawer has already been
            // created.
            GlVideoView.this.drawer.setViewSize(width, height);
            if (this.needsClear) {
                this.needsClear = false;
                // -16777216 is 0xFF000000, so all three channels are 0 and the first frame is
                // black. setClearColor switches to Color mode and requests a render itself, hence
                // the early return.
                setClearColor(-16777216);
                return;
            }
            GlVideoView.this.requestRender();
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            // Offscreen work needs the SurfaceTexture and its WindowSurface, which initSurface
            // creates. In other modes incoming frames are not latched here.
            if (this.displayMode == DisplayMode.SfTt && GlVideoView.this.cameraTexture != null && GlVideoView.this.inputSurface != null) {
                // Render the incoming SurfaceTexture frame into the offscreen framebuffer first.
                GlVideoView.this.allocateFbo(GlVideoView.this.inputSurface.getWidth(), GlVideoView.this.inputSurface.getHeight());
                // blue() is passed as red and red() as blue because an Android ARGB int holds red
                // in bits 16 to 23. Example: 0xFF336699 gives r = 0x33/255 = 0.2 and b = 0x99/255
                // = 0.6.
                renderToFbo(blue(), green(), red(), GlVideoView.this.textureSize.xValue, GlVideoView.this.textureSize.yValue, GlVideoView.this.framebufferId);
                // updateTexImage must run on this GL thread with the context current. The texture renderer
                // then draws the new frame into the offscreen framebuffer that renderToFbo left
                // bound.
                GlVideoView.this.cameraTexture.updateTexImage();
                if (GlVideoView.this.textureRenderer != null) {
                    GlVideoView.this.textureRenderer.draw(GlVideoView.this.cameraTexture);
                }
            }
            synchronized (this.pendingItems) {
                if (this.pendingItems.size() > 0) {
                    // At most one pending item is handled per frame, while holding the list's
                    // lock.
                    PendingItemHandler.handle(this.pendingItems.get(0));
                    this.pendingItems.remove(0);
                }
            }
            // This rebinds the default framebuffer (0) and clears it, so every mode draws onto a
            // freshly cleared screen. Color mode shows only this clear.
            renderToFbo(blue(), green(), red(), GlVideoView.this.viewSize.xValue, GlVideoView.this.viewSize.yValue, 0);
            switch (this.displayMode) {
                case Color:
                    return;
                case Bitmap:
                    // startBitmap comes from initView. If decoding gave null, drawBitmap returns
                    // -1 and only the clear shows.
                    drawBitmap(GlVideoView.this.viewSize, GlVideoView.this.startBitmap);
                    return;
                case Yuv420P:
                    // Holding the frameBuffers lock stops writers that lock the same object from
                    // changing the planes or size mid-draw.
                    synchronized (this.frameBuffers) {
                        // The frame size is 0x0 until a writer sets it, so drawYuv returns -1 and
                        // the cleared screen stays.
                        drawYuv(GlVideoView.this.viewSize, this.frameBuffers.yPlane, this.frameBuffers.uPlane, this.frameBuffers.vPlane, this.frameBuffers.getWidth(), this.frameBuffers.getHeight());
                    }
                    return;
                case SfTt:
                    // textureId is -1 until allocateFbo has run, and drawTexture then returns -2.
                    drawTexture(GlVideoView.this.viewSize, GlVideoView.this.textureId);
                    return;
                default:
                    return;
            }
        }
    }

    private void onDoubleTap() {
    }

    // The inertia thread and touch handling both pan, so a pan holds the view's lock.
    public synchronized boolean panBy(float offsetX, float offsetY) {
        // Without a drawer the call returns false, which also stops inertia. Offsets are in the
        // drawer's pan units, with y pointing up.
        if (this.drawer == null) {
            return false;
        }
        // The bounds come from the drawer and may depend on its current zoom. Each call reads them
        // fresh.
        float boundX = this.drawer.getMaxPanX();
        float boundY = this.drawer.getMaxPanY();
        // Clamp the movement so the pan stays within [-bound, bound] on each axis.
        float panX = this.drawer.panX;
        // The comparisons are inclusive, so landing exactly on a bound is treated like passing it.
        // Example: with bound 0.5 and pan 0.45, an offset of 0.1 is cut to 0.05 and the pan stops
        // at 0.5.
        if (panX + offsetX <= -boundX) {
            offsetX = (-boundX) - panX;
        } else if (panX + offsetX >= boundX) {
            offsetX = boundX - panX;
        }
        float panY = this.drawer.panY;
        if (panY + offsetY <= (-boundY)) {
            offsetY = (-boundY) - panY;
        } else if (panY + offsetY >= boundY) {
            offsetY = boundY - panY;
        }
        this.drawer.panX = panX + offsetX;
        this.drawer.panY = panY + offsetY;
        // The result reports whether any movement survived clamping, with 1e-4 absorbing float
        // error. A pan pinned at its bound therefore returns false, which ends inertia.
        return Math.abs(offsetX - 0.0f) > 1.0E-4d || Math.abs(offsetY - 0.0f) > 1.0E-4d;
    }

    /**
     * absScale is a step added to drawer.zoom, and vec is the focus in view-centre pixels with y
     * pointing up. The method pans before it changes the zoom.
     */
    public boolean zoomBy(float absScale, Vec2 vec) {
        if (drawer == null) {
            return false;
        }
        // absScale is cut so that zoom stays within [1, maxZoom]. Example: zoom 1 with absScale
        // -0.2 gives 0, so nothing changes and false is returned.
        if ((absScale + drawer.zoom) <= 1.0f) {
            absScale = 1.0f - this.drawer.zoom;
        } else if ((absScale + drawer.zoom) >= drawer.maxZoom) {
            absScale = drawer.maxZoom - drawer.zoom;
        }

        // Shift the image so that the zoom stays centred on the gesture focus.
        switch ((int) (drawer.rotation % 360.0)) {
        case 0:
            // Example at rotation 0: view 1000x800, drawer centre 0, focus (100, 50), zoom 1, step
            // 0.5. panVector is (-100, -50), and panBy gets (-100 × 0.5 / 1 / 1000, -50 × 0.5 / 1
            // / 800) = (-0.05, -0.03125).
            panScreenVector.set(this.drawer.getCenterX() * viewSize.xValue, this.drawer.getCenterY() * viewSize.yValue);
            this.panVector.set(this.panScreenVector.xValue - vec.xValue, this.panScreenVector.yValue - vec.yValue);
            // The pan shift uses the zoom from before this step is added, and it is normalised by
            // the view size.
            panBy(((this.panVector.xValue * absScale) / this.drawer.zoom) / this.viewSize.xValue, ((this.panVector.yValue * absScale) / this.drawer.zoom) / this.viewSize.yValue);
            break;
        case 90:
            // At 90 and 270 the centre's x and y are swapped and the focus x is negated, following
            // the rotated image axes.
            panScreenVector.set(this.drawer.getCenterY() * viewSize.xValue, this.drawer.getCenterX() * viewSize.yValue);
            this.panVector.set((-vec.xValue) - this.panScreenVector.xValue, this.panScreenVector.yValue - vec.yValue);
            panBy(((this.panVector.xValue * absScale) / this.drawer.zoom) / this.viewSize.xValue, ((this.panVector.yValue * absScale) / this.drawer.zoom) / this.viewSize.yValue);
            break;
        case 180:
            panScreenVector.set(this.drawer.getCenterX() * viewSize.xValue, this.drawer.getCenterY() * viewSize.yValue);
            this.panVector.set((-this.panScreenVector.xValue) - vec.xValue, (-this.panScreenVector.yValue) - vec.yValue);
            panBy(((this.panVector.xValue * absScale) / this.drawer.zoom) / this.viewSize.xValue, ((this.panVector.yValue * absScale) / this.drawer.zoom) / this.viewSize.yValue);
            break;
        case 270:
            panScreenVector.set(this.drawer.getCenterY() * viewSize.xValue, this.drawer.getCenterX() * viewSize.yValue);
            this.panVector.set((-vec.xValue) - this.panScreenVector.xValue, (-this.panScreenVector.yValue) - vec.yValue);
            panBy(((this.panVector.xValue * absScale) / this.drawer.zoom) / this.viewSize.xValue, ((this.panVector.yValue * absScale) / this.drawer.zoom) / this.viewSize.yValue);
            break;
        default:
            break;
        }
        // The zoom is clamped again after the step to absorb float error from the earlier
        // clamping.
        drawer.zoom += absScale;
        if (drawer.zoom <= 1.0f) {
            drawer.zoom = 1.0f;
        } else if (drawer.zoom >= drawer.maxZoom) {
            drawer.zoom = drawer.maxZoom;
        }
        // This returns true only while zoom is strictly inside its limits; reaching either limit
        // returns false.
        if (!(Math.abs(drawer.zoom - 1.0f) < 1.0E-5f) && !(Math.abs(drawer.zoom - drawer.maxZoom) < 1.0E-5f)) {
            return true;
        }
        return false;
    }

    public void requestRefresh() {
    }

    /**
     * Filled in by onSurfaceChanged. Zoom maths divides by it, so it must be nonzero before zoomBy
     * runs.
     */
    public final Vec2 viewSize = new Vec2();
    public Bitmap startBitmap = null;
    public Context context = null;
    public boolean touchEnabled = true;
    public GlRenderer glRenderer = null;
    /**
     * Created in onSurfaceCreated on the GL thread. Every draw and gesture method returns early
     * while it is null.
     */
    public FrameRenderer drawer = null;
    public boolean vrEnabled = false;
    /**
     * Bit 1 allows x panning, bit 2 y panning and bit 4 pinch zoom. The default 0 turns all
     * gestures off, although taps are still counted.
     */
    public int gestureMask = 0;
    public int mirrorMode = 0;
    /**
     * Copied into the drawer as its view mode on every draw unless VR is on.
     */
    public int defaultViewMode = 0;
    public ScaleGestureDetector scaleDetector;

    /**
     * The offscreen colour texture, framebuffer and depth renderbuffer. -1 means none exists in
     * the current context.
     */
    public int textureId = -1;
    public int framebufferId = -1;
    public int renderbufferId = -1;
    public final Vec2 textureSize = new Vec2();

    public int spareTextureId = -1;
    public int spareFramebufferId = -1;
    public int spareRenderbufferId = -1;
    public final Vec2 auxSize = new Vec2();

    /**
     * All three are created by initSurface on the GL thread and replaced whenever the surface is
     * recreated.
     */
    public SurfaceTexture cameraTexture;
    public TextureRenderer textureRenderer;
    public WindowSurface inputSurface;
    public RenderThread inertiaThread = null;
    /**
     * Speeds in pixels per second with y pointing up. velocity holds the current speed and
     * newVelocity the speed after the latest inertia step.
     */
    public TouchVector newVelocity = new TouchVector();
    public TouchVector velocity = new TouchVector();
    public VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Time of the last ACTION_DOWN, used to decide whether the next tap continues a double tap.
     */
    public long lastTapTime = 0;
    /**
     * 1 from the second pointer's down until a pointer lifts.
     */
    public int multiTouchState = 0;
    /**
     * 0 for a single-finger gesture, and 2 once a second finger has taken part, until the next
     * ACTION_DOWN.
     */
    public int gestureState = 0;
    public int moveCount = 0;
    public int tapCount = 0;
    /**
     * Reset to the current point after every move, so it holds the previous point rather than the
     * first touch.
     */
    public TouchVector touchDownPos = new TouchVector();
    public TouchVector touchPos = new TouchVector();
    public TouchVector dragDelta = new TouchVector();
    public Vec2 panVector = new Vec2();
    public Vec2 panScreenVector = new Vec2();

    public boolean renderReady = true;
    /**
     * Handler() binds to the looper of the thread that constructs the view, so delayed tap
     * messages run there.
     */
    public final MainHandler handler = new MainHandler(this);

    public GlVideoView(Context context) {
        super(context);
        initView(context);
    }

    public GlVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    /**
     * With a null context nothing is set up: no renderer, no bitmap, no detector and no inertia
     * thread.
     */
    public final void initView(Context context) {
        if (context != null) {
            this.context = context;
            // The client version must be set before setRenderer. Render mode 0 is
            // RENDERMODE_WHEN_DIRTY, so frames are drawn only on requestRender.
            setEGLContextClientVersion(2);
            this.glRenderer = new GlRenderer();
            setRenderer(this.glRenderer);
            setRenderMode(0);
            // Decoded once per view and kept for Bitmap mode.
            this.startBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.startimg);
            this.scaleDetector = new ScaleGestureDetector(this.context, new ScaleListener());
            // Each view has one inertia thread, which runs until it is interrupted at detach.
            this.inertiaThread = new RenderThread();
            this.inertiaThread.start();
        }
    }

    public boolean getVR() {
        return this.vrEnabled;
    }

    /**
     * The draw methods read the flag on the next frame, so only a render request is needed.
     */
    public void setVR(boolean vr) {
        this.vrEnabled = vr;
        requestRender();
    }

    public void setMirror(int mirrorMode) {
        this.mirrorMode = mirrorMode;
        // The draw methods copy mirrorMode into the drawer on each frame, so the value still takes
        // effect when no drawer exists yet.
        if (this.drawer != null) {
            this.drawer.mirrorMode = mirrorMode;
        }
        requestRender();
    }

    /**
     * These overrides only pass through to GLSurfaceView, which starts and stops its GL thread
     * from these callbacks.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    // The inertia thread ends when the view leaves its window; a view attached again gets a new one.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initView already started a thread, so the first attach finds it running and keeps it. A
        // new thread is made only after a detach has stopped the old one.
        if (this.inertiaThread != null && !this.inertiaThread.running) {
            this.inertiaThread = new RenderThread();
            this.inertiaThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // interrupt wakes the thread from its sleep so it ends at once. Clearing running also ends
        // the loop if the interrupt lands outside the sleep.
        if (this.inertiaThread != null) {
            this.inertiaThread.running = false;
            this.inertiaThread.interrupt();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed while touch is off, so nothing under the view receives them.
        if (!this.touchEnabled) {
            return true;
        }
        int pointerCount = event.getPointerCount();
        this.touchPos.setOffset(event.getX(), event.getY());
        // The tracker sees every event of the gesture, so the fling speed at up reflects the whole
        // motion.
        this.velocityTracker.addMovement(event);
        // These are unmasked MotionEvent actions, so a second finger has its own down and up.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running inertia.
                this.inertiaThread.state = 0;
                this.touchDownPos.setOffset(this.touchPos.offsetX, this.touchPos.offsetY);
                this.multiTouchState = 0;
                this.gestureState = 0;
                this.moveCount = 0;
                // Taps are timed by wall clock. A down at least 300 ms after the last one starts a
                // new tap count.
                long currTime = new Date().getTime();
                // A down within 300 ms of the previous down keeps the tap count, and slower taps
                // start over.
                if (currTime - this.lastTapTime >= 300) {
                    this.tapCount = 0;
                }
                this.lastTapTime = currTime;
                break;
            case MotionEvent.ACTION_UP:
                // Only single-finger gestures can become taps or flings. A pinch leaves
                // gestureState at 2.
                if (this.gestureState == 0) {
                    boolean isDoubleTapped = false;
                    // Up to 10 move events still count as a tap. The second such tap is a double
                    // tap; otherwise message 256 is queued as a 300 ms timer.
                    if (this.moveCount <= 10) {
                        this.tapCount++;
                        this.handler.removeMessages(256);
                        if (this.tapCount >= 2) {
                            this.tapCount = 0;
                            onDoubleTap();
                            isDoubleTapped = true;
                        } else {
                            this.handler.sendEmptyMessageDelayed(256, 300);
                        }
                    }
                    if (!isDoubleTapped) {
                        // A fast enough fling starts the inertia thread.
                        this.velocityTracker.computeCurrentVelocity(1000, 8000.0f);
                        float xVelocity = this.velocityTracker.getXVelocity();
                        float yVelocity = this.velocityTracker.getYVelocity();
                        // y is negated so that positive means upward, matching panBy and the
                        // inertia axes.
                        this.velocity.setOffset(xVelocity, yVelocity * -1.0f);
                        // Inertia starts only above 400 px/s on either axis. newVelocity is seeded
                        // with the fling speed as the thread's first current speed.
                        this.inertiaThread.state = !(Math.abs(this.velocity.offsetX) > 400.0f) && !(Math.abs(this.velocity.offsetY) > 400.0f) ? 0 : 1;
                        if (this.inertiaThread.state == 1) {
                            // A fling cancels the pending single-tap timer, so it is not taken as
                            // a tap.
                            this.handler.removeMessages(256);
                            this.newVelocity.setOffset(this.velocity.offsetX, this.velocity.offsetY);
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.gestureState == 0) {
                    // Counts moves for the tap test at up. Panning goes on whatever the count.
                    this.moveCount++;
                    // Pixel motion is scaled by 0.25 and y is flipped. Resetting touchDownPos
                    // after each move makes the delta incremental. Example: a 40 px move gives 10,
                    // then a pan of 0.05.
                    this.dragDelta.setOffset((this.touchPos.offsetX - this.touchDownPos.offsetX) * 0.25f, (this.touchDownPos.offsetY - this.touchPos.offsetY) * 0.25f);
                    // Axes switched off in gestureMask are zeroed before panning, so they never
                    // move.
                    if ((this.gestureMask & 1) != 1) {
                        this.dragDelta.offsetX = 0.0f;
                    }
                    if ((this.gestureMask & 2) != 2) {
                        this.dragDelta.offsetY = 0.0f;
                    }
                    panBy(this.dragDelta.offsetX / 200.0f, this.dragDelta.offsetY / 200.0f);
                    this.touchDownPos.setOffset(this.touchPos.offsetX, this.touchPos.offsetY);
                    requestRefresh();
                    break;
                }
                break;
            // getAction is unmasked, so this case matches only when pointer index 0 lifts. The two
            // cases below match pointer index 1 going down and up.
            case MotionEvent.ACTION_POINTER_UP:
                this.multiTouchState = 0;
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                this.multiTouchState = 1;
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                this.multiTouchState = 0;
                break;
        }
        // A second finger sets gestureState 2, which suppresses taps and drag panning until the
        // next down. Pinch zoom also needs gestureMask bit 4.
        if (this.multiTouchState == 1 && pointerCount == 2) {
            this.gestureState = 2;
            // A second finger stops any running inertia, just as a new down does.
            this.inertiaThread.state = 0;
            if ((this.gestureMask & 4) == 4) {
                this.scaleDetector.onTouchEvent(event);
            }
        }
        return true;
    }

    // Recreates the offscreen texture, framebuffer and depth buffer when the size changes.
    public final void allocateFbo(int width, int height) {
        // This runs only when the size changes, so the initial 0x0 textureSize makes the first
        // nonzero call allocate.
        if (this.textureSize.xValue != ((float) width) || this.textureSize.yValue != ((float) height)) {
            // The old objects are deleted before new ids are made, so a size change does not keep
            // stale ones.
            releaseFbo();
            this.textureSize.set((float) width, (float) height);
            // One int array is reused for each generate call, and each id is copied to its field
            // straight away.
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            this.textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            // 6408 RGBA with 5121 unsigned bytes and null data reserves storage only. Filters are
            // nearest (9728) for minifying and linear (9729) for magnifying. 33071 clamps to edge,
            // which non-power-of-two sizes need in GLES 2.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // The texture must be complete before the framebuffer is bound and attachments are
            // added.
            GLES20.glGenFramebuffers(1, ids, 0);
            this.framebufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
            GLES20.glGenRenderbuffers(1, ids, 0);
            this.renderbufferId = ids[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.renderbufferId);
            // 33189 is a 16-bit depth buffer attached at 36096. The texture goes to colour
            // attachment 36064.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.renderbufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // 36053 is GL_FRAMEBUFFER_COMPLETE, and any other status throws on the GL thread.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Framebuffer not complete, status=" + status);
            }
            // This leaves the default framebuffer bound; renderToFbo rebinds the offscreen one
            // before drawing.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Must run on the GL thread with the context that owns the ids. glGen never hands out 0, so
     * the test for ids above 0 only skips the -1 marker.
     */
    public final void releaseFbo() {
        int[] ids = new int[1];
        // Only ids above 0 are deleted, so the -1 marker is skipped. Resetting to -1 makes a
        // second call do nothing.
        if (this.textureId > 0) {
            ids[0] = this.textureId;
            GLES20.glDeleteTextures(1, ids, 0);
            this.textureId = -1;
        }
        if (this.framebufferId > 0) {
            ids[0] = this.framebufferId;
            GLES20.glDeleteFramebuffers(1, ids, 0);
            this.framebufferId = -1;
        }
        if (this.renderbufferId > 0) {
            ids[0] = this.renderbufferId;
            GLES20.glDeleteRenderbuffers(1, ids, 0);
            this.renderbufferId = -1;
        }
    }

    /**
     * This must run on the GL thread. The SurfaceTexture wraps the texture renderer's texture and reports
     * new frames to onFrameAvailable.
     */
    public final boolean initSurface() {
        // A recreated surface replaces the previous texture and its surface.
        if (this.cameraTexture != null) this.cameraTexture.release();
        // The old WindowSurface is released along with the texture it draws into.
        if (this.inputSurface != null) this.inputSurface.release();
        // The texture renderer is set up before its texture id is read for the new SurfaceTexture.
        this.textureRenderer = new TextureRenderer();
        this.textureRenderer.init();
        this.cameraTexture = new SurfaceTexture(this.textureRenderer.getTextureId());
        // The callback may arrive on a thread other than the GL thread. So onFrameAvailable only
        // switches mode, and updateTexImage waits for onDrawFrame.
        this.cameraTexture.setOnFrameAvailableListener(this);
        this.inputSurface = new WindowSurface(new Surface(this.cameraTexture));
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Every new frame forces SfTt mode and asks for a render, so incoming video overrides
        // Color, Bitmap or Yuv420P mode.
        if (this.glRenderer != null) {
            this.glRenderer.setDisplayMode(DisplayMode.SfTt);
        }
    }

}
