/*
 * Displays video frames on a SurfaceView with OpenGL ES: a planar YUV frame copied into three
 * direct buffers, a Bitmap, or a SurfaceTexture frame, each drawn once or twice side by side when
 * vrEnabled is set. surfaceCreated builds the EGL surface, the renderers and the texture stream,
 * then sets surfaceReady. Every draw path checks that flag and a renderer before it binds, clears,
 * draws and swaps. One finger pans the picture, a pinch zooms it through a ScaleGestureDetector,
 * and a fast lift hands a velocity to RenderThread, which keeps panning with deceleration every 20
 * ms. The frame-update methods, translate and surfaceDestroyed share the view's lock, so the
 * renderer is not released while one of them runs.
 */
package com.ralvinex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import javax.microedition.khronos.egl.EGLSurface;

import com.lcfld.vision410w.R;

import unnamed.EglHelper;
import unnamed.FrameRenderer;
import unnamed.TextureRenderer;

public class lgXxhView extends SurfaceView
        implements WindowSurface.ViewCallback, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {
    /**
     * When true, each draw path renders the picture twice, on the left and right halves, and sets
     * the renderer's viewMode to 3 instead of displayRotation.
     */
    public boolean vrEnabled = false;
    /**
     * Copied into the renderer by setMirror and again before every YUV frame is drawn.
     */
    public int mirrorMode = 0;
    /**
     * Used as the renderer's viewMode whenever VR mode is off.
     */
    public int displayRotation = 0;
    /**
     * Set only at the end of a successful surfaceCreated; every draw path requires it.
     */
    public boolean surfaceReady = false;
    public Context context = null;
    public Bitmap startImg = null;
    /**
     * Packed 0xRRGGBB; the top byte is ignored and the clear always uses alpha 1.
     */
    public int clearColor = 0;
    /**
     * Set to null when init fails, which makes surfaceCreated, surfaceChanged and bindAndClear
     * return early.
     */
    public EglHelper eglHelper = new EglHelper();
    public EGLSurface eglSurface = null;
    /**
     * Surface size in pixels from surfaceChanged; zoomAt and the pinch focus are computed against
     * it.
     */
    public Point2 viewSize = new Point2();
    /**
     * For these three ids, -1 means no object; deleteGlObjects deletes only positive ids and
     * resets them to -1.
     */
    public int textureId = -1;
    public int framebufferId = -1;
    public int renderbufferId = -1;
    public FrameRenderer renderer = null;
    public byte[] frameData = null;
    public Bitmap previewBitmap = null;
    public Point2 frameSize = new Point2();
    /**
     * Direct buffers for the Y, U and V planes: 10,000,000 bytes for Y and a quarter of that for U
     * and V. A frame can therefore hold at most 10,000,000 pixels, or put throws
     * BufferOverflowException; 1920x1080 is 2,073,600 pixels and fits.
     */
    public ByteBuffer yBuffer = ByteBuffer.allocateDirect(10000000);
    public ByteBuffer uBuffer = ByteBuffer.allocateDirect(2500000);
    public ByteBuffer vBuffer = ByteBuffer.allocateDirect(2500000);
    public EGLSurface pbufferSurface = null;
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    public WindowSurface windowSurface = null;
    public SurfaceTexture cameraTexture = null;
    public TextureRenderer textureRenderer = null;
    /**
     * Nanoseconds; getRecTimeMs divides by 1,000,000 to get milliseconds.
     */
    public long recordTimeNs;
    public boolean touchEnabled = true;
    /**
     * Bit 0x01 allows horizontal pan and fling, 0x02 vertical pan and fling, and 0x04 pinch zoom;
     * the default 0 disables all three.
     */
    public int gestureMask = 0x00;
    /**
     * Velocity expected after the next deceleration step; seeded with the lift velocity and
     * advanced by computeVelocity.
     */
    public Offset flingTarget = new Offset();
    /**
     * Pixels per second from the VelocityTracker, with Y negated so that upward is positive.
     */
    public Offset velocity = new Offset();
    public VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Time of the last ACTION_DOWN, used for the 300 ms double-tap window.
     */
    public long lastTapTimeMs = 0L;
    /**
     * 1 while a second pointer is down, 0 otherwise.
     */
    public int multiTouchState = 0x0;
    /**
     * 0 during a one-finger gesture; 2 once a pinch starts, which blocks panning and tap handling
     * until the next ACTION_DOWN.
     */
    public int gestureState = 0x0;
    /**
     * Moves in the current gesture; up to 10 still count as a tap.
     */
    public int moveCount = 0;
    public int tapCount = 0;
    public Offset downPoint = new Offset();
    public Offset movePoint = new Offset();
    public Offset deltaPoint = new Offset();
    public ScaleGestureDetector scaleDetector;
    /**
     * Scratch points for zoomAt's focus math, reused to avoid allocating on every scale event.
     */
    public Point2 panOffset = new Point2();
    public Point2 panBase = new Point2();
    public boolean isActive = true;
    /**
     * Message 0x5555 is a single tap, posted 300 ms after a lift and removed if a second tap or a
     * fling follows; 0x5556 redraws on the handler's thread. The handler is bound to the looper of
     * the thread that builds the view.
     */
    @SuppressLint("HandlerLeak")
    @SuppressWarnings("EmptyMethod")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x5555:
                    // Drops any other queued copies so that one tap yields one callback.
                    handler.removeMessages(0x5555);
                    onSingleTap();
                    break;
                case 0x5556:
                    if (renderer == null)
                        return;
                    refresh();
                    break;
            }
        }
    };
    public RenderThread renderThread = null;

    /**
     * Used when the view is inflated from a layout.
     */
    public lgXxhView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lgXxhView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Empty hook, run when two taps end less than 300 ms apart.
     */
    @SuppressWarnings("EmptyMethod")
    public final void onDoubleTap() {
    }

    @SuppressWarnings("EmptyMethod")
    private void onSingleTap() {
    }

    /**
     * Extracts bits 16 to 23; for 0xFF8000 red is 1.0, green is 128/255, about 0.502, and blue is
     * 0.
     */
    public final float clearRed() {
        return (clearColor >> 16 & 0xff) / 255.0f;
    }

    public final float clearGreen() {
        return (clearColor >> 8 & 0xff) / 255.0f;
    }

    public final float clearBlue() {
        return (clearColor >> 0 & 0xff) / 255.0f;
    }

    /**
     * EGL is initialised first; on failure the method returns before the holder callback, the
     * gesture detector and the render thread are set up, so the surface callbacks are never
     * registered.
     */
    public final void initView(Context context) {
        int err = eglHelper.init();
        if (err != 0) {
            eglHelper = null;
            return;
        }
        getHolder().addCallback(this);
        this.context = context;
        nativeOrderBuffers();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        renderThread = new RenderThread();
        renderThread.start();
        startImg = BitmapFactory.decodeResource(getResources(), R.drawable.startimg);
    }

    public final void nativeOrderBuffers() {
        // Platform byte order is set once, before any frame is written into the buffers.
        yBuffer.order(ByteOrder.nativeOrder());
        uBuffer.order(ByteOrder.nativeOrder());
        vBuffer.order(ByteOrder.nativeOrder());
    }

    /**
     * Returns false when the helper or surface is missing, the framebuffer id is negative, or
     * makeCurrent fails. Framebuffer 0 is the window surface's default framebuffer. On success the
     * viewport covers the whole surface and both the color and depth buffers are cleared.
     */
    public final boolean bindAndClear(int framebuffer, EGLSurface surface, float r, float g, float b) {
        if (eglHelper == null || surface == null) return false;
        if (framebuffer < 0) return false;
        if (!eglHelper.makeCurrent(surface)) return false;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, eglHelper.getSurfaceWidth(surface), eglHelper.getSurfaceHeight(surface));
        GLES20.glClearColor(r, g, b, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        return true;
    }

    /**
     * Returns -1 when input is missing, the surface is not ready or the size is below 1; -2 when
     * binding fails; and 0 after the buffers are swapped.
     */
    public final int renderYuv(Buffer y, Buffer u, Buffer v, int width, int height) {
        if (y != null && u != null && v != null
                && surfaceReady
                && renderer != null) {
            if (width < 1 || height < 1) return -1;
            if (!bindAndClear(0, eglSurface, clearRed(), clearGreen(), clearBlue())) return -2;
            GLES20.glViewport(0, 0,
                    eglHelper.getSurfaceWidth(eglSurface),
                    eglHelper.getSurfaceHeight(eglSurface));
            // viewMode 3 selects the side-by-side layout; otherwise the current rotation is used.
            renderer.viewMode = vrEnabled ? 3 : displayRotation;
            if (vrEnabled) {
                float viewWidth = eglHelper.getSurfaceWidth(eglSurface);
                float viewHeight = eglHelper.getSurfaceHeight(eglSurface);
                renderer.scaleX = 0.5f;
                // Keeps the frame's aspect ratio within half the width. For a 1920x1080 view and a
                // 1280x720 frame: 1920*720/1280/1080*0.5 = 0.5.
                renderer.scaleY = viewWidth * height / width / viewHeight * 0.5f;
                // The two draws are shifted by -0.25 and +0.25, one for each half of the view.
                renderer.centerX = -0.25f;
                renderer.drawYuv(yBuffer, uBuffer, vBuffer, width, height);
                renderer.centerX = 0.25f;
                renderer.drawYuv(yBuffer, uBuffer, vBuffer, width, height);
            } else {
                renderer.centerX = 0.0f;
                renderer.drawYuv(yBuffer, uBuffer, vBuffer, width, height);
            }
            eglHelper.swapBuffers(eglSurface);
            return 0;
        } else return -1;
    }

    /**
     * Same return codes and layout as renderYuv, but the image is a Bitmap.
     */
    public final int renderBitmap(Bitmap bitmap) {
        if (bitmap != null
                && surfaceReady
                && renderer != null) {
            if (!bindAndClear(0, eglSurface, clearRed(), clearGreen(), clearBlue())) return -2;
            GLES20.glViewport(0, 0,
                    eglHelper.getSurfaceWidth(eglSurface),
                    eglHelper.getSurfaceHeight(eglSurface));
            renderer.viewMode = vrEnabled ? 3 : displayRotation;
            if (vrEnabled) {
                float imgWidth = previewBitmap.getWidth();
                float imgHeight = previewBitmap.getHeight();
                float viewWidth = eglHelper.getSurfaceWidth(eglSurface);
                float viewHeight = eglHelper.getSurfaceHeight(eglSurface);
                renderer.scaleX = 0.5f;
                renderer.scaleY = viewWidth * imgHeight / imgWidth / viewHeight * 0.5f;
                renderer.centerX = -0.25f;
                renderer.drawBitmap(bitmap);
                renderer.centerX = 0.25f;
                renderer.drawBitmap(bitmap);
            } else {
                renderer.centerX = 0.0f;
                renderer.drawBitmap(bitmap);
            }
            eglHelper.swapBuffers(eglSurface);
            return 0;
        } else return -1;
    }

    /**
     * Wraps the TextureRenderer's texture id in a SurfaceTexture whose new frames call
     * onFrameAvailable, and puts a WindowSurface over a Surface on that texture for producers to
     * draw into. It needs a current EGL context, which is why surfaceCreated calls it only after
     * makeCurrent succeeds. It always returns true.
     */
    public boolean initVideoSurface() {
        textureRenderer = new TextureRenderer();
        textureRenderer.init();
        cameraTexture = new SurfaceTexture(textureRenderer.getTextureId());
        cameraTexture.setOnFrameAvailableListener(this);
        windowSurface = new WindowSurface(new Surface(cameraTexture));
        return true;
    }

    public final int renderTexture(SurfaceTexture texture) {
        if (texture != null
                && surfaceReady
                && textureRenderer != null
                && windowSurface != null) {
            if (!bindAndClear(0, eglSurface, clearRed(), clearGreen(), clearBlue())) return -2;
            GLES20.glViewport(0, 0,
                    eglHelper.getSurfaceWidth(eglSurface),
                    eglHelper.getSurfaceHeight(eglSurface));
            if (vrEnabled) {
                // The aspect ratio comes from the WindowSurface's size, not the view's.
                float imgWidth = windowSurface.getWidth();
                float imgHeight = windowSurface.getHeight();
                float viewWidth = eglHelper.getSurfaceWidth(eglSurface);
                float viewHeight = eglHelper.getSurfaceHeight(eglSurface);
                textureRenderer.scaleX = 0.5f;
                textureRenderer.scaleY = viewWidth * imgHeight / imgWidth / viewHeight * 0.5f;
                textureRenderer.viewportShift = -0.25f;
                textureRenderer.draw(texture);
                textureRenderer.viewportShift = 0.25f;
                textureRenderer.draw(texture);
            } else {
                // Scales are reset here because textureRenderer keeps the 0.5 scales left by a
                // previous VR draw.
                textureRenderer.scaleX = 1.0f;
                textureRenderer.scaleY = 1.0f;
                textureRenderer.viewportShift = 0.0f;
                textureRenderer.draw(texture);
            }
            eglHelper.swapBuffers(eglSurface);
            return 0;
        } else return -1;
    }

    @SuppressWarnings("unused")
    public int getRecState() {
        return 0;
    }

    @SuppressWarnings("unused")
    public long getRecTimeMs() {
        // Integer division truncates, so 1,999,999 ns gives 1 ms.
        return recordTimeNs / 1000000L;
    }

    /**
     * Redraws at once so the layout change shows without waiting for a new frame.
     */
    public synchronized void setEnableVR(boolean enable) {
        vrEnabled = enable;
        refresh();
    }

    public synchronized void setMirror(int mode) {
        mirrorMode = mode;
        if (renderer != null)
            renderer.mirrorMode = mirrorMode;
        refresh();
    }

    public Bitmap getStartImg() {
        return startImg;
    }

    @SuppressWarnings("unused")
    public void setStartImg(Bitmap bitmap) {
        startImg = bitmap;
    }

    /**
     * updateTexImage latches the newest frame into the texture; only frames from cameraTexture are
     * then drawn.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (texture == null) return;
        texture.updateTexImage();
        if (texture == cameraTexture)
            renderSurfaceTexture(texture);
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture, even when touch is
     * disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return true;
        int pointCnt = event.getPointerCount();
        movePoint.set(event.getX(), event.getY());
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling.
                renderThread.state = 0;
                downPoint.set(movePoint.x, movePoint.y);
                multiTouchState = 0x0;
                gestureState = 0x0;
                moveCount = 0;
                long timeMs = new Date().getTime();
                // Taps more than 300 ms apart start a new count. A down at 1250 ms after a down at
                // 1000 ms keeps tapCount, so the next lift is a double tap.
                if ((timeMs - lastTapTimeMs) >= 300) tapCount = 0;
                lastTapTimeMs = timeMs;
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureState == 0x0) {
                    moveCount++;
                    // Movement is scaled by a quarter with Y flipped so up is positive. An 80 px
                    // move to the right gives 20, and translate receives 20/200 = 0.1.
                    deltaPoint.set((movePoint.x - downPoint.x) * 0.25f, (downPoint.y - movePoint.y) * 0.25f);
                    if ((gestureMask & 0x01) != 0x01) deltaPoint.x = 0.0f;
                    if ((gestureMask & 0x02) != 0x02) deltaPoint.y = 0.0f;
                    translate(deltaPoint.x / 200, deltaPoint.y / 200);
                    // Moving the anchor makes each event pan only by the distance since the
                    // previous event.
                    downPoint.set(movePoint.x, movePoint.y);
                    onTransformChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (gestureState == 0x0) {
                    boolean isDoubleTapped = false;
                    // Up to 10 move events still count as a tap, so a slightly shaky touch is not
                    // treated as a drag.
                    if (moveCount <= 10) {
                        tapCount++;
                        if (tapCount >= 2) {
                            isDoubleTapped = true;
                            handler.removeMessages(0x5555);
                            tapCount = 0;
                            onDoubleTap();
                        } else {
                            // The single tap waits 300 ms so that a second tap can cancel it.
                            handler.sendEmptyMessageDelayed(0x5555, 300);
                        }
                    }
                    if (!isDoubleTapped) {
                        // Velocity in pixels per second, capped at 8000 on each axis.
                        velocityTracker.computeCurrentVelocity(1000, 8000);
                        float vecX = velocityTracker.getXVelocity();
                        float vecY = velocityTracker.getYVelocity();
                        velocity.set(vecX, vecY * -1);
                        // A fling starts only if either axis exceeds 400 px/s; a fling also
                        // cancels the pending single tap.
                        renderThread.state = ((Math.abs(velocity.x) <= 400.0f) && (Math.abs(velocity.y) <= 400.0f)) ? 0 : 1;
                        if (renderThread.state == 1) {
                            handler.removeMessages(0x5555);
                            // Seeding flingTarget with the same velocity makes sameDirection pass
                            // on the thread's first step.
                            flingTarget.set(velocity.x, velocity.y);
                        }
                    }
                }
                break;
            // These constants match only the second pointer's down and up actions;
            // ACTION_POINTER_UP matches the first pointer lifting.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                multiTouchState = 0x1;
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                multiTouchState = 0x0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                multiTouchState = 0x0;
                break;
        }
        // Once two pointers are down, panning stops until the next ACTION_DOWN. The scale detector
        // is fed only when bit 0x04 is set, and only from this point on.
        if (multiTouchState == 0x1 && pointCnt == 2) {
            gestureState = 0x2;
            renderThread.state = 0;
            if ((gestureMask & 0x04) == 0x04)
                scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Expects I420 layout: Y plane, then U, then V. For 640x480, s is 307200, U starts at 307200
     * and V at 384000, each 76800 bytes long, so data needs at least s*3/2 = 460800 bytes. The
     * return value reflects only the checks here, not renderYuv's result.
     */
    public synchronized int updateYuvFrame(byte[] data, int width, int height) {
        if (data != null && vBuffer != null && surfaceReady
                && renderer != null
                && width >= 0  && height >= 0) {
            frameData = data;
            frameSize.set(width, height);

            // Resets each buffer's position so that every frame is written from offset 0.
            yBuffer.clear();
            uBuffer.clear();
            vBuffer.clear();
            int s = width * height;
            yBuffer.put(data, 0, s);
            uBuffer.put(data, s, s / 4);
            vBuffer.put(data, s * 5 / 4, s / 4);

            // Reapplied on every frame in case the renderer was recreated since setMirror.
            renderer.mirrorMode = mirrorMode;
            renderYuv(yBuffer, uBuffer, vBuffer, width, height);
            return 0;
        }
        return -1;
    }

    public synchronized int renderSurfaceTexture(SurfaceTexture texture) {
        if (texture != null
                && surfaceReady
                && textureRenderer != null) {
            renderTexture(texture);
            return 0;
        }
        return -1;
    }

    /**
     * Redraws the last content without new input; used after a mode change, a resize or a 0x5556
     * message.
     */
    public void refresh() {
        if (renderer == null) return;
        new StringBuilder().append("refresh: ").append(renderer.getDataType());
        // data type 1: bitmap, 2: YUV420 frame, 3: SurfaceTexture
        if (renderer.getDataType() == 1) {
            renderBitmap(previewBitmap);
        } else if (renderer.getDataType() == 2) {
            // frameSize holds floats, so it is cast back to the pixel counts passed to
            // updateYuvFrame.
            renderYuv(yBuffer, uBuffer, vBuffer, (int) frameSize.x, (int) frameSize.y);
        } else if (renderer.getDataType() == 3
                && textureRenderer != null) {
            renderTexture(cameraTexture);
        }
    }

    /**
     * Pan is clamped to [-max, max] on each axis. With max 0.5, pan 0.4 and x 0.3, x is cut to
     * 0.1. It holds the view's lock, so surfaceDestroyed cannot drop the renderer while a fling
     * pans on the render thread.
     */
    public synchronized boolean translate(float x, float y) {
        if (renderer == null) {
            return false;
        }
        float bx = renderer.getMaxPanX();
        float by = renderer.getMaxPanY();
        if ((renderer.panX + x) <= -bx) {
            x = -bx - renderer.panX;
        } else if ((renderer.panX + x) >= bx) {
            x = bx - renderer.panX;
        }
        if ((renderer.panY + y) <= -by) {
            y = -by - renderer.panY;
        } else if ((renderer.panY + y) >= by) {
            y = by - renderer.panY;
        }
        renderer.panX += x;
        renderer.panY += y;
        // True if any movement is left after clamping, within 0.0001 on either axis; RenderThread
        // ends a fling when both axes report false.
        return Math.abs(x - 0.0f) > 0.0001 || Math.abs(y - 0.0f) > 0.0001;
    }

    /**
     * Clamps scale so that zoom stays within [1, maxZoom]: with zoom 1.2 and scale -0.5, scale
     * becomes -0.2 and zoom ends at 1.0. The picture is panned by the focus offset times scale
     * over zoom, per view axis, with signs chosen by rotation. It returns false when zoom reaches
     * either limit.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean zoomAt(float scale, Point2 focus) {
        if (renderer == null) {
            return false;
        }
        if (renderer.zoom + scale <= 1.0f) {
            scale = 1.0f - renderer.zoom;
        } else if (renderer.zoom + scale >= renderer.maxZoom) {
            scale = renderer.maxZoom - renderer.zoom;
        }
        // Only rotations of exactly 0, 90, 180 or 270 pan toward the focus; any other value only
        // changes zoom.
        switch ((int) (renderer.rotation % 360)) {
            case 0:
                // If the centre getters return 0, then with focus (100, 50), a 1000x500 view,
                // scale 0.1 and zoom 1, panOffset is (-100, -50) and translate gets (-0.01,
                // -0.01).
                panBase.set(renderer.getCenterX() * viewSize.x, renderer.getCenterY() * viewSize.y);
                panOffset.set(panBase.x - focus.x, panBase.y - focus.y);
                translate((panOffset.x * scale) / renderer.zoom / viewSize.x, (panOffset.y * scale) / renderer.zoom / viewSize.y);
                break;
            case 90:
                panBase.set(renderer.getCenterY() * viewSize.x, renderer.getCenterX() * viewSize.y);
                panOffset.set(-focus.x - panBase.x, panBase.y - focus.y);
                translate((panOffset.x * scale) / renderer.zoom / viewSize.x, (panOffset.y * scale) / renderer.zoom / viewSize.y);
                break;
            case 180:
                panBase.set(renderer.getCenterX() * viewSize.x, renderer.getCenterY() * viewSize.y);
                panOffset.set(-focus.x - panBase.x, -focus.y - panBase.y);
                translate((panOffset.x * scale) / renderer.zoom / viewSize.x, (panOffset.y * scale) / renderer.zoom / viewSize.y);
                break;
            case 270:
                panBase.set(renderer.getCenterY() * viewSize.x, renderer.getCenterX() * viewSize.y);
                panOffset.set(-focus.x - panBase.x, -focus.y - panBase.y);
                translate((panOffset.x * scale) / renderer.zoom / viewSize.x, (panOffset.y * scale) / renderer.zoom / viewSize.y);
                break;
        }
        // Clamped again because float rounding can step just past a limit.
        renderer.zoom += scale;
        if (renderer.zoom <= 1.0f) renderer.zoom = 1.0f;
        else if (renderer.zoom >= renderer.maxZoom) renderer.zoom = renderer.maxZoom;
        //noinspection SimplifiableIfStatement
        if (Math.abs(renderer.zoom - 1.0f) < 0.00001f || Math.abs(renderer.zoom - renderer.maxZoom) < 0.00001f)
            return false;
        return true;
    }

    public void onTransformChanged() {
    }

    /**
     * Ordering matters here: the renderers create GL objects and need the context current, and
     * surfaceReady is set last so that no draw starts before they exist.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (eglHelper == null) return;
        eglSurface = eglHelper.createSurface(holder);
        if (!eglHelper.makeCurrent(eglSurface)) return;
        renderer = new FrameRenderer(null);
        initVideoSurface();
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (eglHelper == null) return;
        new StringBuilder().append("surfaceCreated: 设置窗口:w=").append(width).append("  h=").append(height);
        // viewSize must be updated before any pinch, since zoomAt divides by it; refresh then
        // redraws at the new size.
        GLES20.glViewport(0, 0, width, height);
        bindAndClear(0, eglSurface, clearRed(), clearGreen(), clearBlue());
        viewSize.set(width, height);
        if (renderer != null)
            renderer.setViewSize(width, height);
        refresh();
    }

    /**
     * Renderers and the texture stream are released before the EGL surface they were drawn through
     * is destroyed.
     */
    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        deleteGlObjects();
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        // surfaceCreated makes a new texture and EGL surface each time.
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (eglSurface != null) {
            eglHelper.destroySurface(eglSurface);
            eglSurface = null;
        }
    }

    // The render thread ends when the view leaves its window; a view attached again gets a new one.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach, the thread started in initView is still running and is kept; only a
        // stopped thread is replaced.
        if (renderThread != null && !renderThread.running) {
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (renderThread != null) {
            renderThread.running = false;
            renderThread.interrupt();
        }
        super.onDetachedFromWindow();
    }

    public final void deleteGlObjects() {
        // Each id is reset to -1 after deletion, so a second call deletes nothing.
        int[] objs = new int[1];
        if (textureId > 0) {
            objs[0] = textureId;
            GLES20.glDeleteTextures(1, objs, 0);
            textureId = -1;
        }
        if (framebufferId > 0) {
            objs[0] = framebufferId;
            GLES20.glDeleteFramebuffers(1, objs, 0);
            framebufferId = -1;
        }
        if (renderbufferId > 0) {
            objs[0] = renderbufferId;
            GLES20.glDeleteRenderbuffers(1, objs, 0);
            renderbufferId = -1;
        }
    }

    /**
     * Turns the change in pinch span into zoom steps: a span growing from 300 to 340 px adds
     * 40/200 = 0.2 zoom around the focus captured at the start.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        public float lastSpan = 0.0f;
        public Point2 focusOffset = new Point2();

        public ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            float span_diff = span - lastSpan;
            zoomAt(span_diff / 200.0f, focusOffset);
            lastSpan = span;
            onTransformChanged();
            // Returning false leaves the detector's own span bookkeeping unchanged; the listener
            // tracks lastSpan itself, so each step is still incremental.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastSpan = detector.getCurrentSpan();
            Point2 halfSize = viewSize.half();
            // Focus is measured from the view centre with Y up. In a 1000x600 view, a focus at
            // (700, 200) becomes (200, 100).
            focusOffset.set(detector.getFocusX() - halfSize.x, halfSize.y - detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    public static class Point2 {
        public float x = 0.0f;
        public float y = 0.0f;

        public Point2() {
        }

        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Returns a new Point2 and leaves this one unchanged.
         */
        public Point2 half() {
            return new Point2(x / 2.0f, y / 2.0f);
        }
    }

    public class Offset {
        public float x = 0.0f;
        public float y = 0.0f;

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * state 1 means a fling is running and 0 means idle; it is volatile because the UI thread
     * writes it while this thread reads it.
     */
    public class RenderThread extends Thread {
        public volatile int state = 0;
        public volatile boolean running = true;
        public Long lastFrameTime = 0L;

        /**
         * Applies a constant deceleration of 1500 against the current sign, stores the next
         * velocity in flingTarget and returns the distance (v'^2 - v^2)/(2a). With v = 1000 and
         * delta 0.05: a = -1500, v' = 925, and the distance is -144375/-3000 = 48.125.
         */
        public final float computeVelocity(int coord, float delta) {
            double finalV;
            double initalV;
            float a = 1500.0f;
            if (coord == 0) {
                if (velocity.x > 0.0) a = a * -1.0f;
                flingTarget.x = velocity.x + a * delta;
                finalV = Math.pow(flingTarget.x, 2.0);
                initalV = Math.pow(velocity.x, 2.0);
            } else {
                if (velocity.y > 0.0) a = a * -1.0f;
                flingTarget.y = velocity.y + a * delta;
                finalV = Math.pow(flingTarget.y, 2.0);
                initalV = Math.pow(velocity.y, 2.0);
            }
            return (float) ((finalV - initalV) / (2.0f * a));
        }

        /**
         * Steps one axis only while the next velocity keeps the current sign; once deceleration
         * would cross zero, the axis stops. With the example distance of 48.125, the pan step is
         * 48.125*0.05/200, about 0.012.
         */
        public final boolean applyAxis(int coord, float delta) {
            boolean applied = false;
            if (coord == 0) {
                if (sameDirection(flingTarget.x, velocity.x)) {
                    velocity.x = flingTarget.x;
                    float dist = computeVelocity(coord, delta);
                    applied = translate((dist * 0.05f) / 200.0f, 0.0f);
                }
            } else {
                if (sameDirection(flingTarget.y, velocity.y)) {
                    velocity.y = flingTarget.y;
                    float dist = computeVelocity(coord, delta);
                    applied = translate(0.0f, (dist * 0.05f) / 200.0f);
                }
            }
            return applied;
        }

        public final boolean sameDirection(float a, float b) {
            boolean sameDir = false;
            // Two zero values count as the same direction; a zero against a non-zero value does
            // not.
            if ((a > 0.0f && b > 0.0f) ||
                    (a < 0.0f && b < 0.0f) ||
                    (a == 0.0f && b == 0.0f))
                sameDir = true;
            return sameDir;
        }

        @SuppressWarnings({"BusyWait", "ReassignedVariable"})
        @Override
        public void run() {
            while (running) {
                boolean isUpdated = false;
                long frameTime = System.currentTimeMillis();
                // On the first pass the elapsed time is taken as 1 ms, so delta is 1.
                if (lastFrameTime == 0L) lastFrameTime = frameTime - 1L;
                // delta is the reciprocal of the elapsed milliseconds; with the 20 ms sleep it is
                // about 0.05.
                float delta = 1.0f / (frameTime - lastFrameTime);
                lastFrameTime = frameTime;
                switch (state) {
                    case 1:
                        if ((gestureMask & 0x01) == 0x01)
                            isUpdated = applyAxis(0, delta);
                        if ((gestureMask & 0x02) == 0x02)
                            isUpdated |= applyAxis(1, delta);
                        // The fling ends when neither axis moved, whether from clamping at the pan
                        // limits or a reversed direction.
                        if (!isUpdated) state = 0;
                        break;
                    default:
                        state = 0;
                        break;
                }
                if (state != 0) {
                    // Runs on this background thread, not the UI thread, so overrides must not
                    // touch views directly.
                    onTransformChanged();
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
