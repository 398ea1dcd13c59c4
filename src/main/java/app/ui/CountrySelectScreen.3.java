/*
 * Builds and drives a pre-game setup screen: from the screen size it lays out a header, a left
 * settings column, a right country-info panel and a bottom bar with play and back buttons, then
 * pushes the chosen settings into the shared GameState. loadLabels is the full rebuild: it
 * translates the text, computes the geometry, creates buttons wired to numbered ScreenAction
 * codes, opens the HUD and ends by calling applySettings. Slider values and toggles live in this
 * object's fields and reach GameState only through applySettings and applyDifficulty. touchDragged
 * sends each drag, in a fixed priority, to the popup, an active slider or the list scroll.
 */
package app.ui;

import app.core.Align;
import app.core.AppSupport;
import app.draw.ImageAssets;
import app.editor.LayoutMath;
import app.editor.PanelState;
import app.editor.UiDraw;
import app.effects.Transition;
import app.util.MathUtil;
import ui.cell.BaseActor;
import ui.cell.TextButton;
import ru.nortarex.david.cgs.game.Difficulty;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k_2;
import java.util.ArrayList;
import java.util.Iterator;

public final class CountrySelectScreen extends HudBase {
    /**
     * Fill color of the lobby's not-ready button, which takes the play button's place when
     * lobbyMode is set.
     */
    public static final Color notReadyColor;
    public String titleText;
    public String subtitleText;
    public String descriptionText;
    public TextButton hintButton;
    public String statusText;
    public int leftColumnX;
    public int leftColumnWidth;
    public String countryTitle;
    /**
     * Index of the active tab; any code that indexes countryNames with it must keep it within the
     * four section titles loadLabels fills.
     */
    public int selectedTab;
    public String countryHint;
    public String authorText;
    public String clickHint1;
    public String clickHint2;
    public int leftPanelX;
    public String bottomValue;
    public String seedText;
    public int leftPanelY;
    public int leftPanelWidth;
    public String areaLabel;
    public String actionSub1;
    public int popupX;
    public int rightPanelHeight;
    public String actionSub2;
    public int rightPanelX;
    public String actionSub3;
    public int rightPanelY;
    public String neighborsLabel;
    public int rightPanelWidth;
    public String alliesLabel;
    public int settingsHeight;
    public String sectionLabel;
    public int cardX;
    public int headerX;
    public String footerLabel;
    public TextButton difficultyButton;
    public int cardY;
    public int headerTop;
    public String overlordLabel;
    public int cardWidth;
    public int popupViewHeight;
    public int headerWidth;
    public String noLabel;
    public int cardHeight;
    public int popupRowHeight;
    public int headerHeight;
    public String armyCardLabel;
    public int cardPadding;
    public int bottomBarX;
    public String diplomacyCardLabel;
    public int bottomBarY;
    public String pickTooltip;
    public int bottomBarWidth;
    public String chipsHint;
    public int nameX;
    public int bottomBarHeight;
    public int tabsX;
    public int infoTop;
    public int nameWidth;
    public int tabsY;
    public int flagSize;
    public int tabsWidth;
    public int infantryIcon;
    public int flagX;
    public int artilleryIcon;
    public int leftContentY;
    public int flagY;
    public int tanksIcon;
    public PanelButton epidemicsOption;
    public int leftHeaderHeight;
    public int flagDrawSize;
    public int leftPanelHeight;
    public TextButton diplomacyButton;
    public CleanRunButton countryPanel;
    public PanelButton detailView;
    public PanelState panelState;
    public PanelButton aiDisableOption;
    public PanelButton seedOption;
    public TextButton playButton;
    public TextButton resetButton;
    public String scenarioAuthor = null;
    public String defaultText = "";
    /**
     * The three lists below are final and are never reassigned here, so any reset has to clear
     * them in place.
     */
    public final ArrayList countryList = new ArrayList<>();
    public final ArrayList filteredCountries = new ArrayList<>();
    public final ArrayList entries = new ArrayList<>();
    public final ArrayList chipList = new ArrayList<>();
    /**
     * Compaction step for the option list, from 0 for full size up to 3; loadLabels raises it
     * until contentHeight fits the available height.
     */
    public int compactLevel = 0;
    /**
     * Index into difficulties; it starts at 2, and applyDifficulty and isDifficultyChanged index
     * with it directly, so it must stay below difficulties.length.
     */
    public int difficultyIndex = 2;
    public final Difficulty[] difficulties;
    /**
     * Raw economy slider position; applySettings maps it to an economy scale where 50 is neutral.
     */
    public int economyPercent;
    public boolean draggingEconomy;
    public int populationLevel;
    public boolean draggingPopulation;
    public float armyValue;
    public boolean draggingArmy;
    public float speedValue;
    public boolean draggingSpeed;
    public boolean observerMode;
    /**
     * Epidemic slider value; applySettings divides it by 25 to get the severity written to
     * GameState.
     */
    public int epidemicPercent;
    public boolean draggingEpidemics;
    public float aggression;
    public boolean draggingAggression;
    public boolean selectionFlag;
    public boolean autoPlay;
    /**
     * Option rows; loadLabels clears this list at the start of every rebuild.
     */
    public final ArrayList rows;
    public boolean lobbyMode;
    public float listScroll;
    public float listScrollTarget;
    public float listMaxScroll;
    /**
     * The popup fields below track its scroll offset and drag state separately from the main list,
     * because touchDragged lets a pressed popup take every drag first.
     */
    public int hoveredRow;
    public boolean listDragging;
    public float listLastY;
    public boolean popupPressed;
    public boolean popupOpen;
    public final ArrayList popupRows;
    public float popupScroll;
    public float popupMaxScroll;
    public boolean popupDragging;
    public float popupLastY;
    public boolean popupDragStarted;
    /**
     * Index of the pressed option; -1 means none and is the value loadLabels sets.
     */
    public int pressedOption;
    public int pressX;
    public int pressY;
    public boolean dragStarted;
    /**
     * Slider id under the initial press, or -1 for none; ids are 0 economy, 1 army, 2 speed, 3
     * epidemics, 4 aggression and 5 population, the same ids passed to dragSlider.
     */
    public int pressedSlider;
    public boolean listScrollable;
    public boolean scrollbarDrag;
    public String onLabel;
    public String offLabel;
    /**
     * Section titles; loadLabels writes indexes 0 to 3, so the array must hold at least four
     * entries.
     */
    public final String[] countryNames;

