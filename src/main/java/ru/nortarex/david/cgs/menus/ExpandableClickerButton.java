/*
 * A clicker control that slides out and shows a play or pause icon for one clicker type, running
 * ClickerPauseToggleAction on click. Each draw eases expandProgress toward 1 while the title is
 * expanded and toward 0 otherwise. It then slides x from expandedX toward a point further left.
 * The icon follows the matching paused flag on the player's country.
 */
package ru.nortarex.david.cgs.menus;

import app.editor.Easing;
import app.editor.UiDraw;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.ui.AutoclickerOrbRenderer;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.Gdx;

public final class ExpandableClickerButton extends TextButton {

    public final int expandedX;
    public final int edgeOffset;
    public final AutoclickerOrbRenderer orbRenderer;
    public final int clickerType;
    /**
     * Runs from 0, hidden, to 1, fully out; only draw advances it, once per drawn frame.
     */
    public float expandProgress;

    public ExpandableClickerButton(int x, int y, int width, int height,
                                   Color linkColor, Color normalColor, ClickerPauseToggleAction action,
                                   int expandedX, int edgeOffset, AutoclickerOrbRenderer orbRenderer, int clickerType) {
        super(x, y, width, height, null, linkColor, normalColor, action);
        this.expandProgress = 0f;
        this.expandedX = expandedX;
        this.edgeOffset = edgeOffset;
        this.orbRenderer = orbRenderer;
        this.clickerType = clickerType;
    }

    @Override
    public void draw(SpriteBatch batch, int parentAnchor, int parentY) {
        boolean expanding = "expanded".equals(title);
        float dt = Gdx.graphics.getDeltaTime();
        expandProgress = expanding
                ? Easing.approachUp(dt, 6.0F, expandProgress, 1f)
                : Easing.approachDown(dt, 6.0F, expandProgress, 0f);
        // Interactivity is decided before the early returns, so a nearly hidden button stops
        // taking clicks even when nothing is drawn.
        interactive = expandProgress > 0.05f;

        if (expandProgress <= 0.01F) return;

        var cs = GameState.current().playerCountry;
        if (cs == null) return;

        // A cubic ease-out: a progress of 0.5 gives 1 - 0.125 = 0.875 of the slide.
        float eased = 1f - (float) Math.pow(1f - expandProgress, 3.0);
        // Example: with expandedX 500, edgeOffset 40 and a scaled 8 of 8, the target is 452, so an
        // eased value of 0.875 puts vx at 500 - 48 * 0.875 = 458.
        int expandedTarget = expandedX - edgeOffset - UiDraw.scaled(8);
        int vx = (int) (expandedX + (expandedTarget - expandedX) * eased);
        x = vx;

        int vy = y + parentY + (smooth ? 2 : 0);

        if (orbRenderer != null) {
            var baseAlpha = active && !smooth ? 0.5F : 0.4F;
            orbRenderer.renderLiquid(batch, vx, vy, width, baseAlpha,
                    baseAlpha - 0.04F, baseAlpha - 0.08F, false);
        }

        int pad = UiDraw.scaled(10);
        batch.setColor(Color.WHITE);
        var playPauseIcon = ImageManager.getImage((switch (clickerType) {
            case 2 -> cs.isMilClickerPaused;
            case 1 -> cs.isDiploClickerPaused;
            default -> cs.isAutoclickerPaused;
        }) ? ImageAssets.playClickerIcon : ImageAssets.pauseClickerIcon);
        playPauseIcon.drawAtSize(batch, vx + pad, vy + pad, width - 2 * pad, height - 2 * pad);
    }

}
