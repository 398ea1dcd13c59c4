/*
 * Shows a SaveListScreen overlay on top of the animated background, after clearing to a dark blue.
 * show and resize create the overlay, and any replacement, hide or dispose first resets the old
 * one, so only one overlay is live at a time. resize copies the new size into Theme and rebuilds
 * the projection before the overlay lays itself out again. render advances the overlay and
 * background animations, then draws both in one batch pass, so it needs resize to have built the
 * projection at least once.
 */
package app.editor;

import app.core.AppSupport;
import app.core.GlState;
import app.draw.BackgroundManager;
import com.badlogic.gdx.ScreenAdapter;
import app.ui.SaveListScreen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

public final class EditorScreen extends ScreenAdapter {
   public static final Color BACKGROUND_COLOR = new Color(0.04F, 0.04F, 0.1F, 1.0F);
   public SpriteBatch batch;
   public Matrix4 projection;
   public GameContext stage;
   public SaveListScreen overlay;

   @Override
   public void show() {
      if (this.overlay != null) {
         this.overlay.reset();
      }
      // A new overlay on every show, so no state from an earlier visit carries over.
      this.overlay = new SaveListScreen(this.stage, false, new TaskRunner(0, this));
      AppSupport.inputHandler.setInputProcessor(new ScreenInputAdapter(this, 1));
   }

   @Override
   public void hide() {
      if (this.overlay != null) {
         this.overlay.reset();
      }
   }

   @Override
   public void resize(int width, int height) {
      Theme.screenWidth = width;
      Theme.screenHeight = height;
      this.updateProjection();
      if (this.overlay != null) {
         this.overlay.layout();
      } else {
         if (this.overlay != null) {
            this.overlay.reset();
         }
         this.overlay = new SaveListScreen(this.stage, false, new TaskRunner(0, this));
      }
   }

   @Override
   public void render(float delta) {
      GlState.clear(BACKGROUND_COLOR);
      if (this.overlay == null) {
         return;
      }
      this.overlay.updateAnimation(delta);
      BackgroundManager.getInstance().update(delta);
      SpriteBatch b = this.batch;
      b.setProjectionMatrix(this.projection);
      b.begin();
      BackgroundManager.getInstance().renderWithOverlay(b, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F);
      this.overlay.drawContent(b);
      b.end();
   }

   @Override
   public void dispose() {
      if (this.overlay != null) {
         this.overlay.reset();
      }
   }

   public void updateProjection() {
      int w = AppSupport.graphics.getWidth();
      int h = AppSupport.graphics.getHeight();
      this.projection = new Matrix4();
      this.projection.setToOrtho2D(0, 0, w, (float) h);
      // Flip the Y axis so that the origin is at the top-left corner.
      this.projection.val[5] = -2.0F / (float) h;
      this.projection.val[13] = 1.0F;
   }

   /** The map screen as the colony menu reaches it (its back closes the colony tools). */
   public static final class ParentScreen {
      public final MapScreen owner;
      /** The same screen under the name the trade buttons read. */
      public final MapScreen mapScreen;

      public ParentScreen(MapScreen owner) {
         this.owner = owner;
         this.mapScreen = owner;
      }
   }
}