    /**
     * A callback that returns one boolean on demand.
     */
    public interface ValueCheck {
        boolean get();
    }

    /**
     * Moves a button to a vertical offset and shows it, letting it take input only while
     * isInViewport accepts its vertical center (half its height below the offset); a null button
     * is ignored.
     */
    public final void positionButton(TextButton button, int offset) {
        if (button == null) {
            return;
        }
        button.visible = true;
        button.y = offset;
        button.interactive = isInViewport(button.height / 2 + offset);
    }

    /**
     * Only a change of difficulty is logged. Both scales are then recomputed as the slider value
     * divided by the difficulty's base value, so a slider left at that base gives a scale of
     * exactly 1.
     */
    public final void applyDifficulty() {
        GameState gameState = GameState.current();
        Difficulty difficulty = difficulties[difficultyIndex];
        if (gameState.selectedDifficulty != difficulty) {
            gameState.selectedDifficulty = difficulty;
            AppSupport.platform.log("GameManager", "Difficulty set to: " + difficulty.name());
        }
        gameState.speedScale = speedValue / difficulty.startValue;
        gameState.armyScale = armyValue / difficulty.endValue;
    }

    /**
     * Runs applyDifficulty first, then copies every other screen setting into the current
     * GameState; it writes fields only and has no other effect.
     */
    public final void applySettings() {
        GameState gameState = GameState.current();
        applyDifficulty();
        int economy = economyPercent;
        int percent;
        // 0..50 maps to -100..0, above 50 grows ten times faster
        if (economy <= 50) {
            percent = economy * 2 - 100;
        } else {
            percent = (economy - 50) * 10;
        }
        // Shifting by 100 makes 50 neutral: 0 gives 0.0, 25 gives 0.5, 50 gives 1.0 and 60 gives
        // (10*10+100)/100 = 2.0.
        percent += 100;
        gameState.economyScale = percent / 100.0F;
        gameState.populationLevel = levelToIndex(populationLevel);
        gameState.observerMode = observerMode;
        // Example: 100 gives a severity of 4.0 and 50 gives 2.0.
        gameState.epidemicSeverity = epidemicPercent / 25.0F;
        gameState.aggressionScale = aggression;
        gameState.setSelectionFlag(selectionFlag);
        gameState.autoPlay = autoPlay;
    }

