/*
 * Applies a full-screen pass each frame: it copies the current back buffer into a texture of the
 * same size, then redraws that texture through a shader loaded from two internal shader files,
 * with u_strength set to the given amount. render lazily creates the shader and its own SpriteBatch batch,
 * reallocates the capture texture when the back buffer size changes and frees it when strength
 * drops to zero. dispose releases all three resources.
 */
package app.effects;

import app.core.AppSupport;
import app.core.Budget;
import com.badlogic.gdx.utils.Disposable;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.Files;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.backends.android.g_2;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;

public final class FrameGradeEffect implements Disposable {

    public ShaderProgram  shader;
    public SpriteBatch            batch;
    public boolean        shaderFailed = false;

    public Texture captureTexture;
    public int     captureWidth;
    public int     captureHeight;

    public final Matrix4  proj   = new Matrix4();
    public final TextureRegion captureSpr = new TextureRegion();

    public final void render(float strength) {
        // A near-zero strength frees the capture texture and zeroes the stored size, so the next
        // active frame always allocates afresh.
        if (strength <= 0.001f) {
            if (captureTexture != null) {
                captureTexture.dispose();
                captureTexture = null;
            }
            captureHeight = 0; captureWidth = 0; return;
        }
        if (shader == null) {
            // After one failed compile the effect stays off for the life of this object instead of
            // recompiling every frame.
            if (shaderFailed) return;
            ShaderProgram.pedantic = false;
            shader = getShader(); if (!shader.isCompiled()) {
                Budget.platformConfig.error("FrameGrade", "Shader failed:\n" + shader.getLog());
                shader.dispose(); shader = null; shaderFailed = true; return;
            }
            if (batch == null)
                batch = new SpriteBatch(1, null);
        }
        final int vpW = AppSupport.graphics.getBackBufferWidth();
        final int vpH = AppSupport.graphics.getBackBufferHeight();  if (vpW <= 0 || vpH <= 0) return;
        // A resize makes the stored width and height disagree with the back buffer and forces a
        // new texture.
        boolean needsAlloc = captureTexture == null || vpW != captureWidth || vpH != captureHeight;
        if (needsAlloc) {
            if (captureTexture != null) { captureTexture.dispose(); captureTexture = null; }
            // The size is zeroed before allocating, so if construction throws, the catch leaves
            // captureTexture null with zero size and the next frame retries.
            captureHeight = 0; captureWidth  = 0;
            try {
                TextureData td = new GLOnlyTextureData(vpW, vpH, 0, 6408, 6408, 5121);
                captureTexture = new Texture(td);
                captureTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                captureWidth  = vpW;
                captureHeight = vpH;
            } catch (Exception e) {
            	MathUtil.logError(e, new StringBuilder("Capture texture failed: "), AppSupport.platformConfig, "FrameGrade");
                captureTexture = null;
                return;
            }
        }
        // Copy the current back buffer into the capture texture.
        captureTexture.bind();
        // The copy covers captureWidth by captureHeight from the lower-left corner, which matches
        // the texture exactly because both were taken from the same back buffer size.
        AppSupport.primaryStore.glCopyTexSubImage2D(3553, 0, 0, 0, 0, 0, captureWidth, captureHeight);
        AppSupport.primaryStore.glBindTexture(3553, 0);
        captureSpr.setTexture(captureTexture);
        captureSpr.setRegion(0, 0, captureTexture.getTextureData().getWidth(), captureTexture.getTextureData().getHeight());
        captureSpr.flip(false, true);
        proj.setToOrtho2D(0, 0, (float) captureWidth, (float) captureHeight);
        batch.setProjectionMatrix(proj);
        batch.setShader(shader);
        batch.disableBlending();
        batch.begin();
        shader.setUniformf("u_strength", strength);
        batch.draw(captureSpr, 0f, 0f, captureWidth, captureHeight);
        batch.end();
        batch.enableBlending();
        batch.setShader(null);
    }

    @Override
    public final void dispose() {
        // Each resource is null-checked and then nulled, so a second call to dispose releases
        // nothing twice.
        if (captureTexture != null) { captureTexture.dispose(); captureTexture = null; }
        captureHeight = 0; captureWidth  = 0;
        if (shader  != null) { shader.dispose();  shader  = null; }
        if (batch   != null) { batch.dispose();   batch   = null; }
    }

    private static ShaderProgram getShader () {
        Files.FileType type = Files.FileType.Internal;
        String vert = new g_2(Budget.fileHandler.c, "shaders/tiltshift_blur.vert", type).readString(null);
        String frag = new g_2(Budget.fileHandler.c, "shaders/frame_grade.frag", type).readString(null);
        return new ShaderProgram(vert, frag);
    }
}
