/*
 * Draws the end-of-epidemic modal: a dimmed backdrop, a bordered red panel with a skull-and-title
 * header, a wrapped flavor paragraph, three stat rows and one acknowledgement button. draw does
 * all the work each frame. It fills the stat text once through loadText and cleanLabel, measures
 * every row with measureTextWidth, sizes the panel from the fonts and the screen height, then
 * paints inside a Transition and per-section PulseEffect scopes. Geometry lands in public fields,
 * so the panel and button rectangles from the latest frame stay readable after draw returns.
 * severity, casualties and goldLoss must be set before the first draw.
 */
package app.ui;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.UiDraw;
import app.effects.PulseEffect;
import app.effects.Transition;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.LanguageManager;

import java.util.ArrayList;

/**
 * End-of-epidemic screen: a red "disaster" panel with the loss statistics and a single
 * acknowledgement button.
 */
public final class EpidemicEndDialog {

    /**
     * When false, draw only paints while the backdrop transition is still active, and the button
     * never counts as hovered.
     */
    public boolean hoverEnabled = false;
    public final Transition backdrop = new Transition();
    /**
     * Panel and button rectangles in screen pixels, rewritten on every draw that gets past the
     * early return; they stay zero until then.
     */
    public int panelX, panelY, panelWidth, panelHeight;
    public int buttonX, buttonY, buttonWidth, buttonHeight;
    /**
     * Each drawn section applies this with its own index (0 header icon, 1 title, 2 description, 3
     * stats, 4 button) and restores it in a finally block.
     */
    public final PulseEffect scissorStack = new PulseEffect();
    /**
     * Moves the button and its label down 2 pixels and turns off the hover highlight.
     */
    public boolean pressed = false;

    // Reusable color objects.
    public final com.badlogic.gdx.graphics.Color
            tempColor = new com.badlogic.gdx.graphics.Color(),
            buttonColor = new com.badlogic.gdx.graphics.Color(),
            titleColor = new com.badlogic.gdx.graphics.Color(),
            accentColor = new com.badlogic.gdx.graphics.Color(),
            bodyColor = new com.badlogic.gdx.graphics.Color(),
            borderColor = new com.badlogic.gdx.graphics.Color();

    // Wrap cache for the localized description line (epidemic_desc_end_flavor).
    // Re-wrapped only when font/width/line-count/text actually changes.
    public final java.util.ArrayList wrappedLines = new java.util.ArrayList(6);
    /**
     * The -1 and null start values never match a real width, line count or text, so the first draw
     * always wraps.
     */
    public com.badlogic.gdx.graphics.g2d.BitmapFont lastFont;
    public int lastWrapWidth = -1;
    public int lastLineCount = -1;
    public String lastText;

    // Stat labels and values in the active language, filled on the first draw.
    public final String[] labels = new String[3];
    /**
     * Parallel to labels: index 0 is severity, 1 casualties, 2 gold loss.
     */
    public final String[] values = new String[3];
    // Per-row flag: the value does not fit beside its label and goes on a second line.
    public final boolean[] wrapped_stats = new boolean[3];

    // Epidemic statistics shown in the dialog.
    public long goldLoss;
    public long casualties;
    /**
     * A fraction, so 0.12 reads as 12 percent in loadText.
     */
    public float severity;

    public static final com.badlogic.gdx.graphics.Color BG_COLOR    = new com.badlogic.gdx.graphics.Color(0.12f, 0.05f, 0.05f, 1f);  // dark red bg
    public static final com.badlogic.gdx.graphics.Color ACCENT_COLOR = new com.badlogic.gdx.graphics.Color(0.7f, 0.2f, 0.2f, 1f);    // red accent
    public static final com.badlogic.gdx.graphics.Color BUTTON_COLOR = new com.badlogic.gdx.graphics.Color(0.4f, 0.1f, 0.1f, 1f);   // dark red button

    // Visual constants.
    private static final float BG_DIM     = 0.75f;
    private static final String ELLIPSIS = "...";

    public EpidemicEndDialog() {
    }

