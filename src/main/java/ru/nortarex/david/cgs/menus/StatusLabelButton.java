/*
 * A label that, on each draw, fetches the status text for GameState's selectedId, stores it with
 * setText and draws it centred in MainMenu.statusTextColor.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.UiDraw;
import ui.cell.Button;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import ru.nortarex.david.cgs.game.GameState;

public final class StatusLabelButton extends Button {

    public StatusLabelButton(int x, int y, int width, int height, Color normalItem, String title) {
        super(x, y, width, height, normalItem, title);
    }

    @Override
    public void draw(SpriteBatch batch, int offsetX, int offsetY) {
        int vx = x;
        // Only the vertical offset is applied; offsetX is not used.
        int vy = y + offsetY;

        var gs = GameState.current();
        var selected = gs.warManager.selectedId;
        var newText = GameState.statusText(selected);
        setText(newText);
        UiDraw.drawTextCentered(vx + width / 2, vy + height / 2, MainMenu.statusTextColor, batch, text2);
    }

}
