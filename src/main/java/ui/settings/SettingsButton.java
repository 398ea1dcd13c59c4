/*
 * Draws a help-outline icon sized from the label font and highlighted by its animation value. When
 * activated while interactive, it plays a click sound, vibrates and then runs its dispatch task.
 */
package ui.settings;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.DispatchTask;
import app.editor.UiDraw;
import app.game.HapticManager;
import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import ui.cell.BaseActor;
import app.util.MathUtil;

public final class SettingsButton extends BaseActor {

    public final DispatchTask task;

    public SettingsButton(int x, int y, int width, int height, String label, DispatchTask task) {
        super(x, y, width, height, true, true);
        this.task = task;
        this.text = label;
    }

    @Override // ui.cell.BaseActor
    public final void act() {
        // A non-interactive button ignores act entirely, with no sound, vibration or task run.
        if (this.interactive) {
            DispatchTask task = this.task;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            HapticManager.getInstance().vibrate(4);
            task.run();
        }
    }

    @Override // ui.cell.BaseActor
    public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch, int param, int offsetY) {
        if (!this.visible) {
            return;
        }
        BitmapFont font = UiDraw.labelFont;
        // Without a label font, dp(9) replaces the cap height passed to scaleAtLeast with the
        // factor 2.2 and the dp(16) floor.
        int size = MathUtil.scaleAtLeast(font != null ? font.getCapHeight() : UiDraw.dp(9), 2.2f, UiDraw.dp(16));
        int left = this.x;
        int iconX = UiDraw.dp(2) + left;
        int y = this.y + offsetY;
        // The icon sits dp(2) in from the left edge and is vertically centered in the button
        // height, shifted by offsetY.
        int iconY = Geometry.Align.center(this.height, size, 2, y);

        // The larger of the live and stored animation values is used, so the icon stays
        // highlighted while either is above 0.5.
        float value = Math.max(getAnimatedValue(), this.animValue);

        Color use = value > 0.5f ? UiDraw.textColor : UiDraw.dimTextColor;

        batch.setColor(UiDraw.tintFor(ImageAssets.helpOutlineIcon, use, value > 0.5f ? 1.0f : 0.8f));
        ImageManager.getImage(ImageAssets.helpOutlineIcon).draw(batch, iconX, iconY, size, size);
        // Hands Color.WHITE back to the batch after the icon, as the panel's draw methods also do.
        batch.setColor(Color.WHITE);
    }
}
