/*
 * Compiles two shader programs and four textures at construction. Each draw call uploads or binds
 * the frame; drawQuad then fits it to the view, applies zoom, pan, rotation and mirroring, and
 * draws four vertices as a strip. The fitted half-sizes from the last draw are kept for
 * getMaxPanX/Y. setViewSize must hold the surface size for the fit to be right.
 */
package unnamed;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a video frame (planar YUV 4:2:0, a Bitmap or a GL texture) into the current GL surface as
 * one textured quad. Sizes and offsets are fractions of the view: scaleX 0.5 is half the view
 * width, and centerX -0.25 puts the frame's centre a quarter of the width left of the view's.
 * Must be created and used on the thread whose GL context is current.
 */
public class FrameRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }\n";
    /**
     * Samples the three luminance planes and converts them with the full-range BT.601 matrix;
     * chroma is stored around 128, so 0.5 is taken off first.
     */
    private static final String YUV_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTex0, uTex1, uTex2;\n" +
            "void main() {\n" +
            "  float y = texture2D(uTex0, vTexCoord).r;\n" +
            "  float u = texture2D(uTex1, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(uTex2, vTexCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";
    private static final String RGB_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D uTex0;\n" +
            "void main() { gl_FragColor = texture2D(uTex0, vTexCoord); }\n";

    /** 3 draws side by side for VR with the scaleX/scaleY given; any other value fits the frame into the view. */
    public int viewMode = 0;
    /** Bit 0x01 flips left-right, bit 0x02 flips top-bottom. */
    public int mirrorMode = 0;
    public float centerX = 0.0f;
    public float scaleX = 1.0f, scaleY = 1.0f;
    public float panX = 0.0f, panY = 0.0f;
    public float zoom = 1.0f, maxZoom = 4.0f;
    /** Degrees clockwise, in quarter turns. */
    public float rotation = 0.0f;

    /**
     * Eight floats, one (s, t) pair per corner, indexed by the corner number times 2.
     */
    private final float[] texCoords;
    private final int yuvProgram, rgbProgram;
    /**
     * Units 0 to 2 hold the Y, U and V planes, and 3 holds uploaded Bitmaps.
     */
    private final int[] textures = new int[4];
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private int viewWidth = 1, viewHeight = 1;
    /**
     * Clip-space half-size, before zoom, of the quad fitted at the last draw; 1.0 means the frame
     * reaches both view edges on that axis.
     */
    private float halfW = 1.0f, halfH = 1.0f;
    private int dataType = 0;

    /**
     * texCoords: (s, t) of the frame's bottom-left, bottom-right, top-left and top-right corners;
     * null shows the whole frame.
     */
    public FrameRenderer(float[] texCoords) {
        this.texCoords = texCoords != null ? texCoords : new float[]{0, 1, 1, 1, 0, 0, 1, 0};
        yuvProgram = buildProgram(YUV_SHADER);
        rgbProgram = buildProgram(RGB_SHADER);
        GLES20.glGenTextures(4, textures, 0);
        for (int tex : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
            // ES 2.0 needs linear filtering without mipmaps and edge clamping to sample textures
            // whose sides are not powers of two; the default minifying filter would leave them
            // incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    private static int buildProgram(String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        // Binding before linking fixes the attributes at indices 0 and 1, the ones drawStrip
        // feeds.
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glBindAttribLocation(program, 1, "aTexCoord");
        GLES20.glLinkProgram(program);
        return program;
    }

    static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void setViewSize(int width, int height) {
        // A floor of 1 keeps the view aspect in drawQuad from dividing by zero.
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
    }

    /** 1: the last frame drawn was a Bitmap, 2: YUV 4:2:0, 3: a texture; 0 before any. */
    public int getDataType() {
        return dataType;
    }

    /** How far the frame may be panned each way so that a zoomed frame still covers the view. */
    public float getMaxPanX() {
        // The zoomed half-width minus the view's half-width of 1, halved to turn clip units into
        // view fractions. halfW 1 at zoom 2 allows 0.5, which puts the left edge on the view's
        // left edge; an unzoomed letterboxed frame gives 0.
        return Math.max(0.0f, (halfW * zoom - 1.0f) / 2.0f);
    }

    public float getMaxPanY() {
        return Math.max(0.0f, (halfH * zoom - 1.0f) / 2.0f);
    }

    /** The frame's centre, from the view's centre, as a fraction of the view size (y up). */
    public float getCenterX() {
        return centerX + panX;
    }

    public float getCenterY() {
        return panY;
    }

    public void drawYuv(Buffer y, Buffer u, Buffer v, int width, int height) {
        if (y == null || u == null || v == null || width < 1 || height < 1) return;
        GLES20.glUseProgram(yuvProgram);
        // Rows are tightly packed. With the default 4-byte alignment, a 641-byte chroma row from a
        // 1282-wide frame would be read as if padded.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        upload(0, y, width, height);
        // 4:2:0 chroma has half the width and height, so a 640x480 frame has 320x240 U and V
        // planes.
        upload(1, u, width / 2, height / 2);
        upload(2, v, width / 2, height / 2);
        dataType = 2;
        drawQuad(yuvProgram, 3, width, height, false);
    }

    private void upload(int unit, Buffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // glTexImage2D reads from the buffer's position, so rewinding lets a buffer that was read
        // earlier still upload from its start.
        plane.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    public int drawBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return -1;
        GLES20.glUseProgram(rgbProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[3]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        dataType = 1;
        drawQuad(rgbProgram, 1, bitmap.getWidth(), bitmap.getHeight(), false);
        return 0;
    }

    /** Draws a GL_TEXTURE_2D rendered by GL (bottom row first), stretched like a frame of the view's size. */
    public int drawTexture(int textureId) {
        if (textureId < 0) return -1;
        GLES20.glUseProgram(rgbProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        dataType = 3;
        // The view size stands in for the frame size, so the texture is fitted with the view's
        // aspect and fills the view when unzoomed.
        drawQuad(rgbProgram, 1, viewWidth, viewHeight, true);
        return 0;
    }

    private void drawQuad(int program, int samplers, int frameWidth, int frameHeight, boolean bottomUp) {
        // Rotation rounds to whole quarter turns and wraps to 0..3: -90 gives 3 and 450 gives 1.
        int turns = ((Math.round(rotation / 90.0f) % 4) + 4) % 4;
        float frameAspect = (turns % 2 == 0) ? (float) frameWidth / frameHeight : (float) frameHeight / frameWidth;
        float viewAspect = (float) viewWidth / viewHeight;
        if (viewMode == 3) {
            halfW = scaleX;
            halfH = scaleY;
        } else if (frameAspect > viewAspect) {
            halfW = 1.0f;
            halfH = viewAspect / frameAspect;
        } else {
            halfW = frameAspect / viewAspect;
            halfH = 1.0f;
        }
        // Clip space runs from -1 to 1, twice the view's span in fractions, hence the doubling;
        // centerX -0.25 moves the centre to -0.5.
        float cx = 2.0f * (centerX + panX), cy = 2.0f * panY;
        float w = halfW * zoom, h = halfH * zoom;
        float[] pos = {cx - w, cy - h, cx + w, cy - h, cx - w, cy + h, cx + w, cy + h};
        // Corner order bottom-left, bottom-right, top-left, top-right. Turned a quarter clockwise,
        // the screen's BL shows the frame's BR, BR its TR, TL its BL and TR its TL.
        int[] next = {1, 3, 0, 2};
        vertices.clear();
        for (int corner = 0; corner < 4; corner++) {
            int src = corner;
            // Each quarter turn steps the corner once through next, so two turns map bottom-left
            // to top-right for a half turn.
            for (int i = 0; i < turns; i++) src = next[src];
            float s = texCoords[src * 2], t = texCoords[src * 2 + 1];
            if ((mirrorMode & 0x01) != 0) s = 1.0f - s;
            // Bitmap and YUV rows start at the top, matching t 0 at the top. GL-rendered textures
            // start at the bottom, so bottomUp flips t, and a vertical mirror on top of that
            // cancels the flip.
            if (((mirrorMode & 0x02) != 0) != bottomUp) t = 1.0f - t;
            vertices.put(pos[corner * 2]).put(pos[corner * 2 + 1]).put(s).put(t);
        }
        for (int i = 0; i < samplers; i++) {
            // This must follow glUseProgram: it points sampler uTexN at unit N, where the upload
            // and bind calls put the textures.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex" + i), i);
        }
        drawStrip(vertices);
    }

    /** Draws 4 vertices of (x, y, s, t) as a triangle strip: position to attribute 0, texture coordinate to 1. */
    static void drawStrip(FloatBuffer vertices) {
        // Attribute pointers start at the buffer's position, and the 16-byte stride steps over
        // each (x, y, s, t).
        vertices.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(0);
        vertices.position(2);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        // Frees only the renderer's own textures; a texture passed to drawTexture stays the
        // caller's.
        GLES20.glDeleteTextures(4, textures, 0);
        GLES20.glDeleteProgram(yuvProgram);
        GLES20.glDeleteProgram(rgbProgram);
    }
}
