/*
 * Shows a modal popup for a finished mission. show records the outcome, builds the goal and reward
 * strings from MissionState, and starts a rising transition with a sound. On each frame, render
 * dims the screen and recomputes the panel size from the same text measurements that
 * renderContents later draws. It then centres the panel, places the OK button and draws the
 * contents inside the transition. Colours are kept in fields and set in place every frame, and
 * pressed only shifts the drawn button.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.effects.EffectMath;
import app.effects.Transition;
import app.effects.UiEffects;
import app.game.SoundManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Locale;

import app.util.MathUtil;

import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MissionState;
import ru.nortarex.david.cgs.game.WarBalance;

/**
 * Popup that reports a mission's success or failure, its goal progress and its reward or penalty.
 */
public final class MissionResultPanel {
    /**
     * success selects the green or red palette and every outcome text; only show sets it.
     */
    public boolean shown = false, success;
    public final Transition transition = new Transition();
    /**
     * Layout results written by render and read by renderContents in the same frame; titleHeight
     * holds the OK button's height, not the header's.
     */
    public int panelX, panelY, panelWidth, panelHeight, okButtonX, okButtonY, okButtonWidth, titleHeight;
    public boolean pressed = false;
    /**
     * goalText is null when the mission has no objective, which removes the goal line and the
     * progress bar.
     */
    public String rewardText = "", goalText;
    public final Color textColor = new Color(), accentColor = new Color();
    public final Color gradientStart = new Color(), gradientEnd = new Color();
    public final Color buttonFill = new Color(), buttonBorder = new Color();

    /**
     * Dims the screen, lays out the panel and draws it while it is shown or still animating.
     */
    public final void render(SpriteBatch batch) {
        // Drawing continues while the transition runs even after shown is cleared, so a closing
        // animation is still drawn.
        if (!shown && !transition.isRunning()) {
            return;
        }
        int sw = AppSupport.graphics.getWidth(), sh = AppSupport.graphics.getHeight();
        float alpha = transition.progress();
        // The dimming layer's alpha follows the transition, reaching 0.75 at full progress.
        batch.setColor(0, 0, 0, 0.75f * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, 0, 0, sw, sh);

        panelWidth = MathUtil.clampSize(40, sw, UiDraw.dp(560));
        // inner is computed the same way as contentW in renderContents, so text measured here
        // wraps at the same width as when it is drawn.
        int inner = LayoutMath.subtractProduct(26, 2, panelWidth);
        if (UiDraw.mainFont != null) {
            UiDraw.mainFont.getData().setScale(1f, 1f);
        }
        // Measures the same description text that renderContents draws; its height feeds the panel
        // height.
        UiDraw.layout.setText(UiDraw.mainFont, success ? LanguageManager.translate("mission_result_success_desc") : LanguageManager.translate("mission_result_fail_desc"), Color.WHITE, inner, 1, true);
        int statsH = (int) Math.ceil(UiDraw.layout.height);
        UiDraw.layout.setText(UiDraw.smallFont, rewardText, Color.WHITE, inner, 1, true);
        int rewardH = (int) Math.ceil(UiDraw.layout.height);
        okButtonWidth = UiDraw.dp(200);
        // Button height is dp(20) of padding plus one main font line, or dp(18) when there is no
        // font.
        int buttonH = UiDraw.dp(20) + (UiDraw.mainFont != null ? (int) Math.ceil(UiDraw.mainFont.getLineHeight()) : UiDraw.dp(18));
        titleHeight = buttonH;
        // Header height covers the dp(26) top pad, the dp(6) accent bar and one title line (dp(22)
        // without a title font), the same steps renderContents takes before the title.
        int titleH = UiDraw.dp(26) + UiDraw.dp(6) + (UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) : UiDraw.dp(22));
        int sectionGap = UiDraw.dp(14), sectionPad = UiDraw.dp(2);
        int y = titleH + sectionGap;
        // Heights are added in the order the sections are drawn; a section added to renderContents
        // needs a matching step here, or its content runs past the panel's bottom.
        y = MathUtil.advance(14, y + sectionPad, statsH);
        int exportGap = UiDraw.dp(16);
        y += exportGap;
        // Goal line and progress bar only take space when there is a goal.
        int progressH = 0;
        if (goalText != null) {
            UiDraw.layout.setText(UiDraw.smallFont, goalText, Color.WHITE, inner, 1, true);
            int goalH = (int) Math.ceil(UiDraw.layout.height);
            int selectionGap = UiDraw.dp(8), failGap = UiDraw.dp(10);
            // Reserves the goal text height plus a dp(8) gap and dp(10), the same as the bar
            // height drawn later.
            progressH = goalH + selectionGap + failGap;
        }
        y = MathUtil.advance(14, y + progressH, rewardH);
        int buttonGap = UiDraw.dp(18);
        y += buttonGap + buttonH;
        int footerPad = UiDraw.dp(26);
        panelHeight = y + footerPad;
        // Centres the panel; the OK button is centred horizontally and its bottom edge sits half
        // of dp(26) above the panel's bottom edge.
        panelX = (sw - panelWidth) / 2; 
        panelY = (sh - panelHeight) / 2;
        okButtonX = Align.center(panelWidth, okButtonWidth, 2, panelX);
        okButtonY = panelY + panelHeight - titleHeight - UiDraw.dp(26) / 2;

