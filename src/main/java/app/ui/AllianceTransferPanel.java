/*
 * Shows a modal panel where the player picks a share of their gold to send to a target country.
 * show sets the target, resets the share to 50% and starts the rise transition, and hide starts
 * the closing transition. While the panel is active or still animating out, draw dims the screen,
 * centres the panel and calls drawPanel. drawPanel lays out and paints each section and stores the
 * geometry of the close, percent-step, slider, cancel and confirm controls in public fields. Those
 * fields are set only while drawing, so they always hold the previous frame's layout, and
 * updatePercent does nothing until a first draw has set barWidth.
 */
package app.ui;

import app.draw.ImageAssets;
import app.draw.ImageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import app.draw.CountryFlagManager;
import app.editor.CctUploader;
import app.editor.Easing;
import app.editor.UiKit;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class AllianceTransferPanel {
    public static final Color disabledButtonColor = UiKit.themeColor("bfb3a1ff", "56565bff");
    public static final Color defaultButtonColor = UiKit.themeColor("e6e0d1ff", "515156ff");
    public static final Color selectedButtonColor = new Color(0.42f, 0.4f, 0.28f, 1.0f);
    public static final Color progressFillColor = new Color(0.15f, 0.5f, 0.15f, 1.0f);
    public static final Color progressTrackColor = UiKit.themeColor("4d4d4780", "c1c1c680");
    public static final Color goldTextColor = UiKit.mutedTextColor;
    public static final Color xButtonColor = UiKit.textColor;

    public int closeButtonSize;
    public int percentButtonHeight;
    public int closeButtonX;
    public int confirmButtonY;
    public int cancelButtonHeight;
    public int barY;
    public int barHeight;
    public int closeButtonY;
    public CctUploader uiTheme;
    public final Transition animator = new Transition();
    public final PulseEffect clipper = new PulseEffect();
    public CountryState target;
    public boolean active = false;
    /** Press and drag state the map's input clears when a gesture ends. */
    public boolean pressed, dragging, scrolling;
    public Object dragItem;
    public int dragIndex = -1, hoverIndex = -1;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /**
     * Share of gold in percent, 50 after show. Step buttons set one of percentSteps, but
     * updatePercent can leave any whole value from 0 to 100.
     */
    public int percent = 50;
    public int cancelButtonX;
    public int cancelButtonY;
    public boolean pending = false;
    public int cancelButtonWidth;
    public int confirmButtonX;
    public int confirmButtonWidth;
    public int confirmButtonHeight;
    public int barX;
    public int percentButtonWidth;
    /**
     * Refreshed from the player's gold only while active, so the panel keeps showing the last
     * value while it animates out after hide.
     */
    public long cachedGold = 0;
    public int barWidth;
    /**
     * Filled by drawPanel for each step; index p matches percentSteps[p].
     */
    public final int[] percentButtonX = new int[4];
    public final int[] percentButtonY = new int[4];
    public static final int[] percentSteps = {25, 50, 75, 100};

    public final void draw(final SpriteBatch batch) {
        // The panel stays drawn after hide until the closing transition is no longer visible.
        if (!active && !animator.isVisible()) {
            return;
        }
        final GameState gs = GameState.getInstance();
        CountryState from = gs.playerCountry;
        // With no player country or no target, the panel is closed and its animation finished at
        // once, so nothing is left half-drawn.
        if (from == null || target == null) {
            hide();
            animator.finish();
            return;
        }
        final int sw = UiKit.screenWidth;
        final int sh = UiKit.screenHeight;
        // The backdrop fades with the transition and is 60% black when fully shown.
        batch.setColor(0.0f, 0.0f, 0.0f, animator.alpha() * 0.6f);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, sw, sh);
        batch.setColor(Color.WHITE);
        panelWidth = MathUtil.fitSize(40, sw, UiKit.scaled(520));
        panelHeight = MathUtil.fitSize(40, sh, UiKit.scaled(360));
        panelX = sw / 2 - panelWidth / 2;
        panelY = sh / 2 - panelHeight / 2;
        // The nested finally blocks reset the transform and end the animator even if panel drawing
        // throws, so the batch is never left in a transformed state.
        animator.begin(batch);
        try {
            animator.applyTransform(batch, panelX, panelY, panelWidth, panelHeight);
            try {
                drawPanel(batch, from);
            } finally {
                animator.resetTransform(batch);
            }
        } finally {
            animator.end(batch);
        }
        batch.setColor(Color.WHITE);
    }

    public final void drawPanel(final SpriteBatch batch, final CountryState from) {
        UiKit.drawWindow(batch, panelX, panelY, panelWidth, panelHeight);
        final PulseEffect clip = clipper;
        // Each section is drawn between a begin and end on clipper with its own index, 0 to 3, and
        // end always runs in a finally block.
        clip.begin(batch, 0);
        try {
            UiKit.fillRect(batch, panelX + UiKit.scaled(3), panelY + UiKit.scaled(3),
                    panelWidth - UiKit.scaled(3) * 2, UiKit.scaled(44), UiKit.borderColor);
            batch.setColor(UiKit.borderColor);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, panelX + UiKit.scaled(3),
                    panelY + UiKit.scaled(3) + UiKit.scaled(44), panelWidth - UiKit.scaled(3) * 2, UiKit.scaled(3));
            batch.setColor(Color.WHITE);
            UiKit.drawTextCentered(panelX + panelWidth / 2, panelY + UiKit.scaled(3) + UiKit.scaled(44) / 2, Color.WHITE, batch,
                    LanguageManager.get("alliance_transfer_reserves_title"));
            // The close button is right-aligned inside the 44-unit header with an 8-unit margin
            // and centred vertically; the stored position is later used for hit-testing.
            closeButtonSize = UiKit.scaled(26);
            closeButtonX = panelX + panelWidth - UiKit.scaled(3) - closeButtonSize - UiKit.scaled(8);
            closeButtonY = panelY + UiKit.scaled(3) + (UiKit.scaled(44) - closeButtonSize) / 2;
            UiKit.drawBox(batch, closeButtonX, closeButtonY, closeButtonSize, closeButtonSize, UiKit.closeButtonFill,
                    UiKit.borderColor, UiKit.scaled(2));
            UiKit.drawLabelCentered(closeButtonX + closeButtonSize / 2,
                    closeButtonY + closeButtonSize / 2, xButtonColor, batch, "X");
        } finally {
            clip.end(batch);
        }
        final int pad = UiKit.scaled(20);
        final int cx = panelX + pad;
        final int cw = panelWidth - pad * 2;
        int y = MathUtil.offsetBelow(44, panelY, pad);
        if (active) {
            // Negative gold is clamped to 0, so the transfer amount can never be negative.
            cachedGold = Math.max(0, from.getGold());
        }
        final long gold = cachedGold;
        clip.begin(batch, 1);
        try {
            final int fh = UiKit.scaled(32);
            final int th = UiKit.scaled(22);
            // The flag is skipped when there is no tag or no sprite, but the description is still
            // offset by the flag width so the text stays in place.
            if (target.getTag() != null) {
                int flagId = CountryFlagManager.getInstance().flagSpriteId(
                        target.getTag(), Color.WHITE);
                if (ImageManager.getImage(flagId) != null) {
                    batch.setColor(Color.WHITE);
                    UiKit.drawSprite(batch, flagId, cx, y, fh, th, null, null, 0);
                }
            }
            UiKit.drawBodyText(cx + fh + UiKit.scaled(10),
                    y + th / 2 - UiKit.scaled(6), xButtonColor, batch,
                    LanguageManager.format("alliance_transfer_reserves_desc", target.getLocalizedName()));
            y += th + UiKit.scaled(16);
            UiKit.drawSmallText(cx, y, goldTextColor, batch,
                    LanguageManager.get("dip_gold") + ": " + UiKit.formatNumber(gold));
            y += UiKit.scaled(24);
        } finally {
            clip.end(batch);
        }
        // The amount is truncated toward zero, for example 999 gold at 25% gives 249.75 and sends
        // 249.
        final long amount = (long) (gold * (percent / 100.0));
        clip.begin(batch, 2);
        try {
            percentButtonWidth = Easing.splitWidth(UiKit.scaled(10), 3, cw, percentSteps.length);
            percentButtonHeight = UiKit.scaled(30);
            for (int p = 0; p < percentSteps.length; p++) {
                percentButtonX[p] = MathUtil.gridX(percentButtonWidth, UiKit.scaled(10), p, cx);
                percentButtonY[p] = y;
                // A step is highlighted only when percent equals it exactly, so a slider value
                // such as 37 highlights no step.
                boolean selected = percent == percentSteps[p];
                Color pbg = selected ? selectedButtonColor : defaultButtonColor;
                Color pfg = selected ? Color.WHITE : xButtonColor;
                UiKit.drawBox(batch, percentButtonX[p], y, percentButtonWidth,
                        percentButtonHeight, pbg, UiKit.borderColor, UiKit.scaled(1));
                // The 100% step shows the localized "all" label instead of a number.
                String plabel = percentSteps[p] == 100 ? LanguageManager.get("alliance_transfer_btn_all")
                        : percentSteps[p] + "%";
                UiKit.drawLabelCentered(percentButtonX[p] + percentButtonWidth / 2,
                        percentButtonY[p] + percentButtonHeight / 2, pfg, batch, plabel);
            }
            y += percentButtonHeight + UiKit.scaled(20);
            barX = cx;
            barY = y;
            barWidth = cw;
            barHeight = UiKit.scaled(14);
            UiKit.drawBox(batch, barX, barY, barWidth, barHeight, progressTrackColor, UiKit.borderColor, UiKit.scaled(1));
            int fillW = (int) (barWidth * (percent / 100f));
            // At 0% no fill is drawn, which avoids a zero-width box.
            if (fillW > 0) {
                UiKit.drawBox(batch, barX, barY, fillW, barHeight, progressFillColor, UiKit.borderColor,
                        UiKit.scaled(1));
            }
            final int knobW = UiKit.scaled(22);
            final int knobH = UiKit.scaled(26);
            // The knob moves over barWidth minus its own width, so at 100% its right edge meets
            // the bar end. For example, barWidth 400, knob 22 and 50% place it at barX + 189.
            int knobX = barX + (int) ((barWidth - knobW) * (percent / 100f));
            // Centres the taller knob on the bar; with knob 26 and bar 14 it extends 6 units above
            // and below.
            int knobY = barY - (knobH - barHeight) / 2;
            UiKit.drawBox(batch, knobX, knobY, knobW, knobH, defaultButtonColor, UiKit.borderColor, UiKit.scaled(1));
            y += barHeight + UiKit.scaled(24);
            String info = LanguageManager.get("alliance_transfer_amount") + ": " + UiKit.formatNumber(amount)
                    + " (" + percent + "%)";
            UiKit.drawTextCentered(panelX + panelWidth / 2, y, xButtonColor, batch, info);
            y += UiKit.scaled(32);
        } finally {
            clip.end(batch);
        }
        final int buttonHeight = UiKit.scaled(38);
        // Cancel and confirm share the content width equally, with a 16-unit gap between them.
        final int btnW = (cw - UiKit.scaled(16)) / 2;
        cancelButtonX = cx;
        cancelButtonY = MathUtil.bottomAligned(panelY, panelHeight, pad, buttonHeight);
        cancelButtonWidth = btnW;
        cancelButtonHeight = buttonHeight;
        confirmButtonX = cx + btnW + UiKit.scaled(16);
        confirmButtonY = cancelButtonY;
        confirmButtonWidth = btnW;
        confirmButtonHeight = buttonHeight;
        clip.begin(batch, 3);
        try {
            UiKit.drawBox(batch, cancelButtonX, cancelButtonY,
                    cancelButtonWidth, cancelButtonHeight, defaultButtonColor, UiKit.borderColor,
                    UiKit.scaled(2));
            UiKit.drawLabelCentered(cancelButtonX + cancelButtonWidth / 2,
                    cancelButtonY + cancelButtonHeight / 2, xButtonColor, batch,
                    LanguageManager.get("btn_cancel"));
            // Confirm looks disabled whenever the truncated amount is 0, for example with no gold,
            // at 0%, or with 3 gold at 25%.
            boolean enabled = amount > 0;
            Color cfg = enabled ? progressFillColor : disabledButtonColor;
            Color ctxt = enabled ? Color.WHITE : goldTextColor;
            UiKit.drawBox(batch, confirmButtonX, confirmButtonY,
                    confirmButtonWidth, confirmButtonHeight, cfg, UiKit.borderColor, UiKit.scaled(2));
            UiKit.drawLabelCentered(confirmButtonX + confirmButtonWidth / 2,
                    confirmButtonY + confirmButtonHeight / 2, ctxt, batch,
                    LanguageManager.get("alliance_transfer_confirm"));
        } finally {
            clip.end(batch);
        }
    }

    /**
     * Each opening restarts at 50%, clears pending and resets the section effects, so no state
     * carries over from an earlier target.
     */
    public final void show(CountryState target) {
        this.target = target;
        percent = 50;
        active = true;
        pending = false;
        animator.type = Transition.TransitionType.RISE;
        animator.play();
        clipper.reset();
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }

    public final void hide() {
        active = false;
        pending = false;
        // close starts the exit transition; draw keeps rendering until it is no longer visible.
        animator.close();
    }

    /** Maps a horizontal position on the slider bar to a percentage between 0 and 100. */
    public final void updatePercent(int x) {
        // Before the first draw barWidth is 0; returning here avoids dividing by zero.
        if (barWidth <= 0) {
            return;
        }
        // The position is clamped to the bar and rounded. With barX 100, barWidth 400 and x 250, t
        // is 0.375 and percent becomes 38; any x left of the bar gives 0.
        float t = Math.max(0.0f, Math.min(1.0f, (float) (x - barX) / barWidth));
        percent = Math.round(t * 100f);
    }
}
