/*
 * Draws the country-selection screen once per frame, using layout fields and settings state that
 * are set outside this method. The mouse is converted once into design-space coordinates, and that
 * point drives every hover test and the tooltip. Four panel sections are drawn in turn, each
 * bracketed by positionArrow with a section index and a following renderPanel: the country header,
 * the settings column with its clipped, scrollable rows, the right column with the search row,
 * dice button and optional player list, and the bottom panel with the overlay and play-button
 * pulse. A tooltip is chosen last, from several hover sources in a fixed order.
 */
package app.ui;

import app.core.Align;
import app.core.AppSupport;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.editor.CompatUtils;
import app.editor.LayoutMath;
import app.editor.mapmodel.SectionConfig;
import app.editor.UiDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.HashMap;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GovernmentForm;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import ui.cell.BaseActor;
import ui.cell.TextButton;

/**
 * Country-selection screen.
 */
public final class CountrySelectScreen extends Panel {

    /**
     * One gradient colour per difficulty segment, indexed by the same i as the difficulties array
     * in the segmented bar.
     */
    public static final Color[] WIN_COLORS = {
            UiDraw.gradientColors("4C9A3Fff", "7ed17aff"),
            UiDraw.gradientColors("9AA83Aff", "c3d66bff"),
            UiDraw.gradientColors("C99A2Eff", "e8c15fff"),
            UiDraw.gradientColors("A3281Fff", "ec756dff")
    };

    public static final Color textColor;
    public static final Color accentColor;
    public static final Color hostColor;
    public static final Color disabledColor;
    public static final Color battleColor;
    public static final Color highlightColor2;
    public static final Color readyColor2;
    public static final Color notReadyColor2;
    public static final Color titleGlow;
    public static final Color timeColorA;
    public static final Color timeColorB;
    public static final Color aggColorA;
    public static final Color aggColorB;
    public static final Color battleBarA;
    public static final Color highlightColor;
    public static final Color devColorA;
    public static final Color devColorB;
    public static final Color epidemicColorA;
    public static final Color epidemicColorB;
    public static final Color revoltColorA;
    public static final Color revoltColorB;
    public static final Color onColor;
    public static final Color tierMidColor;
    public static final Color offColor;
    public String titleText;
    public String subtitleText;
    public String descriptionText;
    public String detailText;
    public String statusText;
    public TextButton confirmButton;
    public String countryName2;
    public int barX;
    public int nameHintX;
    public int barWidth;
    public String countryTitle;
    public int nameHintY;
    public int rowSpacing;
    public String countryHint;
    public int nameHintWidth;
    public int aggRowY;
    public String authorText;
    public int nameHintHeight;
    public int row1Y;
    public int battleRowY;
    public int devRowY;
    public int column1X;
    public int epidemicRowY;
    public int panelGap;
    public int contentLeft;
    public int revoltRowY;
    public int column1Width;
    public int countryPosY;
    public int contentWidth;
    public int listHeight;
    public int rightX;
    public int sliderX;
    public int sliderWidth;
    public int flagX;
    public int sliderY;
    public int contentY;
    public int column2Width;
    public int offsetX;
    public int labelWidth;
    public int tabHeight;
    public int listItemWidth;
    public int infoBottom;
    public int footerY;
    public int bottomPanelX;
    public int bottomPanelY;
    public int bottomPanelWidth;
    public int hitX2;
    public int bottomPanelHeight;
    public int headerHeight;
    public int hitY2;
    public int hitWidth2;
    public int hitHeight2;
    public int randomX;
    public int iconSize;
    public int randomY;
    public ScrollList countryList;
    public int baseY;
    public int randomSize;
    public int scissorX;
    public ScrollList formList;
    public int mapPixelY;
    public int scrollOffset;
    public int scissorHeight;
    public ScrollList presetList;
    public TextButton playButton;
    public String selectedCountryKey = null;
    public String searchText = "";
    public String pendingCountryKey = null;
    public GovernmentForm governmentForm = null;
    public final ArrayList countries = new ArrayList<>();
    public final ArrayList visibleCountries = new ArrayList<>();
    public final ArrayList rows = new ArrayList<>();
    public float fadeAlpha = 0.0F;
    /**
     * Starts at 2, so the first frame reads diffs[2] as the current difficulty when it computes
     * the battle and development markers.
     */
    public int difficultyIndex = 2;
    public final Difficulty[] difficulties;
    public int aggressionLevel;
    public boolean dragging;
    public int speedLevel;
    public boolean scrolling;
    public float battleBuff;
    public boolean changed;
    public float devBuff;
    public boolean loaded;
    public boolean dirty;
    public int epidemicLevel;
    public float revoltLevel;
    public boolean searchActive;
    public boolean pendingStart;
    public boolean started;
    public final ArrayList sliderRows;
    /**
     * These four ints are filled by computePlayerListRect as x, y, width, height and then read
     * back as plX, plY, plW, plH. The array is reused each frame.
     */
    public final int[] sliderValues;
    public boolean showPlayerList;
    public boolean ready;
    public final ArrayList bars;
    public final HashMap cache;
    public float lineX;
    public float maxScroll;
    public int contentHeight;
    public boolean mouseOverStatus;
    public boolean overlayOpen;
    public float fadeAmount;
    public String lastHoveredText;
    public boolean closing;
    public float hoverTime;
    public float pressTime;
    public int diceFace;
    public float randomFlash;
    public boolean sandboxHovered;
    public int rollCount;
    public boolean sandboxMode;
    public float sandboxBlend;
    public float phase;
    public boolean initialized;
    public int entryCount;
    public final String[] previewValues;
    public int focusRow;
    /**
     * borderColor and lerpColor are scratch colours changed in place with set() and lerp() during
     * drawing. They are reused across calls rather than allocated per frame, so their contents are
     * only valid right after they are set.
     */
    public final Color borderColor;
    public final Color lerpColor;
    public final int[] playerListRect;
    public final SectionConfig sectionConfig;