    /** Last line of a translated label, without trailing colons. */
    public static String cleanLabel(String key) {
        String label = LanguageManager.translate(key);
        // A null translation becomes an empty label, so later width measuring sees zero instead of
        // null.
        if (label == null) return "";
        // Only the text after the last newline is kept, so a translation of "Losses\nGold:" gives
        // "Gold:".
        int fragment = label.lastIndexOf('\n');
        if (fragment >= 0) label = label.substring(fragment + 1);
        label = label.trim();
        // Strips any number of ASCII or full-width colons and trims again each time, so "Gold : :"
        // becomes "Gold".
        while (label.endsWith(":") || label.endsWith("：")) {
            label = label.substring(0, label.length() - 1).trim();
        }
        return label;
    }

    public static int measureTextWidth(com.badlogic.gdx.graphics.g2d.BitmapFont font, String text) {
        if (font == null || text == null) return 0;
        // Reuses the shared UiDraw.layout instead of allocating, so the width must be read before
        // anything else measures with it.
        GlyphLayout layout = UiDraw.layout;
        layout.setText(font, text);
        // Rounds up, so a run 101.2 pixels wide reserves 102 and is not clipped.
        return (int) Math.ceil(layout.width);
    }

    /**
     * Called after the caller has set the figures, hoverEnabled and the backdrop: refreshes the
     * stat texts from the new figures and drops the wrap cache so the next draw lays out again.
     */
    public final void show() {
        loadText();
        lastText = null;
    }

    /** Fills the stat labels and values from the current severity and losses. */
    public final void loadText() {
        float sevPct = severity * 100f;
        String key;
        // Thresholds apply to the percentage. Severity 0.125 is 12.5, above 10 but not above 15,
        // so it picks the heavy key. Exactly 15 also stays heavy.
        if (sevPct > 15f) key = "epi_event_severity_critical";
        else if (sevPct > 10f) key = "epi_event_severity_heavy";
        else key = "epi_event_severity_medium";
        String severityText = LanguageManager.translate(key);
        labels[0] = cleanLabel("epi_event_difficulty");
        // The int cast truncates the percentage, so 12.9 shows as 12, joined with the translated
        // severity word, " (" and "%)".
        values[0] = Align.formatWithSuffix((int) sevPct, "%)", com.badlogic.gdx.scenes.scene2d.actions.a_2.b(severityText, " ("));
        labels[1] = cleanLabel("epi_event_casualties");
        values[1] = UiDraw.formatAmount(casualties);
        labels[2] = cleanLabel("epi_event_gold_loss");
        values[2] = UiDraw.formatAmount(goldLoss);
    }

    /**
     * Computes the whole layout before painting anything, because the panel height depends on stat
     * wrapping, the button height and the description line count.
     */
    public final void draw(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        final com.badlogic.gdx.graphics.Color titleAnimColor = titleColor;
        final com.badlogic.gdx.graphics.Color statColor = bodyColor;
        final com.badlogic.gdx.graphics.Color strokeColor = borderColor;
        final com.badlogic.gdx.graphics.Color accentAnimColor = tempColor;
        final PulseEffect panelPulse = scissorStack;
        final boolean actionEnabled = hoverEnabled;
        final Transition transition = backdrop;
        // Keeps painting while hoverEnabled is false as long as the transition is active, which
        // lets the dialog fade out; missing fonts skip the frame entirely.
        if ((!actionEnabled && !transition.isActive()) || UiDraw.smallFont == null
                || UiDraw.largeFont == null) {
            return;
        }
        // Stat text is built only while labels[0] is null, so later changes to severity,
        // casualties or goldLoss appear only after labels[0] is cleared.
        if (labels[0] == null) loadText();

        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();
        // Dim the whole screen behind the dialog.
        batch.setColor(0f, 0f, 0f, transition.getAlpha() * BG_DIM);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);
        batch.setColor(Color.WHITE);
        final com.badlogic.gdx.graphics.g2d.BitmapFont body = UiDraw.smallFont;
        final com.badlogic.gdx.graphics.g2d.BitmapFont title = UiDraw.largeFont;
        int bodyLineHeight = body != null
                ? (int) Math.ceil(body.getLineHeight()) : UiDraw.scale(17);
        int titleLineHeight = title != null
                ? (int) Math.ceil(title.getLineHeight()) : UiDraw.scale(22);
        int titleGap = UiDraw.scale(6);
        int titleHeight = UiDraw.scale(6);
        int horizontalMargin = UiDraw.scale(28);
        // Panel width follows the body line height and is bounded through MathUtil.clamp by 40 and
        // the screen width.
        int contentWidth = MathUtil.clampSize(40, screenW, MathUtil.scaledBetween(bodyLineHeight, 26f, UiDraw.scale(420)));
        panelWidth = contentWidth;
        // The text area is the panel width minus a scaled 28-pixel margin on each side. A
        // 420-pixel panel leaves 364 when scale returns its argument.
        int contentTextWidth = contentWidth - horizontalMargin * 2;
        String panelTitle = LanguageManager.translate("epidemic_end_title");
        String description = LanguageManager.translate("epidemic_desc_end_flavor");
        // A missing description becomes an empty string, so the cache comparison and the wrapping
        // never see null.
        String epidemicDescription = description != null ? description : "";
        String rebuildActionLabel = LanguageManager.translate("time_to_rebuild");

