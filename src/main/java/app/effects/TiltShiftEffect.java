/*
 * Draws the current frame back over itself through a composite shader with fixed focus, blur,
 * saturation, contrast and vignette settings, mixed in by blendAlpha. loadShaders builds the
 * shader and its own batch, resize allocates sourceBuffer at the surface size, and render then
 * copies the framebuffer into that texture each frame and draws it full-screen; dispose releases
 * all three. Nothing is drawn until the shader has loaded and blendAlpha exceeds 0.001.
 */
package app.effects;

import app.core.AppSupport;
import android.opengl.GLES20;

import app.core.Budget;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;

public final class TiltShiftEffect implements Disposable {
  public Texture sourceBuffer;
  public ShaderProgram compositeShader;
  public SpriteBatch batch;
  public int width, height;
  public boolean enabled = false;
  public float blendAlpha = 0f;
  
  public final Matrix4 projection = new Matrix4();
  public final TextureRegion region = new TextureRegion();
  public boolean shaderLoaded = false;
  
  public final void render() {
    if (!isActive()) return;
    
    if (sourceBuffer == null) return;
    
    // The copy fills the width by height texture allocated by resize, so resize must have run with
    // the current size.
    sourceBuffer.bind();
    AppSupport.primaryStore.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0,
      0, 0, 0, 0, width, height);
    AppSupport.primaryStore.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    
    region.setTexture(sourceBuffer);
    region.setRegion(0, 0, sourceBuffer.getTextureData().getWidth(), sourceBuffer.getTextureData().getHeight());
    region.flip(false, true);
    
    batch.disableBlending();
    projection.setToOrtho2D(0, 0, (float) width, (float) height);
    batch.setProjectionMatrix(projection);
    batch.setShader(compositeShader);
    batch.begin();
    
    sourceBuffer.bind(0);
    compositeShader.setUniformi("u_texture", 0);
    compositeShader.setUniformf("u_focusPosition", 0.5f);
    compositeShader.setUniformf("u_focusArea", 0.12f);
    compositeShader.setUniformf("u_blurAmount", 6.0f);
    compositeShader.setUniformf("u_resolution", (float) width, (float) height);
    compositeShader.setUniformf("u_saturation", 1.45f);
    compositeShader.setUniformf("u_contrast", 1.25f);
    compositeShader.setUniformf("u_vignetteStrength", 0.55f);
    compositeShader.setUniformf("u_blendAlpha", blendAlpha);
    // enabled reaches the shader as u_blurOnly, 1 or 0, independent of blendAlpha.
    compositeShader.setUniformf("u_blurOnly", enabled ? 1.0f : 0.0f);
    
    batch.draw(region, 0f, 0f, (float) width, (float) height);
    batch.end();
    
    batch.enableBlending();
    batch.setShader(null);
  }
  
  public final void resize(int w, int h) {
    // Non-positive sizes are ignored and keep the current buffer; otherwise the old texture is
    // disposed first, and if creation throws, sourceBuffer stays null so render returns early.
    if (w <= 0 || h <= 0) return;
    
    if (sourceBuffer != null) { sourceBuffer.dispose(); sourceBuffer = null; }
    
    width = w;
    height = h;
    
    try {
      sourceBuffer = new Texture(new GLOnlyTextureData(
          w, h, 0, GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE));
      sourceBuffer.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      
    } catch (Exception e) {
      AppSupport.platformConfig.error("TiltShift", "Failed to create resources: " + e.getMessage());
      shaderLoaded = false;
    }
  }
  
  public final void loadShaders() {
    if (shaderLoaded) return;
    
    ShaderProgram.pedantic = false;
    
    String vs = new com.badlogic.gdx.backends.android.g_2(
        Budget.fileHandler.c, "shaders/tiltshift_blur.vert", Files.FileType.Internal).readString(null);
    String fsCombine = new com.badlogic.gdx.backends.android.g_2(
        Budget.fileHandler.c, "shaders/tiltshift_composite.frag", Files.FileType.Internal).readString(null);
    
    if (compositeShader != null) compositeShader.dispose();
    compositeShader = new ShaderProgram(vs, fsCombine);
    // A failed compile leaves shaderLoaded false, so isActive stays false and a later call tries
    // again.
    if (!compositeShader.isCompiled()) {
      Budget.platformConfig.error("TiltShift", "Composite shader failed:\n" + compositeShader.getLog());
      return;
    }
    
    if (batch != null) batch.dispose();
    batch = new SpriteBatch();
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
