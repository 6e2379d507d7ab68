/*
 * Renders a SurfaceTexture's current image with a four-vertex triangle strip. init, on the GL
 * thread, links a pass-through program and creates the external texture whose id getTextureId
 * hands out for building the SurfaceTexture. draw rebuilds the quad from the scale and shift
 * fields and samples it through the texture's own transform matrix. release deletes both GL
 * objects. draw reads the latest transform but never calls updateTexImage itself.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the latest image of a SurfaceTexture (an external OES texture) into the current GL
 * surface. scaleX/scaleY are the fraction of the view it covers, viewportShift moves its centre
 * by that fraction of the view width. Must be used on the thread whose GL context is current.
 */
public class TextureRenderer {
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() { gl_Position = aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES uTex;\n" +
            "void main() { gl_FragColor = texture2D(uTex, vTexCoord); }\n";

    public float scaleX = 1.0f, scaleY = 1.0f;
    public float viewportShift = 0.0f;

    private int program = 0;
    private int textureId = -1;
    private final float[] texMatrix = new float[16];
    /**
     * Room for 4 vertices of 4 floats each (x, y, s, t), which is 64 bytes. The buffer is direct
     * and in native order so GL can read it.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /** Builds the shader program and the external texture the SurfaceTexture is made on. */
    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, FrameRenderer.compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, FrameRenderer.compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        // Binding before linking fixes aPosition at attribute 0 and aTexCoord at attribute 1, so
        // no location lookup is needed after the link.
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glBindAttribLocation(program, 1, "aTexCoord");
        GLES20.glLinkProgram(program);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping, and
        // they have no mipmaps.
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getTextureId() {
        return textureId;
    }

    public void draw(SurfaceTexture texture) {
        if (texture == null || textureId < 0) return;
        texture.getTransformMatrix(texMatrix);
        // Clip space spans -1..1, which is 2 units per view width, so a shift of 0.25 of the view
        // moves the centre by 0.5. Example: scaleX 0.5 with a shift of 0.25 spans x from 0 to 1,
        // the right half of the view.
        float cx = 2.0f * viewportShift;
        // The vertex order is bottom-left, bottom-right, top-left, top-right, as a strip needs.
        // The 0..1 texture coordinates are then mapped by texMatrix, which carries the
        // SurfaceTexture's own flip or crop.
        float[] quad = {
                cx - scaleX, -scaleY, 0, 0,
                cx + scaleX, -scaleY, 1, 0,
                cx - scaleX, scaleY, 0, 1,
                cx + scaleX, scaleY, 1, 1};
        // clear rewinds to the start, so each draw overwrites the same 16 floats.
        vertices.clear();
        vertices.put(quad);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
        // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        FrameRenderer.drawStrip(vertices);
    }

    public void release() {
        if (textureId >= 0) GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        // The value -1 makes draw return early until init runs again.
        textureId = -1;
        if (program != 0) GLES20.glDeleteProgram(program);
        program = 0;
    }
}
