/*
 * A square tab button whose click runs SelectIndexAction with selectIndex, and whose draw compares
 * GameState's selectedTab with itemIndex to choose its look. The selected tab gets a solid fill
 * and no frame. Other tabs get a weaker fill, which depends on smooth and active, plus a thin
 * frame.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.UiDraw;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class HighlightableMenuButton extends TextButton {

    private static final int SELECTED_TAB_INDICATOR_INSET_DP = 2;

    public HighlightableMenuButton(int x, int y, int size, int selectIndex, Color textColor, String text) {
        super(x, y, size, size, text, Color.CLEAR, textColor, new SelectIndexAction(selectIndex));
        itemIndex = selectIndex;
        highlightColor = textColor;
    }

    public final Color highlightColor;
    public final int itemIndex;

    @Override
    public void draw(SpriteBatch batch, int parentAlpha, int parentY) {
        // When smooth is set, the fill, frame and text all shift by the scaled 2-unit inset;
        // otherwise they sit at y plus parentY.
        int vy = (smooth ? UiDraw.scaled(SELECTED_TAB_INDICATOR_INSET_DP) : 0) + y + parentY;
        int vx = x;
        boolean theSelected = GameState.current().selectedTab == itemIndex;
        boolean theNotPressed = !smooth && active;

        // This local hides the highlightColor field. The fills and the frame use
        // MainMenu.highlightTint, and only the text of an unselected tab reads the field through
        // this.
        Color highlightColor = MainMenu.highlightTint;
        // At most one fill is drawn: alpha 1 when selected, 0.35 when smooth, 0.15 when
        // theNotPressed, and no fill otherwise.
        if (theSelected) {
            batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, 1F);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, vx, vy, width, height);
        } else if (smooth) {
            batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, 0.35F);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, vx, vy, width, height);
        } else if (theNotPressed) {
            batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, 0.15F);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, vx, vy, width, height);
        }
        if (!theSelected) {
            // The frame is one unit thick, with alpha 0.6 when theNotPressed and 0.4 otherwise.
            batch.setColor(highlightColor.r, highlightColor.g, highlightColor.b, theNotPressed ? 0.6F : 0.4F);
            UiDraw.drawFrame(vx, vy, width, height, 1, batch.getColor(), batch);
        }
        batch.setColor(Color.WHITE);
        Color textColor = theSelected ? MainMenu.selectedTextColor : this.highlightColor;
        UiDraw.drawText(vx + width / 2, vy + height / 2, textColor, batch, text2);
    }

}
