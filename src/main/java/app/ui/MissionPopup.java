/*
 * Shows a modal mission picker with three paths (slot indices 0, 1 and 2) and applies the chosen
 * path to the mission state. show() fills every text and goal value from Localization, GameState
 * and MissionState, resets interaction state and starts the rise transition. Each frame, render()
 * calls layout(), which recomputes metrics and fitted strings only when the screen size changes or
 * laidOut was cleared, then draws a dim backdrop and the clipped card through renderCard() and its
 * slot helpers. Input code calls slotAt, isLaterButtonHit and setSelected, and showConfirm opens a
 * ConfirmDialog whose confirm writes the choice into MissionState and hides the popup. Layout
 * fields, the fitted strings, scratchColor and the shared UiDraw.glyphLayout are shared mutable
 * state, so drawing assumes layout() has already run.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.LayoutMath;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.editor2.ConfirmDialog;
import app.effects.FadeEffect;
import app.effects.Transition;
import app.effects.UiEffects;
import app.game.SoundManager;
import app.util.Numbers;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.EpochManager;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.MissionState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MapAreas;
import ru.nortarex.david.cgs.game.WarBalance;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Locale;

public final class MissionPopup {

    public static final Color INK_COLOR       = UiDraw.parseColor("1e1c19ff", "1e1c19ff");
    public static final Color CREAM          = UiDraw.parseColor("f3efe6ff", "f3efe6ff");
    public static final Color GRAY_TEXT = UiDraw.parseColor("aca79dff", "aca79dff");
    public static final Color GOLD_LINE          = UiDraw.parseColor("f5d36bff", "f5d36bff");
    public static final Color GOLD_TEXT          = UiDraw.parseColor("cbb47bff", "cbb47bff");
    public static final Color GOLD_BRIGHT             = UiDraw.parseColor("8c7a57ff", "8c7a57ff");

    /**
     * Indexed by slot index 0..2 and parallel to TEAM_BODY_COLORS, OPTION_LABEL_KEYS and
     * OPTION_NUM. Every per-slot loop hard-codes 3, so all these arrays must stay exactly three
     * long.
     */
    public static final Color[] TEAM_COLORS = {
            UiDraw.parseColor("d19e33ff", "d19e33ff"),
            UiDraw.parseColor("c44a40ff", "c44a40ff"),
            UiDraw.parseColor("4a90d6ff", "4a90d6ff"),
    };

    /**
     * Lighter companions of TEAM_COLORS, used for text, subtitles and inline icons inside a slot
     * and as the meter text color when the slot is not hovered.
     */
    public static final Color[] TEAM_BODY_COLORS = {
            UiDraw.parseColor("ecc35eff", "ecc35eff"),
            UiDraw.parseColor("f2847aff", "f2847aff"),
            UiDraw.parseColor("8cc0f3ff", "8cc0f3ff"),
    };

    /**
     * Translated into optionTitles by show(); the order here fixes which slot index carries which
     * path.
     */
    public static final String[] OPTION_LABEL_KEYS = {
            "mission_option_eco",
            "mission_option_exp",
            "mission_option_dip"
    };

    /**
     * Only measured, into slotNumberWidths, during layout().
     */
    public static final String[] OPTION_NUM = {"1", "2", "3"};

    // ---------- layout metrics ----------
    public int failOptionY;
    /**
     * All metrics below are written only by layout(), except slotDrawX and slotDrawY. Card-level
     * values such as cardX, buttonX, textY and the option chip positions are absolute. Slot values
     * such as slotTitleY, goalLabelY, rangeY, rewardBoxY and meterY are offsets from a slot's top.
     * The box values rewardLabelY, tooltipY and epochTextY are offsets from the reward box top,
     * which is itself at rewardBoxY.
     */
    public int failOptionWidth;
    public int slotWidth;
    public int slotHeight;
    public int slotSpacing;
    public int footerY;
    public int slotInset;
    public int slotPadding;
    public int slotInnerWidth;
    public int iconTop;
    public int iconSize;
    public int slotTitleY;
    public int goalLabelY;
    public int goalTextY;
    public int goalTextHeight;
    public int goalValueY;
    public int rangeY;
    public int rangeHeight;
    /**
     * Wide layout only: the reward box top, relative to the slot top.
     */
    public int rewardBoxY;
    public int rewardBoxHeight;
    public int accentInset;
    public int rewardLabelY;
    public int choosePathWidth;
    /**
     * Relative to the reward box top in the wide layout, but relative to the slot top in the
     * compact layout.
     */
    public int rewardTextY;
    public int footerWidth;
    public int rewardTextHeight;
    public int goalLineWidth;
    public int epochTextY;
    public int rewardLineWidth;
    /**
     * -1 tells renderCard to skip tooltips. It is non-negative only when the first wide pass fits
     * and at least one tooltip has height.
     */
    public int tooltipY;
    public int cardX;
    public int tooltipHeight;
    public int cardY;
    public int meterY;
    public int cardWidth;
    public int meterHeight;
    public int cardHeight;
    public int compactTextX;
    public int cardPadding;
    public int compactTextWidth;
    public int contentX;
    public int compactHeaderY;
    public int contentWidth;
    /**
     * -1 when no slot has a goal range, so compact slots draw no progress bar.
     */
    public int compactBarY;
    public int accentBarHeight;
    public int headerBarInset;
    public int titleY;
    public int headerHeight;
    public int iconX;
    public int headerIconSize;
    public int buttonX;
    public int buttonY;
    public int buttonWidth;
    public int buttonHeight;
    public int textY;
    /**
     * Written by renderSlot for the slot being drawn, including the press offset, and read by the
     * rest of that slot's drawing. It is not a layout output.
     */
    public int slotDrawX;
    /**
     * Height shared by the time and failure chips, and the step used to place the failure chip on
     * a second row.
     */
    public int optionHeight;
    public int slotDrawY;
    public int timeOptionX;
    public int timeOptionY;
    public int timeOptionWidth;
    public int failOptionX;

    // ---------- state ----------
    public boolean visible = false;
    /**
     * Drawn even while the popup is hidden, so an open confirmation stays on screen after the card
     * is gone. showConfirm recreates it if it was set to null.
     */
    public ConfirmDialog dialog = new ConfirmDialog();
    /**
     * Its progress is the global alpha for the backdrop and card. render keeps drawing while it
     * runs even after visible turns false.
     */
    public final Transition transition = new Transition();
    /**
     * Drives the staggered per-slot fade and slide in renderSlot. show() resets it to 0, and
     * nothing in this class advances it.
     */
    public float revealProgress = 0f;

    /**
     * The slot drawn shifted by dp(2) as pressed. The confirm cancel callback clears it back to
     * -1.
     */
    public int pressedIndex = -1;
    /**
     * When set, it wins over selectedIndex for the header accent color.
     */
    public int focusedIndex = -1;
    public int selectedIndex = -1;
    /**
     * Either flag renders the "later" button in its pressed style, with an opaque fill and the
     * title text color.
     */
    public boolean hovered = false;
    public boolean active = false;
    /**
     * Per-slot hover weight, expected to run from 0 to 1. It blends shadow, stripe, meter, glow
     * and meter text colors.
     */
    public final float[] slotAnim = new float[3];

    // ---------- texts ----------
    public String headerText   = "";
    /**
     * Raw texts are set by show(). layout() reads them to size the card, so changing one after
     * layout only takes effect once laidOut is cleared or the screen size changes.
     */
    public String descText     = "";
    public String laterText    = "";
    public String timeText     = "";
    public String failText     = "";
    public String goalLabel    = "";
    public String rewardLabel  = "";
    public String choosePathText = "";
    /**
     * null means no footer; layout then reserves dp(20) instead of a text line plus dp(22). show()
     * always resets it to null.
     */
    public String footerText   = null;
    public String epochText    = "";

    // per option: economy / expansion / diplomacy
    public final String[] optionTitles = new String[3];
    public final String[] goalLabels = new String[3];
    public final String[] goalValues = new String[3];
    /**
     * Image ids passed to ImageManager.getResolved for the icon beside the goal value.
     */
    public final int[] goalIcons = new int[3];
    /**
     * null means the slot has no progress range. In that case secondaryValues supplies the text
     * under the goal value, and there is no bar.
     */
    public final String[] goalRanges = new String[3];
    /**
     * Progress ratio current/target, clamped to 0..1 by show(). It is 0 when the slot has no
     * range.
     */
    public final float[] goalFill = new float[3];
    public final String[] secondaryValues = new String[3];
    public final String[] rewardLines = new String[3];
    public final String[] tooltipTexts = new String[3];
    /**
     * Goal label and value joined by ": ". It is used only in the confirmation message.
     */
    public final String[] summaryLines = new String[3];
    public final String[] footerLines = new String[3];

    // fitted texts, recomputed in layout()
    public String headerLine = "";
    /**
     * Fitted, possibly wrapped or truncated, copies of the raw texts that renderCard draws; they
     * are rebuilt on every real layout pass.
     */
    public String timeLine = "";
    public String failLine = "";
    public String goalLine     = "";
    public String rewardLineText = "";
    public String choosePathLine = "";

    /**
     * Per-slot strings fitted to the current layout mode. In compact mode slotHeaders and
     * slotFooterTexts are filled; in wide mode slotLimitTexts and slotLimitWidths are filled.
     */
    public final String[] slotTitles       = new String[3];
    public final String[] slotSubtitles    = new String[3];
    public final String[] slotValues       = new String[3];
    public final String[] slotDetails      = new String[3];
    public final String[] slotLimitTexts   = new String[3];
    public final String[] slotHeaders      = new String[3];
    public final String[] slotFooterTexts  = new String[3];
    public final int[] slotTitleWidths = new int[3];
    public final int[] slotSubtitleWidths = new int[3];
    public final int[] slotValueWidths = new int[3];
    public final int[] slotDetailWidths = new int[3];
    public final int[] slotLimitWidths = new int[3];
    public final int[] slotNumberWidths = new int[3];
    public final int[] slotHeaderWidths = new int[3];
    /**
     * Absolute top-left of each slot as laid out, without the reveal slide or press offset. slotAt
     * hit-tests against these.
     */
    public final int[] slotX       = new int[3];
    public final int[] slotY       = new int[3];
    public boolean compactLayout = false;
    /**
     * True only during the first wide layout pass and in no compact pass. Tooltip heights are
     * measured only then, so tooltips drop out once a later pass is needed.
     */
    public boolean estimatePass = true;
    /**
     * True only on the third wide pass. That pass sets iconSize to 0, which makes renderCard draw
     * a small inline icon beside each title instead of the round badge.
     */
    public boolean lastPass = false;

    // layout is cached for the current screen size
    public boolean laidOut = false;
    /**
     * Screen size the cached layout was built for. With laidOut it forms the cache key checked at
     * the top of layout().
     */
    public int laidOutWidth = -1;
    public int laidOutHeight = -1;

    // reusable colors
    public final Color scratchColor   = new Color();
    /**
     * Reused for the fading side lines in drawLabelBox. scratchColor is overwritten by almost
     * every draw step, so a color must be set immediately before each use.
     */
    public final Color strokeColor    = new Color();
    public final Color fillColor      = new Color();
    /**
     * Tints the top and bottom gradients in render. show() restores its alpha to 0.2.
     */
    public final Color shadowColor    = new Color(0f, 0f, 0f, 0.2f);
    public final Color dimColor       = new Color(0f, 0f, 0f, 0.2f);

    /**
     * Returns the visible height of a laid-out block: one line height plus the layout's height
     * minus the cap height. For example, line height 20, layout height 34 and cap height 10 give
     * 44. It is 0 for a missing font, a missing layout or an empty layout.
     */
    public static int textBlockHeight(BitmapFont font, GlyphLayout layout) {
        if (font == null || layout == null || layout.height <= 0) return 0;
        return (int) Math.ceil(font.getLineHeight() + layout.height - font.getCapHeight());
    }

    /** playerExpMultiplier under the name the mission tracker reads it by. */
    public static double expScale() {
        return playerExpMultiplier();
    }

    // experience multiplier of the player's country, falling back to the default balance
    public static double playerExpMultiplier() {
        GameState state = GameState.instance;
        CountryState player = null;
        WarManager warManager;
        if (state != null) {
            warManager = state.warManager;
        } else {
            warManager = null;
        }
        if (state != null) {
            player = state.playerCountry;
        }
        // The multiplier is looked up by the player's country name. A missing GameState, war
        // manager or player, or a name that indexOf reports as -1, falls back to
        // WarBalance.defaults.multiplier.
        if (warManager != null && player != null) {
            int index = warManager.indexOf(player.getName());
            return index != -1 ? warManager.getMultiplier(index) : WarBalance.defaults.multiplier;
        }
        return WarBalance.defaults.multiplier;
    }

    /**
     * Reuses the shared UiDraw.glyphLayout, so it overwrites whatever that layout held. The width
     * is rounded up, and null, empty text or a missing font gives 0.
     */
    public static int measureWidth(BitmapFont font, String text) {
        if (font == null || text == null || text.isEmpty()) return 0;
        GlyphLayout layoutText = UiDraw.glyphLayout;
        layoutText.setText(font, text);
        return (int) Math.ceil(layoutText.width);
    }

    public static String localizedOr(String key, String fallback) {
        // When the key is missing, the fallback is itself treated as a key and translated, not
        // returned as literal text.
        return LanguageManager.hasKey(key) ? LanguageManager.translate(key) : LanguageManager.translate(fallback);
    }

    /**
     * Wraps the text at maxWidth in the shared glyph layout and returns textBlockHeight. It
     * returns 0 for empty text, a missing font or a non-positive width.
     */
    public static int wrappedHeight(int maxWidth, BitmapFont font, String text) {
        if (font == null || text == null || text.isEmpty() || maxWidth <= 0) return 0;
        GlyphLayout layoutText = UiDraw.glyphLayout;
        layoutText.setText(font, text, 0, text.length(), Color.WHITE, maxWidth, 1, true, null);
        return textBlockHeight(font, layoutText);
    }

    // asks for confirmation before starting the chosen mission
    public final void showConfirm(int index) {
        String title = LanguageManager.translate("mission_confirm_title");
        if (title == null || title.isEmpty() || "mission_confirm_title".equals(title))
            title = "Confirm";
        // Builds the message from the title, goal summary and reward lines that show() filled, so
        // show() must have run first.
        String message = optionTitles[index] + "\n"
                + summaryLines[index] + "\n"
                + rewardLines[index] + "\n\n"
                + LanguageManager.translate("mission_confirm_desc");

        if (dialog == null) dialog = new ConfirmDialog();
        dialog.show(title, message, new ConfirmDialog.ConfirmListener() {
            @Override public void onConfirm() {
                MissionState state2 = MissionState.getInstance();
                // Any index other than 1 or 2 maps to path 0. The same mapping picks the level
                // from state2.levels.
                int sel = (index == 1) ? 1 : (index == 2) ? 2 : 0;
                CountryState player = GameState.getInstance().playerCountry;
                // Without a player country the mission state is left unchanged, but the popup
                // still hides below.
                if (player != null) {
                    // Resets the completion flags before the new mission is configured, so a
                    // previous result does not carry over.
                    state2.completed = false;
                    state2.failed = false;
                    state2.mode = sel;
                    state2.remainingDays = 3650;
                    // Path 0 copies the current variant into source and clears both counters. Its
                    // decay baseline is the player's gold income only when source is 0, and 0
                    // otherwise. Paths 1 and 2 take their baseline from state2.getAmount(player).
                    if (sel == 0) {
                        state2.source = state2.variant;
                        state2.bonusA = 0;
                        state2.bonusB = 0;
                        state2.decay = (state2.source == 0) ? player.getGoldIncome() : 0f;
                    } else {
                        state2.decay = state2.getAmount(player);
                    }
                    // The target strength is taken from the same levels array that show() used to
                    // compute the displayed goal.
                    state2.strength = state2.levels[sel];
                }
                // Hides the popup and resets the transition, so render's early-return branch takes
                // over and only the dialog is drawn.
                visible = false;
                transition.reset();
                SoundManager.getInstance().play(SoundManager.SoundEffect.BUTTON_CLICK);
            }

            @Override public void onCancel() {
                // Clears only the pressed slot. The popup stays open and the selection is kept.
                pressedIndex = -1;
            }
        });
    }

    /**
     * Returns -1 before the first layout. Edges are inclusive, and the test uses the laid-out
     * rectangles, ignoring the reveal slide and the dp(2) press offset.
     */
    public final int slotAt(int x, int y) {
        if (!laidOut) return -1;
        for (int j = 0; j < 3; j++) {
            if (x >= slotX[j] && x <= slotX[j] + slotWidth
                    && y >= slotY[j] && y <= slotY[j] + slotHeight)
                return j;
        }
        return -1;
    }

    public final void render(SpriteBatch spriteBatch) {
        // Even when hidden, the confirmation dialog is still drawn so it outlives the card.
        if (!visible && !transition.isRunning()) {
            if (dialog != null) dialog.draw(spriteBatch);
            return;
        }

        int viewW = AppSupport.graphics.getWidth();
        int viewH = AppSupport.graphics.getHeight();
        // One transition progress value scales every alpha below, so the backdrop, card and slots
        // fade together.
        float dimAlpha = transition.getProgress();
        // Must run before any card coordinate is read. It returns immediately while the cached
        // size still matches.
        layout();

        // Full-screen dim layer at up to 0.62 alpha, drawn with the one-pixel image stretched over
        // the view.
        spriteBatch.setColor(0f, 0f, 0f, 0.62f * dimAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, 0, 0, viewW, viewH);
        Color shadowColor = this.shadowColor;
        spriteBatch.setColor(shadowColor.r, shadowColor.g, shadowColor.b, shadowColor.a * dimAlpha);

        int gradientHeight = UiDraw.dp(300);
        // The same vertical gradient is drawn at the top and, flipped, at the bottom, each dp(300)
        // tall and tinted by shadowColor.
        ImageManager.getImage(ImageAssets.gradientVerticalImage).draw(spriteBatch, 0f, viewH - gradientHeight, viewW, gradientHeight, false);
        ImageManager.getImage(ImageAssets.gradientVerticalImage).draw(spriteBatch, 0f, 0f, viewW, gradientHeight, true);

        // The card is drawn inside the transition's clip. The finally block always ends the clip,
        // so an exception in renderCard cannot leave the batch clipped.
        transition.beginClip(spriteBatch, cardX, cardY, cardWidth, cardHeight);
        try {
            renderCard(spriteBatch, dimAlpha);
        } finally {
            transition.endClip(spriteBatch);
        }

        // Restores a white batch color, so the dialog is not tinted by the last card color.
        spriteBatch.setColor(Color.WHITE);
        if (dialog != null) dialog.draw(spriteBatch);
    }

    public final void renderCard(SpriteBatch spriteBatch, float dimAlpha) {
        UiEffects.drawShadow(spriteBatch, cardX, cardY, cardWidth, cardHeight, 0f, 0f, 0f, dimAlpha * 0.5f, UiDraw.dp(22));
        UiDraw.drawPanelShade(spriteBatch, cardX, cardY, cardWidth, cardHeight, dimAlpha);

        // header accent bar
        Color accentColor = GOLD_BRIGHT;
        // Accent priority is the focused slot, then the selected slot, then GOLD_BRIGHT. The bar
        // spans the card width minus headerBarInset on each side.
        if (focusedIndex != -1) accentColor = TEAM_COLORS[focusedIndex];
        else if (selectedIndex != -1) accentColor = TEAM_COLORS[selectedIndex];
        spriteBatch.setColor(accentColor.r, accentColor.g, accentColor.b, dimAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, cardX + headerBarInset, cardY + headerBarInset,
                cardWidth - headerBarInset * 2, accentBarHeight);

        BitmapFont smallFont = UiDraw.smallFont;
        // The dp(16) fallback keeps chip icon sizes valid when the small font is not loaded.
        int smallLineHeight = smallFont != null ? (int) Math.ceil(smallFont.getLineHeight()) : UiDraw.dp(16);
        // The people icon is sized to the large line height and positioned inside the header row
        // that starts at titleY.
        int headerIconY = Align.align(headerHeight, headerIconSize, 2, titleY);

        Color iconTint = UiDraw.iconTint;
        spriteBatch.setColor(UiDraw.blendColor(ImageAssets.peopleIcon, iconTint, dimAlpha));
        ImageManager.getImage(ImageAssets.peopleIcon).drawAtSize(spriteBatch, iconX, headerIconY, headerIconSize, headerIconSize);

        Color titleColor = UiDraw.titleTextColor;
        scratchColor.set(titleColor.r, titleColor.g, titleColor.b, dimAlpha);
        int titleX = iconX + headerIconSize;
        // The title starts dp(10) right of the icon and is centered vertically in the header row
        // using the large font.
        UiDraw.drawText(UiDraw.dp(10) + titleX, UiDraw.centerTextY(UiDraw.largeFont, titleY, headerHeight), scratchColor, spriteBatch, headerLine);

        // "later" button
        int pressed = (hovered || active) ? 1 : 0;
        Color buttonFill = UiDraw.panelFillColor;
        scratchColor.set(buttonFill.r, buttonFill.g, buttonFill.b, (pressed != 0 ? 1f : 0.7f) * dimAlpha);
        spriteBatch.setColor(scratchColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, buttonX, buttonY, buttonWidth, buttonHeight);

        Color borderColor = UiDraw.borderColor;
        scratchColor.set(borderColor.r, borderColor.g, borderColor.b, dimAlpha);
        UiDraw.drawOutline(buttonX, buttonY, buttonWidth, buttonHeight, UiDraw.dp(1), scratchColor, spriteBatch);
        Color laterColor = pressed != 0 ? titleColor : UiDraw.mutedTextColor;
        scratchColor.set(laterColor.r, laterColor.g, laterColor.b, dimAlpha);
        UiDraw.drawLabel(UiDraw.dp(11) + buttonX,
                UiDraw.centerTextY(UiDraw.smallFont, buttonY, buttonHeight), scratchColor, spriteBatch, laterText);

        // description
        if (UiDraw.mediumFont != null) {
            Color subtleColor = UiDraw.subtleTextColor;
            scratchColor.set(subtleColor.r, subtleColor.g, subtleColor.b, dimAlpha);
            GlyphLayout layoutText = UiDraw.glyphLayout;
            layoutText.setText(UiDraw.mediumFont, descText, scratchColor, contentWidth, 1, true);
            UiDraw.mediumFont.draw(spriteBatch, layoutText, contentX, textY);
        }

        // terms: time limit and failure
        drawOption(spriteBatch, timeOptionX, timeOptionY, timeOptionWidth, ImageAssets.hourglassIcon, timeLine, iconTint, titleColor, dimAlpha, smallLineHeight);
        Color warningColor = UiDraw.warningColor;
        drawOption(spriteBatch, failOptionX, failOptionY, failOptionWidth, ImageAssets.warningIcon, failLine, warningColor, warningColor, dimAlpha, smallLineHeight);

        spriteBatch.setColor(Color.WHITE);

        // index is a final copy of the loop variable and is used for all per-slot lookups in both
        // branches.
        for (int i = 0; i < 3; i++) {
            final int index = i;

            // In compact mode the gradient stripe covers the top of the slot down to the bottom of
            // the badge. In wide mode it stops at the goal label row.
            if (compactLayout) {
                float f = renderSlot(dimAlpha, i, iconTop + iconSize, spriteBatch);
                // A return of 0 means the slot is still unrevealed. renderSlot is also what sets
                // slotDrawX and slotDrawY, so it must run before anything below reads x and y.
                if (f <= 0) continue;

                BitmapFont slotSmallFont = UiDraw.smallFont;
                int smallLineH = slotSmallFont != null ? (int) Math.ceil(slotSmallFont.getLineHeight()) : UiDraw.dp(16);
                BitmapFont mf = UiDraw.mediumFont;
                int mediumLineH = mf != null ? (int) Math.ceil(mf.getLineHeight()) : UiDraw.dp(20);

                int x = slotDrawX;
                int y = slotDrawY;
                Color teamColor = TEAM_COLORS[index];
                Color bodyColor = TEAM_BODY_COLORS[index];
                // The badge center is x + slotInset + slotPadding + iconSize/2. For example, an
                // inset of 4, padding of 12 and icon of 36 put the center 34 right of the slot
                // edge and 18 below iconTop.
                float badgeLeft = slotInset + x + slotPadding;
                float badgeHalf = iconSize / 2.0F;
                renderIcon(spriteBatch, index, badgeHalf + badgeLeft, badgeHalf + (iconTop + y), f);

                int slotTextX = x + compactTextX;
                scratchColor.set(CREAM.r, CREAM.g, CREAM.b, f);
                UiDraw.drawSmallText(slotTextX, slotTitleY + y, scratchColor, spriteBatch, slotTitles[index]);

                // The goal header and the value follow each other on one row centered in a medium
                // line. The value starts dp(8) after the measured header width.
                int headerRowY = UiDraw.centerTextY(UiDraw.mediumFont, compactHeaderY + y, mediumLineH);
                UiDraw.drawNumberText(slotTextX, headerRowY, scratchColor, spriteBatch, slotHeaders[index]);

                scratchColor.set(bodyColor.r, bodyColor.g, bodyColor.b, f);
                int subtitleX = slotHeaderWidths[index] + slotTextX;
                UiDraw.drawFontText(spriteBatch, UiDraw.mediumFont, slotSubtitles[index], UiDraw.dp(8) + subtitleX, headerRowY, scratchColor);

                scratchColor.set(GRAY_TEXT.r, GRAY_TEXT.g, GRAY_TEXT.b, f);
                String slotSub = slotValues[index];
                // A range gives a label plus, when any slot reserved bar space, a bar below it.
                // Without a range, the secondary detail text is drawn instead, if there is one.
                if (slotSub != null) {
                    UiDraw.drawLabel(slotTextX, rangeY + y, scratchColor, spriteBatch, slotSub);
                    if (compactBarY >= 0) {
                        drawBar(spriteBatch, slotTextX, y + compactBarY, compactTextWidth, goalFill[index], teamColor, f);
                    }
                } else {
                    String slotDetail = slotDetails[index];
                    if (slotDetail != null) {
                        UiDraw.drawLabel(slotTextX, rangeY + y, scratchColor, spriteBatch, slotDetail);
                    }
                }

                // reward row
                spriteBatch.setColor(GOLD_LINE.r, GOLD_LINE.g, GOLD_LINE.b, f);
                ImageManager.getResolved(ImageAssets.trophyIcon).drawAtSize(spriteBatch, slotTextX,
                        y + rewardTextY, smallLineH, smallLineH);

                scratchColor.set(GOLD_LINE.r, GOLD_LINE.g, GOLD_LINE.b, f);
                String footerValue = slotFooterTexts[index];
                int textInfoY = UiDraw.centerTextY(UiDraw.smallFont, rewardTextY + y, smallLineH);
                UiDraw.drawCaption(UiDraw.dp(6) + (slotTextX + smallLineH), textInfoY, scratchColor, spriteBatch, footerValue);

                // The meter and selection outline come last, so the outline is drawn over the slot
                // contents.
                drawMeter(spriteBatch, index, x + slotPadding, y + meterY, slotInnerWidth, meterHeight, f);
                drawSelection(f, index, x, y, spriteBatch);

                spriteBatch.setColor(Color.WHITE);
            } else {
                // Wide slots stretch the gradient stripe from the inset down to the goal label
                // row.
                float f = renderSlot(dimAlpha, i, goalLabelY - slotInset, spriteBatch);
                if (f <= 0) continue;

                BitmapFont slotSmallFont = UiDraw.smallFont;
                int smallLineH = slotSmallFont != null ? (int) Math.ceil(slotSmallFont.getLineHeight()) : UiDraw.dp(16);
                BitmapFont mf = UiDraw.mediumFont;
                int mediumLineH = mf != null ? (int) Math.ceil(mf.getLineHeight()) : UiDraw.dp(20);
                BitmapFont lf = UiDraw.largeFont;
                int largeLineH = lf != null ? (int) Math.ceil(lf.getLineHeight()) : UiDraw.dp(26);

                int x = slotDrawX;
                int y = slotDrawY;
                int innerX = slotPadding + x;
                Color teamColor = TEAM_COLORS[index];
                Color bodyColor = TEAM_BODY_COLORS[index];

                scratchColor.set(CREAM.r, CREAM.g, CREAM.b, f);
                int badge = iconSize;
                // A positive iconSize means a round badge centered horizontally above a centered
                // title. On the last layout pass iconSize is 0, and an inline glyph sits left of
                // the title with the pair centered together.
                if (badge > 0) {
                    renderIcon(spriteBatch, index, x + slotWidth / 2.0F, badge / 2.0F + (iconTop + y), f);
                    scratchColor.set(CREAM.r, CREAM.g, CREAM.b, f);
                    UiDraw.drawSmallText(Align.align(slotWidth, slotTitleWidths[index], 2, x), y + slotTitleY, scratchColor, spriteBatch, slotTitles[index]);
                } else {
                    // Centers icon, gap and title as one block. For example, slotWidth 300, gap 8,
                    // icon 26 and title 100 give (300 - 134) / 2 = 83 from the slot's left edge.
                    int titleIconX = (slotWidth - (UiDraw.dp(8) + largeLineH + slotTitleWidths[index])) / 2 + x;
                    spriteBatch.setColor(bodyColor.r, bodyColor.g, bodyColor.b, f);
                    // Same glyph choice as renderIcon: index 1 and 2 get their own icons, and
                    // everything else gets the gold icon.
                    ImageManager.getResolved(index == 1 ? ImageAssets.decoSwordsIcon : index == 2 ? ImageAssets.handshakeIcon : ImageAssets.goldIcon)
                            .drawAtSize(spriteBatch, titleIconX, y + slotTitleY, largeLineH, largeLineH);
                    UiDraw.drawSmallText(UiDraw.dp(8) + (titleIconX + largeLineH),
                            UiDraw.centerTextY(UiDraw.largeFont, y + slotTitleY, largeLineH), scratchColor, spriteBatch, slotTitles[index]);
                }

                // Goal header with no icon (-1) and fading side lines, drawn across the slot's
                // inner width.
                drawLabelBox(f, goalLineWidth, -1, innerX, y + goalLabelY, slotInnerWidth, bodyColor, spriteBatch, goalLine);

                // goal description
                if (UiDraw.mediumFont != null) {
                    scratchColor.set(CREAM.r, CREAM.g, CREAM.b, f);
                    GlyphLayout layout = UiDraw.glyphLayout;
                    layout.setText(UiDraw.mediumFont, goalLabels[index], scratchColor, slotInnerWidth, 1, true);
                    int h = textBlockHeight(UiDraw.mediumFont, layout);
                    UiDraw.mediumFont.draw(spriteBatch, layout, innerX, Align.align(goalTextHeight, h, 2, y + goalTextY));
                }

                // goal value with icon
                int valueIconX = (slotWidth - (UiDraw.dp(8) + mediumLineH + slotSubtitleWidths[index])) / 2 + x;
                int valueRowY = y + goalValueY;
                spriteBatch.setColor(bodyColor.r, bodyColor.g, bodyColor.b, f);
                ImageManager.getResolved(goalIcons[index]).drawAtSize(spriteBatch, valueIconX,
                        Align.align(largeLineH, mediumLineH, 2, valueRowY), mediumLineH, mediumLineH);
                scratchColor.set(bodyColor.r, bodyColor.g, bodyColor.b, f);
                UiDraw.drawSmallText(UiDraw.dp(8) + (valueIconX + mediumLineH),
                        UiDraw.centerTextY(UiDraw.largeFont, valueRowY, largeLineH), scratchColor, spriteBatch, slotSubtitles[index]);

                int rangeTop = y + rangeY;
                scratchColor.set(GRAY_TEXT.r, GRAY_TEXT.g, GRAY_TEXT.b, f);
                String subValueText = slotValues[index];
                // The bar sits dp(5) below the range label, inset dp(8) on both sides. This
                // matches the space layout reserves: small line + dp(5) + dp(8).
                if (subValueText != null) {
                    UiDraw.drawLabel(Align.align(slotWidth, slotValueWidths[index], 2, x), rangeTop, scratchColor, spriteBatch, subValueText);
                    drawBar(spriteBatch,
                            UiDraw.dp(8) + innerX,
                            UiDraw.dp(5) + (rangeTop + smallLineH),
                            slotInnerWidth - UiDraw.dp(16),
                            goalFill[index], teamColor, f);
                } else {
                    String numText = slotDetails[index];
                    if (numText != null) {
                        // Without a range, the detail text is placed inside the reserved
                        // rangeHeight instead of at its top.
                        UiDraw.drawLabel(Align.align(slotWidth, slotDetailWidths[index], 2, x),
                                Align.align(rangeHeight, smallLineH, 2, rangeTop), scratchColor, spriteBatch, numText);
                    }
                }

                // reward box
                int blockOffY = y + rewardBoxY;
                // The reward box spans the slot's whole inner width.
                int midBlockX = slotInnerWidth;

                // Translucent black backing at 0.3 of the slot alpha, followed by a faint gold
                // outline.
                spriteBatch.setColor(0f, 0f, 0f, 0.3f * f);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX, blockOffY, midBlockX, rewardBoxHeight);

                scratchColor.set(GOLD_LINE.r, GOLD_LINE.g, GOLD_LINE.b, 0.38f * f);
                UiDraw.drawOutline(innerX, blockOffY, midBlockX, rewardBoxHeight, UiDraw.dp(1), scratchColor, spriteBatch);

                // corner marks
                scratchColor.set(GOLD_LINE.r, GOLD_LINE.g, GOLD_LINE.b, 0.85f * f);
                // Each corner gets two gold rectangles, dp(10) by dp(2) and dp(2) by dp(10),
                // forming an L bracket flush with the box edges.
                int cBig = UiDraw.dp(10);
                int cSmall = UiDraw.dp(2);
                spriteBatch.setColor(scratchColor);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX, blockOffY, cBig, cSmall); // top-left
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX, blockOffY, cSmall, cBig);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX + midBlockX - cBig, blockOffY, cBig, cSmall);  // top-right
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX + midBlockX - cSmall, blockOffY, cSmall, cBig);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX, blockOffY + rewardBoxHeight - cSmall, cBig, cSmall); // bottom-left
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX, blockOffY + rewardBoxHeight - cBig, cSmall, cBig);
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX + midBlockX - cBig, blockOffY + rewardBoxHeight - cSmall, cBig, cSmall); // bottom-right
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, innerX + midBlockX - cSmall, blockOffY + rewardBoxHeight - cBig, cSmall, cBig);

                // Text in the box is inset by accentInset on both sides, matching the width layout
                // used to measure rewardTextHeight.
                int ia = accentInset;
                int bodyTextX = innerX + ia;
                int bodyTextWidth = midBlockX - ia * 2;
                drawLabelBox(f, rewardLineWidth, ImageAssets.trophyIcon, bodyTextX, blockOffY + rewardLabelY, bodyTextWidth, GOLD_LINE, spriteBatch, rewardLineText);

                scratchColor.set(GOLD_LINE.r, GOLD_LINE.g, GOLD_LINE.b, f);
                // wrapLayout can return null, and the draw also requires a loaded font. The text
                // is placed inside rewardTextHeight, which is shared by all slots.
                GlyphLayout glE = UiDraw.wrapLayout(UiDraw.mediumFont, rewardLines[index], scratchColor, bodyTextWidth, 1);
                if (glE != null) {
                    int h = textBlockHeight(UiDraw.mediumFont, glE);
                    BitmapFont fEns = UiDraw.mediumFont;
                    int rewardY = Align.align(rewardTextHeight, h, 2, blockOffY + rewardTextY);
                    if (fEns != null) UiDraw.drawLayout(spriteBatch, fEns, glE, bodyTextX, rewardY);
                }

                scratchColor.set(GOLD_TEXT.r, GOLD_TEXT.g, GOLD_TEXT.b, f);
                // The limit line is placed at epochTextY below the box top and positioned within
                // the box width using its measured width.
                UiDraw.drawLabel(Align.align(midBlockX, slotLimitWidths[index], 2, innerX), blockOffY + epochTextY, scratchColor, spriteBatch, slotLimitTexts[index]);

                // Tooltips are drawn only when the first wide layout pass fit. Later passes set
                // tooltipY to -1.
                if (tooltipY >= 0) {
                    String descriptionText = tooltipTexts[index];
                    if (descriptionText != null && UiDraw.smallFont != null) {
                        scratchColor.set(GRAY_TEXT.r, GRAY_TEXT.g, GRAY_TEXT.b, f);
                        GlyphLayout layoutDesc = UiDraw.glyphLayout;
                        layoutDesc.setText(UiDraw.smallFont, descriptionText, scratchColor, bodyTextWidth, 1, true);
                        UiDraw.smallFont.draw(spriteBatch, layoutDesc, bodyTextX, blockOffY + tooltipY);
                    }
                }

                drawMeter(spriteBatch, index, innerX, y + meterY, slotInnerWidth, meterHeight, f);
                drawSelection(f, index, x, y, spriteBatch);

                spriteBatch.setColor(Color.WHITE);
            }
        }

        // Changing footerText after layout also changes the reserved footer space, so laidOut must
        // be cleared for the card height to follow.
        if (footerText != null) {
            Color footerColor = UiDraw.footerTextColor;
            scratchColor.set(footerColor.r, footerColor.g, footerColor.b, dimAlpha);
            UiDraw.drawLabel(Align.align(cardWidth, footerWidth, 2, cardX), footerY, scratchColor, spriteBatch, footerText);
        }

        spriteBatch.setColor(Color.WHITE);
    }

    // draws the slot card and returns its alpha, 0 while it is not revealed yet
    public final float renderSlot(float alpha, int index, int stripeHeight, SpriteBatch spriteBatch) {
        float eased = FadeEffect.smooth((revealProgress - index * 0.06F) / 0.22F);
        float slotAlpha = alpha * eased;
        // Below 0.01 the slot is not drawn at all, and slotDrawX and slotDrawY keep the previous
        // slot's values.
        if (slotAlpha <= 0.01F) {
            return 0.0F;
        }
        float hover = slotAnim[index];
        int pressOffset = pressedIndex == index ? UiDraw.dp(2) : 0;
        int x = slotX[index];
        // The slot slides by (1 - eased) * dp(12), reaching its laid-out position once eased is 1.
        int y = slotY[index] + (int) ((1.0F - eased) * UiDraw.dp(12));
        Color color = TEAM_COLORS[index];
        // The team-colored shadow appears only once hover exceeds 0.01 and scales with both hover
        // and slot alpha.
        if (hover > 0.01F) {
            UiEffects.drawShadow(spriteBatch, x + pressOffset, y + pressOffset, slotWidth, slotHeight,
                    color.r, color.g, color.b, 0.45F * hover * slotAlpha, UiDraw.dp(18));
        }
        // Each fill channel comes from the team color, INK_COLOR and the hover weight through
        // Numbers.blend. The fill's alpha stays 1, and drawCardBackground applies slotAlpha.
        float red = Numbers.blend(color.r, 0.05F, hover, INK_COLOR.r);
        float green = Numbers.blend(color.g, 0.05F, hover, INK_COLOR.g);
        float blue = Numbers.blend(color.b, 0.05F, hover, INK_COLOR.b);
        fillColor.set(red, green, blue, 1.0F);
        UiDraw.drawCardBackground(slotAlpha, x, y, slotWidth, slotHeight, pressOffset, fillColor, spriteBatch);
        // The press offset is folded into these fields so that everything drawn afterwards moves
        // with the pressed card.
        slotDrawX = x + pressOffset;
        slotDrawY = y + pressOffset;
        int inset = slotInset;
        // The stripe alpha is derived from hover and slotAlpha, and a solid dp(3) line in the team
        // color caps the top.
        spriteBatch.setColor(color.r, color.g, color.b, LayoutMath.weighted(hover, 0.16F, 0.3F, slotAlpha));
        ImageManager.getImage(ImageAssets.gradientVerticalImage).draw(spriteBatch, slotDrawX + inset, slotDrawY + inset,
                slotWidth - inset * 2, stripeHeight, true);
        spriteBatch.setColor(color.r, color.g, color.b, slotAlpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, slotDrawX + inset, slotDrawY + inset,
                slotWidth - inset * 2, UiDraw.dp(3));
        return slotAlpha;
    }

    // "choose this path" strip at the bottom of a slot
    public final void drawMeter(SpriteBatch spriteBatch, int index, int x, int y, int width, int height, float alpha) {
        Color color = TEAM_COLORS[index];
        float hover = slotAnim[index];
        spriteBatch.setColor(color.r, color.g, color.b, LayoutMath.weighted(hover, 0.86F, 0.14F, alpha));
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y, width, height);
        float outlineAlpha = LayoutMath.weighted(hover, 0.4F, 0.6F, alpha);
        scratchColor.set(color.r, color.g, color.b, outlineAlpha);
        UiDraw.drawOutline(x, y, width, height, UiDraw.dp(1), scratchColor, spriteBatch);
        // Perceived brightness uses the Rec. 709 luma weights 0.2126, 0.7152 and 0.0722. Above 0.5
        // the team color gets dark text, otherwise light text.
        float redPart = color.r * 0.2126F;
        float greenPart = color.g * 0.7152F + redPart;
        Color textColor = color.b * 0.0722F + greenPart > 0.5F ? UiDraw.darkTextColor : UiDraw.lightTextColor;
        // Lerps from the body color at hover 0 to the contrast color at hover 1. Alpha is then
        // forced back to the slot alpha.
        scratchColor.set(TEAM_BODY_COLORS[index]).lerp(textColor, hover);
        scratchColor.a = alpha;
        int textY = UiDraw.centerTextY(UiDraw.mediumFont, y, height);
        UiDraw.drawFontText(spriteBatch, UiDraw.mediumFont, choosePathLine, Align.align(width, choosePathWidth, 2, x), textY, scratchColor);
    }

    // centered label with optional icon and fading lines on both sides
    public final void drawLabelBox(float alpha, int textWidth, int icon, int x, int y, int width, Color color,
            SpriteBatch spriteBatch, String text) {
        BitmapFont smallFont = UiDraw.smallFont;
        int lineHeight = smallFont != null ? (int) Math.ceil(smallFont.getLineHeight()) : UiDraw.dp(16);
        int iconSpace = icon >= 0 ? UiDraw.dp(5) + lineHeight : 0;
        int blockWidth = iconSpace + textWidth;
        int left = Align.align(width, blockWidth, 2, x);
        if (icon >= 0) {
            spriteBatch.setColor(color.r, color.g, color.b, alpha);
            ImageManager.getResolved(icon).drawAtSize(spriteBatch, left, y, lineHeight, lineHeight);
        }
        scratchColor.set(color.r, color.g, color.b, alpha);
        UiDraw.drawCaption(left + iconSpace, UiDraw.centerTextY(UiDraw.smallFont, y, lineHeight), scratchColor, spriteBatch, text);
        // The side lines sit at half the line height and stop dp(8) short of the block. For
        // example, x 0, width 300, block 100 at left 100 gives a left line of 92 and a right line
        // from 208 with length 92.
        int lineY = lineHeight / 2 + y;
        int gap = UiDraw.dp(8);
        int leftLength = left - gap - x;
        int rightStart = left + blockWidth + gap;
        int rightLength = x + width - rightStart;
        strokeColor.set(color.r, color.g, color.b, alpha * 0.45F);
        // A side line is skipped when it would be dp(6) or shorter, so narrow slots get no stray
        // stubs.
        if (leftLength > UiDraw.dp(6)) {
            UiDraw.drawFadeLine(spriteBatch, x, lineY, leftLength, UiDraw.dp(1), strokeColor, true);
        }
        if (rightLength > UiDraw.dp(6)) {
            UiDraw.drawFadeLine(spriteBatch, rightStart, lineY, rightLength, UiDraw.dp(1), strokeColor, false);
        }
    }

    // outline around the selected slot
    public final void drawSelection(float alpha, int index, int x, int y, SpriteBatch spriteBatch) {
        if (index != selectedIndex) {
            return;
        }
        Color color = TEAM_COLORS[index];
        scratchColor.set(color.r, color.g, color.b, alpha);
        int left = x - UiDraw.dp(2);
        int top = y - UiDraw.dp(2);
        int outlineWidth = UiDraw.dp(4) + slotWidth;
        int outlineHeight = UiDraw.dp(4) + slotHeight;
        UiDraw.drawOutline(left, top, outlineWidth, outlineHeight, UiDraw.dp(2), scratchColor, spriteBatch);
    }

    /**
     * The fill is clamped to 0..1, and the filled width is truncated to whole pixels. For example,
     * a width of 200 and fill of 0.37 give 74. A thin white highlight of at least one pixel runs
     * along the filled part.
     */
    public final void drawBar(SpriteBatch spriteBatch, int x, int y, int width, float fill, Color color, float alpha) {
        float progress = FadeEffect.clamp01(fill);
        int barHeight = UiDraw.dp(8);
        spriteBatch.setColor(0.0F, 0.0F, 0.0F, 0.45F * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y, width, barHeight);
        int filled = (int) (width * progress);
        if (filled > 0) {
            spriteBatch.setColor(color.r, color.g, color.b, 0.95F * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y, filled, barHeight);
            spriteBatch.setColor(1.0F, 1.0F, 1.0F, 0.22F * alpha);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y, filled, Math.max(1, UiDraw.dp(1)));
        }
        scratchColor.set(GRAY_TEXT.r, GRAY_TEXT.g, GRAY_TEXT.b, alpha * 0.35F);
        UiDraw.drawOutline(x, y, width, barHeight, 1, scratchColor, spriteBatch);
    }

    // round badge with the option glyph
    public final void renderIcon(SpriteBatch spriteBatch, int index, float centerX, float centerY, float alpha) {
        Color color = TEAM_COLORS[index];
        float radius = iconSize / 2.0F;
        UiEffects.drawGlow(centerX, centerY, radius * 2.1F, LayoutMath.weighted(slotAnim[index], 0.3F, 0.35F, alpha), color, spriteBatch);
        scratchColor.set(color.r * 0.3F, color.g * 0.3F, color.b * 0.3F, alpha);
        UiDraw.drawRing(centerX, centerY, radius, 0.0F, 0.0F, 360.0F, scratchColor, spriteBatch);
        scratchColor.set(color.r, color.g, color.b, alpha);
        UiDraw.drawRing(centerX, centerY, radius, radius - UiDraw.dpFloat(2.5F), 0.0F, 360.0F, scratchColor, spriteBatch);
        Color bodyColor = TEAM_BODY_COLORS[index];
        scratchColor.set(bodyColor.r, bodyColor.g, bodyColor.b, 0.35F * alpha);
        UiDraw.drawRing(centerX, centerY, radius - UiDraw.dpFloat(5.0F), radius - UiDraw.dpFloat(6.0F), 0.0F, 360.0F, scratchColor, spriteBatch);
        int glyphSize = Math.round(iconSize * 0.5F);
        spriteBatch.setColor(CREAM.r, CREAM.g, CREAM.b, alpha);
        LazyTexture glyph = ImageManager.getResolved(index == 1 ? ImageAssets.decoSwordsIcon : index == 2 ? ImageAssets.handshakeIcon : ImageAssets.goldIcon);
        float half = glyphSize / 2.0F;
        glyph.drawAtSize(spriteBatch, Math.round(centerX - half), Math.round(centerY - half), glyphSize, glyphSize);
    }

    // chip with an icon and a line of text
    public final void drawOption(SpriteBatch spriteBatch, int x, int y, int width, int icon, String text, Color iconColor,
            Color textColor, float alpha, int glyphSize) {
        Color fill = UiDraw.panelFillColor;
        scratchColor.set(fill.r, fill.g, fill.b, alpha);
        spriteBatch.setColor(scratchColor);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(spriteBatch, x, y, width, optionHeight);
        Color border = UiDraw.chipBorderColor;
        scratchColor.set(border.r, border.g, border.b, alpha);
        UiDraw.drawOutline(x, y, width, optionHeight, UiDraw.dp(1), scratchColor, spriteBatch);
        int iconLeft = UiDraw.dp(10) + x;
        spriteBatch.setColor(UiDraw.blendColor(icon, iconColor, alpha));
        ImageManager.getImage(icon).drawAtSize(spriteBatch, iconLeft, Align.align(optionHeight, glyphSize, 2, y), glyphSize, glyphSize);
        scratchColor.set(textColor.r, textColor.g, textColor.b, alpha);
        UiDraw.drawLabel(UiDraw.dp(6) + (iconLeft + glyphSize), UiDraw.centerTextY(UiDraw.smallFont, y, optionHeight), scratchColor, spriteBatch, text);
    }

    /**
     * Ignores indices outside 0..2 and repeats of the current choice, so the select sound plays
     * only on a real change.
     */
    public final void setSelected(int index) {
        if (index >= 0 && index < 3 && index != selectedIndex) {
            selectedIndex = index;
            SoundManager.getInstance().play(SoundManager.SoundEffect.SELECT);
        }
    }

    /**
     * Inclusive rectangle test against the laid-out button. It is always false before the first
     * layout.
     */
    public final boolean isLaterButtonHit(int x, int y) {
        if (laidOut) {
            if (x >= buttonX && x <= buttonX + buttonWidth) {
                if (y >= buttonY && y <= buttonY + buttonHeight) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void layout() {
        int width = AppSupport.graphics.getWidth();
        int height = AppSupport.graphics.getHeight();
        // The cache is keyed only on screen size and laidOut. show() clears laidOut, so new texts
        // are measured again.
        if (laidOut && width == laidOutWidth && height == laidOutHeight) {
            return;
        }
        BitmapFont smallFont = UiDraw.smallFont;
        // Font-less fallbacks of dp(16), dp(20) and dp(26) keep every metric defined when fonts
        // are not loaded.
        int smallLineH = smallFont != null ? (int) Math.ceil(smallFont.getLineHeight()) : UiDraw.dp(16);
        BitmapFont mediumFont = UiDraw.mediumFont;
        int mediumLineH = mediumFont != null ? (int) Math.ceil(mediumFont.getLineHeight()) : UiDraw.dp(20);
        BitmapFont largeFont = UiDraw.largeFont;
        int largeLineH = largeFont != null ? (int) Math.ceil(largeFont.getLineHeight()) : UiDraw.dp(26);

        headerBarInset = UiDraw.scale(4);
        cardPadding = UiDraw.dp(22);
        slotSpacing = UiDraw.dp(16);
        int fullWidth = Numbers.fitWidth(32, width, UiDraw.dp(1000));
        int available = fullWidth - cardPadding * 2;
        int columnWidth = LayoutMath.divideRemaining(slotSpacing, 2, available, 3);
        // slots stack vertically on narrow screens
        boolean compact = UiDraw.isPortrait() || columnWidth < UiDraw.dp(230);
        compactLayout = compact;
        if (compact) {
            cardPadding = UiDraw.dp(16);
            slotSpacing = UiDraw.dp(12);
            // Compact cards are at most dp(560) wide and leave dp(12) on each side, and each slot
            // spans the full content width.
            cardWidth = Math.min(width - UiDraw.dp(24), UiDraw.dp(560));
            contentWidth = cardWidth - cardPadding * 2;
            slotWidth = contentWidth;
        } else {
            cardWidth = fullWidth;
            contentWidth = fullWidth - cardPadding * 2;
            slotWidth = columnWidth;
        }

        int accent = accentBarHeight = UiDraw.dp(6);
        int headerTop = UiDraw.dp(14) + accent;
        buttonHeight = UiDraw.dp(10) + smallLineH;
        int laterWidth = measureWidth(UiDraw.smallFont, laterText);
        buttonWidth = UiDraw.dp(22) + laterWidth;
        headerHeight = Math.max(largeLineH, buttonHeight);
        headerIconSize = largeLineH;
        int titleWidth = measureWidth(UiDraw.largeFont, headerText);
        // The title is centered over the whole card only if it fits between two button-width
        // reservations plus the icon. For example, content 900 and button 80 allow 900 - 184 - 26
        // - 10 = 680. A wider title is wrapped to the room left beside the button.
        boolean centeredTitle = titleWidth <= contentWidth - (UiDraw.dp(12) + buttonWidth) * 2 - headerIconSize - UiDraw.dp(10);
        if (centeredTitle) {
            headerLine = headerText;
        } else {
            int minWidth = UiDraw.dp(60);
            headerLine = UiDraw.wrapText(UiDraw.largeFont, headerText,
                    Numbers.atLeast(10, contentWidth - buttonWidth - UiDraw.dp(12) - headerIconSize, minWidth));
        }
        int titleIconSpace = UiDraw.dp(10) + headerIconSize;
        int titleBlockWidth = measureWidth(UiDraw.largeFont, headerLine) + titleIconSpace;
        int descTop = Numbers.offset(6, headerHeight, headerTop);
        // Vertical positions from here on are offsets from the card top. They become absolute only
        // after cardY is known near the end.
        int optionsTop = Numbers.offset(12, wrappedHeight(contentWidth, UiDraw.mediumFont, descText), descTop);
        optionHeight = UiDraw.dp(10) + smallLineH;
        int optionPad = UiDraw.dp(6) + Numbers.scaledSum(10, 2, smallLineH);
        int bothOptionsWidth = Numbers.offset(12, measureWidth(UiDraw.smallFont, timeText) + optionPad,
                measureWidth(UiDraw.smallFont, failText) + optionPad);
        // Both chips with their gap must fit the content width. Otherwise the failure chip moves
        // below the time chip, optionHeight plus dp(6) lower.
        boolean oneRow = bothOptionsWidth <= contentWidth;
        // Each chip text is wrapped in case a single chip is wider than the card. The chip widths
        // are then measured from the wrapped lines.
        timeLine = UiDraw.wrapText(UiDraw.smallFont, timeText, contentWidth - optionPad);
        failLine = UiDraw.wrapText(UiDraw.smallFont, failText, contentWidth - optionPad);
        timeOptionWidth = measureWidth(UiDraw.smallFont, timeLine) + optionPad;
        failOptionWidth = measureWidth(UiDraw.smallFont, failLine) + optionPad;
        int failTop = oneRow ? optionsTop : UiDraw.dp(6) + (optionHeight + optionsTop);
        int slotsTop = UiDraw.dp(16) + (optionHeight + failTop);
        int footerSpace = footerText != null ? UiDraw.dp(22) + smallLineH : UiDraw.dp(20);
        // Only the wide passes check the card height against this limit. The compact card height
        // is not capped.
        int maxHeight = height - UiDraw.dp(24);
        int slotsBlockHeight;
        if (compact) {
            estimatePass = false;
            lastPass = false;
            slotInset = UiDraw.scale(4);
            slotPadding = UiDraw.dp(12);
            slotInnerWidth = Math.max(UiDraw.dp(60), slotWidth - slotPadding * 2);
            accentInset = 0;
            iconSize = Numbers.clampSize(6, mediumLineH * 2, UiDraw.dp(36));
            iconTop = UiDraw.dp(12) + slotInset;
            compactTextX = UiDraw.dp(12) + (slotInset + slotPadding + iconSize);
            compactTextWidth = Math.max(UiDraw.dp(40), slotWidth - compactTextX - slotInset - slotPadding);
            slotTitleY = UiDraw.dp(10) + slotInset;
            compactHeaderY = Numbers.offset(2, largeLineH, slotTitleY);
            rangeY = Numbers.offset(4, mediumLineH, compactHeaderY);
            int cursor = rangeY + smallLineH;
            // The bar row is reserved once for all slots if any slot has a range, so every compact
            // slot keeps the same height.
            compactBarY = -1;
            for (int slot = 0; slot < 3; slot++) {
                if (goalRanges[slot] != null) {
                    compactBarY = UiDraw.dp(4) + cursor;
                    cursor = Numbers.offset(6, UiDraw.dp(4), cursor);
                    break;
                }
            }
            rewardTextY = UiDraw.dp(6) + cursor;
            // The slot body ends below whichever is lower, the reward row or the badge.
            int contentBottom = Math.max(rewardTextY + smallLineH, iconTop + iconSize);
            meterY = UiDraw.dp(10) + contentBottom;
            meterHeight = UiDraw.dp(10) + mediumLineH;
            slotHeight = UiDraw.dp(12) + meterHeight + slotInset + meterY;
            // The compact block is three slots plus two gaps.
            slotsBlockHeight = slotSpacing * 2 + slotHeight * 3;
            cardHeight = slotsTop + slotsBlockHeight + footerSpace;
        } else {
            slotsBlockHeight = 0;
            // up to three passes: the second drops the tooltip, the last also drops the badge
            for (int pass = 0; pass < 3; pass++) {
                estimatePass = pass == 0;
                lastPass = pass == 2;
                slotInset = UiDraw.scale(4);
                slotPadding = UiDraw.dp(14);
                slotInnerWidth = Math.max(UiDraw.dp(60), slotWidth - slotPadding * 2);
                int cursor = UiDraw.dp(14) + slotInset;
                iconTop = cursor;
                if (lastPass) {
                    iconSize = 0;
                } else {
                    iconSize = Numbers.clampSize(14, mediumLineH * 2, UiDraw.dp(40));
                    cursor = Numbers.offset(8, iconSize, cursor);
                }
                slotTitleY = cursor;
                goalLabelY = Numbers.offset(12, largeLineH, cursor);
                goalTextY = Numbers.offset(6, smallLineH, goalLabelY);
                goalTextHeight = 0;
                // The goal text height is the tallest of the three wrapped labels, so all columns
                // share the same rows.
                for (int slot = 0; slot < 3; slot++) {
                    goalTextHeight = Math.max(goalTextHeight, wrappedHeight(slotInnerWidth, UiDraw.mediumFont, goalLabels[slot]));
                }
                goalValueY = Numbers.offset(2, goalTextHeight, goalTextY);
                rangeY = Numbers.offset(8, largeLineH, goalValueY);
                int rangeSpace = smallLineH;
                // When any slot has a range, the row grows from one small line to small line +
                // dp(5) + dp(8), leaving room for the bar under the label.
                for (int slot = 0; slot < 3; slot++) {
                    if (goalRanges[slot] != null) {
                        rangeSpace = UiDraw.dp(8) + (UiDraw.dp(5) + smallLineH);
                        break;
                    }
                }
                rangeHeight = rangeSpace;
                rewardBoxY = Numbers.offset(16, rangeSpace, rangeY);
                accentInset = UiDraw.dp(10);
                int boxTextWidth = Math.max(UiDraw.dp(40), slotInnerWidth - accentInset * 2);
                rewardTextHeight = 0;
                tooltipHeight = 0;
                for (int slot = 0; slot < 3; slot++) {
                    BitmapFont rewardFont = UiDraw.mediumFont;
                    String reward = rewardLines[slot];
                    int rewardHeight;
                    // The reward text height is the tallest of the three wrapped rewards at the
                    // box text width, and 0 for missing or empty text.
                    if (rewardFont != null && reward != null && !reward.isEmpty() && boxTextWidth > 0) {
                        rewardHeight = textBlockHeight(rewardFont, UiDraw.wrapLayout(rewardFont, reward, Color.WHITE, boxTextWidth, 1));
                    } else {
                        rewardHeight = 0;
                    }
                    rewardTextHeight = Math.max(rewardTextHeight, rewardHeight);
                    // Tooltip heights are measured only on the first pass. On later passes
                    // tooltipHeight stays 0, so tooltips are dropped.
                    if (estimatePass) {
                        tooltipHeight = Math.max(tooltipHeight, wrappedHeight(boxTextWidth, UiDraw.smallFont, tooltipTexts[slot]));
                    }
                }
                rewardLabelY = accentInset;
                rewardTextY = Numbers.offset(6, smallLineH, rewardLabelY);
                epochTextY = Numbers.offset(2, rewardTextHeight, rewardTextY);
                int boxContent = epochTextY + smallLineH;
                // A tooltip, when present, goes dp(8) below the epoch line and extends the box.
                if (estimatePass && tooltipHeight > 0) {
                    tooltipY = UiDraw.dp(8) + boxContent;
                    boxContent = tooltipHeight + tooltipY;
                } else {
                    tooltipY = -1;
                }
                rewardBoxHeight = boxContent + accentInset;
                meterY = Numbers.offset(14, rewardBoxHeight, rewardBoxY);
                meterHeight = UiDraw.dp(12) + mediumLineH;
                slotsBlockHeight = meterY + (UiDraw.dp(14) + meterHeight + slotInset);
                // Wide slots form a single row, so the slot height and the block height are equal.
                slotHeight = slotsBlockHeight;
                cardHeight = slotsTop + slotsBlockHeight + footerSpace;
                if (cardHeight <= maxHeight) {
                    break;
                }
            }
        }

        // The card is centered on the screen. Integer division rounds an odd remainder down.
        cardX = (width - cardWidth) / 2;
        cardY = (height - cardHeight) / 2;
        contentX = cardX + cardPadding;
        titleY = cardY + headerTop;
        // A centered title positions the icon-plus-title block within the card width. A wrapped
        // title starts at the left of the content.
        iconX = centeredTitle ? Align.align(cardWidth, titleBlockWidth, 2, cardX) : contentX;
        buttonX = cardX + cardWidth - cardPadding - buttonWidth;
        buttonY = Align.align(headerHeight, buttonHeight, 2, titleY);
        textY = cardY + descTop;
        timeOptionY = cardY + optionsTop;
        failOptionY = cardY + failTop;
        if (oneRow) {
            // On one row the two chips and their dp(12) gap are centered as a pair. On two rows
            // each chip is positioned on its own.
            timeOptionX = (cardWidth - (UiDraw.dp(12) + timeOptionWidth + failOptionWidth)) / 2 + cardX;
            failOptionX = UiDraw.dp(12) + (timeOptionX + timeOptionWidth);
        } else {
            timeOptionX = Align.align(cardWidth, timeOptionWidth, 2, cardX);
            failOptionX = Align.align(cardWidth, failOptionWidth, 2, cardX);
        }
        int slotsY = cardY + slotsTop;
        // Slot rectangles are placed with Numbers.slotPosition, vertically in compact mode and
        // horizontally in wide mode, from the top of the slot area.
        for (int slot = 0; slot < 3; slot++) {
            if (compactLayout) {
                slotX[slot] = contentX;
                slotY[slot] = Numbers.slotPosition(slotHeight, slotSpacing, slot, slotsY);
            } else {
                slotX[slot] = Numbers.slotPosition(slotWidth, slotSpacing, slot, contentX);
                slotY[slot] = slotsY;
            }
        }
        // The footer baseline is dp(10) below the slots. The footer width is 0 when there is no
        // footer text.
        footerY = UiDraw.dp(10) + (slotsY + slotsBlockHeight);
        footerWidth = measureWidth(UiDraw.smallFont, footerText);
        // The goal and reward headers are truncated to leave at least dp(40) for the side lines.
        // The reward header also subtracts its box insets and icon.
        goalLine = UiDraw.truncate(UiDraw.smallFont, goalLabel, slotInnerWidth - UiDraw.dp(40), "...");
        goalLineWidth = UiDraw.textWidth(UiDraw.smallFont, goalLine);
        rewardLineText = UiDraw.truncate(UiDraw.smallFont, rewardLabel, slotInnerWidth - accentInset * 2 - smallLineH - UiDraw.dp(40), "...");
        rewardLineWidth = UiDraw.textWidth(UiDraw.smallFont, rewardLineText);
        int pathRoom = slotInnerWidth - UiDraw.dp(16);
        choosePathLine = UiDraw.truncate(UiDraw.mediumFont, choosePathText, Math.max(UiDraw.dp(30), pathRoom), "...");
        choosePathWidth = UiDraw.textWidth(UiDraw.mediumFont, choosePathLine);

        for (int slot = 0; slot < 3; slot++) {
            slotNumberWidths[slot] = UiDraw.textWidth(UiDraw.smallFont, OPTION_NUM[slot]);
            if (compactLayout) {
                slotTitles[slot] = UiDraw.truncate(UiDraw.largeFont, optionTitles[slot], compactTextWidth, "...");
                slotSubtitles[slot] = UiDraw.truncate(UiDraw.mediumFont, goalValues[slot], Math.max(UiDraw.dp(30), compactTextWidth / 2), "...");
                slotSubtitleWidths[slot] = UiDraw.textWidth(UiDraw.mediumFont, slotSubtitles[slot]);
                // The compact header is the goal label with ":" appended by Align.join. It is
                // wrapped into the width left over after the value.
                String headerSource = Align.join(goalLabels[slot], ":", new StringBuilder());
                int minHeaderWidth = UiDraw.dp(30);
                String header = UiDraw.wrapText(UiDraw.mediumFont, headerSource,
                        Numbers.atLeast(8, compactTextWidth - slotSubtitleWidths[slot], minHeaderWidth));
                slotHeaders[slot] = header;
                slotHeaderWidths[slot] = measureWidth(UiDraw.mediumFont, header);
                int minFooterWidth = UiDraw.dp(30);
                slotFooterTexts[slot] = UiDraw.truncate(UiDraw.smallFont, footerLines[slot],
                        Numbers.atLeast(6, compactTextWidth - smallLineH, minFooterWidth), "...");
                String range = goalRanges[slot];
                slotValues[slot] = range != null ? UiDraw.wrapText(UiDraw.smallFont, range, compactTextWidth) : null;
                String detail = secondaryValues[slot];
                slotDetails[slot] = detail != null ? UiDraw.wrapText(UiDraw.smallFont, detail, compactTextWidth) : null;
            } else {
                // On the last pass the title gives up a large line plus dp(8) for the inline icon,
                // matching renderCard's no-badge branch.
                int titleRoom = lastPass ? slotInnerWidth - largeLineH - UiDraw.dp(8) : slotInnerWidth;
                slotTitles[slot] = UiDraw.truncate(UiDraw.largeFont, optionTitles[slot], Math.max(UiDraw.dp(30), titleRoom), "...");
                int minValueWidth = UiDraw.dp(30);
                slotSubtitles[slot] = UiDraw.truncate(UiDraw.largeFont, goalValues[slot],
                        Numbers.atLeast(8, slotInnerWidth - mediumLineH, minValueWidth), "...");
                slotSubtitleWidths[slot] = UiDraw.textWidth(UiDraw.largeFont, slotSubtitles[slot]);
                String range = goalRanges[slot];
                slotValues[slot] = range != null ? UiDraw.wrapText(UiDraw.smallFont, range, slotInnerWidth) : null;
                String detail = secondaryValues[slot];
                slotDetails[slot] = detail != null ? UiDraw.wrapText(UiDraw.smallFont, detail, slotInnerWidth) : null;
                // Every wide slot wraps the same epochText to its box width and stores its own
                // copy and width.
                String limit = UiDraw.wrapText(UiDraw.smallFont, epochText, slotInnerWidth - accentInset * 2);
                slotLimitTexts[slot] = limit;
                slotLimitWidths[slot] = measureWidth(UiDraw.smallFont, limit);
            }
            slotTitleWidths[slot] = UiDraw.textWidth(UiDraw.largeFont, slotTitles[slot]);
            slotValueWidths[slot] = measureWidth(UiDraw.smallFont, slotValues[slot]);
            slotDetailWidths[slot] = measureWidth(UiDraw.smallFont, slotDetails[slot]);
        }
        // Records the cache key only after every field above has been written.
        laidOut = true;
        laidOutWidth = width;
        laidOutHeight = height;
    }

    public final void show() {
        // Resets all interaction and reveal state. Clearing laidOut forces a fresh layout with the
        // new texts on the next render.
        visible = true;
        revealProgress = 0f;
        pressedIndex = -1;
        focusedIndex = -1;
        selectedIndex = -1;
        hovered = false;
        active = false;
        laidOut = false;
        for (int i = 0; i < 3; i++) {
            slotAnim[i] = 0f;
        }
        shadowColor.set(0f, 0f, 0f, 0.2f);
        headerText = LanguageManager.translate("mission_event_title");
        descText = LanguageManager.translate("mission_event_desc");
        // laterText falls back to the literal "Later" rather than a translation key.
        laterText = LanguageManager.hasKey("mission_dismiss_later")
                ? LanguageManager.translate("mission_dismiss_later") : "Later";
        goalLabel = LanguageManager.translate("mission_label_goal");
        rewardLabel = LanguageManager.translate("mission_label_reward");
        choosePathText = localizedOr("mission_choose_path", "upg_choice_pick");
        footerText = null;
        timeText = LanguageManager.format("mission_terms_time", String.valueOf(10));
        // 365 / 365 rounds to 1, and the max keeps it at least 1, so the formatted value is "1".
        // The epoch line below formats the rounded values "4" and "8".
        failText = LanguageManager.format("mission_terms_fail", String.valueOf(Math.max(1, Math.round(365 / 365.0F))));
        epochText = LanguageManager.format("mission_epoch_minutes", String.valueOf(Math.round(4.0F)),
                String.valueOf(Math.round(8.0F)));

        for (int i = 0; i < 3; i++) {
            optionTitles[i] = LanguageManager.translate(OPTION_LABEL_KEYS[i]);
            MissionState state2 = MissionState.getInstance();
            float target;
            // A path without a matching entry in state2.levels gets a target of 0, which
            // suppresses its progress range.
            if (i >= 0 && i < state2.levels.length) {
                target = state2.levels[i];
            } else {
                target = 0f;
            }
            CountryState player = GameState.getInstance().playerCountry;
            float current;
            // Current progress depends on the path. Path 0 uses gold income, but only for variant
            // 0. Path 1 uses territory size, and path 2 uses the diplomacy score. Without a
            // player, everything is 0.
            if (player == null) {
                current = 0f;
            } else if (i == 0) {
                current = state2.variant == 0 ? player.getGoldIncome() : 0f;
            } else if (i == 1) {
                current = player.getTerritorySize();
            } else if (i == 2) {
                current = GameState.getInstance().getDiplomacyScore(player);
            } else {
                current = 0f;
            }

            // Range, fill and secondary text are cleared first, so values from an earlier show()
            // do not leak into paths that set none.
            goalRanges[i] = null;
            goalFill[i] = 0f;
            secondaryValues[i] = null;
            if (i == 0) {
                int variant = state2.variant;
                long targetAmount = (long) target;
                goalValues[i] = UiDraw.formatLong(targetAmount);
                // Only variant 0 gets a from-to range and a fill, and only when both current and
                // target are positive. Variants 1 and 2 instead show the optional "counts from
                // now" text, if that key exists.
                if (variant == 0) {
                    goalLabels[i] = localizedOr("mission_goal_income_cap", "mission_income_goal");
                    goalIcons[i] = ImageAssets.goldIcon;
                    if (current > 0f && target > 0f) {
                        goalRanges[i] = LanguageManager.format("mission_from_to", UiDraw.formatLong((long) current), UiDraw.formatLong(targetAmount));
                        goalFill[i] = FadeEffect.clamp01(current / target);
                    }
                } else if (variant == 1) {
                    goalLabels[i] = localizedOr("mission_goal_buy_cap", "mission_buy_suffix");
                    goalIcons[i] = ImageAssets.paidIcon;
                    secondaryValues[i] = LanguageManager.hasKey("mission_counts_from_now")
                            ? LanguageManager.translate("mission_counts_from_now") : null;
                } else {
                    goalLabels[i] = localizedOr("mission_goal_click_cap", "mission_click_suffix");
                    goalIcons[i] = ImageAssets.touchAppIcon;
                    secondaryValues[i] = LanguageManager.hasKey("mission_counts_from_now")
                            ? LanguageManager.translate("mission_counts_from_now") : null;
                }
            } else {
                // The remaining amount is rounded up and kept at least 1. For example, a target of
                // 120 and current of 100.4 give ceil(19.6) = 20.
                long remaining = Math.max(1L, (long) Math.ceil(target - current));
                if (i == 1) {
                    double multiplier = playerExpMultiplier();
                    goalLabels[i] = localizedOr("mission_goal_exp_cap", "mission_tracker_exp");
                    // remaining is capped at Integer.MAX_VALUE before the int conversion. The area
                    // from MapAreas.areaFor is scaled by the player's experience multiplier.
                    goalValues[i] = "+" + UiDraw.formatDouble(MapAreas.areaFor((int) Math.min(2147483647L, remaining)) * multiplier);
                    goalIcons[i] = ImageAssets.mapIcon;
                    if (target > 0f) {
                        goalRanges[i] = LanguageManager.format("mission_from_to",
                                UiDraw.formatDouble(MapAreas.areaFor((int) current) * multiplier),
                                UiDraw.formatDouble(MapAreas.areaFor((int) target) * multiplier));
                        // current / target is clamped, so progress past the target shows a full
                        // bar rather than overflowing.
                        goalFill[i] = FadeEffect.clamp01(current / target);
                    }
                } else {
                    goalLabels[i] = localizedOr("mission_goal_dip_cap", "mission_tracker_dip");
                    goalValues[i] = Numbers.appendLong(remaining, new StringBuilder("+"));
                    goalIcons[i] = ImageAssets.navDiplomacyIcon;
                    if (target > 0f) {
                        goalRanges[i] = LanguageManager.format("mission_from_to", UiDraw.formatLong((long) current),
                                UiDraw.formatLong((long) target));
                        goalFill[i] = FadeEffect.clamp01(current / target);
                    }
                }
            }
            summaryLines[i] = goalLabels[i] + ": " + goalValues[i];

            // Paths 0, 1 and 2 map to reward epochs 1, 2 and 3. Any other index would use 0.
            int path = (i == 1) ? 1 : (i == 2) ? 2 : 0;
            int epoch;
            if (path == 0) {
                epoch = 1;
            } else if (path == 1) {
                epoch = 2;
            } else if (path == 2) {
                epoch = 3;
            } else {
                epoch = 0;
            }
            // |2.5 - round(2.5)| is |2.5 - 3| = 0.5, which is not below 0.005, so the amount is
            // formatted as "2.5". Locale.US keeps the decimal point regardless of device locale.
            rewardLines[i] = LanguageManager.format("mission_epoch_reward", EpochManager.rewardName(epoch),
                    Math.abs(2.5F - Math.round(2.5F)) < 0.005F ? String.valueOf(Math.round(2.5F))
                    : String.format(Locale.US, "%.1f", Float.valueOf(2.5F)));
            tooltipTexts[i] = EpochManager.rewardDescription(epoch);
            // The footer text is the reward line and the epoch text joined by a spaced middle dot.
            footerLines[i] = rewardLines[i] + " \u00b7 " + epochText;
        }

        // The transition starts last, after every text is ready, so the first rendered frame
        // already has complete content.
        transition.mode = Transition.Mode.RISE;
        transition.start();
        SoundManager.getInstance().play(SoundManager.SoundEffect.SCREEN_TRANSITION);
    }
}
