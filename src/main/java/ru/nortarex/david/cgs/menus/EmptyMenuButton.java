/*
 * A text button that keeps its bounds, colours and click action from TextButton but overrides draw
 * to show nothing.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ui.cell.TextButton;

public final class EmptyMenuButton extends TextButton {

    public EmptyMenuButton(int x, int i, int btnSize, int btnSize1, String str, Color highlightItem, Color normalItem, Runnable action) {
        super(x, i, btnSize, btnSize1, str, highlightItem, normalItem, action);
    }

    @Override
    public void draw(SpriteBatch batch, int parentAlpha, int parentY) {
        // Не рисуем.
    }

}
