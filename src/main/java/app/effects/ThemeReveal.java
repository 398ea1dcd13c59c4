/*
 * Animates a theme change as a circle revealing the new theme over a copy of the old frame. A
 * caller sets pending and centerX/centerY; swapTheme copies the back buffer into snapshot, runs
 * the switch and sets up the circle, and render draws the copy through the shader each frame until
 * 0.6 s pass. A failed copy or shader load still applies the theme, only without the animation,
 * and snapshot is released whenever the animation stops.
 */
package app.effects;

import app.core.AppSupport;
import android.opengl.GLES20;

import app.core.Budget;
import app.editor.OnSwitch;
import app.editor.UiDraw;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public final class ThemeReveal {
  private static final String TAG            = "ThemeReveal";
  private static final String VERT_PATH      = "shaders/theme_reveal.vert";
  private static final String FRAG_PATH      = "shaders/theme_reveal.frag";
  private static final float  DURATION       = 0.6f;
  private static final float  EDGE_DP        = 1.25f;
  
  public ShaderProgram shader;
  public boolean shaderFailed;
  public Texture snapshot;
  public int snapW;
  public int snapH;
  public boolean pending;
  public int centerX;
  public int centerY;
  public boolean running;
  public float currentCenterX;
  public float currentCenterY;
  public float maxRadius;
  public long startNanos;
  
  public final void swapTheme(OnSwitch applyTheme) {
    if (!pending) return;
    pending = false;
    
    boolean captured = false;
    
    int w = AppSupport.graphics.getBackBufferWidth();
    int h = AppSupport.graphics.getBackBufferHeight();
    
    if (w > 0 && h > 0) {
      try {
        
        // The texture is reused across switches and only recreated when the back buffer size
        // changes.
        if (snapshot == null || snapW != w || snapH != h) {
          releaseSnapshot();
          snapshot = new Texture(new GLOnlyTextureData(
            w, h, 0, GLES20.GL_RGB, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE));
          snapW = w;
          snapH = h;
        }
        
        // Drain pending GL errors so the check below only sees the copy
        for (int i = 0;
             i < 8 && AppSupport.primaryStore.glGetError() != GLES20.GL_NO_ERROR;
             i++) {}
        
        AppSupport.primaryStore.glActiveTexture(GLES20.GL_TEXTURE0);
        snapshot.bind();
        AppSupport.primaryStore.glCopyTexImage2D(
          GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0, w, h, 0);
        // The copy counts only if the GL error flag is clear right after it; otherwise the
        // captured frame is dropped.
        captured = AppSupport.primaryStore.glGetError() == GLES20.GL_NO_ERROR;
        AppSupport.primaryStore.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (!captured) releaseSnapshot();
      } catch (Throwable error) {
        AppSupport.platformConfig.error(TAG, "could not copy the frame, switching without the circle", error);
        releaseSnapshot();
        captured = false;
      }
    }
    
    // The theme is applied whether or not capture worked, and only after the copy, so the snapshot
    // holds the old theme.
    applyTheme.run();
    if (!captured || loadShader() == null) {
      running = false;
      startNanos = 0;
      releaseSnapshot();
      return;
    }
    
    float width = Math.max(1.0f, (float) UiDraw.width);
    float height = Math.max(1.0f, (float) UiDraw.height);
    currentCenterX = Math.max(0.0f, Math.min(width, centerX));
    currentCenterY = Math.max(0.0f, Math.min(height, centerY));
    // maxRadius is the distance to the farthest corner, so radius 1 in normalized units covers the
    // screen: a 1080 by 1920 screen with center (100, 200) gives about 1980.
    float distanceX = Math.max(currentCenterX, width - currentCenterX);
    float distanceY = Math.max(currentCenterY, height - currentCenterY);
    maxRadius = Math.max(1.0f, (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY));
    startNanos = 0;
    running = true;
  }
  
  public final void render(SpriteBatch batch) {
    if (!running) return;
    
    ShaderProgram theShader = loadShader();
    if (theShader == null || snapshot == null) {
      running = false;
      startNanos = 0;
      releaseSnapshot();
      return;
    }
    
    long now = System.nanoTime();
    // The clock starts on the first rendered frame rather than in swapTheme, so a slow first frame
    // doesn't eat into the animation.
    if (startNanos == 0) startNanos = now;
    float progress = (now - startNanos) / 1_000_000_000f / DURATION;
    if (progress >= 1.0f) {
      running = false;
      startNanos = 0;
      releaseSnapshot();
      return;
    }
    
    float edge = Math.max(1.0f, UiDraw.dp(EDGE_DP)) / maxRadius;
    // Sizes are divided by maxRadius; the edge band is at least 1 unit wide, and the radius is
    // -edge when the eased progress is 0 and 1 + edge when it is 1, so the band starts and ends
    // fully outside the covered area.
    float radius = (2.0f * edge + 1.0f) * Curves.revealEase(progress) - edge;
    batch.flush();
    batch.setShader(theShader);
    theShader.setUniformf("u_scale", UiDraw.width / maxRadius, UiDraw.height / maxRadius);
    theShader.setUniformf("u_center", currentCenterX / maxRadius, currentCenterY / maxRadius);
    theShader.setUniformf("u_radius", radius);
    theShader.setUniformf("u_edge", edge);
    
    batch.setColor(Color.WHITE);
    batch.draw(snapshot, 0f, 0f, UiDraw.width, UiDraw.height);
    batch.flush();
    Curves.resetBatch(batch);
  }
  
  // The names the title menu calls render and swapTheme by.
  public final void draw(SpriteBatch batch) {
    render(batch);
  }

  /** At the end of a frame: when a switch is pending, captures the frame and runs the switch. */
  public final void finishFrame(Runnable applyTheme) {
    swapTheme(applyTheme::run);
  }

  public final void releaseSnapshot() {
    if (snapshot != null) {
      snapshot.dispose();
      snapshot = null;
    }
    snapW = snapH = 0;
  }
  
  public final ShaderProgram loadShader() {
    // A cached shader or a recorded failure returns at once, so a shader that failed once is never
    // retried.
    if (shader != null || shaderFailed) return shader;
    try {
      ShaderProgram.pedantic = false;
      String vert = new com.badlogic.gdx.backends.android.g_2(
        Budget.fileHandler.c, VERT_PATH, Files.FileType.Internal).readString(null);
      String frag = new com.badlogic.gdx.backends.android.g_2(
        Budget.fileHandler.c, FRAG_PATH, Files.FileType.Internal).readString(null);
      ShaderProgram candidate = new ShaderProgram(vert, frag);
      if (!candidate.isCompiled()) {
        Budget.platformConfig.error(TAG, "shader failed: " + candidate.getLog());
        candidate.dispose();
        shaderFailed = true;
        return null;
      }
      shader = candidate;
    } catch (Exception error) {
      AppSupport.platformConfig.error(TAG, "shader failed to load", error);
      shaderFailed = true;
    }
    return shader;
  }
}