    @Override
    public final void render(k_2 batch) {
        if (!isActive()) return;
        // Caps the frame step at 0.1 so that after a long stall the eased values and phase jump by
        // at most that much.
        float delta = Math.min(0.1f, AppSupport.graphics.getDeltaTime());
        float easeRate = 5.0f;
        // sandboxBlend moves toward 1 while sandbox mode is on and back toward 0 when it is off.
        // It is later used as the lerp factor for the list title colour.
        if (sandboxMode) {
            sandboxBlend = num.MathUtil.approach(delta, easeRate, sandboxBlend, 1.0f);
        } else {
            sandboxBlend = num.MathUtil.decay(delta, easeRate, sandboxBlend, 0.0f);
        }
        phase += delta;
        // The play-button pulse decays at rate 1.8 until it reaches 0. Once it is 0, the highlight
        // block further down is skipped.
        if (fadeAlpha > 0.0f) {
            fadeAlpha = num.MathUtil.decay(delta, 1.8f, fadeAlpha, 0.0f);
        }

        // Divides window pixels by the design size so hit tests work in layout units. For example,
        // a 1920-wide window over a 960-wide design gives scaleX 2, so a mouse x of 600 becomes
        // 300.
        float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.designWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.designHeight;
        int mx = (int) (AppSupport.inputHandler.getX() / scaleX);
        int my = (int) (AppSupport.inputHandler.getY() / scaleY);

        // While the overlay is open, both lookups are forced to -1. This means no bar is
        // highlighted and neither the bar tooltips nor the preview tooltips can fire under the
        // overlay.
        int hoveredIdx = overlayOpen ? -1 : hitOverlayRowSafe(mx, my);
        focusRow = overlayOpen ? -1 : hitOverlayRowFocus(mx, my);
        int m = UiDraw.dp(6);
        int M = UiDraw.dp(24);
        this.positionArrow(batch, 0);
        UiDraw.drawPanelRect(batch, this.offsetX - m, this.tabHeight - m, this.listItemWidth + m * 2, this.infoBottom + m * 2);
        drawCenteredText(batch, UiDraw.titleFont, this.countryTitle, this.offsetX + this.listItemWidth / 2, this.tabHeight + UiDraw.dp(12), this.listItemWidth - UiDraw.dp(24), textColor);

        // The hint sits one title-font line plus 8 below the title baseline. The optional author
        // line stacks the same way under the hint.
        int hintY = num.MathUtil.nextRowY(8, this.fontLineHeight(UiDraw.titleFont), this.tabHeight + UiDraw.dp(12));
        drawCenteredText(batch, UiDraw.bodyFont, this.countryHint, this.offsetX + this.listItemWidth / 2, hintY, this.listItemWidth - UiDraw.dp(24), accentColor);
        if (this.authorText != null) {
            int authorY = num.MathUtil.nextRowY(6, this.fontLineHeight(UiDraw.bodyFont), hintY);
            drawCenteredText(batch, UiDraw.bodyFont, this.authorText, this.offsetX + this.listItemWidth / 2, authorY, this.listItemWidth - UiDraw.dp(24), accentColor);
        }

        this.renderPanel(batch);
        this.positionArrow(batch, 1);
        UiDraw.drawPanelRect(batch, this.column1X - m, this.contentLeft - m, this.column1Width + m * 2, this.contentWidth + m * 2);

        BitmapFont headerFont = UiDraw.headerFont;
        if (headerFont != null) {
            String listTitle = (sandboxMode)
                    ? LanguageManager.translate("sandbox_mode_title")
                    : LanguageManager.translate("country_sel_party");
            // The title colour blends from disabledColor toward titleGlow by sandboxBlend, so
            // switching into sandbox mode fades the title rather than snapping it.
            this.borderColor.set(disabledColor).lerp(titleGlow, sandboxBlend);
            UiDraw.drawText(this.column1X + M, this.contentLeft + M, this.borderColor, batch, listTitle);
        }

        drawSegmentedBar(batch, this.column1X + M, this.contentLeft + M + UiDraw.dp(18), this.column1Width - M * 2);

        // The batch is flushed before the GL capability changes, so sprites already queued are not
        // affected by it. The same capability is disabled after the revolt row, again after a
        // flush.
        batch.flush();
        AppSupport.primaryStore.glEnable(3089);
        AppSupport.primaryStore.glScissor(this.scissorX, this.mapPixelY, this.scrollOffset, this.scissorHeight);

        drawEntry(batch, 0, ImageAssets.settingsIcon);
        drawEntry(batch, 1, ImageAssets.aggressionIcon);
        drawEntry(batch, 2, ImageAssets.globeIcon);
        drawEntry(batch, 3, ImageAssets.personIcon);

        // The difficulty bar is skipped entirely when its row is scrolled out of the visible list
        // area.
        boolean barVisible = overlapsViewport(this.countryPosY, this.listHeight);
        Difficulty[] diffs = difficulties;
        if (barVisible) {
            int numDiffs = diffs.length;
            int segGap = UiDraw.dp(3);
            // Splits barWidth into numDiffs equal segments separated by segGap. cellPos then
            // places segment i at barX + i*(segW+segGap).
            int segW = LayoutMath.solveScaled(numDiffs, 1, segGap, this.barWidth, numDiffs);
            // Hover needs the pointer both inside the scroll viewport and within the bar's row. A
            // pointer over the bar's coordinates but outside the clipped list does not count.
            boolean barHover = !overlayOpen && this.isInViewport(my) && my >= this.countryPosY && my <= this.countryPosY + this.listHeight;
            for (int i = 0; i < numDiffs; i++) {
                int segX = num.MathUtil.cellPos(segW, segGap, i, this.barX);
                Color col = WIN_COLORS[i];
                boolean isSelected = i == difficultyIndex;
                boolean isSegHover = barHover && mx >= segX && mx <= segX + segW;
                // The selected segment is drawn opaque with the selected border. The others are
                // translucent, at alpha 0.28 or 0.55 on hover, with a thin border whose alpha
                // rises from 0.45 to 0.85 on hover.
                if (isSelected) {
                    UiDraw.drawBorderedRect(batch, segX, this.countryPosY, segW, this.listHeight, col, UiDraw.selectedBorder, UiDraw.dp(2));
                } else {
                    this.borderColor.set(col);
                    this.borderColor.a = isSegHover ? 0.55f : 0.28f;
                    UiDraw.fillRect(batch, segX, this.countryPosY, segW, this.listHeight, this.borderColor);
                    UiDraw.drawBorder(segX, this.countryPosY, segW, this.listHeight, UiDraw.dp(1), this.lerpColor.set(0.32f, 0.29f, 0.24f, isSegHover ? 0.85f : 0.45f), batch);
                }
            }
        }
        int currentY = this.row1Y;
        int speed = this.speedLevel;
        // Speeds up to 50 are shown as-is. Above 50, each step adds 9. For example, speedLevel 60
        // shows 50 + 10*9 = 140%.
        int displaySpeed = speed > 50 ? 50 + (speed - 50) * 9 : speed;
        int dayCount = this.levelToIndex(speed);
        // Picks the day-word key from the last two digits. Numbers ending 11 to 14 use time_day_5.
        // Otherwise a last digit of 1 uses time_day_1, and 2 to 4 uses time_day_2_4. For example,
        // 21 → time_day_1, 12 → time_day_5, 23 → time_day_2_4.
        int cd = dayCount % 100;
        String dayWord = (cd >= 11 && cd <= 14) ? LanguageManager.translate("time_day_5") :
                (dayCount % 10 == 1) ? LanguageManager.translate("time_day_1") :
                        (dayCount % 10 >= 2 && dayCount % 10 <= 4) ? LanguageManager.translate("time_day_2_4") :
                                LanguageManager.translate("time_day_5");
        String daysSuffix = dayCount + " " + dayWord;
        // The colour tag depends on the shown percent: 0 uses onColor, up to 50 uses textColor, up
        // to 100 uses tierMidColor, and anything higher uses offColor. The trailing [] in the
        // formatted string ends the coloured run.
        String openTimeTag = (displaySpeed == 0) ? this.toHexTag(onColor) : ((displaySpeed <= 50) ? this.toHexTag(textColor) : ((displaySpeed <= 100) ? this.toHexTag(tierMidColor) : this.toHexTag(offColor)));
        String speedStr = LanguageManager.format("country_sel_time_speed", openTimeTag + displaySpeed + "% (" + daysSuffix + ")[]");
        // The seventh drawBar argument is a reference value on the same scale as the bar value. It
        // is fixed at 50 for speed and 25 for aggression and epidemic, and taken from the current
        // difficulty for battle and development.
        this.drawBar(batch, currentY, speedStr, (float) this.speedLevel, timeColorA, timeColorB, 50.0f, hoveredIdx == 5);

        int currentY2 = this.aggRowY;
        int aggLevel = this.aggressionLevel;
        // Below 50, each level step is 2%. Above 50, each step is 10%. For example, 0 → -100, 25 →
        // -50, 50 → 0, 60 → +100.
        int aggPercent = (aggLevel > 50) ? (aggLevel - 50) * 10 : aggLevel * 2 - 100;
        String aggBarText = this.percentLabel(aggPercent, "country_sel_agg");
        this.drawBar(batch, currentY2, aggBarText, (float) this.aggressionLevel, aggColorA, aggColorB, 25.0f, hoveredIdx == 0);

        Difficulty diff = diffs[difficultyIndex];
        int currentY3 = this.battleRowY;
        // Shows the buff relative to the NORMAL difficulty's value as a signed percent. A buff
        // equal to NORMAL gives 0, and 1.5 times NORMAL gives +50.
        int battlePercent = Math.round(this.battleBuff / Difficulty.NORMAL.valueFor(1) * 100.0f) - 100;
        String battleStr = this.percentLabel(battlePercent, "country_sel_buff_battle");
        float battleFrac = this.normalizeByRate(this.battleBuff, 1);
        // The difficulty's endValue is normalised the same way as the buff, so the reference mark
        // and the bar fill are directly comparable.
        float battleNormal = this.normalizeByRate(diff.endValue, 1);
        this.drawBar(batch, currentY3, battleStr, battleFrac, battleBarA, highlightColor, battleNormal, hoveredIdx == 1);

        int curY2 = this.devRowY;
        int devPercent = Math.round(this.devBuff / Difficulty.NORMAL.valueFor(0) * 100.0f) - 100;
        String devStr = this.percentLabel(devPercent, "country_sel_buff_dev");
        float devFrac = this.normalizeByRate(this.devBuff, 0);
        float devNormal = this.normalizeByRate(diff.startValue, 0);
        this.drawBar(batch, curY2, devStr, devFrac, devColorA, devColorB, devNormal, hoveredIdx == 2);

        // The epidemic row is drawn only while dirty is set. Its slot still has its own row Y, so
        // the layout is not shifted when the row is skipped.
        if (dirty) {
            int curY3 = this.epidemicRowY;
            // Each epidemic level step is 4%, so level 25, the reference value passed below, shows
            // 100%.
            int epiPercent = this.epidemicLevel * 4;
            String epiStr = LanguageManager.translate("country_sel_epidemic_str").trim() + " " + this.levelToIndexTier(epiPercent) + epiPercent + "%[]";
            this.drawBar(batch, curY3, epiStr, (float) this.epidemicLevel, epidemicColorA, epidemicColorB, 25.0f, hoveredIdx == 3);
        }

        int curY4 = this.revoltRowY;
        int revolusPercent = Math.round(this.revoltLevel * 100.0f);
        String revolStr = LanguageManager.translate("country_sel_revolt_str").trim() + " " + this.levelToIndexTier(revolusPercent) + revolusPercent + "%[]";
        // The bar runs on revoltLevel*25, so the 18.75 reference corresponds to a revoltLevel of
        // 0.75, which is shown as 75%.
        this.drawBar(batch, curY4, revolStr, this.revoltLevel * 25.0f, revoltColorA, revoltColorB, 18.75f, hoveredIdx == 4);

        batch.flush();
        AppSupport.primaryStore.glDisable(3089);
        // The scroll chrome appears only when content overflows. The top fade shows once the list
        // is scrolled more than 1 unit, and the bottom fade shows until it is within 1 unit of
        // maxScroll.
        if (this.maxScroll > 0.0f) {
            int listH = UiDraw.dp(10);
            int listTop = this.contentLeft + this.baseY;
            int listBot = this.contentLeft + this.contentWidth;
            if (this.lineX > 1.0f) {
                this.drawGradientBar(batch, this.column1X, listTop, this.column1Width, listH, true);
            }
            if (this.lineX < this.maxScroll - 1.0f) {
                this.drawGradientBar(batch, this.column1X, listBot - listH, this.column1Width, listH, false);
            }
            // scroll bar track and handle
            int scrollBarWidth = UiDraw.dp(6);
            int scrollBarX = this.column1X + this.column1Width - scrollBarWidth - UiDraw.dp(4);
            int scrollBarH = this.contentWidth - this.baseY - UiDraw.dp(8);
            int scrollBarY = this.contentLeft + this.baseY;
            batch.G(0.0f, 0.0f, 0.0f, 0.15f);
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, scrollBarX, scrollBarY, scrollBarWidth, scrollBarH);
            // The handle length is proportional to the visible fraction, with a minimum of dp(28).
            // For example, 300 visible over 600 of content gives 0.5, so a 292 track yields a 146
            // handle.
            float viewFrac = (float) (this.contentWidth - this.baseY) / this.contentHeight;
            int scrollHandleH = Math.max(UiDraw.dp(28), (int) (scrollBarH * viewFrac));
            // The handle moves through the track minus its own length. At lineX 0 it is at the
            // top, and at lineX equal to maxScroll its bottom meets the track end.
            int scrollHandleY = scrollBarY + (int) ((scrollBarH - scrollHandleH) * (this.lineX / this.maxScroll));
            // The hover zone is the rightmost dp(24) of the column, wider than the 6-unit bar, so
            // the thin bar is easier to hit. mouseOverStatus keeps it highlighted while it is in
            // use.
            boolean barHovered = mx >= this.column1X + this.column1Width - UiDraw.dp(24) && mx <= this.column1X + this.column1Width && my >= scrollBarY && my <= scrollBarY + scrollBarH;
            if (barHovered || this.mouseOverStatus) {
                batch.G(0.3f, 0.26f, 0.21f, 0.9f);
            } else {
                batch.G(0.45f, 0.4f, 0.35f, 0.75f);
            }
            ImageManager.getImage(ImageAssets.pixelImage).draw(batch, scrollBarX, scrollHandleY, scrollBarWidth, scrollHandleH);
            batch.H(Color.WHITE);
        }

