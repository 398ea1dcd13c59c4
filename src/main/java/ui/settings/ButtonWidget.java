/*
 * Draws a button from a filled background, a hover and press glow, a border and a centred group of
 * optional text followed by an optional icon. act plays the click sound and a short vibration,
 * then runs the ActionRunner, and it does nothing while the widget is not interactive.
 */
package ui.settings;

import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.game.HapticManager;
import app.game.SoundManager;
import app.util.MathUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ui.cell.BaseActor;

public final class ButtonWidget extends BaseActor {

    /**
     * act calls this without a null check, so it must be non-null for an interactive button.
     */
    public final ActionRunner action;
    public String text4 = "";
    /**
     * Negative means no icon; otherwise it is both the image id for ImageManager.getImage and the
     * index into UiDraw.iconColors.
     */
    public int iconIndex = -1;

    public ButtonWidget(int x, int y, int width, int height, ActionRunner action) {
        super(x, y, width, height, true, true);
        this.action = action;
    }

    @Override
    public final void act() {
        if (interactive) {
            ActionRunner current = action;
            SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            HapticManager.getInstance().vibrate(4);
            current.run();
        }
    }

    @Override
    public final void draw(SpriteBatch batch, int xOffset, int yOffset) {
        if (!visible) return;
        int drawX = x, drawY = y + yOffset, drawW = width, drawH = height;
        float hover = interactive ? getAnimatedValue() : 0f;
        float press = animValue;

        batch.setColor(WidgetUtils.withAlpha(UiDraw.buttonColor, 1f));
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, drawX, drawY, drawW, drawH);

        if (hover > 0.01f || press > 0.01f) {
            // Glow strength is the larger of half the hover amount and 0.8 of the press amount, so
            // a press shows brighter than a hover.
            batch.setColor(UiDraw.glowColor.r, UiDraw.glowColor.g, UiDraw.glowColor.b, Math.max(hover * 0.5f, press * 0.8f));
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, drawX, drawY, drawW, drawH);
        }

        batch.setColor(Color.WHITE);
        UiDraw.drawBorder(drawX, drawY, drawW, drawH, UiDraw.scaled(1), UiDraw.borderColor, batch);

        int iconW = 0, iconH = 0;
        if (iconIndex >= 0) {
            // The icon is square, at most 20 scaled pixels and at least 8 scaled pixels shorter
            // than the button; its reserved width adds a 6-pixel gap.
            iconH = Math.min(drawH - UiDraw.scaled(8), UiDraw.scaled(20));
            iconW = UiDraw.scaled(6) + iconH;
        }

        int innerW = MathUtil.availableWidth(10, drawW, iconW);
        int textW = 0;
        if (UiDraw.font != null && !text4.isEmpty()) {
            UiDraw.layout.setText(UiDraw.font, text4);
            textW = Math.min(innerW, (int) UiDraw.layout.width);
        }

        // Text and icon are centred as one group. Example: width 200, text 80 and icon slot 26
        // give startX = drawX + 47. The start never goes closer than 4 scaled pixels to the left
        // edge.
        int startX = drawX + (drawW - (textW + iconW)) / 2;
        if (startX < drawX + UiDraw.scaled(4)) startX = drawX + UiDraw.scaled(4);

        if (UiDraw.font != null && !text4.isEmpty()) {
            UiDraw.drawCenteredText(batch, text4, textW / 2 + startX, drawY + drawH / 2, innerW, UiDraw.highlightColor);
            // Moves startX past the text so the icon follows it.
            startX = MathUtil.advance(6, textW, startX);
        }

        if (iconIndex >= 0) {
            batch.setColor(UiDraw.indexedColor(UiDraw.iconColors, iconIndex));
            ImageManager.getImage(iconIndex).draw(batch, startX, Align.centerOffset(drawH, iconH, 2, drawY), iconH, iconH);
            batch.setColor(Color.WHITE);
        }
    }
}
