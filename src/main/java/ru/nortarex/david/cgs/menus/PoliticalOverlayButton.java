/*
 * An actor that draws only while the navigator is in POLITICAL mode. It draws a fill of
 * MainMenu.politicalOverlayColor over its bounds, then a frame in UiDraw.accent with a scaled
 * thickness of 2.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.Navigator;
import app.editor.UiDraw;
import app.draw.ImageAssets;
import app.draw.ImageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ui.cell.BaseActor;

public final class PoliticalOverlayButton extends BaseActor {

    public PoliticalOverlayButton(int x, int y, int width, int height, boolean touchable, boolean visible) {
        super(x, y, width, height, touchable, visible);
    }

    @Override
    public void draw(SpriteBatch batch, int parentAnchor, int parentY) {
        // In any other mode this draw returns before drawing anything, and it does not change the
        // actor's touchable or visible flags.
        if (Navigator.getInstance().screenType != Navigator.ScreenType.POLITICAL) {
            return;
        }
        int vx = x;
        int vy = y + parentY;
        int vw = width;
        int vh = height;

        batch.setColor(MainMenu.politicalOverlayColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, vx, vy, vw, vh);

        batch.setColor(UiDraw.accent);
        UiDraw.drawFrame(vx, vy, vw, vh, UiDraw.scaled(2), batch.getColor(), batch);

        batch.setColor(Color.WHITE);
    }

}
