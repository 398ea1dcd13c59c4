/*
 * Draws the current frame back over itself through a composite shader with fixed focus, blur,
 * saturation, contrast and vignette settings, mixed in by blendAlpha. loadShaders builds the
 * shader and its own batch, resize allocates sourceBuffer at the surface size, and render then
 * copies the framebuffer into that texture each frame and draws it full-screen; dispose releases
 * all three. Nothing is drawn until the shader has loaded and blendAlpha exceeds 0.001.
 */
package app.effects;

import android.opengl.GLES20;

import app.core.Budget;

import com.badlogic.gdx.graphics.g2d.A_2;
import com.badlogic.gdx.graphics.g2d.k_2;
import com.badlogic.gdx.math.Matrix4;

public final class TiltShiftEffect implements K.m_2 {
  public D.n_2 sourceBuffer;
  public E.m_2 compositeShader;
  public k_2 batch;
  public int width, height;
  public boolean enabled = false;
  public float blendAlpha = 0f;
  
  public final Matrix4 projection = new Matrix4();
  public final A_2 region = new A_2();
  public boolean shaderLoaded = false;
  
  public final void render() {
    if (!isActive()) return;
    
    if (sourceBuffer == null) return;
    
    // The copy fills the width by height texture allocated by resize, so resize must have run with
    // the current size.
    sourceBuffer.s();
    Budget.primaryStore.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0,
      0, 0, 0, 0, width, height);
    Budget.primaryStore.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    
    region.a = sourceBuffer;
    region.c(0, 0, sourceBuffer.i.getWidth(), sourceBuffer.i.getHeight());
    region.a(true);
    
    if (!batch.l) { batch.flush(); batch.l = true; }
    projection.g((float) width, (float) height);
    batch.J(projection);
    batch.K(compositeShader);
    batch.g();
    
    sourceBuffer.B(0);
    compositeShader.N(0, "u_texture");
    compositeShader.K("u_focusPosition", 0.5f);
    compositeShader.K("u_focusArea", 0.12f);
    compositeShader.K("u_blurAmount", 6.0f);
    compositeShader.J((float) width, "u_resolution", (float) height);
    compositeShader.K("u_saturation", 1.45f);
    compositeShader.K("u_contrast", 1.25f);
    compositeShader.K("u_vignetteStrength", 0.55f);
    compositeShader.K("u_blendAlpha", blendAlpha);
    // enabled reaches the shader as u_blurOnly, 1 or 0, independent of blendAlpha.
    compositeShader.K("u_blurOnly", enabled ? 1.0f : 0.0f);
    
    batch.i(region, 0f, 0f, (float) width, (float) height);
    batch.u();
    
    if (batch.l) { batch.flush(); batch.l = false; }
    batch.K(null);
  }
  
  public final void resize(int w, int h) {
    // Non-positive sizes are ignored and keep the current buffer; otherwise the old texture is
    // disposed first, and if creation throws, sourceBuffer stays null so render returns early.
    if (w <= 0 || h <= 0) return;
    
    if (sourceBuffer != null) { sourceBuffer.dispose(); sourceBuffer = null; }
    
    width = w;
    height = h;
    
    try {
      sourceBuffer = new D.n_2(new E.d_2(
          w, h, GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE));
      sourceBuffer.E(2, 2);
      
    } catch (Exception e) {
      Budget.platformConfig.i("TiltShift", "Failed to create resources: " + e.getMessage());
      shaderLoaded = false;
    }
  }
  
  public final void loadShaders() {
    if (shaderLoaded) return;
    
    E.m_2.s = false;
    
    String vs = new com.badlogic.gdx.backends.android.g_2(
        Budget.fileHandler.c, "shaders/tiltshift_blur.vert", x.d_2.a_2.Internal).w(null);
    String fsCombine = new com.badlogic.gdx.backends.android.g_2(
        Budget.fileHandler.c, "shaders/tiltshift_composite.frag", x.d_2.a_2.Internal).w(null);
    
    compositeShader = new E.m_2(vs, fsCombine);
    // A failed compile leaves shaderLoaded false, so isActive stays false and a later call tries
    // again.
    if (!compositeShader.b) {
      Budget.platformConfig.i("TiltShift", "Composite shader failed:\n" + compositeShader.G());
      return;
    }
    
    batch = new k_2();
    shaderLoaded = true;
  }
  
  public final boolean isActive() {
    return shaderLoaded && blendAlpha > 0.001f;
  }
  
  @Override
  public final void dispose() {
    if (sourceBuffer != null) { sourceBuffer.dispose(); sourceBuffer = null; }
    if (compositeShader != null) { compositeShader.dispose(); compositeShader = null; }
    if (batch != null) { batch.dispose(); batch = null; }
    shaderLoaded = false;
  }
  
}
