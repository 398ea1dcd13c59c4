/*
 * An actor that keeps the bounds and touch flags it is given but whose draw never shows anything.
 */
package ru.nortarex.david.cgs.menus;

import ui.cell.BaseActor;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public final class EmptyOverlayButton extends BaseActor {

    public EmptyOverlayButton(int x, int y, int width, int height, boolean touchable, boolean visible) {
        super(x, y, width, height, touchable, visible);
    }

    @Override
    public void draw(SpriteBatch batch, int parentAnchor, int parentY) {
        // Ничего не рисует.
    }

}
