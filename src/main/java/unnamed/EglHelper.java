/*
 * Sets up EGL in init, which must return 0 before any other method is called, because all of them
 * use its display, config and context. Each window surface from createSurface is bound with
 * makeCurrent before GL drawing and shown with swapBuffers.
 */
package unnamed;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns one EGL display, config and OpenGL ES 2.0 context, and makes window surfaces for it.
 */
public class EglHelper {
    /**
     * EGL10 lacks these two EGL 1.4 names, so their values are spelled out here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    /**
     * Returns 0 when the context is ready, -1 without a display, -2 when EGL does not start, -3
     * without an RGBA8888 ES2 config, -4 when the context cannot be made and -5 when the host has
     * no EGL library at all (a plain JVM test host).
     */
    public int init() {
        try {
            // A host without the EGL classes throws a LinkageError here; catching it makes init
            // report -5 instead of crashing.
            egl = (EGL10) EGLContext.getEGL();
        } catch (LinkageError e) {
            return -5;
        }
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL10.EGL_NO_DISPLAY) return -1;
        // The array receives the major and minor EGL version, which are not used.
        if (!egl.eglInitialize(display, new int[2])) return -2;
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        // With room for one config, the first match is taken: 8 bits per colour channel and alpha,
        // 16-bit depth, ES2 renderable.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, num) || num[0] < 1) return -3;
        config = configs[0];
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (context == null || context == EGL10.EGL_NO_CONTEXT) return -4;
        return 0;
    }

    public EGLSurface createSurface(SurfaceHolder holder) {
        return egl.eglCreateWindowSurface(display, config, holder, null);
    }

    public void destroySurface(EGLSurface surface) {
        // Unbinding first means the surface is not current when it is destroyed, so it is freed
        // now rather than when it stops being current.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
    }

    public boolean makeCurrent(EGLSurface surface) {
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) return false;
        return egl.eglMakeCurrent(display, surface, surface, context);
    }

    public int getSurfaceWidth(EGLSurface surface) {
        return query(surface, EGL10.EGL_WIDTH);
    }

    public int getSurfaceHeight(EGLSurface surface) {
        return query(surface, EGL10.EGL_HEIGHT);
    }

    private int query(EGLSurface surface, int what) {
        int[] value = new int[1];
        egl.eglQuerySurface(display, surface, what, value);
        // Stays 0 if the query fails, since the array starts zeroed.
        return value[0];
    }

    public void swapBuffers(EGLSurface surface) {
        egl.eglSwapBuffers(display, surface);
    }
}