        transition.begin(batch, panelX, panelY, panelWidth, panelHeight);
        // end runs in finally, so the transition is closed even when drawing the contents throws.
        try {
            renderContents(batch, alpha);
        } finally {
            transition.end(batch);
        }
        // Resets the batch colour so later drawing is not tinted.
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws the panel background, header, description, goal progress, reward text and OK button.
     */
    public final void renderContents(SpriteBatch batch, float alpha) {
        // ── Palette ──────────────────────────────────────────────────────────
        float er = success ? 0.25f : 0.85f, eg = success ? 0.82f : 0.24f, eb = success ? 0.30f : 0.20f;
        // The accent is green on success and red on failure and carries the transition alpha; the
        // background gradient swaps its red and green channels the same way.
        accentColor.set(er, eg, eb, alpha);
        gradientStart.set(success ? 0.05f : 0.12f, success ? 0.12f : 0.05f, 0.05f, 1f);
        gradientEnd.set(success ? 0.20f : 0.70f, success ? 0.70f : 0.20f, 0.20f, 1f);

        // Outer glow and panel background.
        UiEffects.drawGlowLayers(batch, panelX, panelY, panelWidth, panelHeight, accentColor.r, accentColor.g, accentColor.b, 0.38f * alpha, UiDraw.dp(24));
        batch.setColor(1, 1, 1, alpha);
        UiDraw.fillGradientRect(alpha, panelX, panelY, panelWidth, panelHeight, UiDraw.dp(6), gradientStart, gradientEnd, batch);
        batch.setColor(success ? 0.0f : 0.4f, success ? 0.4f : 0.0f, 0.0f, 0.5f * alpha);
        // Tinted inner gradient.
        ImageManager.getImage(ImageAssets.gradientFull3).draw(batch, panelX + UiDraw.dp(6), panelY + UiDraw.dp(6), panelWidth - UiDraw.dp(12), panelHeight - UiDraw.dp(12));
        int sp = UiDraw.dp(6);
        // ── Accent top bar ──────────────────────────────────────────────────
        batch.setColor(accentColor);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, panelX + UiDraw.dp(6), panelY + UiDraw.dp(6), panelWidth - UiDraw.dp(12), sp);
        int pad = UiDraw.dp(26), contentX = panelX + pad;
        int contentW = LayoutMath.subtractProduct(26, 2, panelWidth);
        // curY starts below the accent bar and the dp(26) padding.
        int curY = panelY + sp + UiDraw.dp(26);

        // ── Event header: icon + bright localized title inside the panel ───
        String eventTitle = LanguageManager.translate(success ? "mission_event_success" : "mission_event_fail");
        if (UiDraw.titleFont != null) {
            UiDraw.titleFont.getData().setScale(1f, 1f);
        }
        UiDraw.layout.setText(UiDraw.titleFont, eventTitle);
        int titleW = (int) UiDraw.layout.width;
        int titleIcon = UiDraw.titleFont != null ? (int) Math.ceil(UiDraw.titleFont.getLineHeight()) : UiDraw.dp(22);
        // Icon, dp(12) gap and title are centred as one group across the full panel width.
        int titleLeft = panelX + (panelWidth - (titleIcon + UiDraw.dp(12) + titleW)) / 2;
        batch.setColor(accentColor);
        ImageManager.getImage(success ? ImageAssets.trophyIcon : ImageAssets.warningIcon).draw(batch, titleLeft, curY, titleIcon, titleIcon);
        UiDraw.drawTitleText(titleLeft + titleIcon + UiDraw.dp(12), UiDraw.centerTextY(UiDraw.titleFont, curY, titleIcon), accentColor, batch, eventTitle);
        curY = MathUtil.advance(14, titleIcon, curY);
        batch.setColor(accentColor.r * 0.6f, accentColor.g * 0.6f, accentColor.b * 0.6f, alpha);
        ImageManager.getImage(ImageAssets.pixelImage).draw(batch, contentX, curY, contentW, UiDraw.dp(2));
        curY = MathUtil.advance(14, UiDraw.dp(2), curY);

