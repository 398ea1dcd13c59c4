/*
 * Draws a button in one of two styles picked by mode. Mode 0 shows a centred close icon, and every
 * other mode draws a localized expand label through the usual Button drawing.
 */
package app.ui;

import app.draw.ImageAssets;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.core.Layout;
import app.editor.UiKit;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.menus.HudModPanel;
import ui.cell.Button;

public final class ModeButton extends Button {

    public final int mode;

    public ModeButton(int x, int y, int width, int height,
                      int mode, Color fill, Color textColor, Runnable action, String text) {
        super(x, y, width, height, text, fill, textColor, action);
        this.mode = mode;
    }

    @Override
    public final void draw(SpriteBatch batch, int x, int y) {
        int style = mode;
        switch (style) {
            case 0: {
                // The icon is a square sized from the width with a dp(9) margin, centred both
                // ways, and dimmed while the button is not active.
                int margin = UiKit.dp(9);
                int size = MathUtil.inset(6, width, margin);
                Color color = active ? UiKit.textColor : UiKit.dimTextColor;
                int spriteId = ImageAssets.closeIcon;
                int left = this.x + x;
                int centerX = Layout.center(width, size, 2, left);
                int translatedY = this.y + y;
                int centerY = Layout.center(height, size, 2, translatedY);
                HudModPanel.drawIcon(batch, spriteId, centerX, centerY, size, color);
                return;
            }
            default: {
                // Falls back to the literal "Expand" when the key is missing. text is rewritten on
                // every draw, so it always follows the current translation.
                text = LanguageManager.hasKey("upg_btn_expand")
                        ? LanguageManager.translate("upg_btn_expand")
                        : "Expand";
                super.draw(batch, x, y);
                return;
            }
        }
    }
}