        if (this.isFeatureActive() && UiDraw.bodyFont != null) {
            int lockIconSize = UiDraw.dp(13);
            int lockIconY = this.contentLeft + M + UiDraw.dp(1);
            String hostOnlyText = LanguageManager.translate("mp_host_only");
            int textW = measureTextWidth(UiDraw.bodyFont, hostOnlyText);
            // The lock icon and the host-only text are right-aligned as a unit. Their start is the
            // column's right edge minus the margin, the text width, the icon and a dp(4) gap.
            int lockX = this.column1X + this.column1Width - M - textW - lockIconSize - UiDraw.dp(4);
            batch.H(accentColor);
            ImageManager.getImage(ImageAssets.lockStatIcon).draw(batch, lockX, lockIconY, lockIconSize, lockIconSize);
            batch.H(Color.WHITE);
            UiDraw.drawLabel(lockX + lockIconSize + UiDraw.dp(4), UiDraw.centerTextY(UiDraw.bodyFont, lockIconY, lockIconSize), accentColor, batch, hostOnlyText);
        }

        this.renderPanel(batch);
        this.positionArrow(batch, 2);
        UiDraw.drawPanelRect(batch, this.rightX - m, this.flagX - m, this.contentY + m * 2, this.column2Width + m * 2);
        String searchLabel = LanguageManager.translate("country_sel_find");
        drawEntryRow(batch, this.hitX2, this.hitY2, this.hitWidth2, this.hitHeight2, null, searchLabel, mx, my, false);