        // ── Localized short mission result description ──────────────────────
        textColor.set(0.94f, 0.93f, 0.90f, alpha);
        if (UiDraw.mainFont != null) {
            UiDraw.mainFont.getData().setScale(1f, 1f);
        }
        UiDraw.layout.setText(UiDraw.mainFont, success ? LanguageManager.translate("mission_result_success_desc") : LanguageManager.translate("mission_result_fail_desc"), textColor, contentW, 1, true);
        UiDraw.mainFont.draw(batch, UiDraw.layout, contentX, curY);
        curY = MathUtil.advance(16, (int) Math.ceil(UiDraw.layout.height), curY);

        // ── Metric result: bright outcome + progress bar ────────────────────
        if (goalText != null) {
            Color goal = UiDraw.goalTextColor;
            textColor.set(goal.r, goal.g, goal.b, alpha);
            // Goal text is drawn in the goal colour at the transition alpha and wrapped to the
            // content width.
            UiDraw.layout.setText(UiDraw.smallFont, goalText, 0, goalText.length(), textColor, contentW, 1, true, null);
            UiDraw.smallFont.draw(batch, UiDraw.layout, contentX, curY);
            curY = MathUtil.advance(8, (int) Math.ceil(UiDraw.layout.height), curY);
            float progress;
            if (success) {
                // A successful mission always shows a full bar, whatever the stored values are.
                progress = 1f;
            } else {
                // Fraction of the way from the start value to the target, clamped to [0, 1].
                MissionState state = MissionState.getInstance();
                float target = state.valueP;
                float start = state.valueO;
                // For example, start 100, target 300 and current 250 give (250 - 100) / 200 =
                // 0.75; a current value below start clamps to 0.
                float range = target - start;
                // A zero or negative range cannot be divided by, so the bar is either full, when
                // current has reached target, or empty.
                if (range <= 0f) {
                    progress = state.valueQ >= target ? 1f : 0f;
                } else {
                    progress = (state.valueQ - start) / range;
                    if (progress < 0f) {
                        progress = 0f;
                    } else if (progress > 1f) {
                        progress = 1f;
                    }
                }
            }
            int barH = UiDraw.dp(10);
            batch.setColor(0, 0, 0, 0.45f * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, contentX, curY, contentW, barH);
            // The fill width is truncated to whole pixels, so very small progress can give 0 and
            // skip the fill.
            int fillW = (int) (EffectMath.saturate(progress) * contentW);
            if (fillW > 0) {
                batch.setColor(accentColor.r, accentColor.g, accentColor.b, 0.9f * alpha);
                ImageManager.getImage(ImageAssets.pixelImage).draw(batch, contentX, curY, fillW, barH);
            }
            curY = MathUtil.advance(14, barH, curY);
        }

        // ── Reward/penalty sentence ─────────────────────────────────────────
        textColor.set(success ? 1f : 0.92f, success ? 0.86f : 0.45f, success ? 0.38f : 0.28f, alpha);
        UiDraw.layout.setText(UiDraw.smallFont, rewardText, textColor, contentW, 1, true);
        UiDraw.smallFont.draw(batch, UiDraw.layout, contentX, curY);

