/*
 * Draws a bar from nested rectangles of one pixel image: a frame, a track inset 2 px on every
 * side, a glow and fill whose width follows currentValue, and a highlight at the fill's end.
 * setTarget clamps the goal to 0..1 and animate moves currentValue toward it each frame, so the
 * glow and edge brighten while the bar is catching up.
 */
package ui.cell;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.effects.UiEffects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/** Slim track + animated fill with a bright leading edge and a soft halo behind the filled section. */
public class ProgressBar extends BaseActor {
    public float targetValue = 0f, currentValue = 0f;
    public final com.badlogic.gdx.graphics.Color trackColor;
    public com.badlogic.gdx.graphics.Color fillColor;
    public final com.badlogic.gdx.graphics.Color frameColor;


    public ProgressBar(int x, int y, int width, int height, com.badlogic.gdx.graphics.Color track, com.badlogic.gdx.graphics.Color fill, com.badlogic.gdx.graphics.Color frame) {
        super(x, y, width, height, false, true);
        trackColor = track; fillColor = fill; frameColor = frame;
    }

    //draws the frame border, the track, a glow behind the fill and a bright leading edge
    @Override public final void draw(SpriteBatch batch, int x, int y) {
        if (!visible) return;
        int bx = this.x, by = this.y + y, bw = this.width, bh = this.height;

        batch.setColor(frameColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, bx, by, bw, bh);
        batch.setColor(trackColor);
        int ix = bx + 2, iy = by + 2, iw = bw - 4, ih = bh - 4;
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix, iy, iw, ih);

        // E.g. a 104 px bar has a 100 px track, and currentValue 0.37 fills 37 px.
        int fill = (int)(iw * Math.max(0f, Math.min(1f, currentValue)));
        if (fill > 0) {
            // A gap of about 0.072 or more gives full energy, so the glow alpha ranges from 0.1 at
            // rest to 0.55 while moving.
            float energy = Math.min(1f, Math.abs(targetValue - currentValue) * 14f);
            UiEffects.drawGlow(0.1f + energy * 0.45f, ix, iy, fill, ih, Math.max(2, ih / 2), fillColor, batch);
            batch.setColor(fillColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix, iy, fill, ih);

            int edge = Math.max(1, ih / 4);
            // The highlight is a quarter of the inner height wide and appears only once the fill
            // is wider than two of them.
            if (fill > edge * 2) {
                batch.setColor(1, 1, 1, 0.3f + energy * 0.35f);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, ix + fill - edge, iy, edge, ih);
            }
        }
        batch.setColor(Color.WHITE);
    }

    @Override public final void animate(float deltaTime) {
        if (Math.abs(currentValue - targetValue) <= 0.001f) currentValue = targetValue;
        else currentValue += Math.min(1f, deltaTime * 5f) * (targetValue - currentValue);
    }

    public final void setTarget(float value) { targetValue = Math.max(0f, Math.min(1f, value)); }
}