        // Despite their names, searchHovered and searchPressed refer to the dice button at
        // randomX/randomY. It counts as pressed while randomFlash is above 0.
        boolean searchHovered = !overlayOpen && isInRect(mx, my, this.randomX, this.randomY, this.randomSize, this.randomSize);
        boolean searchPressed = randomFlash > 0.0f;
        Color buttonColor = searchPressed ? highlightColor2 : (searchHovered ? UiDraw.focusColor : UiDraw.idleColor);
        UiDraw.drawBorderedRect(batch, this.randomX, this.randomY, this.randomSize, this.randomSize, buttonColor, (searchHovered || searchPressed) ? highlightColor2 : UiDraw.selectedBorder, UiDraw.dp(1));
        // dice face pips on a 3x3 grid
        int inset = UiDraw.dp(7);
        int diceX = this.randomX + inset;
        int diceY = this.randomY + inset;
        int diceSize = this.randomSize - inset * 2;
        int face = this.diceFace;
        Color diceColor = searchPressed ? UiDraw.highlightBorder : (searchHovered ? textColor : accentColor);
        // Pips are a fifth of the dice interior, with a minimum of dp(2). mr and rr are the middle
        // and right column x values, and qr and br are the middle and bottom row y values.
        int pip = Math.max(UiDraw.dp(2), diceSize / 5);
        int space = LayoutMath.solveLinearDivide(pip, 3, diceSize, 2);
        int mr = diceX + pip + space;
        int rr = mr + pip + space;
        int qr = diceY + pip + space;
        int br = qr + pip + space;
        // Odd faces add the centre pip. Faces of 2 or more add the top-left and bottom-right pips,
        // 4 or more add the other two corners, and 6 adds the middle-left and middle-right pips.
        // Together these give the usual patterns for 1 to 6, and face 0 draws no pips.
        boolean drawCenter = (face & 1) == 1;
        batch.H(diceColor);
        if (drawCenter) {
            drawIcon(batch, mr, qr, pip);
        }
        if (face >= 2) {
            drawIcon(batch, diceX, diceY, pip);
            drawIcon(batch, rr, br, pip);
        }
        if (face >= 4) {
            drawIcon(batch, rr, diceY, pip);
            drawIcon(batch, diceX, br, pip);
        }
        if (face >= 6) {
            drawIcon(batch, diceX, qr, pip);
            drawIcon(batch, rr, qr, pip);
        }
        batch.H(Color.WHITE);