        int titleIconSize = MathUtil.scaledBetween(titleLineHeight, 1.5f, UiDraw.scale(28));
        int headerHeight = Math.max(titleIconSize, titleLineHeight);
        int statSpacing = UiDraw.scale(4);
        int statsListHeight = 0;
        // A row that cannot fit its label and value side by side costs two body lines instead of
        // one, and each row after the first adds statSpacing. The flags are kept for the painting
        // loop further down.
        for (int i = 0; i < labels.length; i++) {
            boolean statWraps = MathUtil.sumWithGap(16, measureTextWidth(UiDraw.smallFont, labels[i]),
                    UiDraw.measureValue(UiDraw.smallFont, values[i])) > contentTextWidth;
            wrapped_stats[i] = statWraps;
            statsListHeight += statWraps ? bodyLineHeight * 2 : bodyLineHeight;
            if (i > 0) statsListHeight += statSpacing;
        }

        buttonHeight = MathUtil.fitLines(20, bodyLineHeight, UiDraw.scale(44));
        int requiredButtonWidth = UiDraw.scale(200);
        int actionTextWidth = measureTextWidth(UiDraw.smallFont, rebuildActionLabel);
        // The button is at least a scaled 200 pixels and grows to the label width plus 48 scaled
        // pixels of padding, but is capped at the text area. A 250-pixel label gives 298, while a
        // 400-pixel label in a 364-pixel area gives 364.
        buttonWidth = Math.min(contentTextWidth,
                Math.max(requiredButtonWidth, actionTextWidth + UiDraw.scale(48)));

