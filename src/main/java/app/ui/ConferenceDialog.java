/*
 * A conference-terms panel: it lays out buttons for picking one of three options, the three terms,
 * a reparation amount and signing, and it draws a summary of the shared ConquestPlan held in
 * realm. buildLayout computes every vertical offset once and stores it in fields that drawContent
 * reads each frame, so the two must agree on row order. State reaches the panel through public
 * fields (realm, selectedOption, the share and point counters, repartitionMode, tributePercent).
 * The refresh and update methods copy that state onto the button texts and colours. Changes to the
 * level and to the tribute go back to the MapScreen reached through screenRef.
 */
package app.ui;

import app.editor.ConquestPlan;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.game.SoundManager;
import app.game.SoundManager.SoundEffect;
import app.core.Layout;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.LabelButton;
import ui.cell.TextButton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A HUD panel whose children are the buttons built in buildLayout; it starts hidden and draws its
 * own background, statistics and bar before drawing the children.
 */
public final class ConferenceDialog extends Panel {
    /**
     * Fill for the first bar segment, and the value colour of the take statistic when the turns
     * cannot yet be finished.
     */
    public static final Color darkGreen = new Color(0.11f, 0.44f, 0.16f, 1f);
    /**
     * Fill for the second bar segment, and the colour of the given-away line under the bar.
     */
    public static final Color goldColor = new Color(0.78f, 0.56f, 0.16f, 1f);
    public static final Color barColor = UiDraw.highlightColor;
    /**
     * Translucent shade laid over the part of the bar past this round's cap.
     */
    public static final Color shadowColor = new Color(0, 0, 0, 0.16f);
    public static final Color labelColor = UiDraw.dimColor;
    public final MapScreen.ScreenRef screenRef;
    public float thirdShare;

    public int panelOffsetY;
    public ConquestPlan realm;
    public LabelButton option0Button, option1Button, option2Button;
    public LabelButton vassalsButton, releaseButton, allianceButton;
    public TextButton signButton;
    public TextButton selectAllButton, claimSelfButton;
    /**
     * Index 0 to 2 of the highlighted option button; any other value leaves all three unselected
     * in updateSelection.
     */
    public int selectedOption = 0;

    public TextButton minusButton, reparationsButton, plusButton;

    /**
     * The layout is built at once, so the buttons exist before any refresh call, but the panel
     * stays hidden until shown.
     */
    public ConferenceDialog(MapScreen.ScreenRef ref) {
        this.screenRef = ref;
        this.host = ref;
        buildLayout();
        setVisible(false);
    }

    /** The screen reference under the name the conference buttons use. */
    public final MapScreen.ScreenRef host;

    /** The option and term controls after a mode change: their texts are built again. */
    public final void refreshControls() {
        refreshTexts();
    }