        this.layoutPanel(batch);
        if (showPlayerList && !this.bars.isEmpty()) {
            int pad = UiDraw.dp(24);
            int gap = UiDraw.dp(30);
            int gapV = UiDraw.dp(4);
            int headerH = UiDraw.dp(28);
            int[] rect = this.playerListRect;
            // The player list is drawn only when computePlayerListRect returns true. Otherwise the
            // rect contents are left unused this frame.
            if (this.computePlayerListRect(rect)) {
                int plX = rect[0], plY = rect[1], plW = rect[2], plH = rect[3];
                UiDraw.drawPanelRect(batch, plX - m, plY - m, plW + m * 2, plH + m * 2);
                batch.H(Color.WHITE);
                if (UiDraw.headerFont != null) {
                    String title = LanguageManager.translate("country_sel_mp_players");
                    UiDraw.drawText(plX + pad, plY + UiDraw.dp(6), disabledColor, batch, title);
                }
                int nameX = plX + pad;
                int listTop = plY + headerH;
                drawSegmentedBar(batch, nameX, listTop - UiDraw.dp(4), plW - pad * 2);
                // At most getVisiblePlayerCount rows are drawn. Each row is gap (dp 30) tall and
                // spaced dp(4) apart, starting at listTop.
                int visible = this.getVisiblePlayerCount();
                String hostLabel = LanguageManager.translate("mp_host_label");
                for (int i = 0; i < visible; i++) {
                    NetworkProtocol.PlayerInfo pi = (NetworkProtocol.PlayerInfo) this.bars.get(i);
                    int rowY = num.MathUtil.cellPos(gap, gapV, i, listTop);
                    UiDraw.fillRect(batch, plX + pad / 2, rowY, plW - pad, gap, battleColor);

                    String name = pi.playerName != null ? pi.playerName : "???";
                    BitmapFont nameFont = UiDraw.headerFont;
                    int nameY = UiDraw.centerTextY(nameFont, rowY, gap);
                    // body-font labels share the name's cap line
                    int labelY = nameY;
                    if (UiDraw.bodyFont != null) {
                        float lift = nameFont.getCapHeight() - UiDraw.bodyFont.getCapHeight();
                        labelY = Math.round(lift) + nameY;
                    }
                    UiDraw.drawText(nameX, nameY, textColor, batch, name);
                    if (UiDraw.bodyFont != null) {
                        // The country label falls back in two steps. If selectedCountryName is
                        // null, it looks up selectedColorKey in cache, and it uses "-" when the
                        // key is -1.
                        String countryLabel = pi.selectedCountryName;
                        if (countryLabel == null)
                            countryLabel = pi.selectedColorKey != -1 ? (String) CompatUtils.getNameOrUnknown(this.cache, pi.selectedColorKey) : "-";
                        int labelW = measureTextWidth(UiDraw.bodyFont, countryLabel);
                        Color labelColor = (pi.selectedColorKey != -1) ? hostColor : accentColor;
                        // The label is right-aligned and then moved dp(24) further left to leave
                        // room for the ready icon, which is at most dp(20) wide at the row's right
                        // edge.
                        UiDraw.drawLabel(num.MathUtil.alignRight(plX, plW, pad, labelW) - UiDraw.dp(24), labelY, labelColor, batch, countryLabel);
                    }
                    int statusIcon = (pi.ready) ? ImageAssets.checkIcon : ImageAssets.closeIcon;
                    int iconSize = Math.min(gap, UiDraw.dp(20));
                    int checkX = num.MathUtil.alignRight(plX, plW, pad, iconSize);
                    int checkY = Align.align(gap, iconSize, 2, rowY);
                    Color statusColor = (pi.ready) ? readyColor2 : notReadyColor2;
                    LayoutMath.drawWithColor(statusIcon, statusColor, batch, statusIcon).draw(batch, checkX, checkY, iconSize, iconSize);
                    batch.H(Color.WHITE);
                    if (pi.isHost && UiDraw.bodyFont != null) {
                        int nameW = measureTextWidth(UiDraw.headerFont, name);
                        // The host tag follows the player name, measured with the header font it
                        // was drawn in, plus a dp(6) gap.
                        int platformX = nameX + nameW + UiDraw.dp(6);
                        UiDraw.drawLabel(platformX, labelY, hostColor, batch, hostLabel);
                    }
                }
                // When players are hidden, a line in the next row slot shows how many were left
                // out, computed as bars.size() minus visible.
                if (visible < this.bars.size() && UiDraw.bodyFont != null) {
                    String moreText = LanguageManager.format("country_sel_mp_more", String.valueOf(this.bars.size() - visible));
                    int moreY = num.MathUtil.cellPos(gap, gapV, visible, listTop) + UiDraw.dp(4);
                    UiDraw.drawLabel(nameX, moreY, accentColor, batch, moreText);
                }

                if (UiDraw.bodyFont != null) {
                    boolean allReady = this.allPlayersReady();
                    String statusMsg = allReady ? LanguageManager.translate("country_sel_all_ready") : LanguageManager.translate("country_sel_waiting_all");
                    Color statusColor = allReady ? onColor : accentColor;
                    int footerY = plY + plH - pad + UiDraw.dp(4);
                    UiDraw.drawLabel(nameX, footerY, statusColor, batch, statusMsg);
                }
                batch.H(Color.WHITE);
            }
        }

