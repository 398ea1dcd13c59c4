/*
 * Shows a modal war-declaration card over a dimmed screen, with both sides' flags, a title and
 * description, optional reason and rebel-demand rows, an animated strength forecast bar and one
 * confirm button. show() fills every text, colour and odds field from a WarManager.War once.
 * render() then recomputes the layout every frame from those fields and hands the results to
 * drawContent, which passes each side to drawSideCard and each info line to drawInfoRow. The panel
 * and button rectangles are stored in fields during render, so contains() tests against the most
 * recently drawn frame. dismiss() hides the card, and once the fade finishes render releases the
 * pending declaration.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.CombatMath;
import app.editor.LayoutMath;
import app.editor.MilitaryCaptureTask;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.effects.UiEffects;
import app.game.HapticManager;
import app.game.SoundManager;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * <p>Карточка объявления войны.</p>
 *
 * <p>Флаги рисуются по центру своих блоков с сохранением исходных пропорций.</p>
 */
public final class WarDeclarationPanel {
    /**
     * Base accents: show() copies one of these into sideColor, and a national uprising also uses
     * the civil colour.
     */
    public final static Color NATIONAL_WAR_COLOR = new Color(0.72f, 0.11f, 0.11f, 1.0f);
    public final static Color CIVIL_WAR_COLOR    = new Color(0.80f, 0.40f, 0.07f, 1.0f);

    /** Вызывается при закрытии */
    public MilitaryCaptureTask onClose;

    /**
     * Panel rectangle in screen pixels, rewritten by every render() call; drawContent and the
     * button placement read it.
     */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;

    /**
     * Button hit rectangle, also rewritten by render(); contains() tests mouse coordinates against
     * it.
     */
    public int buttonX;
    public int buttonY;
    public int buttonWidth;
    public int buttonHeight;
    /**
     * Non-null from show() until the hide fade ends; render() draws nothing while it is null.
     */
    public WarManager.War pendingDeclaration;
    /**
     * When the player is the declaring nation the declaration's source goes here, otherwise its
     * target does, so the player's side is always on the left with the "us" label.
     */
    public NationInfo attackerSide;
    public NationInfo defenderSide;
    public boolean civilWar;
    /**
     * visible is the logical open state; fade may still be running after it turns false, and
     * render keeps drawing until the fade stops.
     */
    public boolean visible = false;
    /**
     * Shared by show, render and dismiss: its alpha scales every draw, and isActive decides
     * whether a hidden card is still drawn.
     */
    public final Transition fade = new Transition();
    /**
     * Feeds the forecast bar animation as elapsed / 0.55; show() resets it to zero.
     */
    public float elapsed = 0f;
    private double elapsedStart = 0.0;

    /**
     * pressed offsets the button and its label by 2 pixels and suppresses the hover highlight.
     */
    public boolean pressed = false;

    public boolean hovered = false;
    /**
     * Set by the fitting loop in render(): compactLayout shrinks the flag band and emblems, and
     * the two show flags drop first the forecast bar and then the demand row when the card is too
     * tall.
     */
    public boolean compactLayout = false;
    public boolean showVerdictBar = true;
    public boolean showDemand = true;

    /**
     * Scratch colours shared by all draw methods; each use sets all four components first, so
     * nothing carries over between calls.
     */
    public final Color tempColor = new Color();
    public final Color outlineColor = new Color();
    public final Color markerColor = new Color();
    /**
     * Accent for the current declaration; the glow, strips, title tint, info-row stripe, defender
     * pill and button outline are all derived from it.
     */
    public final Color sideColor = new Color(NATIONAL_WAR_COLOR);

    /**
     * Filled by show(); reason and rebelDemand stay null when there is nothing to show, and a null
     * hides the matching info row.
     */
    public String title = "";
    public String description = "";
    public String reason = null;

    public String rebelDemand = null;
    public GovernmentForm demandFaction = null;
    /**
     * Emblem tint for the demand row; its alpha is replaced with the fade alpha on every draw.
     */
    public final Color factionColor = new Color();

    public String buttonLabel = "";
    public String attackerLabel = "";
    public String defenderLabel = "";

    /**
     * Odds results from show(): ratioBalance is the attacker's share of the bar in 0..1, and
     * hasRatio says whether odds could be computed at all.
     */
    public boolean hasRatio = false;
    public float ratioBalance = 0.5f;
    public String verdictText = "";
    public String ratioText = "";
    public final Color verdictColor = new Color();

    /**
     * Returns the translated, formatted text unless the lookup gives null or echoes the key back,
     * which counts as a missing translation; then "{0}" in the English pattern is replaced by arg,
     * or by an empty string when arg is null.
     */
    public static String formatLocalized(String key, String englishPattern, String arg) {
        String localized = LanguageManager.format(key, arg);
        if (localized != null && !localized.equals(key)) return localized;
        return englishPattern.replace("{0}", arg == null ? "" : arg);
    }

    /**
     * Same missing-translation test as formatLocalized, without formatting: a null result or the
     * key itself yields fallback.
     */
    public static String localizeOr(String key, String fallback) {
        String localized = LanguageManager.translate(key);
        if (localized == null || localized.equals(key)) return fallback;
        return localized;
    }

