/*
 * The colony callout over a free-land tile: it opens (IN), stays (SHOWN) and closes (OUT) with a
 * progress clock; its primary button starts painting a colony at the tile, the secondary one
 * closes it. owner is the HUD that shows it: it updates and draws the callout beside the tile and
 * takes the taps on its buttons.
 */
package app.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

import app.ui.ColonyCalloutButton;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class ClaimantsListener {
    public enum Phase {
        IDLE, IN, SHOWN, OUT
    }

    public static final float SECONDS = 0.25F;

    public Object owner;
    public Phase phase = Phase.IDLE;
    public float progress;
    public int tileX = -1, tileY = -1;
    public final ColonyCalloutButton primary = new ColonyCalloutButton(this, 0);
    public final ColonyCalloutButton secondary = new ColonyCalloutButton(this, 1);

    public ClaimantsListener(Object owner) {
        this.owner = owner;
    }

    /** Opens the callout on the map tile. */
    public void open(int x, int y) {
        tileX = x;
        tileY = y;
        phase = Phase.IN;
        progress = 0;
        primary.visible = secondary.visible = true;
    }

    /**
     * Places the two buttons beside the tile's point on the screen, the primary one first and the
     * closing "X" after it, and draws them while the callout is up.
     */
    public void draw(SpriteBatch batch, MapScreen screen) {
        if (phase == Phase.IDLE) return;
        Vector3 p = screen.camera.project(new Vector3(tileX + 0.5F, screen.mapSize.height - tileY - 0.5F, 0),
                screen.viewport.screenX, screen.viewport.screenY, screen.viewport.screenWidth, screen.viewport.screenHeight);
        int h = UiDraw.dp(40), gap = UiDraw.dp(8);
        primary.width = UiDraw.dp(120);
        primary.height = secondary.width = secondary.height = h;
        primary.x = Math.min((int) p.x + gap, UiDraw.screenWidth - primary.width - h - gap * 2);
        primary.y = Math.max(0, Gdx.graphics.getHeight() - (int) p.y - h / 2);
        secondary.x = primary.x + primary.width + gap;
        secondary.y = primary.y;
        UiDraw.drawButtonBase(primary.x, primary.y, primary.width, h, 0, UiDraw.accentColor, batch);
        UiDraw.drawButtonBase(secondary.x, secondary.y, h, h, 0, UiDraw.buttonColor, batch);
        UiDraw.drawCentered(primary.x + primary.width / 2, primary.y + h / 2, Color.WHITE, batch,
                LanguageManager.translate("colony_menu_title"));
        UiDraw.drawCentered(secondary.x + h / 2, secondary.y + h / 2, Color.WHITE, batch, "X");
        batch.setColor(Color.WHITE);
    }

    public void update(float delta) {
        if (phase == Phase.IDLE) return;
        progress = Math.min(1.0F, progress + delta / SECONDS);
        if (progress < 1.0F) return;
        if (phase == Phase.IN) {
            phase = Phase.SHOWN;
        } else if (phase == Phase.OUT) {
            phase = Phase.IDLE;
            primary.visible = secondary.visible = false;
        }
    }
}
