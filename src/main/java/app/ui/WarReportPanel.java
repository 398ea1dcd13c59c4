/*
 * Builds and draws a modal war report that slides onto the screen, using the roomiest of four
 * layouts that fits. The constructor runs layoutRows to fix every row offset, places the buttons
 * and tooltip areas at those offsets, then calls refreshState. refreshState turns the war's
 * numbers, the current GameState and the player's country into cached labels, ratios, colours and
 * a peace state. draw reads only those cached fields plus animationTime, so refreshState must run
 * again whenever the war changes. Taps outside the panel, the close button and back all run onBack
 * and hide the panel, while the peace button either closes the panel or runs onClose.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.NationInfo;
import app.editor.PeaceRequestTask;
import app.editor.TextUtil;
import app.editor.TradeOrganizationPanel;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.editor.WarManager.AttackDecision;
import app.editor.WarManager.War;
import app.editor.Easing;
import app.effects.Transition;
import com.badlogic.gdx.Screen;
import app.screen.ScreenStack;
import app.util.MathUtil;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ui.cell.BaseActor;
import ui.cell.Button;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// War report modal for a WarManager.War: attacker and defender headers, peace-support score,
// per-metric force balance, capitulation progress and the peace controls.
public final class WarReportPanel extends Panel {

    /**
     * Backdrop colour; drawBackdrop multiplies its alpha by the backdrop transition, so a full
     * transition darkens the screen with 0.55 alpha black.
     */
    public static final Color SHADOW_COLOR = new Color(0f, 0f, 0f, 0.55f);

    /**
     * Each pickColor call chooses between two RGBA hex colours; which of the pair applies is
     * decided inside UiDraw.
     */
    public static final Color PANEL_COLOR = UiDraw.pickColor("2a251cff", "121110ff");
    public static final Color BAR_BACK_COLOR = UiDraw.pickColor("cdc2a9ff", "2a2826ff");
    /**
     * Colour of the nation names and role lines in the headers, the same in both themes.
     */
    public static final Color TEXT_COLOR = new Color(0.94f, 0.92f, 0.86f, 1f);
    /**
     * Good, bad and neutral colours rate things from the player's side: the confidence line, the
     * capitulation readout, status badges and peace hints.
     */
    public static final Color GOOD_COLOR = UiDraw.pickColor("2d6b3fff", "4ea86aff");
    public static final Color BAD_COLOR = UiDraw.pickColor("a3271eff", "e0554aff");
    public static final Color NEUTRAL_COLOR = UiDraw.pickColor("8a7442ff", "c9a94eff");
    /**
     * Fallback side colours for nations without a colour; drawForceBar also blends them 45% into
     * the nation colours for the bar fills.
     */
    public static final Color ATTACKER_COLOR = new Color(0.62f, 0.30f, 0.16f, 1f);
    public static final Color DEFENDER_COLOR = new Color(0.24f, 0.36f, 0.56f, 1f);

    // Layout positions relative to the panel's top, computed by layoutRows(). A value of -1 marks a
    // row that is left out in the more compact layout modes.
    public int flagHeight;
    public int scoreY;
    public int scoreBarY;
    public int scoreBarHeight;
    public int confidenceY;
    public int statsY;
    public int metricsY;
    /**
     * Distance between the tops of consecutive metric rows; each row holds a label line, a 3dp
     * gap, a bar and trailing space.
     */
    public int metricSpacing;
    public int metricBarHeight;
    public int capitulationY;
    public int capitulationBarY;
    public int capitulationBarHeight;
    public int peaceHintY;
    public int buttonY;
    public int buttonHeight;
    public float fadeAlpha;
    /**
     * Support scores from WarManager.computeSupportScore; they set the score bar split and decide
     * which side the confidence line names.
     */
    public int attackerPeaceScore;
    public int defenderPeaceScore;
    /**
     * True when the player's side has the higher capitulation score; this turns the capitulation
     * percentage and meter red.
     */
    public boolean playerNearCapitulation;
    public boolean playerIsInvolved;
    public boolean playerIsAttacker;
    /**
     * Left inset and width of the content column, both derived from the mode's margin, so
     * contentWidth is panel width minus twice the margin.
     */
    public int contentX;
    public int contentWidth;
    public int titleY;
    public int titleHeight;
    public int separatorY;
    public int reasonY;
    public int versusY;
    public int versusHeight;

    // Values the bars are animated towards.
    public float displayedScoreRatio = 0.5f;
    /**
     * Target fill fraction of the capitulation meter; draw scales it by the eased opening
     * animation.
     */
    public float displayedCapitulation = 0f;
    /**
     * Start ratios of the four metric bars; the constructor sets them all to 0.5, the centred
     * split.
     */
    public final float[] metricAnimFrom = new float[4];

    // Derived state, refreshed from the war's attacker and defender values.
    public float attackerScoreRatio = 0.5f;
    /**
     * Attacker share in the range 0 to 1 for manpower, equipment, occupation and exhaustion, in
     * that order; 0.5 when both sides are zero.
     */
    public final float[] ratioValues = new float[4];
    /**
     * Texts printed at the attacker (left) and defender (right) ends of each metric row, indexed
     * like ratioValues.
     */
    public final String[] leftLabels = new String[4];
    public final String[] rightLabels = new String[4];
    public String confidenceText = "";
    public final Color confidenceColor = new Color(1f, 1f, 1f, 1f);
    public String capitulationText = "";
    public String capitulationPercent = "";
    /**
     * Capitulation progress of whichever side is nearer capitulation, saturated into the range 0
     * to 1.
     */
    public float capitulationRatio = 0f;
    /**
     * Null means no status badge; refreshState clears it on every run before choosing one.
     */
    public String statusText = null;
    public final Color statusColor = new Color(1f, 1f, 1f, 1f);
    /**
     * Decides the peace button's text, colour, icon and action; see the values listed in
     * refreshState.
     */
    public int peaceState = 0;
    /**
     * The player's diplomacy points; 25 are needed to request peace, and below that the button is
     * greyed and a shortfall hint is drawn.
     */
    public long diplomacyPoints = 0L;
    /**
     * Readiness hint below the capitulation meter; null when the player is not requesting peace or
     * WarManager gives no decision.
     */
    public String peaceReadyText = null;
    public final Color peaceReadyColor = new Color(1f, 1f, 1f, 1f);
    /**
     * Scratch colours reused by every drawForceBar call instead of creating new Color objects on
     * each call.
     */
    public final Color attackerBarColor = new Color();
    public final Color defenderBarColor = new Color();

    // War being reported.
    public War report = null;
    /** The same war under the name the peace request reads (the map screen sets both). */
    public War selectedWar;

    /**
     * onClose runs when an involved player presses the peace button; onBack runs on every
     * dismissal path.
     */
    public final PeaceRequestTask onClose;
    public final PeaceRequestTask onBack;
    /**
     * 0 is the roomiest layout; each step up to 3 shrinks margins and gaps and drops rows.
     */
    public int layoutMode;
    /**
     * Resting vertical position of the panel, centred on the screen through centerWithOffset with
     * an 8dp offset.
     */
    public final float targetY;
    /**
     * Current vertical offset during the slide-in; it starts fully off screen at minus the panel
     * height minus 50dp.
     */
    public float slideOffset;
    /**
     * While true, touchDown consumes every touch without passing it to the children.
     */
    public boolean animating;
    /**
     * Elapsed animation time; draw divides it by 0.45, 0.5 or 0.6 so each element finishes easing
     * at its own moment.
     */
    public float animationTime;
    public final Button peaceButton;

    /**
     * Builds the panel: picks the roomiest layout that fits, places the actors at the computed
     * offsets, and opens the panel off screen for the slide-in.
     */
    public WarReportPanel(PeaceRequestTask onClose, PeaceRequestTask onBack) {
        this.onClose = onClose;
        this.onBack = onBack;

        // Sets the transition type to RISE before openPanel is called.
        transition.type = Transition.TransitionType.RISE;

        int preferredWidth = UiDraw.dp(400);
        // Width is fitted to the screen with a preferred 400dp; every layout mode uses this same
        // width, only heights change between modes.
        int panelW = MathUtil.clampSize(24, UiDraw.screenWidth, preferredWidth);
        // At least 16dp of screen height stays free around the panel.
        int maxHeight = UiDraw.screenHeight - UiDraw.dp(16);
        layoutMode = 0;
        int panelH;
        // Switch to more compact layouts until the panel fits on screen.
        for (panelH = layoutRows(panelW); panelH > maxHeight; panelH = layoutRows(panelW)) {
            // layoutRows writes the row fields as a side effect, and the loop condition calls it
            // again after each increment, so the fields always match the final mode. Mode 3 is the
            // most compact; if even that is too tall the loop stops and the panel keeps the
            // overflowing height.
            if (layoutMode >= 3) {
                break;
            }
            layoutMode++;
        }
        // Centred horizontally.
        int panelX = (UiDraw.screenWidth - panelW) / 2;
        targetY = MathUtil.centerWithOffset(UiDraw.screenHeight, panelH, 2, UiDraw.dp(8));

        // Starting y is above the top edge by 50dp more than the panel height, and openPanel
        // receives this off-screen y.
        slideOffset = -panelH - UiDraw.dp(50);
        animating = true;
        animationTime = 0f;

        ArrayList<BaseActor> actors = new ArrayList<>();
        // Actor positions are panel-relative, taken from the offsets layoutRows just set. The
        // label shows the 25-point diplomacy cost; refreshState later replaces text, fill and icon
        // to match the peace state.
        peaceButton = new Button(contentX, buttonY, contentWidth, buttonHeight,
                LanguageManager.format("mil_req_peace", 25), UiDraw.accentColor, UiDraw.accentTextColor,
                this::openPeaceRequest);
        peaceButton.icon = ImageAssets.handshakeIcon;
        peaceButton.wrapping = true;
        actors.add(peaceButton);

        // Square close button in the corner, 10dp in from the top and right edges.
        int closeSize = MathUtil.maxSize(8, fontHeight(), UiDraw.dp(26));
        Button closeButton = new Button(panelW - closeSize - UiDraw.dp(10), UiDraw.dp(10), closeSize, closeSize, "",
                UiDraw.secondaryButtonColor, UiDraw.textColor, this::onBackPressed);
        closeButton.icon = ImageAssets.menuCloseIcon;
        actors.add(closeButton);

        // Invisible areas carry only tooltips; this one spans from the score label down to the
        // bottom of the score bar.
        BaseActor scoreArea = new SpacerWidget(contentX, scoreY, contentWidth, scoreBarY + scoreBarHeight - scoreY,
                ImageAssets.insightsIcon);
        scoreArea.tooltip = LanguageManager.translate("wr_tt_score");
        actors.add(scoreArea);
        String[] metricTooltipKeys = new String[] {"wr_tt_manpower", "wr_tt_equipment", "wr_tt_occupied", "wr_tt_exhaustion"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        int[] metricTooltipIcons = new int[] {ImageAssets.skullIcon, ImageAssets.decoSwordsIcon, ImageAssets.mapStatIcon, ImageAssets.warExhaustionIcon};
        // One tooltip area per metric row, stacked metricSpacing apart from metricsY so they line
        // up with the rows painted in draw.
        for (int metricIndex = 0; metricIndex < 4; metricIndex++) {
            BaseActor metricArea = new SpacerWidget(contentX, metricSpacing * metricIndex + metricsY, contentWidth,
                    metricSpacing,
                    metricIndex < metricTooltipIcons.length ? metricTooltipIcons[metricIndex] : -1);
            metricArea.tooltip = LanguageManager.translate(metricTooltipKeys[metricIndex]);
            actors.add(metricArea);
        }
        // The capitulation area spans the label line and the meter below it.
        BaseActor capitulationArea = new SpacerWidget(contentX, capitulationY, contentWidth,
                capitulationBarY + capitulationBarHeight - capitulationY, ImageAssets.diploTruceIcon);
        capitulationArea.tooltip = LanguageManager.translate("wr_tt_capitulation");
        actors.add(capitulationArea);

        // report is still null here, so refreshState returns at its first check; it must be called
        // again after a war is set for the labels and button to reflect it.
        refreshState();

        // Bars start centred and the capitulation meter empty, so the opening animation eases them
        // out from these values.
        displayedScoreRatio = 0.5f;
        displayedCapitulation = 0f;
        for (int metricIndex = 0; metricIndex < 4; metricIndex++) {
            metricAnimFrom[metricIndex] = 0.5f;
        }
        openPanel(panelX, (int) slideOffset, panelW, panelH, actors, false, true);
    }

    // Computes all row positions for the current layoutMode and returns the panel height.
    public final int layoutRows(int panelW) {
        int margin;
        if (layoutMode == 0) {
            margin = UiDraw.dp(18);
        } else {
            margin = UiDraw.dp(14);
        }
        contentX = margin;
        contentWidth = panelW - margin * 2;

        // The large gap is 14, 9 and 6dp for modes 0, 1 and 2 or 3; the small gap is 6dp in mode 0
        // and 4dp otherwise.
        int largeGap = layoutMode == 0 ? UiDraw.dp(14) : layoutMode == 1 ? UiDraw.dp(9) : UiDraw.dp(6);
        int smallGap = layoutMode == 0 ? UiDraw.dp(6) : UiDraw.dp(4);
        int topPadding = layoutMode == 0 ? UiDraw.dp(16) : UiDraw.dp(12);
        titleY = topPadding;
        int titleCapacity = UiDraw.dp(28);
        BitmapFont titleFont = UiDraw.tinyFont;
        // Title height comes from the tiny font's line height, or 26dp without that font, passed
        // through maxSize with a 28dp capacity.
        titleHeight = MathUtil.maxSize(4, titleFont != null ? (int) titleFont.getLineHeight() : UiDraw.dp(26), titleCapacity);
        separatorY = MathUtil.spanOf(2, titleHeight, topPadding);
        int headerGap = MathUtil.spanOf(3, smallGap, separatorY);

        int versusTop;
        // Modes 2 and 3 drop the war-reason line; reasonY of -1 makes draw skip it.
        if (layoutMode < 2) {
            reasonY = headerGap;
            versusTop = smallFontHeight() + largeGap + headerGap;
        } else {
            reasonY = -1;
            versusTop = headerGap + smallGap;
        }
        flagHeight = layoutMode == 0 ? UiDraw.dp(32) : layoutMode == 1 ? UiDraw.dp(26) : UiDraw.dp(22);
        versusY = versusTop;
        // Versus box: 7dp top pad, a header row as tall as the flag or the regular font, a 3dp
        // gap, a small-font role line, then 7dp bottom pad.
        int headerHeight = Math.max(flagHeight, fontHeight()) + UiDraw.dp(7);
        int roleTop = UiDraw.dp(3) + headerHeight;
        int roleBottom = smallFontHeight() + roleTop;
        versusHeight = UiDraw.dp(7) + roleBottom;
        scoreY = versusHeight + largeGap + versusTop;
        scoreBarY = smallFontHeight() + smallGap + scoreY;
        // The score bar fits a regular-font number with 10dp of padding in mode 0 and 6dp
        // otherwise.
        scoreBarHeight = fontHeight() + (layoutMode == 0 ? UiDraw.dp(10) : UiDraw.dp(6));
        int afterScore = scoreBarHeight + smallGap + scoreBarY;

        int cursor;
        // Only mode 3 drops the confidence line and the statistics heading, leaving both at -1.
        if (layoutMode < 3) {
            confidenceY = afterScore;
            cursor = smallFontHeight() + largeGap + afterScore;
        } else {
            confidenceY = -1;
            cursor = afterScore + smallGap;
        }
        if (layoutMode < 3) {
            statsY = cursor;
            cursor += smallFontHeight() + smallGap;
        } else {
            statsY = -1;
        }
        metricBarHeight = layoutMode == 0 ? UiDraw.dp(11) : UiDraw.dp(9);
        // Example with 1dp equal to 1px and a 13px small font in mode 0: 3 + 13 + 11 + 11 gives
        // 38px per metric row.
        metricSpacing = UiDraw.dp(3) + smallFontHeight() + metricBarHeight + (layoutMode == 0 ? UiDraw.dp(11) : UiDraw.dp(7));
        metricsY = cursor;
        // The capitulation row starts below the four metric rows.
        capitulationY = MathUtil.stackSize(metricSpacing, 4, cursor, smallGap);
        capitulationBarY = MathUtil.spanOf(3, smallFontHeight(), capitulationY);
        capitulationBarHeight = layoutMode == 0 ? UiDraw.dp(12) : UiDraw.dp(10);
        int bottom = capitulationBarHeight + largeGap + capitulationBarY;
        // The peace hint row exists only in modes 0 and 1.
        if (layoutMode < 2) {
            peaceHintY = bottom;
            bottom += smallFontHeight() + smallGap;
        } else {
            peaceHintY = -1;
        }
        buttonY = bottom;
        buttonHeight = MathUtil.maxSize(22, fontHeight(), UiDraw.dp(40));
        // The returned height includes 16dp (mode 0) or 12dp of padding below the button.
        return bottom + buttonHeight + (layoutMode == 0 ? UiDraw.dp(16) : UiDraw.dp(12));
    }

    // Draws a score on the bar section; falls back to just outside the section when it is too narrow.
    public static void drawBarLabel(int sectionX, int sectionY, int sectionW, int sectionH, SpriteBatch batch, String text, boolean alignLeft) {
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.font, text);
        int textWidth = (int) layout.width;
        int textY = Align.alignCenter(sectionH, (int) layout.height, 2, sectionY);
        int x;
        // Text sits inside the section with 7dp padding when the section is at least its width
        // plus 14dp; otherwise it goes 6dp outside on the far side. Example with 1dp equal to 1px:
        // a 30px attacker section and 20px text fail 30 >= 34, so the label starts 6px past the
        // section into the defender part.
        if (sectionW >= UiDraw.dp(14) + textWidth) {
            x = alignLeft ? sectionX + UiDraw.dp(7) : sectionX + sectionW - textWidth - UiDraw.dp(7);
        } else {
            x = alignLeft ? sectionX + sectionW + UiDraw.dp(6) : sectionX - textWidth - UiDraw.dp(6);
        }
        UiDraw.drawText(x, textY, Color.WHITE, batch, text);
    }

    /**
     * Centres text on centreX with the small font; does nothing when the text or the small font is
     * null.
     */
    public static void drawCenteredText(int centreX, int y, Color color, SpriteBatch batch, String text) {
        if (text == null || UiDraw.smallFont == null) return;
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.smallFont, text);
        UiDraw.drawString(centreX - (int) (layout.width / 2f), y, color, batch, text);
    }

    /**
     * Skips empty or negative sizes; the colour's own alpha is multiplied by the alpha argument.
     */
    public static void fillRect(SpriteBatch batch, int x, int y, int w, int h, Color color, float alpha) {
        if (w <= 0 || h <= 0) return;
        batch.setColor(color.r, color.g, color.b, color.a * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    /**
     * Draws four strips of the given thickness along the edges; the corners are covered twice.
     */
    public static void drawBorder(float alpha, int x, int y, int w, int h, int thickness, Color color, SpriteBatch batch) {
        if (w <= 0 || h <= 0) return;
        batch.setColor(color.r, color.g, color.b, color.a * alpha);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        pixel.drawAtSize(batch, x, y, w, thickness);
        pixel.drawAtSize(batch, x, y + h - thickness, w, thickness);
        pixel.drawAtSize(batch, x, y, thickness, h);
        pixel.drawAtSize(batch, x + w - thickness, y, thickness, h);
        batch.setColor(Color.WHITE);
    }

    /**
     * -1 means no texture, and nothing is drawn for it or for empty sizes.
     */
    public static void drawIcon(SpriteBatch batch, int texture, int x, int y, int w, int h) {
        if (texture == -1 || w <= 0 || h <= 0) return;
        LazyTexture image = ImageManager.getImage(texture);
        if (image != null) image.drawAtSize(batch, x, y, w, h);
    }

    /**
     * Falls back to 17dp, or 13dp for the small font, when the font is not loaded, so layout can
     * run without fonts.
     */
    public static int fontHeight() {
        BitmapFont font = UiDraw.font;
        return font != null ? (int) font.getLineHeight() : UiDraw.dp(17);
    }

    public static int smallFontHeight() {
        BitmapFont font = UiDraw.smallFont;
        return font != null ? (int) font.getLineHeight() : UiDraw.dp(13);
    }

    /**
     * The value is saturated before scaling and rounded to the nearest percent; for example 0.456
     * gives "46%".
     */
    public static String formatPercent(float value) {
        return Math.round(Easing.saturate(value) * 100f) + "%"; //$NON-NLS-1$
    }

    /**
     * Attacker share of the combined total; 0.5 when the sum is zero or not positive. Example: 300
     * against 100 gives 300 / 400 = 0.75.
     */
    public static float ratio(long attacker, long defender) {
        long total = defender + attacker;
        if (total <= 0L) {
            return 0.5f;
        }
        return Easing.saturate((float) attacker / total);
    }

    // Flag, upper-case name and role line of one side; alignLeft places it at the left edge.
    public final void drawNationHeader(SpriteBatch batch, int x, int width, int y, int height, NationInfo nation,
            boolean alignLeft, String role, boolean isPlayer) {
        // The flag area is 1.5 times the flag height wide, at least 20dp; a 32px flag height gives
        // 48px.
        int flagAreaWidth = Math.max(UiDraw.dp(20), (int) (flagHeight * 1.5f));
        int flagX;
        if (alignLeft) {
            flagX = x;
        } else {
            flagX = x + width - flagAreaWidth;
        }
        int flagImage = -1;
        // Lookup failures are swallowed, leaving flagImage at -1 so only the outline is drawn.
        try {
            flagImage = CountryFlagManager.getInstance().getFlagImage(nation.tag, nation.color);
        } catch (Exception e) {
            // No flag available; only the frame is drawn.
        }
        LazyTexture flag;
        if (flagImage != -1) {
            flag = ImageManager.getImage(flagImage);
        } else {
            flag = null;
        }
        int flagH = flagHeight;
        int flagY = Align.alignCenter(height, flagH, 2, y);
        int flagW = flagAreaWidth;
        // Without an image, or with a zero-sized one, the outline keeps the full flag-area box.
        if (flag != null) {
            flag.ensureLoaded();
            if (flag.width > 0) {
                flag.ensureLoaded();
                if (flag.height > 0) {
                    // Fit the flag into the flag area while keeping its aspect ratio.
                    flag.ensureLoaded();
                    // Example: a 48x32 area and a 300x150 image give scaleX 0.16 and a vertical
                    // scale of about 0.213, so scale 0.16 yields a 48x24 flag centred inside the
                    // area.
                    float scaleX = (float) flagAreaWidth / flag.width;
                    float boxHeight = flagHeight;
                    flag.ensureLoaded();
                    float scale = Math.min(scaleX, boxHeight / flag.height);
                    flag.ensureLoaded();
                    flagW = Math.round(flag.width * scale);
                    flag.ensureLoaded();
                    flagH = Math.round(flag.height * scale);
                    flagX = Align.alignCenter(flagAreaWidth, flagW, 2, flagX);
                    flagY = Align.alignCenter(height, flagH, 2, y);
                }
            }
        }
        if (flag != null) {
            batch.setColor(Color.WHITE);
            flag.drawAtSize(batch, flagX, flagY, flagW, flagH);
        }
        UiDraw.drawOutline(flagX, flagY, flagW, flagH, Math.max(1, UiDraw.dp(1)), UiDraw.borderColor, batch);

        // The name gets the width left after the flag and an 8dp gap, and is ellipsized to fit it.
        int nameMaxWidth = width - flagAreaWidth - UiDraw.dp(8);
        String name = UiDraw.ellipsize(UiDraw.font, nation.getDisplayName().toUpperCase(), nameMaxWidth);
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.font, name);
        int nameWidth = (int) layout.width;
        // The left header puts the name 8dp right of the flag; the right header derives its x from
        // the flag's left edge and the name width through clampSize.
        int nameX = alignLeft ? UiDraw.dp(8) + (x + flagAreaWidth) : MathUtil.clampSize(8, x + width - flagAreaWidth, nameWidth);
        int nameY = Align.alignCenter(height, (int) layout.height, 2, y);
        UiDraw.drawText(nameX, nameY, TEXT_COLOR, batch, name);

        // For the player's side the role text is extended with the translated wr_you key inside
        // parentheses.
        String roleText = isPlayer
                ? TextUtil.appendTranslated("wr_you", ")", com.badlogic.gdx.scenes.scene2d.actions.a_2.b(role, " ("))
                : role;
        String roleLine = UiDraw.ellipsize(UiDraw.smallFont, roleText, width);
        layout.setText(UiDraw.smallFont, roleLine);
        int roleWidth = (int) layout.width;
        // x is reused: on the right header it becomes the role line's start so the line ends at
        // the header's right edge.
        if (!alignLeft) {
            x = x + width - roleWidth;
        }
        int headerBottom = y + height;
        // The role line sits 2dp below the header row, a 3dp gap minus 1dp.
        int roleY = UiDraw.dp(3) + headerBottom - UiDraw.dp(1);
        int roleHeight = UiDraw.dp(2) + smallFontHeight();
        // The player's own role gets a highlight strip 4dp wider on each side, at 0.85 alpha.
        if (isPlayer) {
            fillRect(batch, x - UiDraw.dp(4), roleY, UiDraw.dp(8) + roleWidth, roleHeight, UiDraw.highlightColor, 0.85f);
        }
        UiDraw.drawString(x, UiDraw.textBaseline(UiDraw.smallFont, roleY, roleHeight), TEXT_COLOR, batch, roleLine);
    }

    // Two-coloured balance bar: attacker share from the left, defender share from the right.
    public final void drawForceBar(SpriteBatch batch, int x, int y, int w, int h, float ratio, NationInfo attacker,
            NationInfo defender) {
        fillRect(batch, x, y, w, h, BAR_BACK_COLOR, 1f);
        Color attackerColor = attacker.color == null ? ATTACKER_COLOR : attacker.color;
        // Nation colours are blended 45% toward the fixed side colours, so both halves lean toward
        // the attacker and defender hues even when nation colours are alike.
        attackerBarColor.set(attackerColor).lerp(ATTACKER_COLOR, 0.45f);
        Color defenderColor = defender.color == null ? DEFENDER_COLOR : defender.color;
        defenderBarColor.set(defenderColor).lerp(DEFENDER_COLOR, 0.45f);
        // The split is ratio times width, clamped to 0 through w; ratio 0.75 on a 200px bar gives
        // 150px attacker fill and 50px defender fill.
        int split = Math.max(0, Math.min(w, Math.round(Easing.saturate(ratio) * w)));
        fillRect(batch, x, y, split, h, attackerBarColor, 1f);
        int splitX = x + split;
        fillRect(batch, splitX, y, w - split, h, defenderBarColor, 1f);
        if (split > 0) UiDraw.drawBar(1f, x, y, split, h, 0, attackerBarColor, batch);

        // Centre ticks at the top and bottom edge.
        int tickWidth = Math.max(1, UiDraw.dp(1));
        // Ticks mark the 50% point: 1dp wide, a quarter of the bar height but at least 2px, at the
        // top and bottom edges.
        int tickHeight = Math.max(2, h / 4);
        batch.setColor(1f, 1f, 1f, 0.45f);
        LazyTexture pixel = ImageManager.getImage(ImageAssets.pixelImage);
        int centerX = w / 2 + x;
        pixel.drawAtSize(batch, centerX, y, tickWidth, tickHeight);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, centerX, y + h - tickHeight, tickWidth, tickHeight);
        batch.setColor(Color.WHITE);

        // A dark divider at least 2px wide is centred on the split.
        int dividerWidth = Math.max(2, UiDraw.dp(2));
        batch.setColor(0.06f, 0.05f, 0.04f, 1f);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, splitX - dividerWidth / 2, y, dividerWidth, h);
        batch.setColor(Color.WHITE);
        drawBorder(1f, x, y, w, h, Math.max(1, UiDraw.dp(1)), UiDraw.borderColor, batch);
    }

    // Recompute the derived labels and colours from the current war state.
    public final void refreshState() {
        Button button = peaceButton;
        War r = report;
        // Without a war or either side nothing is derived and all fields keep their earlier
        // values.
        if (r == null || r.from == null || r.to == null) return;
        GameState state = GameState.current();
        WarManager wm = state.warManager;

        ConcurrentHashMap<String, CountryState> countries = state.countries;
        CountryState attackerState = null, defenderState = null;
        // Countries missing from the state map count as zero exhaustion and zero nuclear
        // devastation.
        if (countries != null) {
            attackerState = countries.get(r.from.name);
            defenderState = countries.get(r.to.name);
        }
        float attackerExhaustion = attackerState != null ? attackerState.getWarExhaustion() : 0f;
        float defenderExhaustion = defenderState != null ? defenderState.getWarExhaustion() : 0f;
        NationInfo attacker = r.from;
        // Occupied share is the lost fraction of population, with maxPopulation at least 1; 600
        // remaining of 1000 gives 0.4.
        float attackerOccupied = Easing.saturate(1f - (float) attacker.population / Math.max(1, attacker.maxPopulation));
        NationInfo defender = r.to;
        float defenderOccupied = Easing.saturate(1f - (float) defender.population / Math.max(1, defender.maxPopulation));

        // Without a WarManager both scores are 0, which ratio turns into an even 0.5 split.
        attackerPeaceScore = wm != null ? wm.computeSupportScore(r, true) : 0;
        defenderPeaceScore = wm != null ? wm.computeSupportScore(r, false) : 0;
        attackerScoreRatio = ratio(attackerPeaceScore, defenderPeaceScore);
        ratioValues[0] = ratio(r.manpower, r.defenderManpower);
        leftLabels[0] = UiDraw.formatNumber(r.manpower);
        rightLabels[0] = UiDraw.formatNumber(r.defenderManpower);
        ratioValues[1] = ratio(r.equipment, r.defenderEquipment);
        leftLabels[1] = UiDraw.formatNumber(r.equipment);
        rightLabels[1] = UiDraw.formatNumber(r.defenderEquipment);
        // The attacker's column shows how much of the defender is occupied, and vice versa.
        float occupationSum = defenderOccupied + attackerOccupied;
        // Example: defender 0.4 occupied and attacker 0.1 give 0.4 / 0.5 = 0.8 of the bar to the
        // attacker.
        ratioValues[2] = occupationSum <= 0f ? 0.5f : Easing.saturate(defenderOccupied / occupationSum);
        leftLabels[2] = formatPercent(defenderOccupied);
        rightLabels[2] = formatPercent(attackerOccupied);
        float exhaustionSum = attackerExhaustion + defenderExhaustion;
        // Example: attacker exhaustion 0.3 and defender 0.1 give 0.3 / 0.4 = 0.75.
        ratioValues[3] = exhaustionSum <= 0f ? 0.5f : Easing.saturate(attackerExhaustion / exhaustionSum);
        leftLabels[3] = formatPercent(attackerExhaustion);
        rightLabels[3] = formatPercent(defenderExhaustion);

        // Sides are matched to the player by comparing the player's country name with each side's
        // countryKey.
        CountryState player = state.playerCountry;
        if (player != null) {
            playerIsAttacker = player.getName().equals(r.from.name);
            playerIsInvolved = playerIsAttacker || player.getName().equals(r.to.name);
            diplomacyPoints = player.getDiplomacyPoints();
        } else {
            playerIsAttacker = false;
            playerIsInvolved = false;
            diplomacyPoints = 0L;
        }
        // A positive margin means the attacker leads; a gap of 4 or less reads as stalemate.
        // Example: 52 against 49 is a stalemate, while 60 against 40 names the attacker with 60.
        int scoreMargin = attackerPeaceScore - defenderPeaceScore;
        boolean playerWinning = playerIsAttacker ? scoreMargin > 0 : scoreMargin < 0;
        int scoreGap = Math.abs(scoreMargin);
        if (scoreGap <= 4) {
            confidenceText = LanguageManager.translate("pconf_stalemate"); //$NON-NLS-3$ //$NON-NLS-4$
            confidenceColor.set(NEUTRAL_COLOR);
        } else {
            NationInfo leader = scoreMargin > 0 ? r.from : r.to;
            confidenceText = LanguageManager.format("pconf_winning", leader.getDisplayName(), //$NON-NLS-3$
                    Math.max(attackerPeaceScore, defenderPeaceScore));
            // Good colour when the player's side leads, bad when it trails, neutral for
            // bystanders.
            confidenceColor.set(playerIsInvolved ? (playerWinning ? GOOD_COLOR : BAD_COLOR) : NEUTRAL_COLOR);
        }

        boolean nuclear = wm != null && (wm.isAlliedKey(r.from.id) || wm.isAlliedKey(r.to.id));
        // Loss takes the larger of the occupied share and recorded losses over max population;
        // occupied 0.2 with 300 losses of 1000 gives 0.3.
        float attackerLoss = Math.max(attackerOccupied, (float) r.attackerLosses.count / Math.max(1, r.from.maxPopulation));
        float defenderLoss = Math.max(defenderOccupied, (float) r.defenderLosses.count / Math.max(1, r.to.maxPopulation));
        float attackerNuclear = attackerState != null ? attackerState.getNuclearDevastation() : 0f;
        float defenderNuclear = defenderState != null ? defenderState.getNuclearDevastation() : 0f;
        // Dividing by 0.75 makes a combined score of 0.75 count as full capitulation; 0.6 becomes
        // 0.8.
        float attackerCapitulationScore = War.combinedScore(attackerLoss, attackerExhaustion, attackerNuclear, nuclear) / 0.75f;
        float defenderCapitulationScore = War.combinedScore(defenderLoss, defenderExhaustion, defenderNuclear, nuclear) / 0.75f;

        NationInfo potentialCapitulator;
        // On a tie the defender is the side shown as nearer capitulation.
        if (defenderCapitulationScore >= attackerCapitulationScore) {
            potentialCapitulator = r.to;
            capitulationRatio = Easing.saturate(defenderCapitulationScore);
            playerNearCapitulation = playerIsInvolved && !playerIsAttacker;
        } else {
            potentialCapitulator = r.from;
            capitulationRatio = Easing.saturate(attackerCapitulationScore);
            playerNearCapitulation = playerIsInvolved && playerIsAttacker;
        }
        capitulationText = LanguageManager.format("wr_to_capitulation", potentialCapitulator.getDisplayName()); //$NON-NLS-3$ //$NON-NLS-4$
        // The percentage is truncated, not rounded: a ratio of 0.999 shows as 99%.
        capitulationPercent = Align.formatWithSuffix((int) (capitulationRatio * 100f), "%", new StringBuilder()); //$NON-NLS-1$ //$NON-NLS-2$
        statusText = null;
        // Only one badge shows: ceasefire over capitulation, and capitulation over a peace offer.
        if (r.ceasefireActive) {
            statusText = LanguageManager.translate("wr_status_ceasefire"); //$NON-NLS-3$ //$NON-NLS-4$
            statusColor.set(NEUTRAL_COLOR);
        } else if (r.capitulating) {
            statusText = LanguageManager.translate("wr_status_capitulation"); //$NON-NLS-3$
            statusColor.set(BAD_COLOR);
        } else if (r.peaceOffered) {
            statusText = LanguageManager.translate("wr_status_peace_offered"); //$NON-NLS-3$ //$NON-NLS-4$
            statusColor.set(GOOD_COLOR);
        }

        // 0: request peace, 1: dictate peace, 2: bystander, the button only closes.
        peaceState = playerIsInvolved ? 0 : 2;
        // Peace is dictated when the top screen is a TradeOrganizationPanel whose isPointerHit
        // accepts this war; any exception leaves state 0.
        if (playerIsInvolved) {
            try {
                com.badlogic.gdx.ApplicationListener screens = AppSupport.app.getApplicationListener();
                if (screens != null) {
                    Screen current = screens instanceof com.badlogic.gdx.Game ? ((com.badlogic.gdx.Game) screens).getScreen() : null;
                    if (current instanceof TradeOrganizationPanel && ((TradeOrganizationPanel) current).isPointerHit(r)) {
                        peaceState = 1;
                    }
                }
            } catch (Exception e) {
                // Keep the default peace state.
            }
        }
        peaceReadyText = null;
        // Readiness is evaluated only for state 0 with no pending offer and no ceasefire, passing
        // the opponent's id to evaluateAttack.
        if (peaceState == 0 && wm != null && !r.peaceOffered && !r.ceasefireActive) {
            AttackDecision decision = wm.evaluateAttack(r, (playerIsAttacker ? r.to : r.from).id);
            if (decision != null) {
                // Row 2 or higher means ready, row 1 means waiting with col as the format
                // argument, and lower rows mean the opponent is still advancing.
                int stage = decision.row;
                if (stage >= 2) {
                    peaceReadyText = LanguageManager.translate("wr_peace_ready"); //$NON-NLS-3$
                    peaceReadyColor.set(GOOD_COLOR);
                } else if (stage == 1) {
                    peaceReadyText = LanguageManager.format("wr_peace_wait", decision.col); //$NON-NLS-3$
                    peaceReadyColor.set(NEUTRAL_COLOR);
                } else {
                    peaceReadyText = LanguageManager.translate("wr_peace_advancing"); //$NON-NLS-3$
                    peaceReadyColor.set(BAD_COLOR);
                }
            }
        }
        if (button != null) {
            switch (peaceState) {
                case 1 -> {
                    button.text = LanguageManager.translate("wr_dictate_peace"); //$NON-NLS-3$ //$NON-NLS-4$
                    button.fillColor = UiDraw.accentColor;
                    button.icon = ImageAssets.handshakeIcon;
                }
                case 2 -> {
                    button.text = LanguageManager.translate("menu_close"); //$NON-NLS-3$ //$NON-NLS-4$
                    button.fillColor = UiDraw.disabledButtonColor;
                    button.icon = ImageAssets.menuCloseIcon;
                }
                default -> {
                    button.text = LanguageManager.format("mil_req_peace", 25); //$NON-NLS-3$
                    // Below 25 points the button is greyed but still runs onClose; draw adds the
                    // shortfall hint.
                    button.fillColor = diplomacyPoints >= 25L ? UiDraw.accentColor : UiDraw.disabledButtonColor;
                    button.icon = ImageAssets.handshakeIcon;
                }
            }
        }
    }

    @Override
    public final boolean touchDown(int touchX, int touchY) {
        // Hidden panels pass touches on; during the opening animation every touch is consumed so
        // neither the children nor the screen below react.
        if (!visible) return false;
        if (animating) return true;
        // Bounds are inclusive, so a touch exactly on the far edges still counts as inside and
        // reaches the children.
        if (touchX >= x && touchX <= x + width) {
            if (touchY >= y && touchY <= y + height) {
                return super.touchDown(touchX, touchY);
            }
        }
        // A tap outside the panel dismisses it.
        if (onBack != null) onBack.run();
        setVisible(false);
        return true;
    }

    @Override
    public final void draw(SpriteBatch batch) {
        if (!isActive()) return;
        int panelX = x;
        int displayY = y;
        int displayW = width;
        int displayH = height;
        // Background, then a grid of 2dp dots every 14dp, kept 8dp inside the edges.
        UiDraw.drawBackground(batch, panelX, displayY, displayW, displayH);
        batch.setColor(UiDraw.patternColor);
        int patternSpacing = UiDraw.dp(14);
        int patternSize = UiDraw.dp(2);
        int margin = UiDraw.dp(8);
        // Example with 1dp equal to 1px: dots start 15px in and repeat every 14px while below the
        // size minus 8.
        int patternStart = patternSpacing / 2 + margin;
        for (int px = patternStart; px < displayW - margin; px += patternSpacing)
            for (int py = patternStart; py < displayH - margin; py += patternSpacing)
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelX + px, displayY + py, patternSize, patternSize);
        batch.setColor(Color.WHITE);

        String title = LanguageManager.translate("mil_war_report"); //$NON-NLS-3$ //$NON-NLS-4$
        int panelCenterX = displayW / 2 + panelX;
        int titleTop = titleY + displayY;
        UiDraw.drawCenteredString(panelCenterX, titleHeight / 2 + titleTop, UiDraw.textColor, batch, title);
        // Sword ornaments flank the title only in mode 0 and only when the tiny font exists to
        // measure it, 10dp outside the title text.
        if (layoutMode == 0 && UiDraw.tinyFont != null) {
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.tinyFont, title);
            int halfTitle = (int) (layout.width / 2f);
            int decoSize = Math.max(UiDraw.dp(14), smallFontHeight());
            int decoY = Align.alignCenter(titleHeight, decoSize, 2, titleY + displayY);
            batch.setColor(UiDraw.secondaryTextColor);
            drawIcon(batch, ImageAssets.decoSwordsIcon, panelCenterX - halfTitle - decoSize - UiDraw.dp(10), decoY, decoSize, decoSize);
            drawIcon(batch, ImageAssets.decoSwordsIcon, UiDraw.dp(10) + (panelCenterX + halfTitle), decoY, decoSize, decoSize);
            batch.setColor(Color.WHITE);
        }
        // The separator is a third of the panel width and 3dp thick, centred under the title.
        int separatorWidth = displayW / 3;
        batch.setColor(UiDraw.highlightColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, panelCenterX - separatorWidth / 2, displayY + separatorY, separatorWidth, UiDraw.dp(3));
        batch.setColor(Color.WHITE);

        // reasonY is -1 in modes 2 and 3, which skips the reason line.
        if (report != null && reasonY >= 0) {
            StringBuilder reasonText = new StringBuilder();
            MathUtil.appendKeyWithSuffix("war_reason_label", " ", reasonText); //$NON-NLS-1$ //$NON-NLS-2$
            String reasonLine = reasonText.append(WarManager.describeWarReason(report)).toString();
            String reason = UiDraw.ellipsize(UiDraw.smallFont, reasonLine, contentWidth);
            drawCenteredText(panelCenterX, reasonY + displayY, UiDraw.secondaryTextColor, batch, reason);
        }

        War r = report;
        if (r != null && r.from != null && r.to != null) {
            NationInfo barLeft = r.from;
            NationInfo barRight = r.to;

            // Versus area with both nations' headers.
            int cx = panelX + contentX;
            int cy = displayY + versusY;
            int splitSize = contentWidth;
            fillRect(batch, cx, cy, splitSize, versusHeight, PANEL_COLOR, 1f);
            // The left half uses the attacker's colour, or ATTACKER_COLOR, and the right half the
            // defender's, each with alpha 0.8, over the gradient images.
            int meterSplit = splitSize / 2;
            Color leftColor = barLeft.color != null ? barLeft.color : ATTACKER_COLOR;
            Color rightColor = barRight.color == null ? DEFENDER_COLOR : barRight.color;
            batch.setColor(leftColor.r, leftColor.g, leftColor.b, 0.8f);
            drawIcon(batch, ImageAssets.gradientHorizontalLeftRight, cx, cy, meterSplit, versusHeight);
            batch.setColor(rightColor.r, rightColor.g, rightColor.b, 0.8f);
            int middleX = cx + meterSplit;
            drawIcon(batch, ImageAssets.gradientHorizontalRightLeft, middleX, cy, splitSize - meterSplit, versusHeight);
            batch.setColor(Color.WHITE);
            drawBorder(1f, cx, cy, splitSize, versusHeight, Math.max(1, UiDraw.dp(2)), UiDraw.borderColor, batch);

            int swordSize = Math.max(UiDraw.dp(16), fontHeight());
            // Each header gets half of the width left after the central sword icon, computed by
            // halfAfterInset.
            int headerWidth = MathUtil.halfAfterInset(16, splitSize - swordSize, 2);
            int headerY = UiDraw.dp(7) + cy;
            int headerHeight = Math.max(flagHeight, fontHeight());
            // Headers slide in from the sides during the opening animation.
            int slideIn = (int) ((1f - Easing.easeOutBackParam(animationTime / 0.45f)) * UiDraw.dp(22));
            // Rebel wars relabel the sides as rebels and government; the player's marker goes on
            // the left header only when the player is the attacker.
            boolean rebels = report.isRebel;
            // A positive slideIn shifts the left header left and the right header right; as the
            // easing approaches 1 the offset shrinks to 0.
            drawNationHeader(batch, UiDraw.dp(8) + cx - slideIn, headerWidth, headerY, headerHeight, barLeft, true,
                    LanguageManager.translate(rebels ? "gov_REBELS" : "pconf_attacker"), playerIsInvolved && playerIsAttacker); //$NON-NLS-3$ //$NON-NLS-4$
            drawNationHeader(batch, cx + splitSize - UiDraw.dp(8) - headerWidth + slideIn, headerWidth, headerY, headerHeight, barRight, false,
                    LanguageManager.translate(rebels ? "wr_role_government" : "pconf_defender"), playerIsInvolved && !playerIsAttacker); //$NON-NLS-3$ //$NON-NLS-4$
            batch.setColor(UiDraw.labelColor);
            drawIcon(batch, ImageAssets.decoSwordsIcon, middleX - swordSize / 2, Align.alignCenter(versusHeight, swordSize, 2, cy), swordSize, swordSize);
            batch.setColor(Color.WHITE);

            // Peace-support score.
            int scoreX = panelX + contentX;
            int scoreWidth = contentWidth;
            String scoreLabel = LanguageManager.translate("wr_score"); //$NON-NLS-3$ //$NON-NLS-4$
            int labelHeight = UiDraw.dp(2) + smallFontHeight();
            int labelY = displayY + scoreY - UiDraw.dp(1);
            int labelBaseline = UiDraw.textBaseline(UiDraw.smallFont, labelY, labelHeight);
            UiDraw.drawString(scoreX, labelBaseline, UiDraw.secondaryTextColor, batch, scoreLabel);
            // The badge is right-aligned on the score label line, its text ellipsized to leave
            // 24dp beside the label, filled at 0.22 and outlined at 0.9 of the status colour.
            if (statusText != null) {
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.smallFont, scoreLabel);
                int scoreLabelWidth = (int) layout.width;
                String statusLabel = UiDraw.ellipsize(UiDraw.smallFont, statusText, scoreWidth - scoreLabelWidth - UiDraw.dp(24));
                layout.setText(UiDraw.smallFont, statusLabel);
                int statusLabelWidth = (int) layout.width;
                int badgeWidth = UiDraw.dp(12) + statusLabelWidth;
                int badgeX = scoreX + scoreWidth - badgeWidth;
                fillRect(batch, badgeX, labelY, badgeWidth, labelHeight, statusColor, 0.22f);
                drawBorder(0.9f, badgeX, labelY, badgeWidth, labelHeight, Math.max(1, UiDraw.dp(1)), statusColor, batch);
                UiDraw.drawString(UiDraw.dp(6) + badgeX, labelBaseline, statusColor, batch, statusLabel);
            }
            // The bar eases from the centre toward displayedScoreRatio over 0.5 of animationTime:
            // 0.5 plus the ease value times the distance from 0.5.
            float scoreBarProgress = Easing.easeOutBackParam(animationTime / 0.5f) * (displayedScoreRatio - 0.5f) + 0.5f;
            int scoreRowY = displayY + scoreBarY;
            drawForceBar(batch, scoreX, scoreRowY, scoreWidth, scoreBarHeight, scoreBarProgress, report.from, report.to);
            float scoreWidthF = scoreWidth;
            // colW repeats drawForceBar's split so each score is drawn on its own side's section.
            int colW = Math.max(0, Math.min(scoreWidth, Math.round(scoreBarProgress * scoreWidthF)));
            drawBarLabel(scoreX, scoreRowY, colW, scoreBarHeight, batch, String.valueOf(attackerPeaceScore), true);
            drawBarLabel(scoreX + colW, scoreRowY, scoreWidth - colW, scoreBarHeight, batch, String.valueOf(defenderPeaceScore), false);
            if (confidenceY >= 0) {
                String confidence = UiDraw.ellipsize(UiDraw.smallFont, confidenceText, scoreWidthF);
                drawCenteredText(scoreWidth / 2 + scoreX, displayY + confidenceY, confidenceColor, batch, confidence);
            }

            // Statistics rows.
            int metricX = panelX + contentX;
            int metricWidth = contentWidth;
            if (statsY >= 0) {
                int sectionY = displayY + statsY;
                String sectionTitle = LanguageManager.translate("wr_section_stats"); //$NON-NLS-3$ //$NON-NLS-4$
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.smallFont, sectionTitle);
                int titleWidth = (int) layout.width;
                UiDraw.drawString(metricX, sectionY, UiDraw.secondaryTextColor, batch, sectionTitle);
                BitmapFont smallFont = UiDraw.smallFont;
                // The heading rule sits half the small font's cap height below the heading's y,
                // starts 8dp past the title and is drawn only when longer than 8dp.
                int lineY = (smallFont != null ? Math.round(smallFont.getCapHeight()) : UiDraw.dp(8)) / 2 + sectionY;
                int lineStart = titleWidth + metricX + UiDraw.dp(8);
                int lineWidth = metricX + metricWidth - lineStart;
                if (lineWidth > UiDraw.dp(8)) {
                    batch.setColor(UiDraw.dividerColor);
                    ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, lineStart, lineY, lineWidth, Math.max(1, UiDraw.dp(1)));
                    batch.setColor(Color.WHITE);
                }
            }
            int[] icons = new int[] {ImageAssets.skullIcon, ImageAssets.tankIcon, ImageAssets.mapStatIcon, ImageAssets.warExhaustionIcon};
            String[] keys = new String[] {"wr_metric_manpower", "wr_metric_equipment", "wr_metric_occupied", "war_exhaustion"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            for (int i = 0; i < 4; i++) {
                int rowY = metricSpacing * i + (displayY + metricsY);
                // Rows are revealed one after another.
                float progress = Easing.easeOutBackParam((animationTime - 0.1f - i * 0.06f) / 0.45f);
                int icon = icons[i];
                String key = LanguageManager.translate(keys[i]);
                String left = leftLabels[i];
                String right = rightLabels[i];
                // Row starts are staggered by 0.06: row 0 begins easing at 0.1 and row 3 at 0.28,
                // each over 0.45 of animationTime.
                float target = metricAnimFrom[i] + progress * (ratioValues[i] - metricAnimFrom[i]);
                int rowHeight = smallFontHeight();
                UiDraw.drawString(metricX, rowY, UiDraw.textColor, batch, left);
                GlyphLayout layout = UiDraw.layout;
                layout.setText(UiDraw.smallFont, left);
                int leftLabelWidth = (int) layout.width;
                layout.setText(UiDraw.smallFont, right);
                int rightLabelWidth = (int) layout.width;
                int rightLabelX = metricX + metricWidth - rightLabelWidth;
                UiDraw.drawString(rightLabelX, rowY, UiDraw.textColor, batch, right);
                // Icon size follows the small font height; the key label gets the room left
                // between the two value labels, but at least 20dp.
                int iconSize = MathUtil.paddedSize(2, rowHeight, UiDraw.dp(12));
                int keyAvailable = MathUtil.clampSize(24, metricWidth - leftLabelWidth - rightLabelWidth, iconSize);
                String keyLabel = UiDraw.ellipsize(UiDraw.smallFont, key, Math.max(UiDraw.dp(20), keyAvailable));
                layout.setText(UiDraw.smallFont, keyLabel);
                int keyBlockWidth = (int) layout.width + iconSize + UiDraw.dp(5);
                // The key block is centred, kept past the end of the left value by maxSize, and
                // Math.min keeps it 8dp clear of the right value, which wins when both cannot
                // hold.
                int keyX = Math.min(MathUtil.maxSize(8, leftLabelWidth + metricX, Align.alignCenter(metricWidth, keyBlockWidth, 2, metricX)),
                        rightLabelX - UiDraw.dp(8) - keyBlockWidth);
                batch.setColor(UiDraw.iconTintColor);
                BitmapFont smallFont = UiDraw.smallFont;
                drawIcon(batch, icon, keyX,
                        TextUtil.divideAndAdd((smallFont != null ? Math.round(smallFont.getCapHeight()) : UiDraw.dp(8)) - iconSize, 2f, rowY),
                        iconSize, iconSize);
                batch.setColor(Color.WHITE);
                UiDraw.drawString(UiDraw.dp(5) + (keyX + iconSize), rowY, UiDraw.labelColor, batch, keyLabel);
                // The bar sits 3dp below the label line.
                int barTop = UiDraw.dp(3) + (rowY + rowHeight);
                drawForceBar(batch, metricX, barTop, metricWidth, metricBarHeight, target, report.from, report.to);
            }

            // Capitulation progress.
            int actionX = panelX + contentX;
            int actionWidth = contentWidth;
            GlyphLayout layout = UiDraw.layout;
            layout.setText(UiDraw.smallFont, capitulationPercent);
            int rightCapWidth = (int) layout.width;
            String potentialCapitulation = UiDraw.ellipsize(UiDraw.smallFont, capitulationText, actionWidth - rightCapWidth - UiDraw.dp(10));
            UiDraw.drawString(actionX, displayY + capitulationY, UiDraw.secondaryTextColor, batch, potentialCapitulation);
            // Bad colour when the player's side is nearer capitulation, good when the player is
            // involved and the opponent is nearer, neutral for bystanders.
            Color capitulationColor = playerNearCapitulation ? BAD_COLOR : (playerIsInvolved ? GOOD_COLOR : NEUTRAL_COLOR);
            UiDraw.drawString(actionX + actionWidth - rightCapWidth, displayY + capitulationY, capitulationColor, batch, capitulationPercent);
            int meterY = displayY + capitulationBarY;
            fillRect(batch, actionX, meterY, actionWidth, capitulationBarHeight, BAR_BACK_COLOR, 1f);
            // Fill is the eased progress over 0.6 times width times displayedCapitulation, clamped
            // to the bar; 0.5 on 300px settles at 150px.
            int filled = Math.max(0, Math.min(actionWidth, Math.round(Easing.easeOutBackParam(animationTime / 0.6f) * actionWidth * displayedCapitulation)));
            if (filled > 0) {
                fillRect(batch, actionX, meterY, filled, capitulationBarHeight, capitulationColor, 1f);
                UiDraw.drawBar(1f, actionX, meterY, filled, capitulationBarHeight, 0, capitulationColor, batch);
            }
            drawBorder(1f, actionX, meterY, actionWidth, capitulationBarHeight, Math.max(1, UiDraw.dp(1)), UiDraw.borderColor, batch);

            // The hint appears only for a requesting player in a layout with a hint row; the
            // shortfall message below 25 points takes precedence over the readiness text.
            if (peaceHintY >= 0 && peaceState == 0) {
                String hint;
                if (diplomacyPoints < 25L) {
                    hint = UiDraw.ellipsize(UiDraw.smallFont, LanguageManager.format("wr_need_dp", diplomacyPoints, 25), contentWidth); //$NON-NLS-3$
                    drawCenteredText(contentWidth / 2 + (panelX + contentX), displayY + peaceHintY, BAD_COLOR, batch, hint);
                } else if (peaceReadyText != null) {
                    hint = UiDraw.ellipsize(UiDraw.smallFont, peaceReadyText, contentWidth);
                    drawCenteredText(contentWidth / 2 + (panelX + contentX), displayY + peaceHintY, peaceReadyColor, batch, hint);
                }
            }
        }

        // Children are drawn after all custom content, so the buttons appear on top of it.
        for (BaseActor child : children) {
            if (child != null && child.visible) {
                child.draw(batch, 0, 0);
            }
        }
        batch.setColor(Color.WHITE);
    }

    // Peace button action: bystanders only close the report, involved players hand it to the owner.
    private void openPeaceRequest() {
        // State 2 goes through onBackPressed, which runs onBack and hides the panel; otherwise
        // onClose runs and the panel stays visible.
        if (peaceState == 2) {
            onBackPressed();
        } else if (onClose != null) {
            onClose.run();
        }
    }

    // Dim the screen behind the panel.
    @Override
    public final void drawBackdrop(SpriteBatch batch, float backdropTransition) {
        // Nothing is drawn at a transition of 0.01 or less; otherwise the shadow alpha scales with
        // it, reaching 0.55 at a transition of 1.
        if (backdropTransition <= 0.01f) return;
        Color shadow = SHADOW_COLOR;
        batch.setColor(shadow.r, shadow.g, shadow.b, shadow.a * backdropTransition);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
    }

    @Override
    public final boolean capturesInput(int touchX, int touchY) {
        // Position is ignored: a visible panel claims all input, which lets touchDown see taps
        // outside it and dismiss the panel.
        return visible;
    }

    @Override
    public final boolean onBackPressed() {
        // Runs onBack before hiding; returning true marks the back event as handled.
        if (onBack != null) onBack.run();
        setVisible(false);
        return true;
    }
}