        this.renderPanel(batch);
        this.positionArrow(batch, 3);
        UiDraw.drawPanelRect(batch, this.bottomPanelX - m, this.bottomPanelY - m, this.bottomPanelWidth + m * 2, this.bottomPanelHeight + m * 2);

        this.renderPanel(batch);
        this.positionArrow(batch, 1);

        drawOverlay(delta, mx, my, m, batch);

        this.renderPanel(batch);
        batch.H(Color.WHITE);

        this.drawEntries(batch, 0);
        this.drawEntries(batch, 1);
        this.drawEntries(batch, 2);
        this.drawEntries(batch, 3);

        // The play-button highlight is a border dp(3) outside the button on every side, at 85% of
        // the current fadeAlpha, so it fades out as fadeAlpha decays.
        if (fadeAlpha > 0.0f && playButton != null) {
            this.positionArrow(batch, 3);
            int sx = playButton.x - UiDraw.dp(3);
            int sy = playButton.y - UiDraw.dp(3);
            int sw = playButton.width + UiDraw.dp(6);
            int sh = playButton.height + UiDraw.dp(6);
            int radius = UiDraw.dp(2);
            float pulseAlpha = fadeAlpha * 0.85f;
            if (pulseAlpha > 0.0f) {
                this.borderColor.set(highlightColor2);
                this.borderColor.a = pulseAlpha;
                UiDraw.drawBorder(sx, sy, sw, sh, radius, this.borderColor, batch);
                batch.H(Color.WHITE);
            }
            this.renderPanel(batch);
        }