        int contentY = MathUtil.sumWithGap(22, titleHeight + titleGap, headerHeight) + UiDraw.scale(12);
        int statsY = contentY + UiDraw.scale(2);
        int statHeadingY = MathUtil.sumWithGap(18, statsY + UiDraw.scale(14), statsListHeight);
        int requiredHeight = MathUtil.sumWithGap(20, statHeadingY + UiDraw.scale(22) + buttonHeight, titleHeight);
        // The description gets whatever screen height the fixed parts leave, counted in body lines
        // and clamped to 1..6, so at least one line and never more than six are shown.
        int maxLines = MathUtil.remaining(16, screenH, requiredHeight) / Math.max(1, bodyLineHeight);
        if (maxLines < 1) maxLines = 1; else if (maxLines > 6) maxLines = 6;
        // The wrap is redone only when the font object, wrap width, line cap or text changes;
        // otherwise wrappedLines from an earlier frame is reused.
        boolean needsRewrap = lastFont != UiDraw.smallFont
                || lastWrapWidth != contentTextWidth
                || lastLineCount != maxLines
                || !epidemicDescription.equals(lastText);
        if (needsRewrap) {
            CardTray.wrapText(UiDraw.smallFont, epidemicDescription, contentTextWidth,
                    maxLines, wrappedLines);
            lastFont = UiDraw.smallFont;
            lastWrapWidth = contentTextWidth;
            lastLineCount = maxLines;
            lastText = epidemicDescription;
        }
        // Fixed height plus the wrapped paragraph: with requiredHeight 300, three lines and a
        // 20-pixel body line, the panel is 360 tall.
        panelHeight = requiredHeight + wrappedLines.size() * bodyLineHeight;
        panelX = (screenW - panelWidth) / 2;
        panelY = MathUtil.centerOffset(screenH, panelHeight, 2, 0);
        buttonX = Align.centerX(panelWidth, buttonWidth, 2, panelX);
        // The button sits above the bottom border inset (titleHeight) plus a scaled 20-pixel gap.
        buttonY = panelY + panelHeight - titleHeight - UiDraw.scale(20) - buttonHeight;
        // begin pairs with end in the outer finally and with abort in the inner one, so both run
        // even if drawing throws.
        transition.begin(batch);
        try {
            transition.draw(batch, panelX, panelY, panelWidth, panelHeight);
            try {
                accentAnimColor.set(BG_COLOR.r, BG_COLOR.g, BG_COLOR.b, 1f);
                strokeColor.set(ACCENT_COLOR.r, ACCENT_COLOR.g, ACCENT_COLOR.b, 1f);
                // titleHeight serves here as the border thickness, and below as the inset for the
                // header gradient and the strip.
                UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight, accentAnimColor, strokeColor, titleHeight);

                // Red header
                batch.setColor(0.4f, 0.0f, 0.0f, 0.5f);
                ImageManager.getImage(ImageAssets.gradientFull3).drawAtSize(batch, panelX + titleHeight, panelY + titleHeight, panelWidth - titleHeight * 2, panelHeight - titleHeight * 2);
                accentAnimColor.set(0.8f, 0.1f, 0.1f, 1f);
                batch.setColor(accentAnimColor);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + titleHeight, panelY + titleHeight, panelWidth - titleHeight * 2, titleGap);
                batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);

                int contentX = panelX + horizontalMargin;
                int headerY = panelY + titleHeight + titleGap + UiDraw.scale(22);
                int iconGap = UiDraw.scale(12);
                // The title is fitted to the text width minus the icon and its gap, so icon and
                // title together never exceed the text area.
                String fittedTitle = UiDraw.fitText(UiDraw.largeFont, panelTitle, contentTextWidth - titleIconSize - iconGap);
                int headerTextWidth = measureTextWidth(UiDraw.largeFont, fittedTitle);
                int headerSlotWidth = headerTextWidth + titleIconSize + iconGap;
                // Icon, gap and title are centered as one block. A 420-pixel panel with a
                // 200-pixel title, 28-pixel icon and 12-pixel gap gives headerX = panelX + 90.
                int headerX = panelX + (panelWidth - headerSlotWidth) / 2;
                panelPulse.applyPulse(batch, 0);
                try {
                    batch.setColor(UiDraw.tintedColor(ImageAssets.skullIcon, UiDraw.alertColor, 1f));
                    // The icon is centered vertically within headerHeight, which is the larger of
                    // the icon size and the title line height.
                    ImageManager.getImage(ImageAssets.skullIcon).drawAtSize(batch, headerX, (headerHeight - titleIconSize) / 2 + headerY, titleIconSize, titleIconSize);
                    batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                } finally {
                    panelPulse.restorePulse(batch);
                }
                panelPulse.applyPulse(batch, 1);
                try {
                    accentAnimColor.set(0.9f, 0.2f, 0.2f, 1f);
                    UiDraw.drawText(headerX + titleIconSize + iconGap,
                            UiDraw.textY(UiDraw.largeFont, headerY, headerHeight), accentAnimColor, batch, fittedTitle);
                } finally {
                    panelPulse.restorePulse(batch);
                }

                // Event description
                headerY += headerHeight + UiDraw.scale(12);
                panelPulse.applyPulse(batch, 2);
                try {
                    batch.setColor(0.5f, 0.1f, 0.1f, 1f);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, contentX, headerY, contentTextWidth, UiDraw.scale(2));
                    batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
                    // Skips the scaled 2-pixel divider just drawn and then a 14-pixel gap before
                    // the first line.
                    headerY += UiDraw.scale(2) + UiDraw.scale(14);
                    accentAnimColor.set(1f, 1f, 1f, 1f);
                    for (int i = 0; i < wrappedLines.size(); i++) {
                        String line = (String) wrappedLines.get(i);
                        int lineWidth = measureTextWidth(UiDraw.smallFont, line);
                        // Each wrapped line is centered on its own measured width rather than
                        // left-aligned.
                        int lineX = panelX + (panelWidth - lineWidth) / 2;
                        int lineY = UiDraw.textY(UiDraw.smallFont, headerY, bodyLineHeight);
                        UiDraw.drawLine(lineX, lineY, accentAnimColor, batch, line);
                        headerY += bodyLineHeight;
                    }
                } finally {
                    panelPulse.restorePulse(batch);
                }
                headerY += UiDraw.scale(18);
                panelPulse.applyPulse(batch, 3);
                try {
                    statColor.set(1f, 1f, 1f, 0.72f);
                    accentColor.set(0.9f, 0.4f, 0.2f, 1f);
                    // Labels start at contentX, and values are drawn with the right edge of the
                    // text area as their x. A row flagged in wrapped_stats advances one line
                    // before its value, putting the value beneath the label to match the two lines
                    // counted in the layout pass.
                    for (int i = 0; i < labels.length; i++) {
                        if (i > 0) headerY += statSpacing;
                        String labelText = UiDraw.fitText(UiDraw.smallFont, labels[i], contentTextWidth);
                        UiDraw.drawLine(contentX, UiDraw.textY(UiDraw.smallFont, headerY, bodyLineHeight), statColor, batch, labelText);
                        if (wrapped_stats[i]) headerY += bodyLineHeight;
                        // A value wider than the whole text area is shortened with ELLIPSIS.
                        String eventText = UiDraw.ellipsize(UiDraw.smallFont, values[i], contentTextWidth, ELLIPSIS);
                        UiDraw.drawShadowText(batch, UiDraw.smallFont, eventText, contentX + contentTextWidth, UiDraw.textY(UiDraw.smallFont, headerY, bodyLineHeight), accentColor);
                        headerY += bodyLineHeight;
                    }
                } finally {
                    panelPulse.restorePulse(batch);
                }

                // Acknowledge button
                panelPulse.applyPulse(batch, 4);
                try {
                    int buttonOffsetY = pressed ? 2 : 0;
                    int mouseX = AppSupport.inputHandler.getX();
                    int mouseY = AppSupport.inputHandler.getY();
                    // Hover uses inclusive edges and counts only while hoverEnabled is set.
                    boolean buttonFocused = hoverEnabled && mouseX >= buttonX && mouseX <= buttonX + buttonWidth
                            && mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
                    com.badlogic.gdx.graphics.Color btnColor = buttonColor;
                    // Hovered and not pressed gives a brighter red (0.9, 0.25, 0.25); otherwise
                    // the button is (0.8, 0.15, 0.15).
                    btnColor.set(buttonFocused && !pressed ? 0.9f : 0.8f, buttonFocused && !pressed ? 0.25f : 0.15f,
                            buttonFocused && !pressed ? 0.25f : 0.15f, 1f);
                    strokeColor.set(BUTTON_COLOR.r, BUTTON_COLOR.g, BUTTON_COLOR.b, 1f);
                    UiDraw.drawPanel(batch, buttonX, buttonY + buttonOffsetY, buttonWidth, buttonHeight, btnColor, strokeColor, UiDraw.scale(4));
                    // The label is fitted to the button width minus scaled 8-pixel padding on each
                    // side, then centered.
                    String buttonText = UiDraw.fitText(UiDraw.smallFont, rebuildActionLabel, buttonWidth - UiDraw.scale(16));
                    int btnTextW = measureTextWidth(UiDraw.smallFont, buttonText);
                    int buttonTextX = buttonX + (buttonWidth - btnTextW) / 2;
                    int buttonTextY = UiDraw.textY(UiDraw.smallFont, buttonY + buttonOffsetY, buttonHeight);
                    titleAnimColor.set(1f, 1f, 1f, 1f);
                    UiDraw.drawLabel(buttonTextX, buttonTextY, titleAnimColor, batch, buttonText);
                } finally {
                    panelPulse.restorePulse(batch);
                }
            } finally {
                transition.abort(batch);
            }
        } finally {
            transition.end(batch);
        }

        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }
}
