/*
 * The HUD with the strike controls: the laser button (shown while the player has satellites and
 * the space beam), the nuke button with its arm toggle (while the player has nuclear weapons or a
 * reactor), the air defence button beside them (a tap on our land in its mode builds an air defence
 * site there), the minimap, and short messages. Taps on the strike buttons are read by the map's input.
 */
package ru.nortarex.david.cgs.menus;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import app.editor.MapScreen;
import app.editor.UiDraw;
import app.ui.BuildMode;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class HudMenu extends MainMenu {
    public boolean laserMode, nukeMode, nukeArmed, airDefenseMode;
    public int laserButtonX, laserButtonY, laserButtonSize;
    public int nukeButtonX, nukeButtonY, nukeButtonSize;
    public int armButtonX, armButtonY, armButtonSize;
    public int airDefenseButtonX, airDefenseButtonY, airDefenseButtonSize;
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
        airDefenseButtonSize = player != null ? size : 0;
        airDefenseButtonX = right - size;
        airDefenseButtonY = nukeButtonY - (nukes ? size + gap : 0);
        if (!laser) laserMode = false;
        if (!nukes) nukeMode = nukeArmed = false;
        if (laserMode || nukeMode || player == null) airDefenseMode = false;
    }

    private boolean onAirDefenseButton(int px, int py) {
        return airDefenseButtonSize > 0 && px >= airDefenseButtonX && px < airDefenseButtonX + airDefenseButtonSize
                && py >= airDefenseButtonY && py < airDefenseButtonY + airDefenseButtonSize;
    }

    @Override
    public boolean containsPoint(int px, int py) {
        return onAirDefenseButton(px, py) || super.containsPoint(px, py);
    }

    /** The air defence button turns its mode on or off. */
    @Override
    public boolean touchDown(int px, int py) {
        if (!onAirDefenseButton(px, py)) return super.touchDown(px, py);
        airDefenseMode = !airDefenseMode;
        if (airDefenseMode) laserMode = nukeMode = false;
        return true;
    }

    @Override
    public void drawContent(SpriteBatch batch) {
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
        if (airDefenseButtonSize > 0) {
            UiDraw.fillRect(batch, airDefenseButtonX, airDefenseButtonY, airDefenseButtonSize, airDefenseButtonSize,
                    airDefenseMode ? UiDraw.highlightColor : UiDraw.buttonColor);
            UiDraw.drawCenteredText(airDefenseButtonX + airDefenseButtonSize / 2, airDefenseButtonY + airDefenseButtonSize / 2,
                    Color.WHITE, batch, LanguageManager.translate("air_defense_button"));
        }
    }
}