        // While the overlay is open, every child actor is deactivated before the panel is drawn,
        // so controls underneath are switched off while it covers them.
        if (this.fadeAmount > 0.01f) {
            if (overlayOpen) {
                for (BaseActor actor : (ArrayList<BaseActor>) this.children) {
                    if (actor != null) actor.setActive(false);
                }
            }
            this.applyScroll();
            this.drawPanel(batch, mx, my);
        }

        // Tooltip: the first matching source wins.
        String tipText = null;
        int tipIcon = -1;
        // The indices match the drawBar hover flags above: 0 aggression, 1 battle, 2 development,
        // 3 epidemic, 4 revolt, 5 speed.
        switch (hoveredIdx) {
            case 0: tipText = LanguageManager.translate("country_sel_tt_agg");
                tipIcon = ImageAssets.decoSwordsIcon; break;
            case 1: tipText = LanguageManager.translate("country_sel_tt_battle");
                tipIcon = ImageAssets.strengthIcon; break;
            case 2: tipText = LanguageManager.translate("country_sel_tt_dev");
                tipIcon = ImageAssets.trendingUpIcon; break;
            case 3: tipText = LanguageManager.translate("country_sel_epidemic_str_tt");
                tipIcon = ImageAssets.skullIcon; break;
            case 4: tipText = LanguageManager.translate("country_sel_revolt_str_tt");
                tipIcon = ImageAssets.campaignIcon; break;
            case 5: tipText = LanguageManager.translate("country_sel_tt_time_speed");
                tipIcon = ImageAssets.speedIcon; break;
            default: break;
        }
        // Next in order is the difficulty segment under the pointer. This uses the same viewport
        // and row tests as the bar hover, and findSlotIndex returns a negative value when the
        // pointer is between segments.
        if (tipText == null && !overlayOpen
                && this.overlapsViewport(this.countryPosY, this.listHeight)
                && this.isInViewport(my)
                && mx >= this.barX && mx <= this.barX + this.barWidth
                && my >= this.countryPosY && my <= this.countryPosY + this.listHeight) {
            int s = this.findSlotIndex(mx);
            if (s >= 0) tipText = this.buildTooltip(s);
        }

