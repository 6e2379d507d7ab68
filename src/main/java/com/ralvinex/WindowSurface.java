/*
 * Wraps an EGL window surface around an android.view.Surface. It borrows the display and config of
 * whatever EGL context is current on the constructing thread, so the surface can later be made
 * current with that context. If no context is current or no config matches, the object stays on
 * EGL_NO_SURFACE: the size getters then report 0 and release only frees the Surface. The object
 * owns the Surface it is given, since release also releases it.
 */
package com.ralvinex;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on an android.view.Surface, created with the EGL context current on the
 * calling thread. Its size is the size of the buffers the Surface hands out.
 */
public class WindowSurface {
    /** Implemented by the video views that own a WindowSurface. */
    public interface ViewCallback {
    }

    private final Surface surface;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public WindowSurface(Surface surface) {
        this.surface = surface;
        display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        // Without a current display and context there is nothing to match a config against, so
        // construction ends with eglSurface still at EGL_NO_SURFACE.
        if (display == null || display.equals(EGL14.EGL_NO_DISPLAY) || context == null || context.equals(EGL14.EGL_NO_CONTEXT))
            return;
        // The surface takes the config of the current context, so it can be made current with it.
        int[] value = new int[1];
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, value, 0);
        int[] attribs = {EGL14.EGL_CONFIG_ID, value[0], EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0) || num[0] < 1)
            return;
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null) eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public int getWidth() {
        return query(EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return query(EGL14.EGL_HEIGHT);
    }

    private int query(int what) {
        // A surface that was never created, or was already released, reports 0 for width and
        // height instead of querying EGL.
        if (eglSurface.equals(EGL14.EGL_NO_SURFACE)) return 0;
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
        return value[0];
    }

    public void release() {
        if (!eglSurface.equals(EGL14.EGL_NO_SURFACE))
            EGL14.eglDestroySurface(display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface.release();
    }
}
