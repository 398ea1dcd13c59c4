/*
 * Composites a stored framebuffer's texture onto a target framebuffer once per request. applyBlur
 * acts only while pending is set and clears it first, so repeated calls draw once. It binds
 * framebuffer with a width by height viewport and draws the texture from blurShader over a -1 to 1
 * quad, tinted by strength in all four channels. It then restores the batch's colour and matrices
 * from the saved fields.
 */
package app.effects;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

public final class BlurPass {

    public static final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(16);
    public static FrameBuffer blurShader;
    public static boolean active;
    public static boolean pending;
    public static int framebuffer;
    public static int width;
    public static int height;

    public static int savedSrcBlend;
    public static int savedDstBlend;
    public static int savedSrcAlpha;
    public static int savedDstAlpha;

    public static final Color    savedColor      = new Color();
    public static final Matrix4  savedProjection = new Matrix4();
    public static final Matrix4  savedTransform  = new Matrix4();
    public static final Matrix4 tempMatrix = new Matrix4();

    public static void applyBlur(final SpriteBatch batch, final float strength) {
        if (!pending || batch == null) return;
        pending = false; batch.flush();
    		AppSupport.primaryStore.glBindFramebuffer(36160, framebuffer);
        AppSupport.primaryStore.glViewport(0, 0, width, height);
		float value = strength;
		value = FadeEffect.saturate(value); 
		// Below 0.001 nothing is drawn, but the framebuffer binding and viewport still change and
		// the saved blend factors are still restored.
		if (value > 0.001f) {
			Color out = savedColor; out.set(batch.getColor());
			Matrix4 projOut = savedProjection; projOut.set(batch.getProjectionMatrix());
			Matrix4 tfmOut = savedTransform; tfmOut.set(batch.getTransformMatrix());
		Matrix4 projFbo = tempMatrix;
		// Both matrices are replaced by tempMatrix for the draw; the copies taken just above into
		// savedProjection and savedTransform are what the restore puts back.
		batch.setProjectionMatrix(projFbo); batch.setTransformMatrix(projFbo); batch.setBlendFunctionSeparate(1, 771, 1, 771);
		batch.setColor(value, value, value, value);
        Texture tex = blurShader.getColorBufferTexture();
        batch.draw(tex, -1f, -1f, 2f, 2f, 0f, 0f, 1f, 1f);
        batch.flush();
		batch.setProjectionMatrix(projOut); batch.setTransformMatrix(tfmOut); batch.setColor(out);
        }
		batch.setBlendFunctionSeparate(savedSrcBlend, savedDstBlend, savedSrcAlpha, savedDstAlpha);
    }
}