    /**
     * Stat 0 checks the speed slider and any other value checks the army slider; the 0.001
     * tolerance keeps tiny float differences from the default from counting as a change.
     */
    public final boolean isDifficultyChanged(int stat) {
        return Math.abs((stat == 0 ? speedValue : armyValue) - difficulties[difficultyIndex].defaultValue(stat)) > 0.001F;
    }

    /**
     * Full rebuild of the screen: the labels are translated first because the layout measures
     * them, and the widgets are recreated, so it can be called again to rebuild the screen.
     */
    public final void loadLabels() {
        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;
        String mainSection = LanguageManager.translate("country_sel_sec_main");
        String[] sections = this.countryNames;
        sections[0] = mainSection;
        sections[1] = LanguageManager.translate("country_sel_sec_ai");
        sections[2] = LanguageManager.translate("country_sel_sec_world");
        sections[3] = LanguageManager.translate("country_sel_sec_party");
        countryTitle = LanguageManager.translate("country_sel_title");
        countryHint = LanguageManager.translate("country_sel_hint");
        String author = scenarioAuthor;
        // The author line exists only for a non-empty author; the header height and width later
        // depend on it being null or not.
        authorText = author != null && !author.isEmpty() ? LanguageManager.format("scenario_author_label", scenarioAuthor) : null;
        clickHint1 = LanguageManager.translate("country_sel_click_1");
        clickHint2 = LanguageManager.translate("country_sel_click_2");
        LanguageManager.translate("country_sel_card_state");
        armyCardLabel = LanguageManager.translate("country_sel_card_army");
        diplomacyCardLabel = LanguageManager.translate("country_sel_card_diplomacy");
        LanguageManager.translate("country_sel_stat_capital");
        bottomValue = LanguageManager.translate("stats_population_label");
        // keep only the label part of the area pattern, without the value placeholder and trailing colon
        String areaPattern = LanguageManager.translate("country_sel_stat_area");
        String perLabel = "";
        if (areaPattern != null) {
            int cut = areaPattern.indexOf("{0}");
            // Example: "Area: {0}" becomes "Area:" and then "Area". With "{0}" at index 0 or
            // missing, the placeholder is removed and the whole pattern is trimmed instead.
            String prefix = (cut > 0 ? areaPattern.substring(0, cut) : areaPattern.replace("{0}", "")).trim();
            // Each doubled apostrophe in the pattern becomes a single one in the shown label.
            perLabel = (prefix.endsWith(":") ? prefix.substring(0, prefix.length() - 1).trim() : prefix).replace("''", "'");
        }
        areaLabel = perLabel;
        actionSub1 = LanguageManager.translate("res_infantry");
        actionSub2 = LanguageManager.translate("res_artillery");
        actionSub3 = LanguageManager.translate("res_tanks");
        neighborsLabel = LanguageManager.translate("country_sel_stat_neighbors");
        alliesLabel = LanguageManager.translate("country_sel_stat_allies");
        sectionLabel = LanguageManager.translate("country_sel_stat_wars");
        footerLabel = LanguageManager.translate("country_sel_stat_vassals");
        overlordLabel = LanguageManager.translate("country_sel_stat_overlord");
        noLabel = LanguageManager.translate("no");
        pickTooltip = LanguageManager.translate("country_sel_pick_tt");
        chipsHint = LanguageManager.translate("country_sel_chips_hint");
        onLabel = stripBracketTags(LanguageManager.translate("country_sel_on"));
        offLabel = stripBracketTags(LanguageManager.translate("country_sel_off"));
        updateSeedLabel();
        // troop type icons follow the selected country
        int culture = GameState.current().countryId;
        infantryIcon = AppSupport.troopIcon(culture, "infantry");
        artilleryIcon = AppSupport.troopIcon(culture, "artillery");
        tanksIcon = AppSupport.troopIcon(culture, "tanks");
        ArrayList options = this.rows;
        // Cleared before the layout starts so a rebuild does not keep rows from an earlier call.
        options.clear();
        ArrayList row = new ArrayList<>();

        int pad = UiDraw.scaled(24);
        int sliderHeightScaled = UiDraw.scaled(320);
        int rowMinHeight = UiDraw.scaled(40);
        int buttonHalf = MathUtil.fitHeight(20, getDefaultLineHeight(), rowMinHeight);
        int buttonHeight = UiDraw.scaled(36);
        int faTemplate = UiDraw.scaled(30);

        // header width fits the title, hint and author lines, centered on screen
        int titleLen = Math.max(measureTextWidth(UiDraw.titleFont, countryTitle),
                measureTextWidth(UiDraw.bodyFont, countryHint));
        String authorLine = authorText;
        int headerTextWidth = authorLine != null ? Math.max(titleLen, measureTextWidth(UiDraw.bodyFont, authorLine)) : titleLen;
        int minHeaderWidth = UiDraw.scaled(200);
        int doubleMargin = buttonHeight * 2;
        // The width is the text plus two side margins, at least scaled 400, but never wider than
        // the screen minus two margins (with a floor of scaled 200). Example with scaled values
        // equal to their inputs, a 1280 screen and 500 of text: min(max(200, 1208), max(400, 560))
        // = 560, so headerX = 360.
        headerWidth = Math.min(Math.max(minHeaderWidth, screenWidth - doubleMargin),
                Math.max(UiDraw.scaled(400), faTemplate * 2 + headerTextWidth));
        headerX = (screenWidth - headerWidth) / 2;
        int top = headerTop = UiDraw.scaled(10);
        int titleTop = UiDraw.scaled(12) + top;
        int hintTop = MathUtil.stackHeight(8, lineHeightOf(UiDraw.titleFont), titleTop);
        int headerBottom = lineHeightOf(UiDraw.bodyFont) + hintTop;
        if (authorText != null) {
            int authorGap = UiDraw.scaled(6);
            // The author line adds one more body line plus a gap, so the header grows only when an
            // author is shown.
            headerBottom = lineHeightOf(UiDraw.bodyFont) + authorGap + headerBottom;
        }
        int headerContent = UiDraw.scaled(3) + headerBottom - headerTop;
        headerHeight = UiDraw.scaled(11) + headerContent;

        // --- bottom bar: play (or not-ready) + back ---
        int playWidth = UiDraw.scaled(260);
        int playHeight = UiDraw.scaled(64);
        int backWidth = UiDraw.scaled(180);
        int backHeight = UiDraw.scaled(44);
        int buttonGap = UiDraw.scaled(10);
        int doublePad = pad * 2;
        int barWidth = bottomBarWidth = playWidth + doublePad;
        // Bar height stacks the play button, gap, back button and padding: 64 + 10 + 44 + 48 = 166
        // scaled units, placed 16 above the screen's bottom edge.
        int barHeight = bottomBarHeight = playHeight + buttonGap + backHeight + doublePad;
        bottomBarX = (screenWidth - barWidth) / 2;
        int barY = this.bottomBarY = screenHeight - barHeight - UiDraw.scaled(16);
        int barX = bottomBarX;
        int playX = Align.centerIn(bottomBarWidth, playWidth, 2, barX);
        int playY = barY + pad;

        // --- left column: difficulty, diplomacy, options, reset ---
        int headerEnd = headerTop + headerHeight;
        int panelTop = UiDraw.scaled(20) + headerEnd;
        int panelLimit = screenHeight - UiDraw.scaled(130);
        // The panel keeps at least scaled 200 of height even when the header pushes panelTop below
        // the limit, so on very short screens it can reach under the bottom bar.
        int maxPanelHeight = Math.max(UiDraw.scaled(200), panelLimit - panelTop);
        int leftWidth = leftPanelWidth = sliderHeightScaled + doublePad;
        leftPanelX = buttonHeight;
        leftPanelY = panelTop;
        int leftHeaderTop = UiDraw.scaled(30) + pad;
        int leftHeader = this.leftHeaderHeight = UiDraw.scaled(8) + leftHeaderTop;
        leftContentY = leftPanelY + leftHeader;
        int columnX = leftPanelX + pad;
        leftColumnX = UiDraw.scaled(12) + columnX;
        leftColumnWidth = LayoutMath.columnWidth(12, 2, sliderHeightScaled);
        int optionMinHeight = UiDraw.scaled(32);
        int optionHeight = MathUtil.fitHeight(14, getDefaultLineHeight(), optionMinHeight);
        Color color = UiDraw.buttonColor;
        Color textColor = UiDraw.buttonTextColor;
        // The label is given once at construction, but currentText is overridden so the button
        // always shows the label for the present difficultyIndex without being rebuilt.
        TextButton difficulty = new TextButton(leftColumnX, 0, leftColumnWidth, buttonHalf, currentDifficultyLabel(), color,
                textColor, new ScreenAction(this, 3)) {
            @Override
            public final String currentText() {
                CountrySelectScreen screen = CountrySelectScreen.this;
                return screen.difficultyLabel(screen.difficultyIndex);
            }
        };
        difficultyButton = difficulty;
        difficulty.wrapping = true;
        row.add(difficulty);
        TextButton diplomacy = new TextButton(leftColumnX, 0, leftColumnWidth, buttonHalf,
                LanguageManager.translate("pregame_dip_btn"), color, textColor, new ScreenAction(this, 9)) {
            @Override
            public final void draw(k_2 batch, int offsetX, int offsetY) {
                // Draws the plain button first; the arrow is then added only when the button is
                // visible.
                super.draw(batch, 0, offsetY);
                if (!visible) {
                    return;
                }
                // the arrow is drawn only when it fits beside the icon and the label
                int iconSize = UiDraw.scaled(16);
                int iconRight = UiDraw.scaled(24) + iconSize;
                int textLeft = UiDraw.scaled(8) + iconRight;
                int textRight = CountrySelectScreen.measureTextWidth(UiDraw.smallFont, text) + textLeft;
                // Space needed runs from the icon inset, icon and gap to the end of the text, plus
                // room for the arrow. Example with scaled values equal to their inputs and 100 of
                // text: 24 + 16 + 8 + 100 + 36 = 184, so the arrow appears only if width is at
                // least 184.
                int required = UiDraw.scaled(36) + textRight;
                int buttonWidth = width;
                if (required > buttonWidth) {
                    return;
                }
                int arrowX = x + buttonWidth - UiDraw.scaled(10);
                int arrowY = y + offsetY;
                int arrowHeight = height;
                Color arrowColor = UiDraw.buttonTextColor;
                CountrySelectScreen.drawArrow(arrowX, arrowY, arrowHeight, arrowColor, batch);
            }
        };
        diplomacyButton = diplomacy;
        diplomacy.icon = ImageAssets.diplomacyIcon;
        diplomacy.centered = true;
        diplomacy.wrapping = true;
        diplomacy.tooltip = LanguageManager.translate("pregame_dip_btn_tt");
        row.add(diplomacyButton);
        (aiDisableOption = new PanelButton("country_sel_ai_disable", new FlagSupplier(this, 3), new ScreenAction(this, 10))).tooltip = LanguageManager.translate("country_sel_ai_disable_tt");
        (epidemicsOption = new PanelButton("country_sel_epidemics", new FlagSupplier(this, 0), new ScreenAction(this, 0))).tooltip = LanguageManager.translate("country_sel_epidemics_tt");
        countryPanel = new CleanRunButton(new FlagSupplier(this, 1), new ScreenAction(this, 1));
        (detailView = new PanelButton("country_sel_observer", new FlagSupplier(this, 2), new ScreenAction(this, 2))).tooltip = LanguageManager.translate("country_sel_observer_tt");
        (seedOption = new PanelButton("country_sel_seed", null, new ScreenAction(this, 4))).tooltip = LanguageManager.translate("country_sel_seed_tt");
        Iterator rowsIt = options.iterator();
        while (rowsIt.hasNext()) {
            BaseActor panel = (PanelButton) rowsIt.next();
            panel.x = leftColumnX;
            panel.width = leftColumnWidth;
            panel.height = optionHeight;
            row.add(panel);
        }
        // The reset button spans the full slider width from columnX, not the narrower
        // leftColumnX/leftColumnWidth column the other rows use.
        TextButton reset = new TextButton(columnX, 0, sliderHeightScaled, buttonHalf,
                LanguageManager.translate("country_sel_reset"), UiDraw.buttonColor, UiDraw.buttonTextColor,
                new ScreenAction(this, 5));
        this.resetButton = reset;
        reset.icon = ImageAssets.resetIcon;
        reset.tooltip = LanguageManager.translate("country_sel_reset_tt");
        pressedOption = -1;
        TextButton resetRow = this.resetButton;
        resetRow.wrapping = true;
        row.add(resetRow);

        // --- right column: country info; narrow windows reuse the left column's width ---
        int rightWidth = UiDraw.scaled(348) + doublePad;
        int totalWidth = leftPanelWidth + rightWidth + doubleMargin;
        if (UiDraw.scaled(40) + totalWidth > screenWidth) {
            // Example with scaled values equal to their inputs: 40 + 368 + 396 + 72 = 876, so any
            // screen narrower than 876 gets a right panel as wide as the left one.
            rightWidth = leftWidth;
        }
        rightPanelWidth = rightWidth;
        rightPanelX = screenWidth - rightWidth - buttonHeight;
        rightPanelY = leftPanelY;
        boolean lobby = lobbyMode;
        int lobbyExtra;
        if (lobby) {
            lobbyExtra = UiDraw.scaled(140);
        } else {
            lobbyExtra = 0;
        }
        // Both panels share one height: the content at compact level 0 plus padding and the lobby
        // extra, capped by maxPanelHeight.
        int panelHeight = Math.min(maxPanelHeight, contentHeight(0, 0) + doublePad + lobbyExtra);
        leftPanelHeight = panelHeight;
        rightPanelHeight = panelHeight;
        // settingsHeight excludes the lobby extra; available is that height minus top and bottom
        // padding, and the compaction loop measures against it.
        int available = (settingsHeight = panelHeight - lobbyExtra) - doublePad;
        // compact the option list step by step until it fits, at most three steps
        compactLevel = 0;
        // The loop stops either when the content fits or at level 3, so at level 3 the content may
        // still be taller than available.
        while (contentHeight(compactLevel, available) > available) {
            int level = compactLevel;
            if (level >= 3) {
                break;
            }
            compactLevel = level + 1;
        }
        contentHeight(compactLevel, available);
        flagSize = computeFlagSize();
        int infoY = rightPanelY;
        int flagTop = infoTop = UiDraw.scaled(24) + infoY;
        int size = flagSize;
        this.flagDrawSize = size;
        flagY = flagTop;
        int rightX = rightPanelX;
        int rightW = rightPanelWidth;
        flagX = MathUtil.alignRight(rightX, rightW, pad, size);
        this.nameX = rightX + pad;
        // The name gets the panel width minus padding, the flag and an 8-unit gap, so a larger
        // flag leaves a narrower name.
        nameWidth = rightW - doublePad - size - UiDraw.scaled(8);
        layoutCountryInfo();
        if (lobby) {
            TextButton notReady = new TextButton(playX, playY, playWidth, playHeight,
                    LanguageManager.translate("country_sel_not_ready"), notReadyColor, Color.WHITE,
                    new ScreenAction(this, 6));
            hintButton = notReady;
            notReady.centered = true;
            notReady.wrapping = true;
            row.add(notReady);
            // In lobby mode playButton is null, so code that reads it must handle a missing play
            // button.
            playButton = null;
        } else {
            TextButton play = new TextButton(playX, playY, playWidth, playHeight,
                    LanguageManager.translate("country_sel_play"), UiDraw.playColor, Color.WHITE,
                    new ScreenAction(this, 7));
            playButton = play;
            play.centered = true;
            play.fallbackFont = UiDraw.titleFont;
            play.wrapping = true;
            row.add(play);
        }
        // Centered in the bar like the play button and placed one gap below it.
        int backX = Align.centerIn(bottomBarWidth, backWidth, 2, bottomBarX);
        TextButton btn = new TextButton(backX, playY + playHeight + buttonGap, backWidth, backHeight,
                LanguageManager.translate("country_sel_back"), UiDraw.backColor, Color.WHITE, new ScreenAction(this, 8));
        btn.centered = true;
        btn.icon = ImageAssets.backIcon;
        row.add(btn);

        // open may change visibility, so the old value is saved here and restored after open,
        // keeping a rebuild from showing or hiding the screen.
        boolean wasVisible = visible;
        open(0, 0, screenWidth, screenHeight, row);
        transition.type = Transition.TransitionType.CUSTOM;
        setVisible(wasVisible);
        // Settings are pushed to GameState only after the widgets exist and have been loaded, then
        // the reset label and buttons are refreshed from the result.
        loadAll();
        applySettings();
        updateResetLabel();
        updateButtons();
    }