    public final void refreshTexts() {
        // A null first option button means buildLayout has not run yet, so no button fields can be
        // written.
        if (option0Button == null) return;

        option0Button.text = LanguageManager.translate("pconference_opt0_tt");
        option1Button.text = LanguageManager.translate("pconference_opt1_tt");
        option2Button.text = LanguageManager.translate("pconference_opt2_tt");

        // Falls back to an empty name when there is no plan or anchor, so the formatted terms
        // still build.
        String root = realm != null && realm.anchor != null ? realm.anchor.getDisplayName() : "";
        String vassalsTerm = LanguageManager.format("pconference_term_vassals_tt", root);
        // With a non-empty scoreHistory, the vassal term gains a line break and a second part
        // listing every name joined by ", ", e.g. two entries give "A, B".
        if (realm != null && !realm.scoreHistory.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < realm.scoreHistory.size(); i++) {
                if (i > 0) names.append(", ");
                names.append(realm.scoreHistory.get(i).getDisplayName());
            }
            StringBuilder withBreak = com.badlogic.gdx.scenes.scene2d.actions.a_2.b(vassalsTerm, "\n");
            vassalsTerm = LayoutMath.appendFormatted("pconference_confirm_vassals", new Object[]{names.toString()},
                    withBreak);
        }
        vassalsButton.text = vassalsTerm;
        releaseButton.text = LanguageManager.format("pconference_term_release_tt", root);
        // The alliance term is always formatted with the fixed second argument "5".
        allianceButton.text = LanguageManager.format("pconference_term_alliance_tt", root, "5");
    }

    /**
     * Marks the button selected or idle and sets its label; when it is not selected and points
     * exceed cost by more than 0.01 it becomes non-interactive, and its highlight label shows how
     * many points are missing, cached under slot key.
     */
    public final void updateOption(LabelButton button, boolean selected, float points, float cost, String label, int key) {
        button.selected = selected;
        button.fillColor = selected ? UiDraw.highlightColor : UiDraw.idleColor;
        button.label = label;

        // The 0.01 slack keeps float rounding from blocking an exact match: points 5.004 against
        // cost 5 still count as affordable.
        boolean affordable = selected || points <= cost + 0.01f;
        button.highlighted = !affordable;
        button.interactive = affordable;
        if (!affordable) {
            // At least 1 is shown: points 7.5 and cost 5 give ceilClamped(2.5) = 3.
            int needed = Math.max(1, ceilClamped(points - cost));
            button.highlightLabel = getNeedText(key, needed, "pconference_need_points");
        }
    }

    /**
     * Rounds up after clamping below at zero, but first takes off 0.001 so float noise just above
     * an integer does not bump it: 2.0005 gives 2, 2.3 gives 3, any negative gives 0.
     */
    public static int ceilClamped(float value) {
        return (int) Math.ceil(Math.max(0f, value) - 0.001f);
    }

    /**
     * Draws the flag image found for label (with fallback as the colour argument) scaled to fit
     * inside the w by h box with its aspect ratio kept, behind a one-pixel frame.
     */
    public static void drawFittedLabel(int x, int y, int w, int h, Color fallback,
            com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String label) {
        LazyTexture texture = ImageManager.getImage(CountryFlagManager.getInstance().findFlagId(label, fallback));
        // Without a texture the box's own size is used, so the scale becomes 1 and only the frame
        // is drawn at the full box size.
        float tw = w, th = h;
        if (texture != null) {
            texture.ensureLoaded();
            tw = texture.width;
            texture.ensureLoaded();
            th = texture.height;
        }

        // The smaller ratio keeps the whole image inside the box: a 30x15 texture in a 24x16 box
        // gets scale min(0.8, 1.07) = 0.8 and is drawn 24x12.
        float scale = Math.min((float) w / tw, (float) h / th);
        int fw = Math.round(tw * scale);
        int fh = Math.round(th * scale);
        int fx = Layout.align(w, fw, 2, x);
        int fy = Layout.align(h, fh, 2, y);

        batch.setColor(UiDraw.frameColor);
        // The frame rectangle is one pixel larger on every side and is drawn before the image, so
        // only its border stays visible around the flag.
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, fx - 1, fy - 1, fw + 2, fh + 2);
        batch.setColor(Color.WHITE);
        if (texture != null) texture.drawAtSize(batch, fx, fy, fw, fh);
    }

    /**
     * A framed box with a small label near its top edge and the value in the title font near its
     * bottom edge.
     */
    public static void drawStatBox(int x, int y, int w, int h, Color valueColor,
            com.badlogic.gdx.graphics.g2d.SpriteBatch batch, String label, String value) {
        UiDraw.drawFramedBox(batch, x, y, w, h, UiDraw.panelColor, UiDraw.frameColor, UiDraw.scale(2));
        BitmapFont font = UiDraw.smallFont;
        // When a font is not loaded, a scaled fixed height stands in for its line height so the
        // text positions still work out.
        int labelHeight = font != null ? (int) font.getLineHeight() : UiDraw.scale(13);
        UiDraw.drawCenteredText(x + w / 2, y + UiDraw.scale(4) + labelHeight / 2, labelColor, batch, label);

        font = UiDraw.titleFont;
        int valueHeight = font != null ? (int) font.getLineHeight() : UiDraw.scale(18);
        UiDraw.drawText(x + w / 2, y + h - UiDraw.scale(4) - valueHeight / 2, valueColor, batch, value);
    }

    // per-slot caches for formatted texts, refreshed when the numbers change
    public final int[] cachedValues = new int[13];
    public final int[] cachedCounts = new int[13];
    public final String[] cachedTexts = new String[13];
    public int cachedKey = Integer.MIN_VALUE;

    /**
     * Reformats only when the slot is empty or the number changed; the message id is not compared,
     * so each key slot must keep to one message id. Keys must lie in 0 to 12, the array size.
     */
    public final String getNeedText(int key, int value, String messageId) {
        if (cachedTexts[key] == null || cachedValues[key] != value) {
            cachedValues[key] = value;
            cachedTexts[key] = LanguageManager.format(messageId, String.valueOf(value));
        }
        return cachedTexts[key];
    }

    public int rowHeight;
    public int statsOffsetY, statsRowHeight;
    public int barOffsetY, barHeight;
    public int ratioOffsetY, spacing;

    public int rowInnerHeight, turn;
    public int pointsSpent, givenAway;
    public float firstShare, secondShare;
    public int roundCap;
    /**
     * When false, the rounds-track row gets zero height in the layout.
     */
    public boolean showExtraRow = true;
    /**
     * Mode 0 turns reparations off and disables the minus and plus buttons; 1 selects the lump
     * wording, any other value the tribute wording.
     */
    public int repartitionMode = 0, tributePercent = 0;
    /**
     * Read only by buildLayout, which adds the claim-for-self row when it is true, so a change
     * needs a new layout.
     */
    public boolean canClaimForSelf = true;

    /**
     * Sizes every row, shrinks the gaps until the panel fits the screen height, creates all
     * buttons at the resulting offsets and stores the offsets drawContent needs. It then clears
     * the text caches and reapplies selection, reparation and term texts to the new buttons.
     */
    public final void buildLayout() {
        int pad = UiDraw.scale(12);
        int panelMaxWidth = UiDraw.scale(380);
        int w = MathUtil.clampSize(60, UiDraw.screenWidth, panelMaxWidth);
        int contentWidth = w - pad * 2;

        BitmapFont font = UiDraw.titleFont;
        int titleHeight = font != null ? (int) font.getLineHeight() : UiDraw.scale(18);
        font = UiDraw.smallFont;
        int smallHeight = font != null ? (int) font.getLineHeight() : UiDraw.scale(13);

        // The fitHeight results are fixed before the loop; only the gaps and the option and term
        // heights change with scaleFactor.
        rowHeight = MathUtil.fitHeight(10, titleHeight, UiDraw.scale(34));
        statsRowHeight = MathUtil.fitHeight(14, titleHeight + smallHeight, UiDraw.scale(46));
        barHeight = UiDraw.scale(14);
        spacing = MathUtil.fitHeight(3, smallHeight, UiDraw.scale(15));
        rowInnerHeight = showExtraRow ? MathUtil.fitHeight(8, titleHeight, UiDraw.scale(30)) : 0;

        int claimRowH = MathUtil.fitHeight(12, titleHeight, UiDraw.scale(36));
        int optionH = MathUtil.fitHeight(22, titleHeight + smallHeight, UiDraw.scale(68));
        int optionMinH = UiDraw.scale(8) + titleHeight + smallHeight;
        int termsH = MathUtil.fitHeight(18, titleHeight + smallHeight, UiDraw.scale(50));
        int termsMinH = UiDraw.scale(10) + titleHeight + smallHeight;
        int actionH = MathUtil.fitHeight(18, titleHeight, UiDraw.scale(50));
        int signRowH = MathUtil.fitHeight(12, titleHeight, UiDraw.scale(42));
        int minusSize = MathUtil.fitHeight(12, titleHeight, UiDraw.scale(36));

        int headerHeight = UiDraw.headerHeight() + UiDraw.scale(12);
        int maxHeight = UiDraw.screenHeight - headerHeight - UiDraw.scale(16);

        // shrink the gaps until the panel fits on screen or the lower scale bound is reached
        float scaleFactor = 1f;
        int step, verticalGap, regionGap, statusH, roundH, claimSpan, contentHeight;
        float extraGap;
        while (true) {
            step = UiDraw.scale(4);
            regionGap = MathUtil.scaleBy(UiDraw.scale(9), scaleFactor, step);
            step = UiDraw.scale(3);
            verticalGap = MathUtil.scaleBy(UiDraw.scale(8), scaleFactor, step);
            statusH = MathUtil.scaleBy(optionH, scaleFactor, optionMinH);
            roundH = MathUtil.scaleBy(termsH, scaleFactor, termsMinH);
            // With claiming on, a second row of claimRowH plus a gap follows the select-all/clear
            // row.
            claimSpan = canClaimForSelf ? regionGap + claimRowH : 0;
            extraGap = regionGap * 1.4f;

            // The sum must list the rows in the same order and with the same gaps as the y offsets
            // computed after the loop; otherwise the panel height and the button positions
            // disagree.
            contentHeight = rowHeight + regionGap + statsRowHeight + regionGap + barHeight + spacing + regionGap
                    + rowInnerHeight + regionGap + claimRowH + claimSpan
                    + Math.round(extraGap) + verticalGap * 2 + statusH * 3 + Math.round(extraGap) + roundH + regionGap
                    + minusSize + regionGap + actionH + regionGap + signRowH + pad;

            if (contentHeight <= maxHeight || scaleFactor <= 0.63f) break;
            scaleFactor -= 0.04f;
        }

        // Offsets are relative to the panel top: title row, stats row, bar, the text line under
        // the bar, then the rounds track at panelOffsetY.
        statsOffsetY = rowHeight + regionGap;
        barOffsetY = statsOffsetY + statsRowHeight + regionGap;
        ratioOffsetY = barOffsetY + barHeight;
        panelOffsetY = ratioOffsetY + spacing + regionGap;

        int y = panelOffsetY + rowInnerHeight + regionGap;
        int claimYDef = y + claimRowH + regionGap;
        // The options start one extraGap below the claim rows; claimSpan is zero when claiming is
        // off, so they move up one row.
        int opt0Y = Math.round(extraGap) + (y + claimRowH + claimSpan);
        int opt1Y = opt0Y + statusH + verticalGap;
        int opt2Y = opt1Y + statusH + verticalGap;
        int termsYDef = Math.round(extraGap) + opt2Y + statusH;
        int minusY = termsYDef + roundH + regionGap;
        int signY = minusY + minusSize + regionGap;
        int backY = signY + actionH + regionGap;

        ArrayList<BaseActor> components = new ArrayList<>();
        int halfGap = UiDraw.scale(8);
        // Select-all takes 58% of the row after the gap and clear gets the rest, so both fill
        // contentWidth exactly.
        int selectAllW = Math.round((contentWidth - halfGap) * 0.58f);
        int clearW = contentWidth - halfGap - selectAllW;

        selectAllButton = new TextButton(pad, y, selectAllW, claimRowH,
                LanguageManager.translate("pconference_select_all"), UiDraw.selectColor, Color.WHITE,
                new ButtonAction(this,0));
        selectAllButton.wrapping = true;
        components.add(selectAllButton);

        TextButton clearButton = new TextButton(pad + selectAllW + halfGap, y, clearW, claimRowH,
                LanguageManager.translate("pconference_clear"), UiDraw.dangerColor, Color.WHITE,
                new ButtonAction(this, 9));
        clearButton.wrapping = true;
        components.add(clearButton);

        claimSelfButton = null;
        if (canClaimForSelf) {
            claimSelfButton = new TextButton(pad, claimYDef, contentWidth, claimRowH,
                    LanguageManager.translate("pconference_claim_for_self"), UiDraw.dangerColor, Color.WHITE,
                    new ButtonAction(this, 10));
            claimSelfButton.wrapping = true;
            components.add(claimSelfButton);
        }

        option0Button = new LabelButton(pad, opt0Y, contentWidth, statusH,
                LanguageManager.translate("pconference_opt0"), UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 11));
        option0Button.icon = ImageAssets.globeIcon;
        option0Button.label = LanguageManager.translate("pconference_opt0_desc");
        components.add(option0Button);

        option1Button = new LabelButton(pad, opt1Y, contentWidth, statusH,
                LanguageManager.translate("pconference_opt1"), UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 12));
        option1Button.icon = ImageAssets.decoShieldIcon;
        option1Button.label = LanguageManager.translate("pconference_opt1_desc");
        components.add(option1Button);

        option2Button = new LabelButton(pad, opt2Y, contentWidth, statusH,
                LanguageManager.translate("pconference_opt2"), UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 13));
        option2Button.icon = ImageAssets.personIcon;
        option2Button.label = LanguageManager.translate("pconference_opt2_desc");
        components.add(option2Button);

        int termGap = UiDraw.scale(6);
        int availableTermWidth = contentWidth - termGap * 2;
        // The third term button takes the remainder of the division, so the three fill the width
        // exactly: 301 pixels give 100, 100 and 101.
        int termWidth = availableTermWidth / 3;

        vassalsButton = new LabelButton(pad, termsYDef, termWidth, roundH,
                LanguageManager.translate("pconference_term_vassals"), UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 1));
        vassalsButton.wrapping = true;
        components.add(vassalsButton);

        releaseButton = new LabelButton(pad + termWidth + termGap, termsYDef, termWidth, roundH,
                LanguageManager.translate("pconference_term_release"), UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 2));
        releaseButton.wrapping = true;
        components.add(releaseButton);

        allianceButton = new LabelButton((termWidth + termGap) * 2 + pad, termsYDef, availableTermWidth - termWidth * 2, roundH,
                LanguageManager.translate("pconference_term_alliance"), UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 3));
        allianceButton.wrapping = true;
        components.add(allianceButton);

        int rowGap = UiDraw.scale(6);
        // Minus and plus are square buttons of minusSize; the reparation label fills the space
        // left between them minus two gaps.
        int innerWidth = contentWidth - minusSize * 2 - rowGap * 2;

        minusButton = new TextButton(pad, minusY, minusSize, minusSize, "-", UiDraw.dangerColor, Color.WHITE, new ButtonAction(this, 4));
        components.add(minusButton);

        reparationsButton = new TextButton(pad + minusSize + rowGap, minusY, innerWidth, minusSize, "", UiDraw.idleColor, UiDraw.inkColor, new ButtonAction(this, 5));
        reparationsButton.wrapping = true;
        components.add(reparationsButton);

        plusButton = new TextButton(pad + minusSize + rowGap + innerWidth + rowGap, minusY, minusSize, minusSize, "+", UiDraw.dangerColor, Color.WHITE, new ButtonAction(this, 6));
        components.add(plusButton);

        signButton = new TextButton(pad, signY, contentWidth, actionH,
                LanguageManager.translate("pconference_sign"), UiDraw.signColor, Color.WHITE, new ButtonAction(this, 7));
        signButton.wrapping = true;
        components.add(signButton);

        TextButton backButton = new TextButton(pad, backY, contentWidth, signRowH,
                LanguageManager.translate("pconference_back"), UiDraw.dangerColor, Color.WHITE, new ButtonAction(this, 8));
        backButton.wrapping = true;
        components.add(backButton);

        int x = UiDraw.scale(10);
        int bottom = UiDraw.screenHeight - UiDraw.scale(16);
        // A panel too tall to fit under the header is raised so its bottom meets the screen
        // margin, but its top stays at least scale(20) from the screen edge.
        int y2 = headerHeight + contentHeight > bottom
                ? Math.max(UiDraw.scale(20), bottom - contentHeight)
                : headerHeight;

        layoutPanel(x, y2, w, contentHeight, components, visible, true);

        // Clearing every cached text forces each slot to be formatted again on its next use.
        Arrays.fill(cachedTexts, null);
        cachedKey = Integer.MIN_VALUE;
        updateSelection();
        updateReparationLabel();
        refreshTexts();
    }

    /**
     * Tries a new level on the MapScreen's conference plan and keeps it only if remainingSpace for
     * the changed plan stays at or below 0.01; otherwise the old level is restored and the denial
     * is shown with the returned amount.
     */
    public final void changeLevel(int value) {
        MapScreen.ScreenRef ref = screenRef;
        if (ref == null) return;
        MapScreen mapScreen = ref.outer;
        if (mapScreen.conferenceState == null) return;

        ConquestPlan ramparts = mapScreen.conferenceState;
        int oldLevel = ramparts.level;
        // Setting the same level again is skipped, so it never shows a denial.
        if (value == oldLevel) return;

        ramparts.level = value;
        float result = mapScreen.remainingSpace(ramparts);
        if (result > 0.01f) {
            ramparts.level = oldLevel;
            mapScreen.showConferenceDenied(result);
        }
    }

    /** Back: does what the panel's back button does (the conference and its painting end). */
    @Override
    public boolean isBlocking() {
        new ButtonAction(this, 8).run();
        return true;
    }

    /**
     * Does nothing while reparations are off; otherwise it steps the percentage, redraws the label
     * and copies mode and percentage into the MapScreen click counters, with a click sound.
     */
    public final void adjustTribute(int delta) {
        if (repartitionMode == 0) return;
        tributePercent = MathUtil.stepValue(tributePercent, delta, 100, 5);
        updateReparationLabel();
        MapScreen.ScreenRef ref = screenRef;
        if (ref != null) {
            MapScreen mapScreen = ref.outer;
            mapScreen.clickCount = repartitionMode;
            mapScreen.clickCount2 = tributePercent;
            SoundManager.getInstance().play(SoundEffect.BUTTON_CLICK);
        }
    }

    /**
     * Copies selectedOption onto the three option buttons, each null-checked so it can run before
     * buildLayout has made them.
     */
    public final void updateSelection() {
        boolean option0 = selectedOption == 0;
        if (option0Button != null) {
            option0Button.selected = option0;
            option0Button.fillColor = option0 ? UiDraw.highlightColor : UiDraw.idleColor;
        }
        boolean option1 = selectedOption == 1;
        if (option1Button != null) {
            option1Button.selected = option1;
            option1Button.fillColor = option1 ? UiDraw.highlightColor : UiDraw.idleColor;
        }
        boolean option2 = selectedOption == 2;
        if (option2Button != null) {
            option2Button.selected = option2;
            option2Button.fillColor = option2 ? UiDraw.highlightColor : UiDraw.idleColor;
        }
    }

    /**
     * Each child is marked active only when the panel is visible, the point lies inside the panel
     * and inside the child's inclusive bounds, and the child has a positive size; every other
     * child is cleared, so leaving the panel turns them all off.
     */
    /** updateHover under the name the map's paint handler calls it by. */
    public final void hover(int x, int y) {
        updateHover(x, y);
    }

    public final void updateHover(int x, int y) {
        int activeX = visible && containsPoint(x, y) ? 1 : 0;
        if (children == null) return;

        for (int i = 0; i < children.size(); i++) {
            BaseActor child = children.get(i);
            int hit = (activeX != 0 && child.visible
                    && child.width > 0 && child.height > 0
                    && x >= child.x && x <= child.x + child.width
                    && y >= child.y && y <= child.y + child.height) ? 1 : 0;
            child.setActive(hit != 0);
        }
    }

    /**
     * Enables the minus and plus buttons only with reparations on and writes the amount text into
     * the middle button.
     */
    public final void updateReparationLabel() {
        if (reparationsButton == null) return;
        boolean enabled = repartitionMode != 0;

        if (minusButton != null) minusButton.interactive = enabled;
        if (plusButton != null) plusButton.interactive = enabled;

        if (!enabled) {
            reparationsButton.text2 = LanguageManager.translate("pconference_repar_none");
            reparationsButton.fillColor = UiDraw.idleColor;
        } else {
            long gold = 0;
            if (realm != null && realm.anchor != null) {
                GameState gs = GameState.current();
                CountryState cs = gs.countries.get(realm.anchor.name);
                // Gold comes from the anchor country's state and is clamped at zero; with no plan,
                // anchor or country state it stays 0.
                if (cs != null) gold = Math.max(0, cs.getGold());
            }
            // The share is truncated: 15% of 1234 gold is 185.1, shown as 185.
            long tribute = (long) ((tributePercent / 100f) * gold);
            String mode = repartitionMode == 1
                    ? LanguageManager.translate("pconference_repar_lump")
                    : LanguageManager.translate("pconference_repar_tribute");
            // In the translated text {0} is replaced with the percentage and {1} with the
            // formatted gold amount.
            String text = mode.replace("{0}", String.valueOf(tributePercent))
                    .replace("{1}", UiDraw.formatGold(tribute));
            reparationsButton.text2 = text;
            reparationsButton.fillColor = UiDraw.highlightColor;
        }
    }

    /**
     * Draws the shadow, card and title strip, the three statistics, the segmented points bar with
     * its text line, the rounds track, then the child buttons and finally the player's flag over
     * the claim button.
     */
    @Override
    public final void drawContent(com.badlogic.gdx.graphics.g2d.SpriteBatch batch) {
        if (!visible || realm == null) return;

        int ox = x;
        int oy = y;
        int panelW = width;
        int panelH = height;
        // The card frame uses the flag colour of the plan root's city, while the title flag below
        // uses the anchor's.
        Color cityColor = realm.root.city.color;

        Color shade = UiDraw.dropShadowColor;
        batch.setColor(shade.r, shade.g, shade.b, 0.7f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch,
                UiDraw.scale(5) + ox, UiDraw.scale(5) + oy, panelW, panelH);
        Color white = Color.WHITE;
        batch.setColor(white);
        Color cardColor = UiDraw.cardColor;
        UiDraw.drawFramedBox(batch, ox, oy, panelW, panelH, cardColor, cityColor, UiDraw.scale(3));
        Color frameColor = UiDraw.frameColor;
        batch.setColor(frameColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch,
                UiDraw.scale(3) + ox, UiDraw.scale(3) + oy, panelW - UiDraw.scale(6), rowHeight - UiDraw.scale(3));
        batch.setColor(white);

        // title bar with the flag of the conference country
        int flagSize = MathUtil.clampSize(16, rowHeight, UiDraw.scale(14));
        // Flags are drawn 1.5 times as wide as they are tall.
        int fw = Math.round(flagSize * 1.5f);
        int fx = UiDraw.scale(10) + ox;
        int fy = UiDraw.scale(3) + oy + (rowHeight - UiDraw.scale(3) - flagSize) / 2;

        NationInfo city = realm.anchor;
        String flagKey = city.tag;
        drawFittedLabel(fx, fy, fw, flagSize, city.color, batch, flagKey);

        String title = LanguageManager.translate("pconference_terms_title");
        // The title is centred on the panel, then moved right by half the flag width so the flag
        // does not overlap it.
        int titleX = fw / 2 + ox;
        UiDraw.drawText(panelW / 2 + titleX, rowHeight / 2 + oy, white, batch, title);

        // statistics row
        int padding = UiDraw.scale(12);
        int boxGap = UiDraw.scale(6);
        int boxWidth = LayoutMath.solveLinearDivide(boxGap, 2, panelW - padding * 2, 3);
        int boxY = oy + statsOffsetY;

        // At least 1 keeps the percentages below from dividing by zero; 12 spent points with a
        // capacity of 40 show 30.0%.
        int capacity = Math.max(1, realm.capacity);
        int turnsNeeded = Math.min(realm.root.weight + realm.root.extraUnits, realm.turnsUntilFull(givenAway, turn));

        float percentage = pointsSpent * 100f / capacity;
        float maxPercentage = Math.min(100f, turnsNeeded * 100f / capacity);
        // The first value turns good-coloured once spent plus given-away points reach the turns
        // needed.
        boolean canFinishInTurns = pointsSpent + givenAway >= turnsNeeded;

        float maxVal = realm.baseScore();
        // The added 0.001 lets a remainder such as 2.9999 count as 3 rather than 2.
        int pointsLeft = (int) Math.floor(Math.max(0f, maxVal - realm.totalScore(pointsSpent, givenAway, turn)) + 0.001f);
        int maxValInt = Math.round(maxVal);

        String valuesText = cachedTexts[11];
        // Slot 11 depends on two numbers, so the second is kept in cachedCounts and either change
        // rebuilds the "left/max" text.
        if (valuesText == null || cachedValues[11] != pointsLeft || cachedCounts[11] != maxValInt) {
            cachedValues[11] = pointsLeft;
            cachedCounts[11] = maxValInt;
            cachedTexts[11] = pointsLeft + "/" + maxValInt;
            valuesText = cachedTexts[11];
        }

        int boxX = ox + padding;
        drawStatBox(boxX, boxY, boxWidth, statsRowHeight,
                canFinishInTurns ? UiDraw.goodColor : darkGreen, batch,
                LanguageManager.translate("pconference_stat_take"),
                String.format(Locale.US, "%.1f%%", percentage));

        drawStatBox(boxX + boxWidth + boxGap, boxY, boxWidth, statsRowHeight,
                frameColor, batch,
                LanguageManager.translate("pconference_stat_max"),
                String.format(Locale.US, "%.0f%%", maxPercentage));

        int valueX = MathUtil.spacedOffset(boxWidth, boxGap, 2, boxX);
        drawStatBox(valueX, boxY, boxWidth, statsRowHeight,
                pointsLeft <= 0 ? UiDraw.goodColor : frameColor, batch,
                LanguageManager.translate("pconference_stat_points"), valuesText);

        // points bar
        int barPadding = UiDraw.scale(12);
        int barX = ox + barPadding;
        int barY = oy + barOffsetY;
        int barWidth = panelW - barPadding * 2;

        UiDraw.drawFramedBox(batch, barX, barY, barWidth, barHeight,
                UiDraw.barTrackColor, frameColor, UiDraw.scale(2));

        int border = UiDraw.scale(2);
        int innerX = barX + border;
        int innerY = barY + border;
        int innerW = barWidth - border * 2;
        int innerH = barHeight - border * 2;

        // Shares are clamped to 0..1 and drawn end to end; the second and third are clipped to the
        // bar, so with a 200-pixel bar and shares 0.5, 0.3 and 0.4 the segments become 100, 60 and
        // 40.
        int segment1 = Math.round(Math.max(0f, Math.min(1f, firstShare)) * innerW);
        int segment2 = Math.round(Math.max(0f, Math.min(1f, secondShare)) * innerW);
        int segment3 = Math.round(Math.max(0f, Math.min(1f, thirdShare)) * innerW);

        if (segment1 > 0) UiDraw.fillRect(batch, innerX, innerY, segment1, innerH, darkGreen);
        if (segment2 > 0) UiDraw.fillRect(batch, innerX + segment1, innerY,
                Math.min(segment2, innerW - segment1), innerH, goldColor);

        int thirdX = innerX + segment1 + segment2;
        if (segment3 > 0 && thirdX < innerX + innerW) {
            UiDraw.fillRect(batch, thirdX, innerY, Math.min(segment3, innerX + innerW - thirdX), innerH, barColor);
        }

        // shade the part of the bar that lies beyond this round's cap
        float maxScore = Math.max(0.001f, realm.baseScore());
        float unitCost = realm.unitValue();
        float bonus = realm.bonusFor(realm.level, pointsSpent, turn);
        float required = realm.bonusOffset(turn) + bonus;
        int roundLimit = Math.min(realm.root.weight + realm.root.extraUnits, realm.turnsUntilFull(givenAway, turn));

        // The cap is marked only in a multi-target plan that is not finished and whose round cap
        // is below the limit for this round.
        boolean cutoff = realm.multiTarget && !realm.finished && roundCap < roundLimit;
        if (cutoff) {
            // The cap is placed at the score for roundCap units plus the required bonus, as a
            // fraction of the base score; everything right of it is shaded and a two-pixel marker
            // is drawn at it.
            float ratio = Math.max(0f, Math.min(1f, (roundCap * unitCost + required) / maxScore));
            int capX = Math.round(ratio * innerW) + innerX;
            UiDraw.fillRect(batch, capX, innerY, innerX + innerW - capX, innerH, shadowColor);
            UiDraw.fillRect(batch, capX, barY, UiDraw.scale(2), barHeight, frameColor);
        }

        // text line under the bar
        int textY = UiDraw.baselineFor(UiDraw.smallFont, oy + ratioOffsetY, spacing);
        int totalCapacity = Math.max(1, realm.capacity);

        // Only one line is shown: given-away points first, then the round cap, else the country
        // cost from cache slot 12.
        if (givenAway > 0) {
            float share = givenAway * 100f / totalCapacity;
            UiDraw.drawLabel(barX, textY, goldColor, batch, LanguageManager.translate("pconference_given_away")
                    .replace("{0}", String.format(Locale.US, "%.1f", share)));
        } else if (cutoff) {
            float share = roundCap * 100f / totalCapacity;
            UiDraw.drawLabel(barX, textY, labelColor, batch, LanguageManager.translate("pconference_round_cap")
                    .replace("{0}", String.format(Locale.US, "%.0f", share)));
        } else {
            UiDraw.drawLabel(barX, textY, labelColor, batch, getNeedText(12, realm.maxUnits, "pconference_country_cost"));
        }

        // The shown percentage is capped at 100, but the good colour is chosen from the uncapped
        // value.
        int totalPercentage = Math.round(realm.totalScore(pointsSpent, givenAway, turn) * 100f / maxScore);
        String budgetLabel = LanguageManager.translate("pconference_budget_used")
                .replace("{0}", String.valueOf(Math.min(100, totalPercentage)));
        UiDraw.glyphLayout.setText(UiDraw.smallFont, budgetLabel);

        // The budget text is measured first so it can end flush with the bar's right edge.
        UiDraw.drawLabel(barX + barWidth - (int) UiDraw.glyphLayout.width,
                textY, totalPercentage >= 100 ? UiDraw.goodColor : labelColor, batch, budgetLabel);

        // negotiation rounds track
        if (realm != null && realm.multiTarget) {
            int trackPad = UiDraw.scale(12);
            int trackX = ox + trackPad;
            int trackY = oy + panelOffsetY;
            int trackW = panelW - trackPad * 2;

            ConquestPlan.PlanEntry entry = realm.currentEntry();
            Color flagColor = frameColor;
            if (!realm.finished && entry != null) {
                flagColor = entry.city.color;
            }

            UiDraw.drawProgressBar(batch, trackX, trackY, trackW, rowInnerHeight,
                    cardColor, flagColor, UiDraw.scale(2));

            int dotSize = UiDraw.scale(7);
            int gap = UiDraw.scale(4);
            int startX = MathUtil.fitSpan(8, trackW + trackX, gap * 2 + dotSize * 3);
            int dotY = Layout.align(rowInnerHeight, dotSize, 2, trackY);

            // Three dots for the three rounds: the current one in the entry's flag colour, earlier
            // ones in the frame colour, later ones muted; once finished all count as completed.
            for (int i = 0; i < 3; i++) {
                boolean finished = realm.finished;
                boolean completed = finished || i < realm.stage;
                boolean current = !finished && i == realm.stage;
                Color dotColor = current ? flagColor : (completed ? UiDraw.frameColor : UiDraw.mutedColor);
                UiDraw.fillRect(batch, MathUtil.spacedOffset(dotSize, gap, i, startX), dotY, dotSize, dotSize, dotColor);
            }

            String label;
            if (!realm.finished && entry != null) {
                String name = entry.isPlayer
                        ? LanguageManager.translate("pconference_turn_you")
                        : entry.city.getDisplayName();
                // The round text gets the 1-based stage, the fixed total of 3 and either the
                // player's wording or the entry's display name.
                label = LanguageManager.translate("pconference_round")
                        .replace("{0}", String.valueOf(realm.stage + 1))
                        .replace("{1}", String.valueOf(3))
                        .replace("{2}", name);
            } else {
                label = LanguageManager.translate("pconference_rounds_done");
            }

            int textX = LayoutMath.centerStart(8, startX - trackX, 2, trackX);
            UiDraw.drawCenteredText(UiDraw.scale(4) + textX, rowInnerHeight / 2 + trackY,
                    UiDraw.inkColor, batch, label);
        }

        // Children are drawn after the panel backgrounds so the buttons sit on top of them.
        for (BaseActor child : children) {
            if (child != null && child.visible) {
                child.draw(batch, 0, 0);
            }
        }

        // flag of the player's country on the claim button
        if (claimSelfButton != null && claimSelfButton.visible) {
            MapScreen.ScreenRef ref = screenRef;
            if (ref != null) {
                ConquestPlan.PlanEntry current = ref.outer.current;
                if (current != null) {
                    int claimPad = UiDraw.scale(12);
                    int claimFlagSize = MathUtil.clampSize(16, claimSelfButton.height, claimPad);
                    int claimFw = Math.round(claimFlagSize * 1.5f);
                    int claimFx = claimSelfButton.x + UiDraw.scale(8);
                    int claimFy = Layout.align(claimSelfButton.height, claimFlagSize, 2, claimSelfButton.y);

                    NationInfo own = current.city;
                    String ownKey = own.tag;
                    drawFittedLabel(claimFx, claimFy, claimFw, claimFlagSize, own.color, batch, ownKey);
                }
            }
        }
    }
}