        // ── OK button (color depends on outcome) ────────────────────────────
        int offset = pressed ? UiDraw.dp(2) : 0;
        int mouseX = AppSupport.inputHandler.getX();
        int mouseY = AppSupport.inputHandler.getY();
        // Hover is tested against the unshifted button rectangle, with inclusive edges.
        boolean buttonHovered = mouseX >= okButtonX && mouseX <= okButtonX + okButtonWidth &&
                mouseY >= okButtonY && mouseY <= okButtonY + titleHeight;
        // Hover brightens the fill from 0.72 to 0.84 of the accent colour, but not while the
        // button is pressed.
        float brightness = buttonHovered && !pressed ? 0.12f : 0;
        buttonFill.set(accentColor.r * (0.72f + brightness), accentColor.g * (0.72f + brightness), accentColor.b * (0.72f + brightness), alpha);
        buttonBorder.set(accentColor.r * 0.35f, accentColor.g * 0.35f, accentColor.b * 0.35f, alpha);
        if (buttonHovered) {
            UiEffects.drawGlowLayers(batch, okButtonX, okButtonY + offset, okButtonWidth, titleHeight, accentColor.r, accentColor.g, accentColor.b, 0.35f * alpha, UiDraw.dp(12));
        }
        UiDraw.fillGradientRect(alpha, okButtonX, okButtonY + offset, okButtonWidth, titleHeight, UiDraw.dp(4), buttonFill, buttonBorder, batch);
        UiDraw.drawOutline(alpha, okButtonX, okButtonY + offset, okButtonWidth, titleHeight, UiDraw.dp(4), buttonFill, batch);
        String buttonText = LanguageManager.translate("btn_ok");
        // Uses a literal OK when the translation is null or comes back as the key itself.
        if (buttonText == null || buttonText.equals("btn_ok")) {
            buttonText = "OK";
        }
        if (UiDraw.mainFont != null) {
            UiDraw.mainFont.getData().setScale(1f, 1f);
        }
        UiDraw.layout.setText(UiDraw.mainFont, buttonText);
        textColor.set(1, 1, 1, alpha);
        UiDraw.drawButtonText(Align.center(okButtonWidth, (int) UiDraw.layout.width, 2, okButtonX), UiDraw.centerTextY(UiDraw.mainFont, okButtonY, titleHeight) + offset, textColor, batch, buttonText);
        batch.setColor(Color.WHITE);
    }

    // ── Public API ──────────────────────────────────────────────────────────
    public final void show(boolean win) {
        // Sets the outcome and builds goalText and rewardText once, so render only lays out fixed
        // strings; it also clears pressed and restarts the transition.
        success = win;
        shown = true;
        pressed = false;
        MissionState state = MissionState.getInstance();
        int mode = state.mode;
        // An objectiveMode of -1 means there is no objective, which gives a null goalText.
        if (mode != -1) {
            // currentLong holds the target value and finalLong the current value, so the goal line
            // reads current / target, with both truncated to whole numbers; for example, current
            // 250 and target 300 give 250 / 300.
            long currentLong = (long) state.valueP, finalLong = (long) state.valueQ;
            String startStr = UiDraw.formatNumber(finalLong), goalStr = UiDraw.formatNumber(currentLong);
            String metric;
            // Mode 1 rescales both numbers through WarBalance.scaleBySpeed and
            // MissionPopup.expScale and prints them as decimals; mode 2 uses the dip label, and
            // every other mode uses the eco label.
            if (mode == 1) {
                metric = LanguageManager.translate("mission_tracker_exp");
                double scale = MissionPopup.expScale();
                startStr = UiDraw.formatDecimal(WarBalance.scaleBySpeed((int) finalLong) * scale);
                goalStr = UiDraw.formatDecimal(WarBalance.scaleBySpeed((int) currentLong) * scale);
            } else {
                metric = (mode == 2) ? LanguageManager.translate("mission_tracker_dip") : LanguageManager.translate("mission_tracker_eco");
            }
            goalText = LanguageManager.format("mission_result_goal", metric + " " + startStr + " / " + goalStr);
        } else {
            goalText = null;
        }
        // A failure shows only the fixed penalty text.
        if (!success) {
            rewardText = LanguageManager.translate("mission_result_fail_penalty");
        } else {
            int mode2 = MissionState.getInstance().mode;
            // Maps objective modes 0, 1 and 2 to epochs 1, 2 and 3, and any other mode to epoch 0;
            // that epoch's name heads the reward text.
            int waveSb = mode2 == 0 ? 1 : (mode2 == 1 ? 2 : (mode2 == 2 ? 3 : 0));
            StringBuilder titleSb = new StringBuilder();
            // Math.round(2.5f) is 3, so 2.5 is not within 0.005 of its rounded value and prints as
            // 2.5, with Locale.US giving a dot as the decimal separator.
            titleSb.append(LanguageManager.format("mission_epoch_reward", EpochManager.epochName(waveSb), 
            Math.abs(2.5f - Math.round(2.5f)) < 0.005f ? String.valueOf(Math.round(2.5f)) : String.format(Locale.US, "%.1f", 2.5f))).append("  ·  ");
            // Appends the minutes text, with arguments 4 and 8, after the epoch part and its
            // separator; the combined text becomes rewardText.
            rewardText = LayoutMath.appendTranslated("mission_epoch_minutes", new Object[]{String.valueOf(Math.round(4.0f)), String.valueOf(Math.round(8.0f))}, titleSb);
        }
        transition.type = Transition.TransitionType.RISE;
        transition.start();
        // Success plays the screen transition sound, failure the denied sound.
        SoundManager.getInstance().play(win ? SoundManager.SoundEffect.SCREEN_TRANSITION : SoundManager.SoundEffect.DENIED);
    }
}