    //Закрывает окно
    public final void dismiss() {
        // The guard makes repeated calls no-ops, so onClose runs and the click plays at most once
        // per show().
        if (!visible) return;
        visible = false;
        // Starts the hide fade; render keeps drawing the card until the fade is no longer active.
        fade.startHide();
        if (onClose != null) onClose.run();
        SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    /** Рисует карточку. */
    public final void render(SpriteBatch batch) {
        // Once the card is hidden and fully faded, the declaration reference is released; the next
        // show() supplies a new one.
        if (!visible && !fade.isActive()) {
            pendingDeclaration = null;
            return;
        }
        // Covers render() being called before any show().
        if (pendingDeclaration == null) return;
        int screenW = AppSupport.graphics.getWidth();
        int screenH = AppSupport.graphics.getHeight();
        float a = fade.alpha();
        elapsed = (float) (UiEffects.getElapsedSeconds() - elapsedStart);

        // Full-screen dim layer whose opacity follows the fade alpha, up to 0.82.
        batch.setColor(0f, 0f, 0f, 0.82f * a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, screenW, screenH);
        // Panel width depends only on screen width, so it is fixed before the height loop;
        // contentWidth leaves dp(20) of padding on each side, matching textLeft in drawContent.
        panelWidth = MathUtil.clampSize(32, screenW, UiDraw.dp(560));
        int contentWidth = panelWidth - UiDraw.dp(40);
        int flagGap = UiDraw.dp(6);
        int flagTextGap = UiDraw.dp(3);
        // Title and description are measured with the same font settings drawContent uses to draw
        // them, so the heights here match the drawn text; the settings are restored right after.
        UiDraw.titleFont.getData().setScale(1.10f, 1.10f);
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.titleFont, title);
        int titleH = (int) layout.height;
        UiDraw.titleFont.getData().setScale(1.0f, 1.0f);
        UiDraw.bodyFont.getData().setScale(1.05f, 1.05f);
        layout.setText(UiDraw.bodyFont, description, Color.WHITE, contentWidth, 1, true);
        int descH = (int) layout.height;
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        int fixedRowH = UiDraw.dp(40);
        int innerGap  = UiDraw.dp(8);
        buttonHeight = UiDraw.dp(54);
        int maxPanelH = screenH - UiDraw.dp(20);
        int flagBandH = 0;
        int verdictH = 0;
        // Каждая следующая попытка ужимает раскладку, пока карточка не влезет в экран
        for (int layoutTry = 0; layoutTry < 4; layoutTry++) {
            // Try 0 is the full layout, try 1 shrinks the flag band from 118 to 94 dp, try 2 also
            // drops the forecast bar, and try 3 also drops the demand row; if try 3 is still too
            // tall, the loop ends with that layout and panelHeight above maxPanelH.
            compactLayout = layoutTry >= 1;
            showVerdictBar = hasRatio && layoutTry < 2;
            showDemand = rebelDemand != null && layoutTry < 3;
            flagBandH = UiDraw.dp(compactLayout ? 94 : 118);
            int bottomH = 0;
            // Reason and demand rows are each fixedRowH tall, with innerGap between them only when
            // both are present; for example, at one pixel per dp both rows give 40 + 8 + 40 = 88.
            if (reason != null) bottomH += fixedRowH;
            if (showDemand) bottomH += (bottomH > 0 ? innerGap : 0) + fixedRowH;
            verdictH = showVerdictBar ? UiDraw.dp(70) : 0;

            // These offsets follow the same sequence of blocks and gaps that drawContent uses for
            // the flag band, title, description, info rows, forecast and button; changing a gap in
            // only one place makes the content overrun or underfill the card.
            int flagTop = UiDraw.dp(4) + flagGap;
            int afterFlags = MathUtil.addGap(22, flagTop + flagBandH + flagTextGap, titleH);
            int descTop = afterFlags + UiDraw.dp(12);
            int afterDesc = MathUtil.addGap(16, descTop + UiDraw.dp(1), descH);
            int bottomTop = afterDesc + (bottomH > 0 ? UiDraw.dp(16) + bottomH : 0);
            int verdictTop = bottomTop + (verdictH > 0 ? UiDraw.dp(16) + verdictH : 0);
            // The button sits dp(22) below the last block and the card ends dp(22) below the
            // button, which is why buttonY is computed back from the panel bottom with the same
            // dp(22).
            int contentBottom = verdictTop + UiDraw.dp(22) + buttonHeight;
            panelHeight = contentBottom + UiDraw.dp(22);
            // Stops at the first layout that leaves at least dp(20) of screen height spare.
            if (panelHeight <= maxPanelH) break;
        }
        panelX = (screenW - panelWidth) / 2;
        panelY = MathUtil.centerWithMargin(screenH, panelHeight, 2, UiDraw.dp(10));
        buttonWidth = MathUtil.clampSize(80, panelWidth, UiDraw.dp(300));
        buttonX = Align.center(panelWidth, buttonWidth, 2, panelX);
        // Matches the button slot the height loop reserved, with dp(22) of padding under the
        // button.
        buttonY = panelY + panelHeight - buttonHeight - UiDraw.dp(22);
        fade.begin(batch, panelX, panelY, panelWidth, panelHeight);

        // fade.end runs even if drawing throws, so it stays paired with fade.begin.
        try {
            drawContent(batch, a, flagGap, flagBandH, flagTextGap, contentWidth, titleH, descH, fixedRowH, innerGap, verdictH);
        } finally {
            fade.end(batch);
        }
        // Leaves the batch and the shared body font at white and 1.0 again, the values other
        // drawing code starts from.
        batch.setColor(Color.WHITE);
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
    }