        // After that come the preview text for the focused row, bounded by entryCount, and then
        // the country name hint. Neither of these sets an icon, so their text is shown without a
        // colour prefix.
        if (tipText == null) {
            int hp = focusRow;
            if (hp >= 0 && hp < entryCount) {
                tipText = previewValues[hp];
            }
        }
        if (tipText == null && !overlayOpen && countryName2 != null) {
            int hintWidth = nameHintWidth;
            if (hintWidth > 0 && isInRect(mx, my, nameHintX, nameHintY, hintWidth, nameHintHeight)) {
                tipText = countryName2;
            }
        }
        // The last sources are the sandbox control, the search field and the dice button, checked
        // in that order. Each of them supplies its own icon.
        if (tipText == null && sandboxHovered) {
            tipText = LanguageManager.translate("country_sel_sandbox_tt");
            tipIcon = ImageAssets.tuneIcon;
        }
        if (tipText == null && !overlayOpen && isInRect(mx, my, this.hitX2, this.hitY2, this.hitWidth2, this.hitHeight2)) {
            tipText = LanguageManager.translate("country_sel_find_tt");
            tipIcon = ImageAssets.searchIcon;
        }
        if (tipText == null && !overlayOpen && isInRect(mx, my, this.randomX, this.randomY, this.randomSize, this.randomSize)) {
            tipText = LanguageManager.translate("country_sel_random_tt");
            tipIcon = ImageAssets.autorenewIcon;
        }
        if (tipText != null) {
            Tooltip.showWithOwner(batch, tipIcon >= 0 ? Tooltip.withColorPrefix(tipIcon, tipText) : tipText, null);
        }
    }
}