    /**
     * The largest scroll is total row height minus view height, never below 0. Example: 10 rows of
     * 40 in a 300 view give 100. Content shorter than the view gives 0, which pins the scroll to
     * the top.
     */
    public final void clampPopupScroll() {
        float max = Math.max(0.0F, (float) popupRows.size() * popupRowHeight - popupViewHeight);
        popupMaxScroll = max;
        if (popupScroll > max) {
            popupScroll = max;
        }
        if (popupScroll < 0.0F) {
            popupScroll = 0.0F;
        }
    }

    @Override
    public final boolean touchDragged(int x, int y) {
        if (!visible) {
            return false;
        }
        // A pressed popup takes every drag, even before its own drag starts, so sliders and the
        // list cannot move while it is pressed.
        if (popupPressed) {
            float pointerY = y;
            float delta = pointerY - popupLastY;
            // Scrolling starts only after 6 scaled units of movement. popupLastY is not updated
            // until then, so the first delta covers the whole movement since the press.
            if (!popupDragStarted && Math.abs(delta) > UiDraw.scaled(6)) {
                popupDragStarted = true;
                popupDragging = true;
            }
            if (popupDragging) {
                // The delta is subtracted so the content follows the finger, and the result is
                // clamped to 0..popupMaxScroll.
                popupScroll = Math.max(0.0F, Math.min(popupMaxScroll, popupScroll - delta));
                popupLastY = pointerY;
            }
            return true;
        }
        clearHover();
        // A slider that is already being dragged keeps every later drag, whichever direction it
        // goes.
        if (draggingEconomy) {
            dragSlider(x, 0);
            return true;
        }
        if (draggingPopulation) {
            dragSlider(x, 5);
            return true;
        }
        if (draggingArmy) {
            dragSlider(x, 1);
            return true;
        }
        if (draggingSpeed) {
            dragSlider(x, 2);
            return true;
        }
        if (draggingEpidemics) {
            dragSlider(x, 3);
            return true;
        }
        if (draggingAggression) {
            dragSlider(x, 4);
            return true;
        }
        if (listDragging) {
            if (scrollbarDrag) {
                dragScrollbar(y);
            } else {
                float pointerY = y;
                float delta = pointerY - listLastY;
                // Scroll and target are set together so they stay equal during a direct drag, with
                // the result clamped to 0..listMaxScroll.
                listScrollTarget = listScroll = Math.max(0.0F, Math.min(listMaxScroll, listScroll - delta));
                listLastY = pointerY;
                onListScrolled();
            }
            return true;
        }
        // This first-move test runs only once per press: once dragStarted is set, any later drag
        // that no slider or list has claimed falls through to return false.
        if (!dragStarted) {
            float dx = x - pressX;
            float dy = y - pressY;
            float slop = UiDraw.scaled(8);
            // Compares squared distances against the squared 8-unit slop, so no square root is
            // needed.
            if (dy * dy + dx * dx > slop * slop) {
                dragStarted = true;
                // a mostly vertical drag scrolls the list, otherwise the pressed slider follows
                if (Math.abs(dy) > Math.abs(dx) * 0.8F && listScrollable) {
                    listDragging = true;
                    listLastY = y;
                    startListScroll();
                    return true;
                }
                int slider = this.pressedSlider;
                // -1 means the press hit no slider; ids 0 to 5 set the matching drag flag, and the
                // first dragSlider call moves the slider right away.
                if (slider != -1) {
                    if (slider == 0) {
                        draggingEconomy = true;
                    } else if (slider == 5) {
                        draggingPopulation = true;
                    } else if (slider == 1) {
                        draggingArmy = true;
                    } else if (slider == 2) {
                        draggingSpeed = true;
                    } else if (slider == 3) {
                        draggingEpidemics = true;
                    } else if (slider == 4) {
                        draggingAggression = true;
                    }
                    dragSlider(x, slider);
                    return true;
                }
            }
        }
        // false means the drag was not used: still inside the slop, or neither the list nor a
        // slider claimed it.
        return false;
    }

    /**
     * Splits leftColumnWidth into one slot per difficulty with a 3-unit gap and returns the first
     * slot whose span contains x, both ends included, or -1 when x is outside every slot.
     */
    public final int findSlotIndex(int x) {
        int count = difficulties.length;
        int gap = UiDraw.scaled(3);
        int slotWidth = LayoutMath.solveScaled(count, 1, gap, leftColumnWidth, count);
        for (int i = 0; i < count; i++) {
            int slotX = MathUtil.slotX(slotWidth, gap, i, leftColumnX);
            if (x >= slotX && x <= slotX + slotWidth) {
                return i;
            }
        }
        return -1;
    }
}
