/*
 * The HUD with the strike controls: the laser button (shown while the player has satellites and
 * the space beam), the nuke button with its arm toggle (while the player has nuclear weapons or a
 * reactor), the minimap, and short messages. Taps on the buttons are read by the map's input.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;

import app.editor.MapScreen;
import app.editor.UiDraw;
import app.ui.BuildMode;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;

public final class HudMenu extends MainMenu {
    public boolean laserMode, nukeMode, nukeArmed;
    public int laserButtonX, laserButtonY, laserButtonSize;
    public int nukeButtonX, nukeButtonY, nukeButtonSize;
    public int armButtonX, armButtonY, armButtonSize;
    public final Minimap minimap;

    public HudMenu(MapScreen screen) {
        super(screen);
        minimap = new Minimap(screen);
    }

    /** Switches the HUD to the view of the tab. */
    public void selectTab(BuildMode tab) {
        switchTo(tab);
    }

    public void showMessage(String text) {
        screen.showToast(text);
    }

    /** Places the strike buttons for what the player has (size 0: not shown). */
    private void layoutStrikeButtons() {
        CountryState player = GameState.getInstance().playerCountry;
        int size = UiDraw.dp(56);
        int gap = UiDraw.dp(12);
        int right = UiDraw.designWidth - gap;
        int bottom = UiDraw.designHeight - gap - size;
        boolean laser = player != null && player.satellites > 0L && player.hasTech("tech_space_beam");
        boolean nukes = player != null && (player.nuclearWeapons > 0L || player.nuclearReactorLevel > 0);
        laserButtonSize = laser ? size : 0;
        laserButtonX = right - size;
        laserButtonY = bottom;
        nukeButtonSize = nukes ? size : 0;
        nukeButtonX = right - size;
        nukeButtonY = bottom - (laser ? size + gap : 0);
        armButtonSize = nukes && nukeMode ? size * 3 / 4 : 0;
        armButtonX = nukeButtonX - gap - armButtonSize;
        armButtonY = nukeButtonY;
        if (!laser) laserMode = false;
        if (!nukes) nukeMode = nukeArmed = false;
    }

    @Override
    public void drawContent(k_2 batch) {
        layoutStrikeButtons();
        super.drawContent(batch);
        if (laserButtonSize > 0) {
            UiDraw.fillRect(batch, laserButtonX, laserButtonY, laserButtonSize, laserButtonSize,
                    laserMode ? UiDraw.highlightColor : UiDraw.buttonColor);
        }
        if (nukeButtonSize > 0) {
            UiDraw.fillRect(batch, nukeButtonX, nukeButtonY, nukeButtonSize, nukeButtonSize,
                    nukeMode ? UiDraw.alertColor : UiDraw.buttonColor);
        }
        if (armButtonSize > 0) {
            UiDraw.fillRect(batch, armButtonX, armButtonY, armButtonSize, armButtonSize,
                    nukeArmed ? UiDraw.alertColor : new Color(0.3F, 0.3F, 0.3F, 1.0F));
        }
    }
}