    /**
     * Draws a framed row: a border rectangle, a slightly darker fill inset inside it, a dp(4)
     * stripe in sideColor, an optional icon, then a small muted label above a larger value. A
     * non-null form draws that government's emblem and takes precedence over iconRegId; iconRegId
     * -1 means no icon, and the text then starts at dp(12).
     */
    public final void drawInfoRow(SpriteBatch batch, int x, int y, int width, int height,
                             int iconRegId, String label, String value, float a, GovernmentForm form) {
        batch.setColor(UiDraw.borderColor.r, UiDraw.borderColor.g, UiDraw.borderColor.b, a * 0.65f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, width, height);
        batch.setColor(UiDraw.cardColor.r * 0.96f, UiDraw.cardColor.g * 0.96f,
                UiDraw.cardColor.b * 0.96f, a);
        // The border never drops below one pixel, even if dp(1) rounds to zero, so the frame stays
        // visible on low-density screens.
        int b = Math.max(1, UiDraw.dp(1));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x + b, y + b, width - b * 2, height - b * 2);

        batch.setColor(sideColor.r, sideColor.g, sideColor.b, a * 0.9f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, UiDraw.dp(4), height);
        batch.setColor(Color.WHITE);
        int iconSize = UiDraw.dp(16);
        int textX = x + UiDraw.dp(12);
        if (form != null) {
            factionColor.set(FactionColors.readableFormColor(form));
            factionColor.a = a;
            FactionColors.drawDefaultEmblem(batch, form, textX,
                    y + (height - iconSize) / 2f, iconSize, factionColor);
            textX = MathUtil.addGap(8, iconSize, textX);
        } else if (iconRegId != -1) {
            batch.setColor(sideColor.r * 0.75f, sideColor.g * 0.55f,
                    sideColor.b * 0.50f, a);
            ImageManager.getImage(iconRegId).drawAtSize(batch, textX, Align.center(height, iconSize, 2, y), iconSize, iconSize);
            textX = Align.advancePast(8, iconSize, textX, Color.WHITE, batch);
        }
        // Width left after the icon and a dp(10) right margin; label and value are each ellipsized
        // to it so neither runs past the row edge.
        int textW = width - (textX - x) - UiDraw.dp(10);
        UiDraw.bodyFont.getData().setScale(0.62f, 0.62f);
        label = UiDraw.ellipsize(UiDraw.bodyFont, label, textW);
        GlyphLayout layout = UiDraw.layout;
        // Both lines are measured with the font settings used to draw them, so the two-line block
        // with its dp(3) gap can be centred vertically in the row.
        layout.setText(UiDraw.bodyFont, label);
        int labelH = (int) layout.height;
        UiDraw.bodyFont.getData().setScale(0.80f, 0.80f);
        value = UiDraw.ellipsize(UiDraw.bodyFont, value, textW);
        layout.setText(UiDraw.bodyFont, value);
        int valueH = (int) layout.height;
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        int textBlockH = labelH + UiDraw.dp(3) + valueH;
        int textY = y + (height - textBlockH) / 2;
        UiDraw.bodyFont.getData().setScale(0.62f, 0.62f);
        tempColor.set(UiDraw.mutedTextColor.r, UiDraw.mutedTextColor.g, UiDraw.mutedTextColor.b, a);
        UiDraw.drawText(textX, textY, tempColor, batch, label);

