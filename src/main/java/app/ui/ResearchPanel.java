/*
 * Draws a frame with a localized title, then a progress bar for the technology being researched,
 * then the child actors. The technology is the head of the player's research queue, replaced by
 * selectedTech while overrideTimer is positive. Progress is forcedProgress when that is
 * non-negative, otherwise science points over the effective cost. Nothing is drawn while the panel
 * is inactive.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.GameScreen;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.Technology;
import ui.cell.ActionWidget;
import ui.cell.BaseActor;
import ui.cell.Button;

/** Research progress panel. */
public final class ResearchPanel extends Panel {
    public static final Color accentColor = UiDraw.accentColor;
    public static final Color dimColor = UiDraw.dimColor;
    public static final Color titleColor = UiDraw.themeColor("996e00ff", "d9a72eff");
    public Technology selectedTech;
    /**
     * A negative value or NaN makes drawContent compute progress from the player's science points
     * instead.
     */
    public float forcedProgress;
    /**
     * While this is above zero, selectedTech is shown in place of the queue head.
     */
    public float overrideTimer;
    public float elapsed;
    public long startTime;
    public long lastUpdate;
    public ActionWidget frame;
    public Button closeButton;
    public Button researchButton;
    public Button cancelButton;
    public GameScreen.Callback onClose;
    public CountryState playerState;
    public String statusText;
    public String label;
    public int queueIndex;

    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!this.isActive()) return;
        final int hdrH = UiDraw.dp(26);
        UiDraw.drawFrame(batch, this.x, this.y, this.width, this.height);
        // Falls back to a fixed English title when the key is missing.
        String title = LanguageManager.hasKey("upg_science_title") ? LanguageManager.translate("upg_science_title") : "Research";
        int textCenterX = this.x + this.width / 2;
        int textCenterY = this.y + UiDraw.dp(3) + hdrH / 2;
        // The font is shared, so the 0.85 title scale is set only for this call and restored to
        // 1.0 right after.
        UiDraw.font.getData().setScale(0.85f, 0.85f);
        UiDraw.drawCenteredText(textCenterX, textCenterY, titleColor, batch, title);
        UiDraw.font.getData().setScale(1.0f, 1.0f);
        Technology tech = null;
        CountryState ps = GameState.current().playerCountry;
        if (ps != null) {
            if (ps.researchQueue != null && !ps.researchQueue.isEmpty()) {
                tech = Technology.getById(!ps.researchQueue.isEmpty() ? ps.researchQueue.get(0) : null);
            }
            if (this.overrideTimer > 0.0f && this.selectedTech != null) {
                tech = this.selectedTech;
            }
            if (tech != null) {
                float prog = this.forcedProgress;
                if (!(prog >= 0.0f)) {
                    float needed = Technology.getEffectiveScienceCost(tech, ps);
                    // Clamped to 0..1; for example, 30 points against a cost of 120 gives 0.25. A
                    // cost of zero or less shows an empty bar instead of dividing.
                    prog = needed > 0.0f ? Math.min(1.0f, Math.max(0.0f, ps.sciencePoints / needed)) : 0.0f;
                }
                int pbW = this.width - UiDraw.dp(24);
                int pbH = UiDraw.dp(6);
                int pbX = this.x + UiDraw.dp(12);
                int pbY = this.y + UiDraw.dp(32) + UiDraw.dp(52);
                UiDraw.drawBox(batch, pbX, pbY, pbW, pbH, UiDraw.barColor, UiDraw.borderColor, 1);
                // The fill spans the bar inside its 1-pixel border; for example, pbW 276 and
                // progress 0.25 give (274 * 0.25) = 68.
                int fillW = (int)((pbW - 2) * prog);
                if (fillW > 0) {
                    batch.setColor(ShapePainter.branchColor(tech.branch));
                    LazyTexture pt = ImageManager.getImage(ImageAssets.pixelImage);
                    pt.drawAtSize(batch, pbX + 1, pbY + 1, fillW, pbH - 2);
                    // The four strips below outline the fill: left edge, right edge at pbX +
                    // fillW, top row and bottom row.
                    batch.setColor(UiDraw.borderColor);
                    pt.drawAtSize(batch, pbX + 1, pbY + 1, 1, pbH - 2);
                    pt.drawAtSize(batch, pbX + fillW, pbY + 1, 1, pbH - 2);
                    pt.drawAtSize(batch, pbX + 1, pbY + 1, fillW, 1);
                    pt.drawAtSize(batch, pbX + 1, pbY + pbH - 2, fillW, 1);
                }
                batch.setColor(Color.WHITE);
            }
        }
        // Children are drawn after the bar so they appear on top of it; null and invisible entries
        // are skipped.
        for (BaseActor act : this.children) {
            if (act != null && act.visible) {
                act.draw(batch, 0, 0);
            }
        }
    }

    @Override
    public final boolean isBlocking() {
        // Every query hides the panel as a side effect before reporting it as blocking.
        this.setVisible(false);
        return true;
    }
}
