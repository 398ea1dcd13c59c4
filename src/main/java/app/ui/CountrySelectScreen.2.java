/*
 * Lays out and drives a country-selection panel: a centred panel with a title, search box, two
 * tabs and a list, plus a detail area whose rows are sized for one of several size modes and
 * shifted by a scroll offset. computeLayout fills the row heights and offsets that layoutSections
 * and applyScroll later read, so it has to run before them. layoutSections rebuilds the entry
 * arrays that hitTestEntry searches, packing related-country lists into rows of clickable entries
 * with tooltips. A country picker is opened and closed through shared picker fields, and helpers
 * report difficulty text, player readiness and the rectangle for the multiplayer player list.
 */
package app.ui;

import app.game.SoundManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.k_2;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import editor.UiUtil;
import editor.WorldStats;
import app.effects.Transition;
import java.util.ArrayList;
import java.util.HashMap;
import markup.TextMarkup;
import numbers.MathUtil;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.multiplayer.NetworkProtocol;
import text.TextUtil;
import ui.cell.BaseActor;
import widget.Clickable;

/**
 * Layout results live in public integer fields; each *BaseY field is an unscrolled position, and
 * applyScroll derives the matching *Y field from it.
 */
public final class CountrySelectScreen
        extends HudBase {

    // One colour per difficulty level, from the easiest to the hardest.
    public static final Color[] DIFFICULTY_COLORS = {
            UiDraw.themeColor("3F7F33ff", "7ed17aff"),
            UiDraw.themeColor("6B7419ff", "c3d66bff"),
            UiDraw.themeColor("946A12ff", "e8c15fff"),
            UiDraw.themeColor("A3281Fff", "ec756dff")
    };
    public static final Color highlightColor;
    /**
     * Set by layoutSections to the widest section label plus 12 dp, but never more than a third of
     * the usable detail width.
     */
    public int labelColumnWidth;
    public String titleText;
    public String subtitleText;
    public int panelX;
    public int panelY;
    public int titleY;
    public int titleHeight;
    public int panelWidth;
    public int flagY;
    public int panelHeight;
    public int contentHeight;
    public int nameY;
    public int searchX;
    public int statsY;
    public int searchY;
    public int infoY;
    public int searchWidth;
    public int leftPanelX;
    public String hintText;
    public int noteY;
    public int searchHeight;
    public int footerY;
    public int tabY;
    public int leftPanelWidth;
    public int headerY;
    public int tabWidth;
    public int scrollLimit;
    public int tabHeight;
    public int detailX;
    public int actionHandlerBaseY;
    public int tabLeftX;
    public int detailY;
    public String neighborsLabel;
    public int headerBaseY;
    public int tabRightX;
    public int detailWidth;
    public String alliesLabel;
    public int nameBaseY;
    public int listX;
    public int detailHeight;
    public String sectionLabel;
    public int actionLinksBaseY;
    public int listY;
    public String footerLabel;
    public CardAction actionHandler;
    public int flagBaseY;
    public int listWidth;
    public int topPanelY;
    public String overlordLabel;
    public int statsBaseY;
    public int listHeight;
    public String noLabel;
    public int infoBaseY;
    public int minListHeight;
    public int topPanelHeight;
    public int aiDisableOptionBaseY;
    public int closeButtonX;
    public int epidemicsOptionBaseY;
    public int closeButtonY;
    public int bottomPanelY;
    public String tooltipHint;
    public int noteBaseY;
    public int closeButtonSize;
    public int footerBaseY;
    public int countryPanelBaseY;
    public int nameRowOffset;
    public int detailViewBaseY;
    public int flagRowOffset;
    public int buttonBaseY;
    public int tabCount;
    public int statsRowOffset;
    public int resetButtonBaseY;
    public int infoRowOffset;
    /**
     * applyScroll adds this value minus the scroll offset to every base Y.
     */
    public int contentTop;
    public int entriesOffset;
    public ListEntry epidemicsOption;
    public int selectedTab;
    public int nameRowHeight;
    public int flagHeight;
    public int flagRowHeight;
    public int statsRowHeight;
    public int sectionHeaderHeight;
    public CardTooltip actionLinks;
    public int infoRowHeight;
    public int entryHeight;
    public CountryPanel countryPanel;
    public int entryGap;
    /**
     * Rows given to the neighbour section; extraRowCount is the budget shared by the four one-row
     * sections that follow it, and computeLayout sets both from the size mode.
     */
    public int primaryRowCount;
    public ListEntry detailView;
    public int extraRowCount;
    public int hoverTicks;
    public ListEntry aiDisableOption;
    public ListEntry button;
    public BaseActor resetButton;
    /**
     * While this is null, layoutSections lays out only the first section and shows no empty-list
     * label.
     */
    public String selectedCountry = null;
    public final ArrayList neighborEntries = new ArrayList<>();
    public final ArrayList allyEntries = new ArrayList<>();
    public final ArrayList sectionEntries = new ArrayList<>();
    public final ArrayList footerEntries = new ArrayList<>();
    public final ArrayList overlordEntries = new ArrayList<>();
    public int animStep = 0;
    public float animTime = 0.0F;
    /**
     * Index into difficulties and DIFFICULTY_COLORS; 2 is also the value getDifficultyLabel falls
     * back to for any unlisted level.
     */
    public int currentDifficulty = 2;
    public final Difficulty[] difficulties;
    public float currentPeriod;
    public float currentStrength;
    public boolean hostSpectating;
    public final ArrayList pendingEntries;
    /**
     * applyScroll copies four slots, so both slot arrays must hold at least four values.
     */
    public final int[] slotBaseY;
    public final int[] slotY;
    public boolean hasPlayerList;
    public final ArrayList players;
    public final HashMap flagCache;
    public float scrollOffset;
    public float targetScroll;
    public boolean pickerOpen;
    public String searchQuery;
    public boolean searchFocused;
    public final ArrayList pickerCountries;
    public float pickerScroll;
    public int pickerHover;
    public boolean pickerDragging;
    public int pickerPressed;
    public int pickerRowHeight;
    public boolean showExtraLine;
    public boolean wideLayout;
    public int entryCount;
    /**
     * Parallel arrays indexed 0 to entryCount - 1; layoutEntries adds regular entries only while
     * entryCount is below 31.
     */
    public final int[] entryX;
    public final int[] entryY;
    public final int[] entryWidth;
    public int labelCount;
    /**
     * -1 means no entry is hovered; layoutSections resets it on every rebuild.
     */
    public int hoverEntry;
    /**
     * Y of a free entry row below the last laid-out section, or -1 when no such row exists.
     */
    public int spareRowY;
    public final Color panelColor;

    /**
     * Rebuilds the detail entries from scratch: the neighbour section gets primaryRowCount rows,
     * then up to extraRowCount one-row sections follow in a fixed order, and finally a check
     * records whether an empty row is left over.
     */
    public final void layoutSections() {
        // The counters are reset first so that entries from an earlier layout never reach
        // hitTestEntry.
        this.entryCount = 0;
        this.labelCount = 0;
        this.hoverEntry = -1;
        this.spareRowY = -1;

        BitmapFont font = UiDraw.smallFont;
        // Without a small font or a positive detail width nothing is laid out, and entryCount
        // stays 0.
        if (font != null && this.detailWidth > 0) {
            int x = UiDraw.dp(24) + this.detailX;
            int width = UiUtil.minusPadding(24, 2, this.detailWidth);
            String[] labels = {
                    this.neighborsLabel,
                    this.overlordLabel,
                    this.sectionLabel,
                    this.alliesLabel,
                    this.footerLabel
            };

            int labelWidth = 0;
            for (int i = 0; i < 5; i++) {
                labelWidth = Math.max(labelWidth, measureTextWidth(font, labels[i]));
            }
            // Example at density 1: usable width 600 and widest label 250 give min(262, 200), so
            // the column is 200.
            int columnWidth = Math.min(UiDraw.dp(12) + labelWidth, width / 3);
            this.labelColumnWidth = columnWidth;

            int textX = x + columnWidth;
            int textWidth = width - columnWidth;
            // The first row sits below the detail padding, the entriesOffset from computeLayout
            // and one section header.
            int y = UiDraw.dp(24) + this.detailY + this.entriesOffset + this.sectionHeaderHeight;
            int step = this.entryHeight + this.entryGap;

            ArrayList list = this.neighborEntries;
            // The "no" text appears only when a country is selected and it has no neighbours.
            this.addSectionLabel(y, this.neighborsLabel,
                    this.selectedCountry != null && list.isEmpty() ? this.noLabel : null);
            // Math.max(1, ...) keeps one row of height even for an empty list, so the placeholder
            // text still gets its own row.
            int nextY = y + Math.max(1, this.layoutEntries(textX, y, textWidth, this.primaryRowCount, list)) * step;
            // With no country selected the other sections and the spare-row check are skipped, so
            // spareRowY stays -1.
            if (this.selectedCountry == null) {
                return;
            }

            // The remaining sections get one row each while rows are left.
            int rowBudget = this.extraRowCount;
            // Order is overlord, section, allies, footer; with a budget of 1, only the first
            // non-empty one of these is shown.
            if (rowBudget > 0 && !this.overlordEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.overlordLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.overlordEntries);
                nextY += step;
                rowBudget--;
            }

            if (rowBudget > 0 && !this.sectionEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.sectionLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.sectionEntries);
                nextY += step;
                rowBudget--;
            }

            if (rowBudget > 0 && !this.allyEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.alliesLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.allyEntries);
                nextY += step;
                rowBudget--;
            }

            // The footer is last, so the budget is not decremented after it.
            if (rowBudget > 0 && !this.footerEntries.isEmpty()) {
                this.addSectionLabel(nextY, this.footerLabel, null);
                this.layoutEntries(textX, nextY, textWidth, 1, this.footerEntries);
                nextY += step;
            }

            // This is the same addRows expression computeLayout uses for entriesHeight, but
            // started from the absolute section top, so bottomY is where the reserved entry area
            // ends.
            int sectionTop = UiDraw.dp(24) + this.detailY + this.entriesOffset + this.sectionHeaderHeight;
            int rows = this.primaryRowCount;
            int height = this.entryHeight;
            int gap = this.entryGap;
            int bottomY = MathUtil.addRows(gap, height, this.extraRowCount,
                    (rows - 1) * gap + (rows * height + sectionTop));
            // A spare row is reported only if at least one entry exists and a full entryHeight
            // fits between nextY and bottomY.
            this.spareRowY = this.entryCount > 0 && bottomY - nextY >= height ? nextY : -1;
        }
    }

    /**
     * Moves every row and widget by one shift; for example contentTop 100 and scrollOffset 40 give
     * a shift of 60, so a row with base 200 lands at 260. Call it again whenever scrollOffset
     * changes.
     */
    public final void applyScroll() {
        int shift = this.contentTop - (int) this.scrollOffset;
        for (int i = 0; i < 4; i++) {
            this.slotY[i] = this.slotBaseY[i] + shift;
        }

        this.headerY = this.headerBaseY + shift;
        this.nameY = this.nameBaseY + shift;
        this.flagY = this.flagBaseY + shift;
        this.statsY = this.statsBaseY + shift;
        this.infoY = this.infoBaseY + shift;
        // -1073741824 marks a row that is not shown
        this.noteY = this.noteBaseY != -1073741824 ? shift + this.noteBaseY : -1073741824;
        this.footerY = this.footerBaseY + shift;

        // Widgets are moved by the same shift so they stay aligned with the text rows.
        this.placeButton(this.actionHandler, this.actionHandlerBaseY + shift);
        this.placeButton(this.actionLinks, this.actionLinksBaseY + shift);
        this.placeButton(this.aiDisableOption, this.aiDisableOptionBaseY + shift);
        this.placeButton(this.epidemicsOption, this.epidemicsOptionBaseY + shift);
        this.placeButton(this.countryPanel, this.countryPanelBaseY + shift);
        this.placeButton(this.detailView, this.detailViewBaseY + shift);
        this.placeButton(this.button, this.buttonBaseY + shift);
        this.placeButton(this.resetButton, shift + this.resetButtonBaseY);
    }

    /**
     * Centres the panel on screen and stacks the title, search box, tabs and list from the top,
     * each placed relative to the one above it.
     */
    public final void layoutPanel() {
        int screenWidth = UiDraw.width;
        int screenHeight = UiDraw.height;
        int margin = UiDraw.dp(18);
        this.panelWidth = MathUtil.clampSize(60, screenWidth, UiDraw.dp(560));
        int height = this.panelHeight = MathUtil.clampSize(60, screenHeight, UiDraw.dp(620));
        // Centring example: a screen 1000 wide with a panel 560 wide gives panelX 220.
        this.panelX = (screenWidth - this.panelWidth) / 2;
        this.panelY = (screenHeight - height) / 2;

        int titleHeight = MathUtil.atLeast(12, getDefaultLineHeight(), UiDraw.dp(34));
        int buttonSize = this.closeButtonSize = UiDraw.dp(26);
        int buttonRight = MathUtil.rightAligned(this.panelX, this.panelWidth, margin, buttonSize);
        this.closeButtonX = UiDraw.dp(4) + buttonRight;
        int top = this.panelY + margin;
        // The close button is centred on the title row and then raised by 8 dp.
        this.closeButtonY = TextUtil.centerOffset(titleHeight, this.closeButtonSize, 2, top) - UiDraw.dp(8);

        this.searchX = this.panelX + margin;
        this.searchY = this.panelY + margin + titleHeight;
        int doubleMargin = margin * 2;
        this.searchWidth = this.panelWidth - doubleMargin;
        this.searchHeight = getHeaderHeight();

        this.tabHeight = MathUtil.atLeast(10, getSmallLineHeight(), UiDraw.dp(24));
        // Two tabs share the search width; the right tab starts 8 dp after the end of the left
        // one.
        this.tabWidth = MathUtil.splitWidth(8, this.searchWidth, 2);
        this.tabY = UiDraw.dp(8) + this.searchY + this.searchHeight;
        int tabLeftEnd = (this.tabLeftX = this.searchX) + this.tabWidth;
        this.tabRightX = UiDraw.dp(8) + tabLeftEnd;

        this.minListHeight = MathUtil.atLeast(16, getDefaultLineHeight(), UiDraw.dp(38));
        this.listX = this.panelX + margin;
        this.listWidth = this.panelWidth - doubleMargin;
        this.listY = UiDraw.dp(10) + this.tabY + this.tabHeight;
        int footerHeight = UiDraw.dp(10) + getSmallLineHeight();
        // The list fills the space down to the footer, but never less than minListHeight. Example:
        // panelY 50, height 620, margin 18, footer 30 and listY 200 give 422.
        this.listHeight = Math.max(this.minListHeight,
                this.panelY + this.panelHeight - margin - footerHeight - this.listY);
        // Runs last because the list height has just changed.
        this.clampScroll();
    }

    /**
     * Returns false for an empty list; otherwise every player must be ready and must have a colour
     * chosen.
     */
    public final boolean allPlayersReady() {
        ArrayList list = this.players;
        if (list.isEmpty()) {
            return false;
        }
        for (NetworkProtocol.PlayerInfo info : (ArrayList<NetworkProtocol.PlayerInfo>) list) {
            if (!info.ready) {
                return false;
            }
            // The host needs no colour while hostSpectating is set.
            if (info.isHost && this.hostSpectating || info.selectedColorKey != -1) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the tag for the current level's colour, picks the localized name (levels 0, 1 and 3
     * have their own keys, any other value uses the medium name), and passes both with "[]" to
     * TextUtil.replaceAppend before formatting into country_sel_diff.
     */
    public final String getDifficultyLabel() {
        StringBuilder builder = new StringBuilder().append(toHexTag(DIFFICULTY_COLORS[this.currentDifficulty]));
        int difficulty = this.currentDifficulty;
        String name;
        if (difficulty == 0) {
            name = LanguageManager.get("country_sel_diff_vlow");
        } else if (difficulty == 1) {
            name = LanguageManager.get("country_sel_diff_low");
        } else if (difficulty == 3) {
            name = LanguageManager.get("country_sel_diff_high");
        } else {
            name = LanguageManager.get("country_sel_diff_med");
        }
        return LanguageManager.format("country_sel_diff", TextUtil.replaceAppend(name, "[]", builder));
    }

    /**
     * Writes x, y, width and height into rect[0..3], so rect needs at least four slots. It returns
     * false and leaves rect untouched when the list is hidden or empty.
     */
    public final boolean computePlayerListRect(int[] rect) {
        if (!this.hasPlayerList || this.players.isEmpty()) {
            return false;
        }

        int visibleCount = this.getVisiblePlayerCount();
        boolean scrollable = visibleCount < this.players.size();
        rect[0] = this.detailX;
        rect[1] = UiDraw.dp(12) + this.detailY + this.detailHeight;
        rect[2] = this.detailWidth;

        int padding = UiDraw.dp(28);
        // When not every player fits, one small text line plus 4 dp is added below the visible
        // rows.
        int listHeight = UiUtil.stackHeight(4, UiDraw.dp(30), visibleCount, padding)
                + (scrollable ? UiDraw.dp(4) + this.getSmallLineHeight() : 0);
        rect[3] = UiDraw.dp(24) + listHeight;
        return true;
    }

    /**
     * The current level shows the live strength and period; any other level shows its preset
     * values.
     */
    public final String getDifficultyTooltip(int index) {
        Difficulty difficulty = this.difficulties[index];
        boolean current = index == this.currentDifficulty;
        float strength = current ? this.currentStrength : difficulty.strength;
        float period = current ? this.currentPeriod : difficulty.period;
        // Economy scales with strength relative to the preset, so doubling strength doubles
        // economy.
        float economy = difficulty.economy * strength / difficulty.strength;
        float normalStrength = difficulty.normalStrength;
        // Example: strength 1.2 against normalStrength 1.0 gives 20; colorBySign gets -20, so the
        // colouring treats a higher value as negative.
        int percent = Math.round((strength / normalStrength - 1.0F) * 100.0F);
        StringBuilder builder = new StringBuilder().append(LanguageManager.get("country_sel_tt_diff"))
                .append("\n\n");
        // The aggression figure is (max(0, aggression - 1) + strength) * 0.7, so aggression 1.5
        // with strength 1.0 shows 1.05.
        String text = UiUtil.formatInto("country_sel_tt_diff_dynamic",
                new Object[]{formatValue(strength, false), HudText.colorBySign(String.valueOf(percent), -percent),
                        formatValue(normalStrength, true), formatValue(difficulty.reaction, false),
                        formatValue(economy, false), formatValue(difficulty.research, false),
                        formatValue(difficulty.production, false),
                        formatValue((Math.max(0.0F, difficulty.aggression - 1.0F) + strength) * 0.7F, false),
                        formatValue(period, false)}, builder);
        // Only HARD wraps the escaped text into an extra note.
        return difficulty == Difficulty.HARD
                ? UiUtil.format("country_sel_tt_diff_hard_note", TextMarkup.escape(text))
                : text;
    }

    /**
     * Each row is 34 dp tall. If all players fit, all are shown; otherwise space for the overflow
     * line is reserved and at least one row is still returned.
     */
    public final int getVisiblePlayerCount() {
        int playerCount = this.players.size();
        if (playerCount == 0) {
            return 0;
        }
        int rowHeight = UiDraw.dp(4) + UiDraw.dp(30);
        int bottom = UiDraw.height - UiDraw.dp(16);
        int available = UiUtil.spaceBelow(12, this.detailY + this.detailHeight, bottom)
                - UiDraw.dp(28)
                - UiDraw.dp(24);
        if (available / rowHeight >= playerCount) {
            return playerCount;
        }
        // Example: 200 px available, a 16 px line and 8 players give (200 - 16 - 4) / 34 = 5 rows.
        return Math.max(1, Math.min((available - this.getSmallLineHeight() - UiDraw.dp(4)) / rowHeight, playerCount));
    }

    /**
     * Clears the pressed state on the tracked button and on every button in the list, skipping
     * null slots.
     */
    public final void clearPressedButtons() {
        Clickable pressed = this.pressedButton;
        if (pressed != null) {
            pressed.pressed = false;
            this.pressedButton = null;
        }
        for (Clickable item : (ArrayList<Clickable>) this.buttons) {
            if (item != null) {
                item.pressed = false;
            }
        }
    }

    /**
     * Resets the search, scroll, hover and press state, and runs layoutPanel so the list geometry
     * is current. It then passes pickerCountries to collectCountries and applies the search filter
     * with the query it has just cleared.
     */
    public final void openCountryPicker() {
        this.pickerOpen = true;
        this.searchQuery = "";
        this.pickerScroll = 0.0F;
        this.pickerHover = -1;
        this.pickerDragging = false;
        this.pickerPressed = -1;
        this.layoutPanel();
        collectCountries(this.pickerCountries);
        this.applySearchFilter();
        SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
    }

    // Draws the content pushed off screen towards the given side.
    public final void drawTransition(k_2 batch, int side) {
        Transition content = this.content;
        // Each offset adds 60 dp to the distance to the screen edge, so the content fully clears
        // the view. Side 1 moves left past the left panel, and side 2 moves right past the detail
        // panel.
        if (side == 1) {
            int right = this.leftPanelX + this.leftPanelWidth;
            content.drawOffset(batch, -(UiDraw.dp(60) + right), 0.0F);
        } else if (side == 2) {
            int gap = UiDraw.width - this.detailX;
            content.drawOffset(batch, UiDraw.dp(60) + gap, 0.0F);
        } else if (side == 3) {
            int gap = UiDraw.height - this.bottomPanelY;
            content.drawOffset(batch, 0.0F, UiDraw.dp(60) + gap);
        } else {
            int bottom = this.topPanelY + this.topPanelHeight;
            content.drawOffset(batch, 0.0F, -(UiDraw.dp(60) + bottom));
        }
    }

    /**
     * Sizes the detail rows for sizeMode 0 (largest), 1 or a higher value (compact), stores each
     * row's offset, and returns the natural total height. That height does not include the
     * stretch.
     */
    public final int computeLayout(int sizeMode, int availableHeight) {
        this.flagHeight = UiDraw.dp(sizeMode == 0 ? 76 : (sizeMode == 1 ? 60 : 46));
        BitmapFont boldFont = UiDraw.boldFont;
        int nameLineHeight = UiDraw.dp(10)
                + measureLineHeight(boldFont == null ? UiDraw.font : boldFont);
        // The name row is at least two main-font lines tall, with 12 passed to MathUtil.atLeast.
        this.nameRowHeight = MathUtil.atLeast(12, measureLineHeight(UiDraw.font) * 2, nameLineHeight);
        this.wideLayout = sizeMode <= 1;
        // The flag row grows beyond the flag height when computeContentHeight returns more.
        this.flagRowHeight = Math.max(this.flagHeight, this.computeContentHeight());
        this.showExtraLine = sizeMode <= 1;

        int statsHeight = UiDraw.dp(4) + this.getSmallLineHeight() + UiDraw.dp(10);
        BitmapFont font = UiDraw.font;
        // Uses the main font's line height, or the default when the font is missing, plus a small
        // line and 14 dp, plus a second small line when showExtraLine is set.
        statsHeight = (font != null ? (int) Math.ceil(font.getLineHeight()) : getDefaultLineHeight())
                + statsHeight
                + (this.showExtraLine ? this.getSmallLineHeight() : 0);
        this.statsRowHeight = UiDraw.dp(4) + statsHeight;
        this.sectionHeaderHeight = UiDraw.dp(10) + this.getSmallLineHeight();
        this.infoRowHeight = this.getSmallLineHeight() + getDefaultLineHeight() + UiDraw.dp(15);
        this.entryHeight = UiDraw.dp(10) + getDefaultLineHeight();
        this.entryGap = UiDraw.dp(6);
        // Modes 0, 1, 2 and higher get 3, 2, 1 and 1 neighbour rows; the next line gives 2, 2, 1
        // and 0 extra rows.
        this.primaryRowCount = sizeMode == 0 ? 3 : (sizeMode == 1 ? 2 : 1);
        this.extraRowCount = sizeMode > 1 ? (sizeMode == 2 ? 1 : 0) : 2;

        int rowGap = sizeMode == 0 ? UiDraw.dp(18) : (sizeMode == 1 ? UiDraw.dp(14) : UiDraw.dp(10));
        int nameGap = sizeMode == 0 ? UiDraw.dp(10) : UiDraw.dp(6);
        int headerHeight = getHeaderHeight();
        int rows = this.primaryRowCount;
        int entriesHeight = MathUtil.addRows(
                this.entryGap,
                this.entryHeight,
                this.extraRowCount,
                (rows - 1) * this.entryGap + (rows * this.entryHeight + this.sectionHeaderHeight)
        );
        int nameTop = headerHeight + rowGap;
        int totalHeight = this.nameRowHeight
                + nameTop
                + nameGap
                + this.flagRowHeight
                + rowGap
                + this.statsRowHeight
                + rowGap
                + this.sectionHeaderHeight
                + this.infoRowHeight
                + rowGap
                + entriesHeight;
        // Leftover height is spread over four gaps, at most 8 dp each. For example, 40 px spare
        // gives 10, which is capped to 8 at density 1.
        int stretch = Math.min(UiDraw.dp(8), Math.max(0, availableHeight - totalHeight) / 4);

        // Each offset builds on the previous one, so changing one row's height moves every row
        // below it; layoutSections reads entriesOffset.
        this.nameRowOffset = nameTop;
        this.flagRowOffset = this.nameRowHeight + nameGap + nameTop;
        this.statsRowOffset = this.flagRowHeight + rowGap + stretch + this.flagRowOffset;
        this.infoRowOffset = this.statsRowHeight + rowGap + stretch + this.statsRowOffset;
        this.entriesOffset = this.sectionHeaderHeight + this.infoRowHeight + rowGap + stretch + this.infoRowOffset;
        return totalHeight;
    }

    public final void drawContent(k_2 batch) {
        this.content.draw(batch);
    }

    /**
     * Linear scan over half-open rectangles, all of height entryHeight; the first match wins, and
     * -1 means no hit.
     */
    public final int hitTestEntry(int x, int y) {
        for (int i = 0; i < this.entryCount; i++) {
            int entryLeft = this.entryX[i];
            if (x >= entryLeft && x < entryLeft + this.entryWidth[i]) {
                int entryTop = this.entryY[i];
                if (y >= entryTop && y < entryTop + this.entryHeight) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A null country is ignored and leaves the picker open. When a MapScreen instance exists the
     * choice goes through it, otherwise it is set here; the picker closes afterwards.
     */
    public final void pickCountry(NationInfo country) {
        if (country == null) {
            return;
        }
        MapScreen map = MapScreen.instance;
        if (map != null) {
            map.selectCountry(country);
        } else {
            this.setSelectedCountry(country);
        }
        this.closeCountryPicker();
    }

    /**
     * A second call returns early and plays no sound.
     */
    public final void closeCountryPicker() {
        if (!this.pickerOpen) {
            return;
        }
        this.pickerOpen = false;
        this.pickerDragging = false;
        this.pickerPressed = -1;
        SoundManager.getInstance().play(SoundManager.SoundEffect.TAB_SWITCH);
    }

    // Lays the countries out in rows of entries; returns the number of rows used.
    public final int layoutEntries(int left, int top, int width, int maxRows, ArrayList list) {
        // Entries are packed greedily from left to right; each needs 6 + 21 + 6 + 9 dp around its
        // measured name.
        BitmapFont font = UiDraw.smallFont;
        int spacing = UiDraw.dp(6);
        int step = this.entryHeight + this.entryGap;
        int minWidth = UiDraw.dp(96);
        int size = list.size();
        int right = left + width;
        int x = left;
        int row = 0;
        for (int i = 0; i < size; i++) {
            NationInfo country = (NationInfo) list.get(i);
            String name = country.getName();
            int needed = UiDraw.dp(6) + UiDraw.dp(21) + UiDraw.dp(6)
                    + measureTextWidth(font, name)
                    + UiDraw.dp(9);
            // Rows count from 0, so row maxRows - 1 is the last.
            boolean lastRow = row >= maxRows - 1;
            // On the last row, keep room for the "+N" overflow entry.
            int reserved;
            // Room for "+N" is reserved only when more countries follow; with 5 countries at i = 2
            // it is measured for "+2".
            if (lastRow && i < size - 1) {
                reserved = MathUtil.padWidth(18, measureTextWidth(UiDraw.smallFont, "+" + (size - i - 1)), spacing);
            } else {
                reserved = 0;
            }
            int room = right - x - reserved;
            if (needed > room) {
                // The entry wraps (i is retried on a new row) when it would fit a whole row or the
                // room is under 96 dp, provided this is not the last row and the row already holds
                // entries. On the last row the remaining countries become an overflow entry; an
                // entry alone at a row start shrinks to max(40 dp, room).
                if (needed <= width && !lastRow || room < minWidth) {
                    if (!lastRow && x > left) {
                        row++;
                        i--;
                        x = left;
                        continue;
                    }
                    if (x > left) {
                        this.addOverflowEntry(i, step * row + top, x, right, list);
                        return row + 1;
                    }
                    needed = Math.max(UiDraw.dp(40), room);
                    room = needed;
                }
            } else {
                // An entry that fits is exactly as wide as it needs.
                room = needed;
            }
            // Beyond 31 entries the remaining countries collapse into a single overflow entry.
            if (this.entryCount < 31) {
                // The label is truncated to the entry width minus the fixed padding. The tooltip
                // holds the full name, tier, score (0 when stats are absent) and the hint.
                String label = truncateText(room - UiDraw.dp(6) - UiDraw.dp(21) - UiDraw.dp(6) - UiDraw.dp(9), font, name);
                StringBuilder builder = new StringBuilder().append(country.getName()).append("\n")
                        .append(tierLabel(NationInfo.tierOf(country.rank)))
                        .append(" \u2014 ");
                WorldStats stats = GameState.getInstance().stats;
                this.addEntry(country, x, row * step + top, room, label,
                        builder.append(UiDraw.formatNumber(stats != null ? stats.getScore(country.id) : 0.0))
                                .append("\n").append(this.tooltipHint).toString());
                // The next entry starts 6 dp after this one.
                x = room + spacing + x;
                continue;
            }
            this.addOverflowEntry(i, row * step + top, x, right, list);
            return row + 1;
        }
        // An empty list uses 0 rows.
        return size != 0 ? row + 1 : 0;
    }

    // Adds a "+N" entry whose tooltip lists up to 12 of the remaining countries.
    public final void addOverflowEntry(int index, int y, int x, int right, ArrayList list) {
        // The count includes the country at index itself.
        int hiddenCount = list.size() - index;
        StringBuilder builder = new StringBuilder();
        int lines = 0;
        while (index < list.size()) {
            // After 12 names an ellipsis line ends the tooltip; 15 hidden countries show 12 names,
            // then "…".
            if (lines == 12) {
                builder.append("\n\u2026");
                break;
            }
            if (lines > 0) {
                builder.append('\n');
            }
            builder.append(((NationInfo) list.get(index)).getName());
            index++;
            lines++;
        }
        int minWidth = UiDraw.dp(28);
        int textWidth = measureTextWidth(UiDraw.smallFont, "+" + hiddenCount);
        // Width is the "+N" text width plus 18 dp, passed to clampWidth with the right edge, x and
        // a 28 dp minimum.
        this.addEntry(null, x, y, UiUtil.clampWidth(right, x, UiDraw.dp(18) + textWidth, minWidth),
                TextUtil.prefixed(hiddenCount, "+"), builder.toString());
    }
}