        UiDraw.bodyFont.getData().setScale(0.80f, 0.80f);
        tempColor.set(UiDraw.textColor.r, UiDraw.textColor.g, UiDraw.textColor.b, a);
        UiDraw.drawText(textX, textY + labelH + UiDraw.dp(3), tempColor, batch, value);
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
    }

    /** Рисует содержимое карточки. */
    public final void drawContent(SpriteBatch batch, float a,
                             int flagGap,
                             int flagBandH, int flagTextGap, int contentWidth,
                             int titleH, int descH, int fixedRowH, int innerGap,
                             int verdictH) {
        // Drawing order sets the layering: glow, panel, colour strip, flag band, side cards, then
        // the centre marker over the gap between the side cards.
        UiEffects.drawPulseGlow(batch, panelX, panelY, panelWidth, panelHeight,
                sideColor.r, sideColor.g, sideColor.b, a * 0.4f,
                UiDraw.dp(30), 0.45f, 0.26f);
        batch.setColor(1f, 1f, 1f, a);
        UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight, a);

        // The band is inset dp(4) from the panel edges, and the coloured strip above it is flagGap
        // tall.
        int inset = UiDraw.dp(4);
        int flagX = panelX + inset;
        int flagW = panelWidth - inset * 2;
        batch.setColor(sideColor.r, sideColor.g, sideColor.b, a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, flagX, panelY + inset, flagW, flagGap);
        batch.setColor(Color.WHITE);
        int flagYInner = panelY + inset + flagGap;

        Color attCol = attackerSide != null && attackerSide.color != null ? attackerSide.color : Color.GRAY;
        Color defCol = defenderSide != null && defenderSide.color != null ? defenderSide.color : Color.GRAY;
        // Dark backdrop whose tint differs slightly between civil and national war; each half then
        // gets a gradient image tinted by that side's colour, or gray when a side or its colour is
        // missing.
        batch.setColor(civilWar ? 0.14f : 0.15f, civilWar ? 0.07f : 0.04f, 0.035f, a * 0.96f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, flagX, flagYInner, flagW, flagBandH);
        // col splits the band in half, and the right half takes any odd pixel: flagW 521 gives 260
        // and 261.
        int col     = flagW / 2;
        batch.setColor(attCol.r * 0.65f, attCol.g * 0.45f, attCol.b * 0.45f, a * 0.55f);
        ImageManager.getImage(ImageAssets.gradientHorizontalLeftRight).drawAtSize(batch, flagX, flagYInner, col, flagBandH);
        batch.setColor(defCol.r * 0.65f, defCol.g * 0.45f, defCol.b * 0.45f, a * 0.55f);
        ImageManager.getImage(ImageAssets.gradientHorizontalRightLeft).drawAtSize(batch, flagX + col, flagYInner, flagW - col, flagBandH);
        batch.setColor(Color.WHITE);
        // Flag boxes are 3:2; emblemSize 46 gives a 69 by 46 box, and the compact 34 gives 51 by
        // 34.
        int emblemSize = compactLayout ? UiDraw.dp(34) : UiDraw.dp(46);
        int flagIconW = (int) (emblemSize * 1.5f);
        int emblemH = UiDraw.dp(17);
        int nameH = UiDraw.dp(16);
        // totalSideH is used to centre the flag, name row and role pill vertically in the band.
        int totalSideH = UiDraw.dp(4) + MathUtil.addGap(5, emblemSize, emblemH) + nameH;
        int sideTop = flagYInner + (flagBandH - totalSideH) / 2;

        // Each side card leaves half the marker width free at the centre but is never narrower
        // than dp(60). For example, at one pixel per dp and flagW 520, col is 260 and sideW is 260
        // - 28 = 232, so the right card spans from flagX + 288 to the band's right edge.
        int markerSize = UiDraw.dp(56);
        int attLabelHalf = markerSize / 2;
        int sideW = Math.max(UiDraw.dp(60), col - attLabelHalf);

        // Флаг и подписи левой и правой стороны
        drawSideCard(batch, flagX, sideW, sideTop, flagIconW, emblemSize, emblemH,
                nameH, attackerSide, attackerLabel, true, a);
        drawSideCard(batch, flagX + col + attLabelHalf, sideW, sideTop, flagIconW, emblemSize, emblemH,
                nameH, defenderSide, defenderLabel, false, a);
        GlyphLayout layout = UiDraw.layout;
        // A civil war shows a pulsing decoSwordsIcon in a dp(34) square at the centre; other wars
        // show a pulsing "VS" in the title font.
        if (civilWar) {
            int markerBox = UiDraw.dp(34);
            int markerX = flagX + col - (markerBox / 2);
            int markerY = Align.center(flagBandH, markerBox, 2, flagYInner);
            markerColor.set(sideColor.r, sideColor.g, sideColor.b, 1.0f);
            // xPulse = 0.6 + 0.4 * pulse, so a pulse value between 0 and 1 keeps the glow between
            // 60% and 100% of its base strength.
            float xPulse = 0.6f + (0.4f * FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.55f));
            UiEffects.drawShaderRoundRect(markerX, markerY, markerBox, markerBox, xPulse * (a * 0.55f), UiDraw.dp(16), markerColor, batch);
            batch.setColor(1.0f, 0.88f, 0.72f, a);
            ImageManager.getImage(ImageAssets.decoSwordsIcon).drawAtSize(batch, markerX, markerY, markerBox, markerBox);
            batch.setColor(Color.WHITE);
        } else {
            UiDraw.titleFont.getData().setScale(1.15f, 1.15f);
            // The marker rectangle is sized from the measured "VS" text, so the glow matches the
            // text bounds.
            layout.setText(UiDraw.titleFont, "VS");
            int markerW = (int) layout.width;
            int markerH = (int) layout.height;
            int markerX = flagX + col - (markerW / 2);
            int markerY = Align.center(flagBandH, markerH, 2, flagYInner);
            markerColor.set(0.90f, 0.28f, 0.16f, 1.0f);
            float xPulse = 0.6f + (0.4f * FadeEffect.pulse(UiEffects.getElapsedSeconds(), 0.55f));
            UiEffects.drawShaderRoundRect(markerX, markerY, markerW, markerH, xPulse * (a * 0.5f), UiDraw.dp(20), markerColor, batch);
            tempColor.set(1.0f, 0.90f, 0.72f, a);
            UiDraw.drawTitleText(markerX, markerY, tempColor, batch, "VS");
            UiDraw.titleFont.getData().setScale(1.0f, 1.0f);
        }

        // titleBandY is the band's bottom edge; a flagTextGap-tall strip in a darker variant of
        // sideColor separates the band from the title.
        int titleBandY = flagYInner + flagBandH;
        batch.setColor(sideColor.r * 0.95f, sideColor.g * 0.75f,
                sideColor.b * 0.75f, a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, flagX, titleBandY, flagW, flagTextGap);
        batch.setColor(Color.WHITE);
        int textLeft = panelX + UiDraw.dp(20);
        int titleY = titleBandY + flagTextGap + UiDraw.dp(22);
        UiDraw.titleFont.getData().setScale(1.10f, 1.10f);
        layout.setText(UiDraw.titleFont, title);
        // The title is re-measured with the same font setting as in render so it can be centred
        // within the full panel width.
        int titleX = Align.center(panelWidth, (int) layout.width, 2, panelX);
        tempColor.set(sideColor.r * 0.92f, sideColor.g * 0.62f,
                sideColor.b * 0.55f, a);
        UiDraw.drawTitleText(titleX, titleY, tempColor, batch, title);

        UiDraw.titleFont.getData().setScale(1.0f, 1.0f);
        // Divider and description positions use titleH and descH from render, so the content
        // stacks as the height loop predicted.
        int dividerY = titleY + UiDraw.dp(12) + titleH;
        batch.setColor(UiDraw.dividerColor.r, UiDraw.dividerColor.g,
                UiDraw.dividerColor.b, a);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft, dividerY, contentWidth, UiDraw.dp(1));
        batch.setColor(Color.WHITE);
        int descY = MathUtil.addGap(16, UiDraw.dp(1), dividerY);
        tempColor.set(UiDraw.textColor.r, UiDraw.textColor.g,
                UiDraw.textColor.b, a);
        UiDraw.bodyFont.getData().setScale(1.05f, 1.05f);
        layout.setText(UiDraw.bodyFont, description, tempColor, contentWidth, 1, true);
        UiDraw.bodyFont.draw(batch, layout, textLeft, descY);
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        UiDraw.bodyFont.setColor(Color.WHITE);
        // infoY advances past each drawn row; with both rows it moves 16 + 40 + 8 + 40 dp.
        int infoY = descY + descH;
        // This follows the fitting loop: on the last attempt showDemand is false and the row is
        // skipped even though rebelDemand is set.
        boolean hasDemand = showDemand && rebelDemand != null;
        if (reason != null || hasDemand) {
            infoY += UiDraw.dp(16);
            if (reason != null) {
                drawInfoRow(batch, textLeft, infoY, contentWidth, fixedRowH,
                        ImageAssets.warIcon, localizeOr("war_reason_label", "Reason:"), reason, a, null);
                infoY += fixedRowH + (hasDemand ? innerGap : 0);
            }
            if (hasDemand) {
                drawInfoRow(batch, textLeft, infoY, contentWidth, fixedRowH,
                        ImageAssets.whatshotIcon, localizeOr("wardec_rebel_demand", "They demand:"), rebelDemand, a, demandFaction);
                infoY += fixedRowH;
            }
        }
        // verdictH is zero when render dropped the bar, so the whole forecast block is skipped.
        if (verdictH > 0) {
            int fTop = infoY + UiDraw.dp(16);
            UiDraw.bodyFont.getData().setScale(0.64f, 0.64f);
            String forecastHdr = LanguageManager.translate("jw_balance_forecast");
            forecastHdr = UiDraw.ellipsize(UiDraw.bodyFont, forecastHdr, contentWidth);
            layout.setText(UiDraw.bodyFont, forecastHdr);
            int lblH = (int) layout.height;
            tempColor.set(UiDraw.mutedTextColor.r, UiDraw.mutedTextColor.g,
                    UiDraw.mutedTextColor.b, a);
            UiDraw.drawText(textLeft, fTop, tempColor, batch, forecastHdr);
            UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
            int barY = fTop + lblH + UiDraw.dp(6);
            int barH = UiDraw.dp(18);

            // MathUtil.blend combines ratioBalance, the 0.5 midpoint and the eased t into targetF,
            // and filledW clamps its pixel width into 0..contentWidth.
            float t = FadeEffect.easeOut(FadeEffect.saturate(elapsed / 0.55f));
            float targetF = MathUtil.blend(ratioBalance, 0.5f, t, 0.5f);
            int filledW = Math.max(0, Math.min(contentWidth, Math.round(contentWidth * targetF)));
            Color atk = attackerSide != null && attackerSide.color != null ? attackerSide.color : Color.GRAY;
            Color dfn = defenderSide != null && defenderSide.color != null ? defenderSide.color : Color.GRAY;

            batch.setColor(0.16f, 0.14f, 0.11f, a);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft, barY, contentWidth, barH);
            // Each segment colour is its nation's colour lerped 55% toward a fixed blue for the
            // attacker or a fixed red for the defender, so the two stay apart even when the nation
            // colours are similar.
            tempColor.set(atk).lerp(0.22f, 0.42f, 0.66f, 1.0f, 0.55f);
            batch.setColor(tempColor.r, tempColor.g, tempColor.b, a);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft, barY, filledW, barH);
            tempColor.set(dfn).lerp(0.68f, 0.19f, 0.16f, 1.0f, 0.55f);
            batch.setColor(tempColor.r, tempColor.g, tempColor.b, a);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft + filledW, barY,
                    contentWidth - filledW, barH);

            // Short white ticks at the top and bottom edges mark the 50% point; a dark divider at
            // least 2 px wide, extending one dp above and below, marks the current split.
            int tickW = Math.max(2, barH / 4);
            batch.setColor(1f, 1f, 1f, a * 0.45f);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft + contentWidth / 2, barY, Math.max(1, UiDraw.dp(1)), tickW);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft + contentWidth / 2, barY + barH - tickW,
                    Math.max(1, UiDraw.dp(1)), tickW);
            batch.setColor(0.06f, 0.05f, 0.04f, a);
            int divW = Math.max(2, UiDraw.dp(2));
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft + filledW - divW / 2,
                    barY - UiDraw.dp(1), divW, barH + UiDraw.dp(2));
            batch.setColor(UiDraw.borderColor.r, UiDraw.borderColor.g, UiDraw.borderColor.b, a);
            int b = Math.max(1, UiDraw.dp(1));
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft, barY, contentWidth, b);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft, barY + barH - b, contentWidth, b);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft, barY, b, barH);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, textLeft + contentWidth - b, barY, b, barH);
            batch.setColor(Color.WHITE);

            // The percentage is rounded once and the right side is 100 minus the left, so the two
            // always sum to 100; targetF 0.667 gives 67% and 33%.
            int pctPct = Math.round(targetF * 100f);
            UiDraw.bodyFont.getData().setScale(0.66f, 0.66f);
            String left = pctPct + "%";
            String right = (100 - pctPct) + "%";
            layout.setText(UiDraw.bodyFont, left);
            int pctH = (int) layout.height;
            int pctY = barY + (barH - pctH) / 2;
            tempColor.set(1f, 1f, 1f, 0.95f * a);
            // Each percentage is drawn only if its segment is wider than the text plus dp(10), so
            // a narrow segment gets no label.
            if (filledW > UiDraw.dp(10) + (int) layout.width)
                UiDraw.drawText(textLeft + UiDraw.dp(6), pctY, tempColor, batch, left);
            layout.setText(UiDraw.bodyFont, right);
            int rw = (int) layout.width;
            if (contentWidth - filledW > UiDraw.dp(10) + rw)
                UiDraw.drawText(textLeft + contentWidth - rw - UiDraw.dp(6), pctY, tempColor, batch, right);
            UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
            int verdTop = barY + barH + UiDraw.dp(6);
            UiDraw.bodyFont.getData().setScale(0.74f, 0.74f);
            layout.setText(UiDraw.bodyFont, verdictText);
            int verdW = (int) layout.width;
            int verdH = (int) layout.height;
            tempColor.set(verdictColor.r * 0.80f, verdictColor.g * 0.80f,
                    verdictColor.b * 0.80f, a);
            UiDraw.drawText(textLeft, verdTop, tempColor, batch, verdictText);

            UiDraw.bodyFont.getData().setScale(0.66f, 0.66f);
            // Ratio text is right-aligned in the room left after the verdict and a dp(12) gap, and
            // vertically centred on the verdict's line height.
            String ratio = UiDraw.ellipsize(UiDraw.bodyFont, ratioText, contentWidth - verdW - UiDraw.dp(12));
            layout.setText(UiDraw.bodyFont, ratio);
            tempColor.set(UiDraw.mutedTextColor.r, UiDraw.mutedTextColor.g,
                    UiDraw.mutedTextColor.b, a);
            UiDraw.drawText(textLeft + contentWidth - (int) layout.width, Align.center(verdH, (int) layout.height, 2, verdTop), tempColor, batch, ratio);
            UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        }

        // Hover lightens the outline 15% toward white only when not pressed; alpha is set again
        // afterwards because lerping toward white also raises alpha.
        int pressOffset = pressed ? 2 : 0;
        float pr = sideColor.r;
        float pg   = sideColor.g;
        float pb  = sideColor.b;
        outlineColor.set(pr, pg, pb, a);
        if (hovered && !pressed) outlineColor.lerp(Color.WHITE, 0.15f);
        outlineColor.a = a;
        UiDraw.drawButton(buttonX, buttonY, buttonWidth, buttonHeight, pressOffset, outlineColor, batch);
        UiDraw.bodyFont.getData().setScale(1.05f, 1.05f);
        // The label is ellipsized to leave dp(8) on each side and is placed with the same
        // pressOffset, so it moves with the button.
        String fittedBtn = UiDraw.ellipsize(UiDraw.bodyFont, buttonLabel, buttonWidth - UiDraw.dp(16));
        layout.setText(UiDraw.bodyFont, fittedBtn);
        int btnW = (int) layout.width;
        int btnH = (int) layout.height;
        tempColor.set(1f, 1f, 1f, a);
        int btnX = LayoutMath.sumOffsets(buttonWidth, btnW, 2, buttonX, pressOffset);
        int btnY = LayoutMath.sumOffsets(buttonHeight, btnH, 2, buttonY, pressOffset);
        UiDraw.drawButtonText(btnX, btnY, tempColor, batch, fittedBtn);
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
    }

    // Рисует флаг, название и метку стороны внутри её половины подложки
    public final void drawSideCard(SpriteBatch batch, int bandX, int bandW,
                              int top, int flagW, int flagH, int nameRowH,
                              int labelH, NationInfo side, String role, boolean attacker, float a) {
        // Draws nothing for a missing side. drawContent passes the 3:2 flag box as flagW and
        // flagH, the dp(17) name row as nameRowH and the dp(16) role pill height as labelH.
        if (side == null) return;
        Color color = side.color;
        int flagX = Align.center(bandW, flagW, 2, bandX);
        int flagY = top;
        int actualFlagW = flagW;
        int actualFlagH = flagH;
        int flagId = -1;
        // Any exception from the flag lookup leaves flagId at -1; the card then shows only the
        // glow and the border rectangle, with no flag image.
        try { flagId = CountryFlagManager.getInstance().findFlagId(side.tag, color); } catch (Exception ignored) { }
        LazyTexture flagTex = flagId != -1 ? ImageManager.getImage(flagId) : null;
        if (flagTex != null) {
            flagTex.ensureLoaded();
            if (flagTex.width > 0) {
                flagTex.ensureLoaded();
                if (flagTex.height > 0) {
                    flagTex.ensureLoaded();
                    // Uniform scale fitting the box: a 69 by 46 box with a 100 by 100 texture
                    // gives min(0.69, 0.46) = 0.46 and a 46 by 46 flag, while a 300 by 200 texture
                    // fills the box exactly at 0.23.
                    float scaleW = (float) flagW / flagTex.width;
                    flagTex.ensureLoaded();
                    float fitF = Math.min(scaleW, (float) flagH / flagTex.height);
                    flagTex.ensureLoaded();
                    int dw = Math.round(flagTex.width * fitF);
                    flagTex.ensureLoaded();
                    int dh = Math.round(flagTex.height * fitF);
                    flagX = Align.center(flagW, dw, 2, flagX);
                    flagY = Align.center(flagH, dh, 2, top);
                    actualFlagW = dw;
                    actualFlagH = dh;
                }
            }
        }
        // Gray is used only for the glow; the flag lookup above received the original, possibly
        // null, colour.
        if (color == null) color = Color.GRAY;
        markerColor.set(color.r, color.g, color.b, 1.0f);
        int outlineRadius = UiDraw.dp(14);
        UiEffects.drawShaderRoundRect(flagX, flagY, actualFlagW, actualFlagH, 0.5f * a, outlineRadius, markerColor, batch);
        batch.setColor(UiDraw.borderColor.r, UiDraw.borderColor.g, UiDraw.borderColor.b, a);
        // The border rectangle is drawn before the flag and extends at least 2 px past it on every
        // side, so the flag covers its middle and leaves a frame.
        int borderInset = Math.max(2, UiDraw.dp(2));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, flagX - borderInset, flagY - borderInset,
                actualFlagW + borderInset * 2, actualFlagH + borderInset * 2);
        batch.setColor(1f, 1f, 1f, a);
        if (flagTex != null)
            flagTex.drawAtSize(batch, flagX, flagY, actualFlagW, actualFlagH);
        batch.setColor(Color.WHITE);
        // The name row starts below the full box height, not the fitted flag, so the names on both
        // sides line up whatever the flag proportions.
        int labelY = top + flagH + UiDraw.dp(5);
        UiDraw.bodyFont.getData().setScale(0.84f, 0.84f);
        String displayName = UiDraw.ellipsize(UiDraw.bodyFont, side.getDisplayName(), bandW - UiDraw.dp(14));
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.bodyFont, displayName);
        int nameX = Align.center(bandW, (int) layout.width, 2, bandX);
        tempColor.set(0.97f, 0.94f, 0.87f, a);
        UiDraw.drawText(nameX, Align.center(nameRowH, (int) layout.height, 2, labelY), tempColor, batch, displayName);
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
        int pillY = labelY + nameRowH + UiDraw.dp(4);
        UiDraw.bodyFont.getData().setScale(0.62f, 0.62f);
        String roleText = UiDraw.ellipsize(UiDraw.bodyFont, role, bandW - UiDraw.dp(24));
        layout.setText(UiDraw.bodyFont, roleText);
        int roleH = (int) layout.height;
        // Pill height comes from the caller, and its width is the role text plus dp(8) per side;
        // the attacker pill is a fixed blue, the defender pill a darker variant of sideColor.
        int pillH = labelH;
        int pillW = (int) layout.width + UiDraw.dp(16);
        int pillX = Align.center(bandW, pillW, 2, bandX);
        if (attacker)
            batch.setColor(0.22f, 0.42f, 0.62f, a * 0.85f);
        else
            batch.setColor(sideColor.r * 0.62f, sideColor.g * 0.30f,
                    sideColor.b * 0.26f, a * 0.85f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, pillX, pillY, pillW, pillH);
        batch.setColor(Color.WHITE);
        tempColor.set(1f, 0.96f, 0.90f, a);
        UiDraw.drawText(pillX + UiDraw.dp(8), Align.center(pillH, roleH, 2, pillY), tempColor, batch, roleText);
        UiDraw.bodyFont.getData().setScale(1.0f, 1.0f);
    }

    /**
     * Both edges are inclusive, and the rectangle is the one from the last render() call.
     */
    public final boolean contains(int mouseX, int mouseY) {
        return mouseX >= buttonX && mouseX <= buttonX + buttonWidth
                && mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
    }

    /**
     * Resets interaction and animation state and restarts a rising fade, then derives every
     * display field from the declaration; declaration must be non-null, since its fields are read
     * directly.
     */
    public final void show(WarManager.War declaration) {
        pendingDeclaration = declaration;
        visible = true;
        elapsed = 0f;
        elapsedStart = UiEffects.getElapsedSeconds();
        pressed = false;
        hovered = false;
        fade.type = Transition.TransitionType.RISE;
        fade.restart();

        civilWar = declaration.civilWar;
        sideColor.set(civilWar ? CIVIL_WAR_COLOR : NATIONAL_WAR_COLOR);
        GameState gs = GameState.getInstance();
        CountryState player = gs.playerCountry;
        // With no player country the code is an empty string, so the player counts as the attacker
        // only when the source's code matches; otherwise the source is shown as the defender.
        String playerCode = player != null ? player.getName() : "";
        boolean playerAtt = declaration.from != null && declaration.from.tag.equals(playerCode);
        attackerSide = playerAtt ? declaration.from : declaration.to;
        defenderSide = playerAtt ? declaration.to : declaration.from;
        String defName = defenderSide != null ? defenderSide.getDisplayName() : "";
        attackerLabel = localizeOr("wardec_side_us", "US");
        if (civilWar) {
            defenderLabel = localizeOr("wardec_side_rebels", "REBELS");
            title = localizeOr("wardec_civil_title", "CIVIL WAR");
            description = formatLocalized("wardec_civil_desc",
                    "{0} have risen in revolt against our rule!", defName);
            buttonLabel = localizeOr("wardec_btn_crush", "CRUSH THE REVOLT!");
        } else if (!playerAtt && "reason_national_uprising".equals(declaration.reasonKey)) {
            sideColor.set(CIVIL_WAR_COLOR);
            defenderLabel = localizeOr("wardec_side_rebels", "REBELS");
            title = localizeOr("wardec_national_title", "NATIONAL UPRISING");
            description = formatLocalized("wardec_national_desc",
                    "{0} rises against our rule!", defName);
            buttonLabel = localizeOr("wardec_btn_crush", "CRUSH THE REVOLT!");
        } else {
            defenderLabel = localizeOr("wardec_side_enemy", "ENEMY");
            String localizedTitle = LanguageManager.translate("diplo_war");
            // Falls back to English when the translation echoes the key.
            title = localizedTitle.equals("diplo_war") ? "WAR DECLARED" : localizedTitle;
            if (playerAtt) {
                description = formatLocalized("war_declaration_player",
                        "We declared war on {0}!", defName);
                buttonLabel = localizeOr("war_to_war", "TO WAR!");
            } else {
                description = formatLocalized("war_declaration_desc",
                        "{0} declared war on us!", defName);
                buttonLabel = localizeOr("wardec_btn_defend", "TO ARMS!");
            }
        }

        reason = null;
        // The reason row appears only when the key has a real translation; an untranslated key
        // hides it.
        if (declaration.reasonKey != null && !declaration.reasonKey.isEmpty()) {
            String localizedReason = LanguageManager.translate(declaration.reasonKey);
            if (localizedReason != null && !localizedReason.equals(declaration.reasonKey)) reason = localizedReason;
        }

        // Требование мятежников показывается только в гражданской войне.
        rebelDemand = null;
        demandFaction = null;
        // An unknown form name makes valueOf throw; the exception is swallowed and the demand row
        // stays hidden.
        if (civilWar && declaration.demandedForm != null) {
            try {
                GovernmentForm demand = GovernmentForm.valueOf(declaration.demandedForm);
                if (demand != null) {
                    rebelDemand = demand.getLocalizedName();
                    demandFaction = demand;
                }
            } catch (Exception ignored) { }
        }

        hasRatio = false;
        ratioBalance = 0.5f;
        // Odds need both sides and their CountryState entries; otherwise hasRatio stays false and
        // render drops the forecast bar.
        if (attackerSide != null && defenderSide != null && gs.countries != null) {
            CountryState attState = gs.countries.get(attackerSide.name);
            CountryState dfnState = gs.countries.get(defenderSide.name);
            if (attState != null && dfnState != null) {
                double attStrength = CombatMath.refinedOdds(attState, dfnState,
                        attackerSide.strength, defenderSide.strength,
                        gs.warManager);
                // Clamping to 0.05..20 bounds the bar: ratioBalance = s / (s + 1), so s = 2 gives
                // 0.667, s = 1 gives 0.5, and the limits give about 0.048 and 0.952.
                if (attStrength < 0.05) attStrength = 0.05;
                if (attStrength > 20.0) attStrength = 20.0;
                hasRatio = true;
                ratioBalance = (float) (attStrength / (attStrength + 1.0));
                String verdictKey;
                // Verdict bands by the clamped odds: at least 2.5 crushing, 1.4 strong, 1.1
                // slight, 0.9 even, 0.6 weak, and hopeless below that; for example, 1.2 is slight.
                if (attStrength >= 2.5) {
                    verdictColor.set(0.16f, 0.48f, 0.24f, 1.0f);
                    verdictKey = "jw_verdict_crushing";
                } else if (attStrength >= 1.4f) {
                    verdictColor.set(0.24f, 0.52f, 0.28f, 1.0f);
                    verdictKey = "jw_verdict_strong";
                } else if (attStrength >= 1.1f) {
                    verdictColor.set(0.45f, 0.50f, 0.20f, 1.0f);
                    verdictKey = "jw_verdict_slight";
                } else if (attStrength >= 0.9f) {
                    verdictColor.set(0.66f, 0.50f, 0.14f, 1.0f);
                    verdictKey = "jw_verdict_even";
                } else if (attStrength >= 0.6f) {
                    verdictColor.set(0.72f, 0.36f, 0.10f, 1.0f);
                    verdictKey = "jw_verdict_weak";
                } else {
                    verdictColor.set(0.66f, 0.14f, 0.12f, 1.0f);
                    verdictKey = "jw_verdict_hopeless";
                }
                verdictText = LanguageManager.translate(verdictKey);
                // The ratio is always shown from the stronger side as a value of at least 1: s =
                // 0.5 uses the "them" key with 2.0.
                String ratioKey = attStrength >= 1.0 ? "jw_ratio_us" : "jw_ratio_them";
                double shownRatio = attStrength >= 1.0 ? attStrength : 1.0 / attStrength;
                ratioText = LanguageManager.format(ratioKey, UiDraw.formatRatio(shownRatio));
            }
        }

        // A national uprising plays the civil-war sound, the same as a civil war.
        if (declaration.civilWar || "reason_national_uprising".equals(declaration.reasonKey))
            SoundManager.getInstance().play(SoundManager.SoundEffect.EVENT_CIVIL_WAR);
        else
            SoundManager.getInstance().play(SoundManager.SoundEffect.EVENT_WAR_DECLARATION);
        HapticManager.getInstance().vibrate(1);
    }

}
