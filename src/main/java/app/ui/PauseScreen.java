/*
 * Draws a pause panel that sits above the game and takes all input. setVisible places the panel
 * below the screen and raises animating when it first appears. pressAt activates the topmost child
 * under the touch. drawContent paints the panel, a dot grid, the title, a divider, a ping readout
 * in multiplayer, the seed if set, and then the children. drawBackdrop dims the whole screen in
 * proportion to its factor.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.GameContext;
import app.editor.MapScreen;
import app.editor.UiDraw;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.MultiplayerManager;

public final class PauseScreen extends Panel {
    public static final Color TITLE_COLOR = UiDraw.titleColor;
    public static final Color PING_WAIT_COLOR = UiDraw.themedColor("998c8059", "acacb159");
    public static final Color SEED_COLOR = UiDraw.themedColor("6b6157d9", "9b9ba0d9");
    public static final Color DIM_COLOR = new Color(0, 0, 0, 0.45f);
    public static final Color GRID_COLOR = UiDraw.dotColor;
    public GameContext gameState;
    public MapScreen.CloseAction closeAction;
    public MapScreen.ConfirmAction confirmAction;
    public MapScreen.CancelAction cancelAction;
    /**
     * Vertical offsets from the panel's y used by drawContent: sliderY places the divider,
     * titleOffset the title band, seedY the seed line, and pingOffset bounds the ping text.
     */
    public int sliderY, pingOffset, seedY, titleOffset, menuX, menuY, rowHeight, rowCount;
    public TextButton firstList, secondList;
    public float slideProgress;
    public float hiddenY;
    public boolean animating;

    @Override
    public void setVisible(boolean visible) {
        if (visible && !this.visible) {
            // Only the hidden-to-visible change parks the panel at -height - 50, fully below the
            // screen, so repeated setVisible(true) calls do not make a shown panel jump.
            hiddenY = -height - 50f;
            setY((int) hiddenY);
            animating = true;
        } else if (!visible) {
            animating = false;
        }
        super.setVisible(visible);
    }

    @Override
    public boolean pressAt(int px, int py) {
        if (!visible) {
            return false;
        }
        // Any press left over from an earlier touch is released before the new hit test.
        if (pressedChild != null) {
            pressedChild.smooth = false;
            pressedChild = null;
        }
        // Children are scanned from last to first, so the one added last wins where they overlap.
        // Edges count as inside, and the child acts on press, not on release.
        for (int i = children.size() - 1; i >= 0; i--) {
            BaseActor child = children.get(i);
            if (!child.visible) continue;
            if (!child.interactive) continue;
            if (px < child.x || px > child.x + child.width) continue;
            if (py < child.y || py > child.y + child.height) continue;
            child.smooth = true;
            pressedChild = child;
            child.act();
            return true;
        }
        // The method reports true even when no child was hit, so touches never reach what lies
        // under the panel.
        return true;
    }

    @Override
    public boolean onTouchUp(int px, int py) {
        if (pressedChild != null) {
            pressedChild.smooth = false;
            pressedChild = null;
        }
        return true;
    }

    @Override
    public void drawContent(SpriteBatch batch) {
        if (!isActive()) {
            return;
        }
        int drawX = x;
        int drawY = y;
        int w = width;
        int h = height;

        UiDraw.drawPanel(batch, drawX, drawY, w, h);

        // Grid pattern
        int margin = UiDraw.scale(8);
        int screenX = drawX + margin;
        int screenY = drawY + margin;
        int innerW = w - 2 * margin;
        int innerH = h - 2 * margin;

        batch.setColor(GRID_COLOR);
        int gridSpacing = UiDraw.scale(14);
        int gridSize = UiDraw.scale(2);
        // The outer variable steps across the inner width and the inner variable down the inner
        // height, despite their names. Dots start one spacing in from the margin.
        for (int y = gridSpacing; y < innerW; y += gridSpacing) {
            for (int x = gridSpacing; x < innerH; x += gridSpacing) {
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, screenX + y, screenY + x, gridSize, gridSize);
            }
        }
        batch.setColor(Color.WHITE);

        // Title
        String title = LanguageManager.translate("pause_title");
        int centerX = drawX + w / 2;
        // The title is centred in a band 52 scaled units tall that starts at titleOffset.
        int titleCenterY = drawY + titleOffset + UiDraw.scale(52) / 2;
        UiDraw.drawTitleText(centerX, titleCenterY, TITLE_COLOR, batch, title);

        // Horizontal line
        int lineWidth = w / 3;
        // The divider is a third of the panel width, centred and 3 scaled units thick.
        int lineX = centerX - lineWidth / 2;
        int lineY = drawY + sliderY;
        batch.setColor(UiDraw.lineColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, lineX, lineY, lineWidth, UiDraw.scale(3));
        batch.setColor(Color.WHITE);

        // Multiplayer ping display
        GameContext gc = gameState;
        if (gc != null) {
            MultiplayerManager mp = gc.multiplayerManager;
            if (mp != null && mp.isMultiplayer()) {
                long ping = mp.getDisplayPingMs();
                String pingText = ping >= 0L ? LanguageManager.format("mp_ping", String.valueOf(ping))
                        : LanguageManager.translate("mp_ping_wait");
                Color pingColor;
                // A negative ping means no measurement yet and uses the waiting text and colour.
                // Below 80 ms it is green, from 80 to 179 ms amber, and 180 ms or more red.
                if (ping < 0L) {
                    pingColor = PING_WAIT_COLOR;
                } else if (ping < 80L) {
                    pingColor = new Color(0.2f, 0.55f, 0.22f, 1.0f);
                } else if (ping < 180L) {
                    pingColor = new Color(0.8f, 0.55f, 0.1f, 1.0f);
                } else {
                    pingColor = new Color(0.75f, 0.15f, 0.12f, 1.0f);
                }
                // The ping text is centred between the divider's bottom edge and pingOffset. For
                // example, with sliderY 100, a thickness of 3 and pingOffset 150, the centre is
                // (100 + 3 + 150) / 2 = 126.
                int pingCenterY = drawY + (sliderY + UiDraw.scale(3) + pingOffset) / 2;
                UiDraw.drawText(centerX, pingCenterY, pingColor, batch, pingText);
            }
        }

        // Seed display
        long seed = GameState.instance().seed;
        // A seed of 0 counts as unset, so no seed line is drawn.
        if (seed != 0L) {
            String seedText = LanguageManager.translate("country_sel_seed") + " " + seed;
            int seedCenterY = drawY + seedY + UiDraw.scale(22) / 2;
            UiDraw.drawText(centerX, seedCenterY, SEED_COLOR, batch, seedText);
        }

        // Draw children
        for (int i = 0; i < children.size(); i++) {
            BaseActor child = children.get(i);
            if (child != null && child.visible) {
                // Children are drawn with zero offsets because they hold absolute positions, the
                // same ones pressAt compares against the raw touch point.
                child.draw(batch, 0, 0);
            }
        }
    }

    @Override
    public void drawBackdrop(SpriteBatch batch, float xAnchor) {
        // xAnchor scales the 0.45 dim alpha; at 0.01 or below nothing is drawn.
        if (xAnchor <= 0.01f) {
            return;
        }
        batch.setColor(DIM_COLOR.r, DIM_COLOR.g, DIM_COLOR.b, DIM_COLOR.a * xAnchor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
    }

    @Override
    public boolean containsPoint(int x, int y) {
        return true;
    }

    @Override
    public boolean isBlocking() {
        // Calling this closes the panel, through closeAction when one is set or by hiding it
        // directly, and it always reports true.
        Runnable close = closeAction;
        if (close != null) {
            close.run();
        } else {
            setVisible(false);
        }
        return true;
    }
}
