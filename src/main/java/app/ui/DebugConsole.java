/*
 * Builds an in-game debug console panel with a scrolling log, a one-line command input with
 * history and autocomplete, and two tabs of buttons: resource grants with a multiplier selector,
 * and game tools. The constructor computes every row's offset from the panel top once and records
 * the tab buttons as LayoutEntry rows. updateLayoutPositions turns those rows into screen
 * positions each frame from the panel position and the active tab's scroll. Commands pass through
 * executeCommand, which may first show requestCheatConfirm's dialog, then log each result line
 * with a style from classifyResult. The log, history, welcome flag, pending-cheat flag, tab and
 * multiplier are static, so they outlive a single console.
 */
package app.ui;

import app.core.Input2;
import app.core.Layout;
import app.draw.ImageAssets;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.actions.a_2;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.DebugCommands;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.NationComparator;
import ru.nortarex.david.cgs.game.PlayerState;
import ru.nortarex.david.cgs.game.ResourceType;
import ru.nortarex.david.cgs.game.WarBalance;
import ui.cell.BaseActor;
import ui.cell.TextButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import app.util.MathUtil;

public final class DebugConsole extends Panel {

    /**
     * Log text colors by style: ORANGE for style 0 (the command echoes written by executeCommand),
     * GREEN for 2, RED for 3, DIM for 4, and GREY for anything else. The PANEL_ colors fill the
     * log box, the input box in its two focus states and the suggestion overlay.
     */
    public static final Color ORANGE = new Color(0.98f, 0.72f, 0.36f, 1f);
    public static final Color GREY = new Color(0.80f, 0.82f, 0.86f, 1f);
    public static final Color GREEN = new Color(0.38f, 0.84f, 0.48f, 1f);
    public static final Color RED = new Color(0.96f, 0.44f, 0.40f, 1f);
    public static final Color DIM = new Color(0.55f, 0.58f, 0.64f, 1f);
    public static final Color PANEL_BG = new Color(0.07f, 0.08f, 0.10f, 0.94f);
    public static final Color PANEL_ALT = new Color(0.10f, 0.12f, 0.15f, 0.95f);
    public static final Color PANEL_LIGHT = new Color(0.14f, 0.17f, 0.21f, 0.97f);
    public static final Color PANEL_DARK = new Color(0.05f, 0.06f, 0.09f, 0.98f);
    public static final Color SHADOW = new Color(0f, 0f, 0f, 0.28f);
    public static final Color SCROLL_THUMB = new Color(0.62f, 0.62f, 0.66f, 0.75f);
    public static final Color ACCENT = new Color(0.75f, 0.20f, 0.16f, 0.55f);

    /**
     * Lays the panel out top to bottom: a header with the title and close button, the log box, the
     * input row, a footer hint line, the tab buttons, a scrollable section area of height
     * logPanelHeight, and the multiplier row. Every stored Y is an offset from the panel's top, so
     * moving the panel only needs updateLayoutPositions. The buttons are created at these offsets
     * and the panel is opened. The saved tab and multiplier are then reapplied, which also sets
     * button visibility and labels.
     */
    public DebugConsole() {
        int lineHeight = getLineHeight();
        int spacing = UiDraw.scaledPx(6);
        int margin = UiDraw.scaledPx(10);
        padding = UiDraw.scaledPx(12);
        buttonSize = MathUtil.clampBetween(10, lineHeight, UiDraw.scaledPx(26));
        int preferredInputHeight = UiDraw.scaledPx(30);
        int minLineHeight = UiDraw.inputFont != null
                ? Math.max(UiDraw.scaledPx(14), (int) UiDraw.inputFont.getLineHeight())
                : UiDraw.scaledPx(18);
        inputHeight = MathUtil.clampBetween(12, minLineHeight, preferredInputHeight);
        int tabHeight = MathUtil.clampBetween(12, lineHeight, UiDraw.scaledPx(28));
        multiplierHeight = MathUtil.clampBetween(12, lineHeight, UiDraw.scaledPx(28));
        int minimumWidth = UiDraw.scaledPx(320);
        int preferredWidth = UiDraw.scaledPx(560);
        int finalWidth = LayoutMath.clampDifferenceAlt(24, UiDraw.screenWidth, preferredWidth, minimumWidth);
        // The header is padding above a button-sized title row plus one spacing gap, and the log
        // box starts directly under it.
        int headerHeight = padding + buttonSize + spacing;
        // Height of everything below the header except the log box and the section area: the input
        // row with its margin, the footer line, the tabs, the margins, the multiplier row and the
        // bottom padding. The scaledPx(3) matches the gap that footerY adds below the input.
        int reservedHeight = UiDraw.scaledPx(3) + (margin + inputHeight) + lineHeight + margin
                + tabHeight + margin + margin + multiplierHeight + padding;
        // The panel aims for the screen height minus scaledPx(24), capped at scaledPx(700) and
        // never less than scaledPx(360), even on short screens.
        int preferredPanelHeight = Math.max(UiDraw.scaledPx(360), Math.min(UiDraw.scaledPx(700),
                UiDraw.screenHeight - UiDraw.scaledPx(24)));
        // The remainder is shared by the log box and the section area. Its floor of scaledPx(220)
        // keeps both usable when the reserved rows take most of the screen, so the panel can end
        // up taller than preferred.
        int availableForLists = preferredPanelHeight - headerHeight - reservedHeight;
        if (availableForLists < UiDraw.scaledPx(220)) {
            availableForLists = UiDraw.scaledPx(220);
        }
        logPanelHeight = MathUtil.fractionOf(availableForLists, 0.56f, UiDraw.scaledPx(120));
        logHeight = availableForLists - logPanelHeight;
        // If the log box would be shorter than scaledPx(80), it is raised to that and the section
        // area shrinks to the rest, but not below scaledPx(100). In that case the two heights can
        // add up to more than availableForLists.
        if (logHeight < UiDraw.scaledPx(80)) {
            logHeight = UiDraw.scaledPx(80);
            logPanelHeight = Math.max(UiDraw.scaledPx(100), availableForLists - logHeight);
        }
        contentWidth = finalWidth - padding * 2;
        int inputTop = headerHeight;
        // Each row is stacked from the bottom of the previous one plus a margin. Changing one
        // assignment here shifts every row below it.
        logY = inputTop;
        int inputRowY = logY + logHeight + margin;
        inputY = inputRowY;
        footerY = UiDraw.scaledPx(3) + (inputRowY + inputHeight);
        int sectionTabY = footerY + lineHeight + margin;
        int sectionsTop = sectionTabY + tabHeight + margin;
        sectionY = sectionsTop;
        // The multiplier row comes after the section area, whose height is logPanelHeight.
        // totalContentHeight becomes the panel height that is passed to openPanel.
        multiplierY = logPanelHeight + sectionY + margin;
        int totalContentHeight = multiplierY + multiplierHeight + padding;
        int desiredMargin = UiDraw.scaledPx(8);
        int maxMargin = UiDraw.scaledPx(14);
        int spillover = UiDraw.screenWidth - finalWidth;
        int finalPadding = LayoutMath.clampDifferenceAlt(8, spillover, maxMargin, desiredMargin);
        int verticalGap = UiDraw.scaledPx(8);
        int finalY = MathUtil.centeredOffset(UiDraw.screenHeight, totalContentHeight, 2, verticalGap);

        // Every actor handed to openPanel. The tab buttons are also tracked in layoutEntries and
        // buttonSet, so drawContent draws them inside the section clip and not through its generic
        // child loop.
        ArrayList<BaseActor> buttons = new ArrayList<>();
        // Sits in the top-right corner of the content area. Its action only hides the panel, which
        // goes through setVisible's hide branch.
        TextButton closeButton = new TextButton(padding + contentWidth - buttonSize, padding, buttonSize, buttonSize, "",
                UiDraw.dangerFill, Color.WHITE, new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.setVisible(false);
            }
        });
        closeButton.icon = ImageAssets.menuCloseIcon;
        closeButton.bordered = true;
        closeButton.text = LanguageManager.translate("debug_tt_close");
        buttons.add(closeButton);

        // The two tab buttons share one row, and the right one takes whatever width is left, so
        // rounding leaves no gap at the right edge. Example: contentWidth 537 and spacing 6 give
        // widths of 265 and 266.
        int tabButtonWidth = (contentWidth - spacing) / 2;
        tabResButton = new TextButton(padding, sectionTabY, tabButtonWidth, tabHeight,
                LanguageManager.translate("debug_tab_resources"), UiDraw.buttonFill, UiDraw.buttonText,
                new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.setActiveTab("tab_res");
            }
        });
        tabGameButton = new TextButton(padding + tabButtonWidth + spacing, sectionTabY,
                contentWidth - tabButtonWidth - spacing, tabHeight, LanguageManager.translate("debug_tab_game"),
                UiDraw.buttonFill, UiDraw.buttonText, new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.setActiveTab("tab_game");
            }
        });
        tabResButton.wrapping = true;
        tabGameButton.wrapping = true;
        buttons.add(tabResButton);
        buttons.add(tabGameButton);

        int buttonHorizontalGap = UiDraw.scaledPx(5);
        int buttonVerticalGap = UiDraw.scaledPx(4);
        int columns = 4;
        int resourceButtonWidth = LayoutMath.solveLinearDivide(buttonHorizontalGap, 3, contentWidth - UiDraw.scaledPx(8), 4);
        int resourceButtonHeight = MathUtil.clampBetween(14, lineHeight, UiDraw.scaledPx(26));
        int resourceHeaderHeight = MathUtil.clampBetween(6, lineHeight, UiDraw.scaledPx(16));
        int resourceRowHeight = buttonVerticalGap + resourceButtonHeight;
        // Kept for onScroll, which uses one resource row as the minimum wheel step.
        rowHeight = resourceRowHeight;

        // When there are more than 17 types, resources are grouped by ordinal into 0–9, 10–16 and
        // 17 to the end, each section with its own header. Otherwise one section holds them all.
        // Each pair is a half-open [start, end) range into ResourceType.values().
        int[][] resourceSections;
        String[] sectionTitles;
        ResourceType[] allTypes = ResourceType.values();
        int limit = 17;
        if (limit < allTypes.length) {
            resourceSections = new int[][]{{0, 10}, {10, limit}, {limit, allTypes.length}};
            sectionTitles = new String[]{LanguageManager.translate("debug_sec_raw"),
                    LanguageManager.translate("debug_sec_prod"),
                    LanguageManager.translate("debug_sec_military")};
        } else {
            resourceSections = new int[][]{{0, allTypes.length}};
            sectionTitles = new String[]{LanguageManager.translate("debug_sec_resources")};
        }

        // yPos walks down the section area. Its values are panel-relative, like every other stored
        // Y.
        int yPos = sectionY;
        for (int sectionIdx = 0; sectionIdx < resourceSections.length; ++sectionIdx) {
            String title = sectionTitles[sectionIdx];
            sectionHeaders.add(new SectionHeader(yPos, title, "tab_res"));
            int rowStartY = yPos + resourceHeaderHeight;
            int startIdx = resourceSections[sectionIdx][0];
            int endIdx = resourceSections[sectionIdx][1];
            // Buttons fill a four-column grid that restarts at column 0 in each section. Example:
            // in section {10, 17}, index 13 is local 3, so column 3, row 0; index 14 is local 4,
            // so column 0, row 1.
            for (int i = startIdx; i < endIdx; ++i) {
                int localIndex = i - startIdx;
                int colIdx = localIndex % columns;
                int rowIdx = localIndex / columns;
                ResourceType type = allTypes[i];
                int buttonX = (resourceButtonWidth + buttonHorizontalGap) * colIdx + padding;
                int buttonY = rowIdx * resourceRowHeight + rowStartY;

                // The button gets one ResourceCommand as its action and a second one, built with
                // the other flag value, as onClick.
                TextButton resourceButton = new TextButton(buttonX, buttonY, resourceButtonWidth,
                        resourceButtonHeight, type.getLocalizedName(), UiDraw.buttonFill, UiDraw.buttonText, new ResourceCommand(this, type, 0));
                resourceButton.onClick = new ResourceCommand(this, type, 1);
                resourceButton.bordered = true;
                resourceButton.wrapping = true;

                // Icon chosen by the resource's position in ResourceType.
                int iconId;
                switch (type.ordinal()) {
                    case 0: iconId = ImageAssets.goldIcon; break;
                    case 1: iconId = ImageAssets.manpowerIcon; break;
                    case 2: iconId = ImageAssets.hardwareIcon; break;
                    case 3: iconId = ImageAssets.coalBadgeIcon; break;
                    case 4: iconId = ImageAssets.oilBadgeIcon; break;
                    case 6: iconId = ImageAssets.rubberIcon; break;
                    case 22: iconId = ImageAssets.badgeTexture; break;
                    case 10: iconId = ImageAssets.hardwareIcon; break;
                    case 11: iconId = ImageAssets.oilBadgeIcon; break;
                    case 17: iconId = ImageAssets.infantryIcon; break;
                    case 18: iconId = ImageAssets.artilleryIcon; break;
                    case 19: iconId = ImageAssets.tankBadgeIcon; break;
                    case 20: iconId = ImageAssets.shipsIcon; break;
                    // Ordinals without a case get -1, which leaves the button's icon field as it
                    // was.
                    default: iconId = -1; break;
                }
                if (iconId != -1) {
                    resourceButton.icon = iconId;
                }

                // The title field tags the button's tab. setActiveTab reads it to show or hide
                // children, and the LayoutEntry repeats the tab for drawing and scrolling.
                resourceButton.title = "tab_res";
                buttons.add(resourceButton);
                resourceButtons.add(resourceButton);
                resourceTypes.add(type);
                layoutEntries.add(new LayoutEntry(resourceButton, "tab_res", buttonX, buttonY));
                // Being in buttonSet keeps drawContent's generic child loop from drawing this
                // button a second time outside the clip.
                buttonSet.add(resourceButton);
            }

            // Rows are rounded up, so a seven-resource section takes 2 rows. The next header
            // starts below them.
            int rowsCount = (int) Math.ceil((endIdx - startIdx) / 4.0);
            yPos = MathUtil.belowWithGap(8, rowsCount * resourceRowHeight, rowStartY);
        }

        // How far the resource tab can scroll: the bottom of the last section, minus scaledPx(8),
        // beyond the bottom of the visible section area at sectionsTop + logPanelHeight. It is 0
        // when everything fits.
        resScrollMax = Math.max(0, yPos - UiDraw.scaledPx(8) - (sectionsTop + logPanelHeight));

        // Game-tab buttons sit two per row. Their width leaves scaledPx(8) free at the right edge,
        // where the section scrollbar is drawn, and one gap between the columns.
        int gameButtonGap = UiDraw.scaledPx(8);
        int gameButtonWidth = (contentWidth - UiDraw.scaledPx(8) - gameButtonGap) / 2;
        int gameButtonHeight = MathUtil.clampBetween(20, lineHeight, UiDraw.scaledPx(32));
        int gameSectionHeaderHeight = MathUtil.clampBetween(6, lineHeight, UiDraw.scaledPx(16));

        // The game tab starts at the same sectionY as the resource tab. Only the active tab's
        // entries are made visible.
        int gameTop = sectionY;
        sectionHeaders.add(new SectionHeader(gameTop, LanguageManager.translate("debug_sec_time_eco"), "tab_game"));

        TextButton sim60 = createCommandButton(LanguageManager.translate("debug_btn_sim_60"), gameButtonWidth, gameButtonHeight,
                UiDraw.buttonFill, UiDraw.buttonText, "simulate 60", LanguageManager.translate("debug_tt_sim_60"));
        TextButton sim300 = createCommandButton(LanguageManager.translate("debug_btn_sim_300"), gameButtonWidth, gameButtonHeight,
                UiDraw.buttonFill, UiDraw.buttonText, "simulate 300", LanguageManager.translate("debug_tt_sim_300"));
        // addButtonRow returns the Y of the next row, so chained calls stack the rows downward.
        int buttonRowY = addButtonRow(buttons, gameTop + gameSectionHeaderHeight, gameButtonWidth, gameButtonHeight,
                gameButtonGap, sim60, sim300);
        TextButton sim3600 = createCommandButton(LanguageManager.translate("debug_btn_sim_3600"), gameButtonWidth, gameButtonHeight,
                UiDraw.buttonFill, UiDraw.buttonText, "simulate 3600", LanguageManager.translate("debug_tt_sim_3600"));

        TextButton clickPowerPlus = new TextButton(0, 0, gameButtonWidth, gameButtonHeight,
                LanguageManager.translate("debug_btn_click_pwr"), UiDraw.buttonFill, UiDraw.buttonText, new DebugMenuTask(this, 6));
        clickPowerPlus.onClick = new DebugMenuTask(this, 0);
        clickPowerPlus.text = LanguageManager.translate("debug_tt_click_pwr");
        clickPowerPlus.wrapping = true;

        buttonRowY = addButtonRow(buttons, buttonRowY, gameButtonWidth, gameButtonHeight, gameButtonGap, sim3600, clickPowerPlus);

        // Each section header sits scaledPx(6) below the Y returned for the previous row, and its
        // buttons start one header height lower.
        int toolsHeaderY = UiDraw.scaledPx(6) + buttonRowY;
        sectionHeaders.add(new SectionHeader(toolsHeaderY, LanguageManager.translate("debug_sec_tools"), "tab_game"));

        TextButton maxAllButton = new TextButton(0, 0, gameButtonWidth, gameButtonHeight,
                LanguageManager.translate("debug_btn_max_all"), UiDraw.accentFill, UiDraw.buttonText,
                new DebugMenuTask(this, 1));
        maxAllButton.text = LanguageManager.translate("debug_tt_max_all");
        maxAllButton.wrapping = true;

        TextButton helpButton = createCommandButton(LanguageManager.translate("debug_btn_help"),
                gameButtonWidth, gameButtonHeight, UiDraw.buttonFill, UiDraw.buttonText, "help",
                LanguageManager.translate("debug_tt_help"));
        int toolsButtonsY = addButtonRow(buttons, toolsHeaderY + gameSectionHeaderHeight, gameButtonWidth,
                gameButtonHeight, gameButtonGap, maxAllButton, helpButton);

        TextButton clearLogButton = new TextButton(0, 0, gameButtonWidth, gameButtonHeight,
                LanguageManager.translate("debug_btn_clear_log"), UiDraw.buttonFill, UiDraw.buttonText,
                new DebugMenuTask(this, 2));
        clearLogButton.text = LanguageManager.translate("debug_tt_clear_log");
        clearLogButton.wrapping = true;

        TextButton copyLogButton = new TextButton(0, 0, gameButtonWidth, gameButtonHeight,
                LanguageManager.translate("debug_btn_copy_log"), UiDraw.buttonFill, UiDraw.buttonText,
                new DebugMenuTask(this, 3));
        copyLogButton.text = LanguageManager.translate("debug_tt_copy_log");
        copyLogButton.wrapping = true;

        toolsButtonsY = addButtonRow(buttons, toolsButtonsY, gameButtonWidth, gameButtonHeight, gameButtonGap,
                clearLogButton, copyLogButton);

        int modeHeaderY = UiDraw.scaledPx(6) + toolsButtonsY;
        sectionHeaders.add(new SectionHeader(modeHeaderY, LanguageManager.translate("debug_sec_modes"), "tab_game"));
        int sandboxButtonWidth = contentWidth - UiDraw.scaledPx(8);
        // The label starts empty because refreshSandboxLabel fills text2 from the current sandbox
        // state.
        sandboxButton = new TextButton(0, 0, sandboxButtonWidth, gameButtonHeight, "",
                UiDraw.buttonFill, UiDraw.buttonText, new DebugMenuTask(this, 4));
        sandboxButton.wrapping = true;
        sandboxButton.text = LanguageManager.translate("debug_tt_sandbox");
        // A null right button makes this row hold one wide button.
        int modeButtonsY = addButtonRow(buttons, modeHeaderY + gameSectionHeaderHeight, contentWidth - UiDraw.scaledPx(8),
                gameButtonHeight, gameButtonGap, sandboxButton, null);

        int dangerHeaderY = UiDraw.scaledPx(6) + modeButtonsY;
        sectionHeaders.add(new SectionHeader(dangerHeaderY, LanguageManager.translate("debug_sec_danger_zone"), "tab_game"));
        int dangerButtonsY = dangerHeaderY + gameSectionHeaderHeight;

        String resetSoftLabel = LanguageManager.translate("debug_btn_reset_soft");
        String resetSoftTooltip = LanguageManager.translate("debug_tt_reset_soft");
        // The one-element array lets the ActionRunnable get a reference to the button it belongs
        // to, even though that button only exists after the constructor call. The slot is filled
        // right after construction.
        TextButton[] resetSoftHolder = new TextButton[1];
        TextButton resetSoftButton = new TextButton(0, 0, gameButtonWidth, gameButtonHeight,
                resetSoftLabel, UiDraw.dangerFill, Color.WHITE,
                new ActionRunnable(this, resetSoftHolder, resetSoftLabel, "reset", 1));
        resetSoftHolder[0] = resetSoftButton;
        resetSoftButton.wrapping = true;
        resetSoftButton.text = resetSoftTooltip;

        String resetFullLabel = LanguageManager.translate("debug_btn_reset_full");
        String resetFullTooltip = LanguageManager.translate("debug_tt_reset_full");
        TextButton[] resetFullHolder = new TextButton[1];
        TextButton resetFullButton = new TextButton(0, 0, gameButtonWidth, gameButtonHeight,
                resetFullLabel, UiDraw.dangerFill, Color.WHITE,
                new ActionRunnable(this, resetFullHolder, resetFullLabel, "reset_full", 1));
        resetFullHolder[0] = resetFullButton;
        resetFullButton.wrapping = true;
        resetFullButton.text = resetFullTooltip;

        dangerButtonsY = addButtonRow(buttons, dangerButtonsY, gameButtonWidth, gameButtonHeight, gameButtonGap,
                resetSoftButton, resetFullButton);

        // Scroll range of the game tab, computed like resScrollMax from the last row's Y minus one
        // gap, beyond the visible area's bottom.
        gameScrollMax = Math.max(0, dangerButtonsY - gameButtonGap - (gameTop + logPanelHeight));

        // Each multiplier button is a third of (contentWidth − scaledPx(120)), clamped between
        // scaledPx(48) and scaledPx(64). Example: with the bounds at 48 and 64 and 416 free, 138
        // is capped to 64. The three buttons are right-aligned, which leaves the left side for the
        // multiplier label.
        int multiplierButtonWidth = Math.max(UiDraw.scaledPx(48), Math.min(UiDraw.scaledPx(64),
                (contentWidth - UiDraw.scaledPx(120)) / 3));
        int rightMultX = padding + contentWidth - multiplierButtonWidth;
        int centerMultX = rightMultX - multiplierButtonWidth - spacing;
        multiplier1Button = new TextButton(centerMultX - multiplierButtonWidth - spacing, multiplierY,
                multiplierButtonWidth, multiplierHeight, "x1", UiDraw.buttonFill, UiDraw.buttonText, new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.setMultiplier(1);
            }
        });
        multiplier10Button = new TextButton(centerMultX, multiplierY, multiplierButtonWidth, multiplierHeight,
                "x10", UiDraw.buttonFill, UiDraw.buttonText, new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.setMultiplier(10);
            }
        });
        multiplier100Button = new TextButton(rightMultX, multiplierY, multiplierButtonWidth, multiplierHeight,
                "x100", UiDraw.buttonFill, UiDraw.buttonText, new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.setMultiplier(100);
            }
        });
        multiplier1Button.bordered = true;
        multiplier10Button.bordered = true;
        multiplier100Button.bordered = true;
        // Tagged for the resource tab so setActiveTab hides them on the game tab. They are not
        // layout entries, so they do not scroll and are drawn by the generic child loop.
        multiplier1Button.title = "tab_res";
        multiplier10Button.title = "tab_res";
        multiplier100Button.title = "tab_res";
        buttons.add(multiplier1Button);
        buttons.add(multiplier10Button);
        buttons.add(multiplier100Button);

        openPanel(finalPadding, finalY, finalWidth, totalContentHeight, buttons, false, true);
        // Reapplies the static savedMultiplier and savedTab so a new console opens the way the
        // previous one was left. Both setters refresh labels and visibility.
        setMultiplier(multiplier);
        setActiveTab(activeTab);
        refreshResourceLabels();
        refreshSandboxLabel();
        updateLayoutPositions();

        // welcomeShown is static, so the welcome lines are logged only once, and they stay in the
        // static log across consoles.
        if (!welcomeShown) {
            welcomeShown = true;
            log(4, LanguageManager.translate("debug_welcome_1"));
            log(4, LanguageManager.translate("debug_welcome_2"));
            log(4, LanguageManager.translate("debug_welcome_3"));
        }
    }

    /**
     * Reads the player's click multiplier, or 1 when there is no player state, and adds delta with
     * a floor of 1. The result is sent as a set_click_multiplier command, so it is echoed and
     * confirmation-gated like typed input. Example: current 3 with delta −5 gives 1.
     */
    public static void adjustClickMultiplier(DebugConsole consoleFrame, int delta) {
        GameState.current();
        PlayerState playerState = GameState.current().playerState;
        int currentMult = playerState != null ? playerState.clickMultiplier : 1;
        int newMult = Math.max(1, currentMult + delta);
        consoleFrame.executeCommand("set_click_multiplier " + newMult);
    }

    /**
     * Sets every resource type to 999999, one set command each. If the cheat confirmation takes
     * over, it returns at once and the dialog later runs DebugMenuTask(consoleFrame, 5). A command
     * fails only when it returns a non-null result that classifies as an error. Only the first
     * error is logged, followed by a succeeded-of-total summary, in red when nothing succeeded.
     */
    public static void maxAllResources(DebugConsole consoleFrame) {
        maxAll(consoleFrame);
    }

    /** Runs a preset console command (the sandbox button runs "sandbox"). */
    public final void applyPreset(String command) {
        executeCommand(command);
    }

    public static void maxAll(DebugConsole consoleFrame) {
        if (consoleFrame.requestCheatConfirm("set", new DebugMenuTask(consoleFrame, 5))) {
            return;
        }
        consoleFrame.log(0, "> max_all");
        String firstError = null;
        int succeeded = 0;
        for (ResourceType type : ResourceType.values()) {
            StringBuilder builder = new StringBuilder("set ");
            String command = Layout.appendAndBuild(type.key, " 999999", builder);
            String result = DebugCommands.execute(command);
            if (result != null && classifyResult(result) == 3) {
                if (firstError == null) {
                    firstError = result.trim();
                }
            } else {
                ++succeeded;
            }
        }
        if (firstError != null) {
            consoleFrame.log(3, firstError);
        }
        consoleFrame.log(succeeded <= 0 ? 3 : 2,
                LanguageManager.format("debug_max_set", succeeded, ResourceType.values().length));
        consoleFrame.refreshResourceLabels();
    }

    /**
     * Restricts drawing to a rectangle given in top-down UI coordinates. The batch is flushed
     * first so sprites already queued are not cut by the new rectangle. The Y is flipped for a
     * bottom-up origin, e.g. screen 800, y 100, h 50 gives 650. An empty size skips everything, so
     * the matching endClip only flushes and disables the test.
     */
    public static void beginClip(SpriteBatch batch, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        batch.flush();
        // 3089 is GL_SCISSOR_TEST
        Input2.primaryStore.glEnable(3089);
        ParcelZipUtil.setScissor(x, UiDraw.screenHeight - y - h, w, h);
    }

    // Log style of a result line: 3 error, 2 success, 1 plain.
    public static int classifyResult(String result) {
        // Null and blank results count as plain. Error and success words are matched as prefixes,
        // except "complete" and "executed", which match anywhere in the text. Errors are checked
        // first, so a line starting with "Error" that also contains "executed" is still an error.
        String text = result == null ? "" : result.trim();
        if (text.isEmpty()) {
            return 1;
        }
        if (text.startsWith("\u274c") || text.startsWith("Error") || text.startsWith("Unknown") || text.startsWith("Invalid") || text.startsWith("Usage") || text.startsWith("No active") || text.startsWith("Amount must") || text.startsWith("Seconds must")) {
            return 3;
        }
        if (text.startsWith("\u2713") || text.startsWith("Granted") || text.startsWith("Removed") || text.startsWith("Set ") || text.startsWith("Simulated") || text.startsWith("Click Power") || text.contains("complete") || text.contains("executed")) {
            return 2;
        }
        return 1;
    }

    /**
     * Draws nothing when all content fits. The thumb height is proportional to visible/total, with
     * a scaledPx(16) minimum, and the offset is clamped to 0..total−visible and mapped onto the
     * free track. Example: h 200, total 50 and visible 10 give a 40-high thumb (if above the
     * minimum); offset 20 of 40 puts it 80 down the track.
     */
    public static void drawScrollbar(SpriteBatch batch, int x, int y, int h, int total, int visible, int offset) {
        int thumbHeight;
        if (total <= visible || h <= 0) {
            return;
        }
        int width = Math.max(2, UiDraw.scaledPx(3));
        UiDraw.fillRect(batch, x, y, width, h, SHADOW);
        thumbHeight = Math.max(UiDraw.scaledPx(16), h * visible / total);
        int maxOffset = Math.max(1, total - visible);
        int thumbY = Math.max(0, Math.min(maxOffset, offset)) * (h - thumbHeight) / maxOffset + y;
        UiDraw.fillRect(batch, x, thumbY, width, thumbHeight, SCROLL_THUMB);
    }

    /**
     * Flushes what was drawn under the scissor before turning the test off. Each beginClip needs
     * one matching endClip.
     */
    public static void endClip(SpriteBatch batch) {
        batch.flush();
        Input2.primaryStore.glDisable(3089);
    }

    /**
     * Builds the absolute value's digits in reverse and adds a space after every third digit
     * unless it is the last one. It then appends the sign and reverses the whole string. Example:
     * −1234567 gives "-1 234 567".
     */
    public static String formatGrouped(long value) {
        String raw = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        int outCount = 0;
        for (int i = raw.length() - 1; i >= 0; --i) {
            sb.append(raw.charAt(i));
            ++outCount;
            if (outCount % 3 == 0 && i > 0) {
                sb.append(' ');
            }
        }
        if (value < 0L) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }

    /**
     * Reports whether the cheat confirmation dialog is still up. The static flag is cleared here
     * whenever the map screen's dialog is missing or inactive, so the flag can't outlive the
     * dialog.
     */
    public static boolean isCheatPending() {
        if (!cheatPending) {
            return false;
        }
        MapScreen mapScreen = MapScreen.instance;
        ConfirmDialog dialog = mapScreen != null ? mapScreen.board : null;
        boolean isInactive = dialog == null || !dialog.active;
        if (isInactive) {
            cheatPending = false;
        }
        return cheatPending;
    }

    /**
     * Returns 0 for null or empty text and when no input font is loaded. Otherwise it lays the
     * text out in the shared UiDraw.glyphLayout and replaces whatever that layout held before.
     */
    public static float measureText(String text) {
        if (text == null || text.isEmpty() || UiDraw.inputFont == null) {
            return 0f;
        }
        GlyphLayout layout = UiDraw.glyphLayout;
        layout.setText(UiDraw.inputFont, text);
        return layout.width;
    }

    /**
     * Selected buttons get the selected fill with white text; others go back to the default button
     * colors.
     */
    public static void setButtonSelected(TextButton button, boolean selected) {
        button.selected = selected;
        button.fillColor = selected ? UiDraw.selectedFill : UiDraw.buttonFill;
        button.textColor = selected ? Color.WHITE : UiDraw.buttonText;
    }

    /**
     * Label font line height, at least scaledPx(12), or scaledPx(14) before the font is loaded.
     * Most of the row math in this class is derived from it.
     */
    public static int getLineHeight() {
        return UiDraw.labelFont != null
                ? Math.max(UiDraw.scaledPx(12), (int) UiDraw.labelFont.getLineHeight())
                : UiDraw.scaledPx(14);
    }

    public static int getSuggestionRowHeight() {
        int maxHeight = UiDraw.scaledPx(18);
        return MathUtil.clampBetween(6, getLineHeight(), maxHeight);
    }

    /**
     * Acts on the transition. On opening it focuses the input, snaps the log to its newest line,
     * forces a rewrap, moves history browsing past the last entry and re-places the buttons. On
     * hiding it drops focus, suggestions and any drag. Both paths cancel an armed button
     * confirmation.
     */
    @Override
    public final void setVisible(boolean visible) {
        boolean wasVisible = this.visible;
        super.setVisible(visible);

        if (visible && !wasVisible) {
            focused = true;
            blinkTime = 0f;
            stickToBottom = true;
            wrapDirty = true;
            // An index equal to the history size means "not browsing", so the first step back
            // loads the newest entry.
            historyIndex = commandHistory.size();
            cancelConfirm();
            updateLayoutPositions();
        } else if (!visible) {
            focused = false;
            suggestions.clear();
            suggestionIndex = -1;
            dragMode = 0;
            cancelConfirm();
        }
    }

    /**
     * Per-frame tick that only runs while visible. It advances the caret blink and expires an
     * armed confirmation when its timer runs out. On the resource tab it refreshes labels at most
     * every 0.4 s, and refreshTimer starts at 99, so the first tick refreshes at once. It also
     * ends a drag once the pointer is released and re-places the buttons every frame so they
     * follow panel moves.
     */
    @Override
    public final void updateAnimation(float delta) {
        super.updateAnimation(delta);
        if (!visible) {
            return;
        }
        blinkTime += delta;
        // Short-circuit evaluation means confirmTimer only counts down while a button is armed.
        if (confirmButton != null && (confirmTimer -= delta) <= 0f) {
            log(4, LanguageManager.translate("debug_confirm_expired"));
            cancelConfirm();
        }

        refreshTimer += delta;
        if (refreshTimer >= 0.4f) {
            refreshTimer = 0f;
            if ("tab_res".equals(activeTab)) {
                refreshResourceLabels();
            }
        }
        if (dragMode != 0 && !Input2.inputHandler.isTouched()) {
            dragMode = 0;
        }
        updateLayoutPositions();
    }

    /**
     * Puts leftButton at the content's left edge and rightButton one column (maxWidth plus gap) to
     * its right, registering both as game-tab layout entries. It returns the Y where the next row
     * should start. A null right button leaves the row with a single button.
     */
    public final int addButtonRow(ArrayList<BaseActor> buttons, int y, int maxWidth, int buttonHeight, int buttonGap, TextButton leftButton, TextButton rightButton) {
        int startX = padding;

        addLayoutButton(buttons, leftButton, startX, y);
        if (rightButton != null) {
            addLayoutButton(buttons, rightButton, startX + maxWidth + buttonGap, y);
        }
        return y + buttonHeight + buttonGap;
    }

    /**
     * Empties the static log and its wrapped copy, then logs a notice, so the log never ends up
     * empty.
     */
    public final void clearLog() {
        logLines.clear();
        wrappedLines.clear();
        scrollOffset = 0;
        stickToBottom = true;
        wrapDirty = true;
        log(4, LanguageManager.translate("debug_log_cleared"));
    }

    /**
     * Restores the armed button's original label from confirmLabel before forgetting it. With
     * nothing armed it only resets the fields.
     */
    public final void cancelConfirm() {
        if (confirmButton != null && confirmLabel != null) {
            confirmButton.text2 = confirmLabel;
        }
        confirmButton = null;
        confirmLabel = null;
        confirmTimer = 0f;
    }

    /**
     * If the one-time cheat confirmation applies, it shows the dialog and returns. The dialog's
     * confirm action calls this again, and the second call passes because cheatWarningSeen is then
     * set. Otherwise the command is echoed in style 0 and executed, and each line of the result is
     * logged with its own class, so one result can mix red and green lines. Labels refresh
     * afterwards because the command may change stock or sandbox state.
     */
    public final void executeCommand(String command) {
        if (requestCheatConfirm(command, () -> executeCommand(command))) {
            return;
        }
        log(0, "> " + command);
        String result = DebugCommands.execute(command);
        if (result != null && !result.isEmpty()) {
            String[] lines = result.split("\n");
            int index = 0;
            int length = lines.length;
            while (index < length) {
                String line = lines[index];
                log(classifyResult(line), line);
                ++index;
            }
        }
        refreshResourceLabels();
        refreshSandboxLabel();
    }

    /**
     * Blank input is ignored. History is capped at 120 by dropping the oldest entries. Input,
     * caret and suggestions are reset before execution, so the input is already clear while the
     * command's output is logged.
     */
    public final void submitInput() {
        if (input.trim().isEmpty()) {
            return;
        }
        String command = input.trim();
        if (commandHistory.isEmpty() || !Layout.elementFromEnd(commandHistory, 1).equals(command)) {
            commandHistory.add(command);
            while (commandHistory.size() > 120) {
                commandHistory.remove(0);
            }
        }
        historyIndex = commandHistory.size();
        input = "";
        caret = 0;
        suggestions.clear();
        suggestionIndex = -1;
        executeCommand(command);
    }

    /**
     * The button runs its fixed command through executeCommand, so the command is echoed and
     * confirmation-gated like typed input. The tooltip text is set only when one is given.
     */
    public final TextButton createCommandButton(String text, int w, int h, Color fill, Color textColor, final String command, String tooltip) {
        TextButton button = new TextButton(0, 0, w, h, text, fill, textColor, new Runnable() {
            @Override
            public final void run() {
                DebugConsole.this.executeCommand(command);
            }
        });
        button.wrapping = true;
        if (tooltip != null) {
            button.text = tooltip;
        }
        return button;
    }

    /**
     * Returns true when the caller must not run the command now. Non-executable commands pass.
     * While the dialog is pending, executable commands are dropped rather than queued. Commands
     * also pass once the warning was accepted, when WarBalance.cleanRunStatus() is non-null, or
     * when there is no dialog to show. Otherwise the shared dialog is configured and shown.
     * Confirm saves the warning as seen and runs action; cancel logs a notice. Both clear
     * cheatPending and give focus back to a visible console.
     */
    public final boolean requestCheatConfirm(String command, Runnable action) {
        if (!DebugCommands.isExecutableCommand(command)) {
            return false;
        }
        if (isCheatPending()) {
            return true;
        }
        final GameSettings settings = GameSettings.getInstance();
        if (settings.cheatWarningSeen || WarBalance.cleanRunStatus() != null) {
            return false;
        }
        MapScreen mapScreen = MapScreen.instance;
        ConfirmDialog dialog = mapScreen != null ? mapScreen.board : null;
        if (dialog == null) {
            return false;
        }
        cheatPending = true;
        dialog.markOpened();
        dialog.decorated = false;
        dialog.markOpened();
        dialog.maxWidth = 550;
        int iconId = ImageAssets.trophyIcon;
        dialog.markOpened();
        dialog.iconRegion = iconId;
        Color buttonColor = UiDraw.warningFill;
        dialog.markOpened();
        dialog.buttonColor = buttonColor;
        dialog.markOpened();
        dialog.content = null;
        dialog.markOpened();
        dialog.condition = null;
        dialog.show(
                LanguageManager.translate("cleanrun_cheat_title"),
                LanguageManager.translate("cleanrun_cheat_desc"),
                LanguageManager.translate("cleanrun_cheat_confirm"),
                LanguageManager.translate("btn_cancel"),
                new Runnable() {
                    @Override
                    public final void run() {
                        cheatPending = false;
                        settings.cheatWarningSeen = true;
                        settings.save();
                        action.run();
                        if (DebugConsole.this.visible) {
                            DebugConsole.this.focused = true;
                            DebugConsole.this.blinkTime = 0f;
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public final void run() {
                        cheatPending = false;
                        String cancelled = LanguageManager.translate("cleanrun_cheat_cancelled");
                        DebugConsole.this.log(4, cancelled);
                        if (DebugConsole.this.visible) {
                            DebugConsole.this.focused = true;
                            DebugConsole.this.blinkTime = 0f;
                        }
                    }
                });
        return true;
    }

    /**
     * Splices value in at the caret and moves the caret past it. setInputText then rebuilds the
     * suggestions. caret must be within input's bounds, or substring throws.
     */
    public final void insertText(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        String nextText = input.substring(0, caret) + value + input.substring(caret);
        int nextCaret = caret + value.length();
        setInputText(nextCaret, nextText);
    }

    /**
     * Null text is stored as an empty line. The static buffer keeps the newest 400 lines by
     * dropping the oldest. Each append marks the wrap cache dirty and jumps the view back to the
     * bottom, even if the user had scrolled up.
     */
    public final void log(int style, String text) {
        logLines.add(new LogLine(text == null ? "" : text, style));
        while (logLines.size() > 400) {
            logLines.remove(0);
        }
        wrapDirty = true;
        stickToBottom = true;
    }

    /**
     * A negative direction moves to older entries and a positive one to newer. An index equal to
     * the history size stands for a fresh empty line: stepping past the newest entry returns there
     * and clears the input. Example: with 3 entries and index 3, direction −1 loads entry 2;
     * repeating stops at entry 0.
     */
    public final void browseHistory(int direction) {
        if (commandHistory.isEmpty()) {
            return;
        }
        if (historyIndex < 0 || historyIndex > commandHistory.size()) {
            historyIndex = commandHistory.size();
        }
        historyIndex += direction;
        if (historyIndex < 0) {
            historyIndex = 0;
        }
        if (historyIndex >= commandHistory.size()) {
            historyIndex = commandHistory.size();
            setInputText(0, "");
        } else {
            String text = commandHistory.get(historyIndex);
            setInputText(text.length(), text);
        }
    }

    /**
     * Continues a drag started in pressAt, according to dragMode. dragTotal only counts vertical
     * travel.
     */
    @Override
    public final boolean onDragged(int x, int y) {
        if (!visible || dragMode == 0) {
            return false;
        }
        int dy = y - dragStartY;
        dragTotal += Math.abs(dy);
        switch (dragMode) {
            // Mode 1 moves the panel by the pointer delta. X is bounded between scaledPx(60) −
            // width and screenWidth − scaledPx(60), and Y between 0 and screenHeight −
            // scaledPx(40). The start point resets on each event, so every delta is incremental.
            case 1: {
                int dx = x - dragStartX;
                int minX = UiDraw.scaledPx(60) - width;
                int maxX = UiDraw.screenWidth - UiDraw.scaledPx(60);
                int newX = MathUtil.clampStep(this.x, dx, maxX, minX);
                int maxY = UiDraw.screenHeight - UiDraw.scaledPx(40);
                int newY = MathUtil.clampStep(this.y, dy, maxY, 0);
                setPosition(newX, newY);
                dragStartX = x;
                dragStartY = y;
                clearPress();
                updateLayoutPositions();
                return true;
            }
            // Mode 2 scrolls the active tab opposite to the drag, and updateLayoutPositions clamps
            // the result. Past scaledPx(6) of total travel the pending press is cleared, so a
            // scroll doesn't also click a button.
            case 2: {
                if ("tab_res".equals(activeTab)) {
                    resScroll -= dy;
                } else {
                    gameScroll -= dy;
                }
                dragStartY = y;
                if (dragTotal > UiDraw.scaledPx(6)) {
                    clearPress();
                }
                updateLayoutPositions();
                return true;
            }
            // Mode 3 scrolls the log in whole lines, and dragging down shows older lines. Example:
            // line height 20 and a drag of 45 down give scrollLog(−2). The start then resets to
            // the current y, which drops the 5 pixels left over.
            case 3: {
                int lineHeight = getLineHeight();
                if (Math.abs(y - dragStartY) >= lineHeight) {
                    scrollLog(-(y - dragStartY) / lineHeight);
                    dragStartY = y;
                }
                clearPress();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Registers a game-tab button: it stores the panel-relative position, hides the button until
     * setActiveTab and updateLayoutPositions decide, and records it in layoutEntries and
     * buttonSet. The x and y written here are replaced with screen coordinates on the next
     * updateLayoutPositions.
     */
    public final void addLayoutButton(ArrayList<BaseActor> buttons, TextButton button, int btnX, int btnY) {
        button.x = btnX;
        button.y = btnY;
        button.title = "tab_game";
        button.visible = false;
        buttons.add(button);
        layoutEntries.add(new LayoutEntry(button, "tab_game", btnX, btnY));
        buttonSet.add(button);
    }

    /**
     * panelLeft is tested against horizontal bounds and panelRight against vertical ones. Hit
     * tests run in priority order: the open suggestion list, the input box, the log (starts drag
     * mode 3), buttons through the superclass, the section area (mode 2) and the header strip
     * (mode 1). A press inside the suggestion list returns true even when it hits no row.
     */
    @Override
    public final boolean pressAt(int panelLeft, int panelRight) {
        if (!visible) {
            return false;
        }
        int bx = this.x;
        int by = this.y;
        if (focused && !suggestions.isEmpty()) {
            int rows = getSuggestionRows();
            int rowHeight = getSuggestionRowHeight();
            int suggestionHeight = rows * rowHeight;
            int suggestionX = bx + padding;
            int suggestionY = MathUtil.clampInside(3, by + inputY, suggestionHeight);
            if (panelLeft >= suggestionX && panelLeft <= suggestionX + contentWidth && panelRight >= suggestionY && panelRight <= suggestionY + suggestionHeight) {
                // The pointer's row plus the first shown row gives the suggestion index. Example:
                // row height 18, pointer 40 below the list top and suggestionScroll 2 pick index
                // 4.
                int pickedIndex = (panelRight - suggestionY) / Math.max(1, rowHeight) + suggestionScroll;
                if (pickedIndex >= 0 && pickedIndex < suggestions.size()) {
                    String chosen = suggestions.get(pickedIndex);
                    input = chosen;
                    caret = chosen.length();
                    suggestions.clear();
                    suggestionIndex = -1;
                    focused = true;
                    blinkTime = 0f;
                }
                return true;
            }
        }
        int content = bx + padding;
        int inputScreenY = by + inputY;
        if (panelLeft >= content && panelLeft <= content + contentWidth && panelRight >= inputScreenY && panelRight <= inputScreenY + inputHeight) {
            focused = true;
            int textX = LayoutMath.remainingSpace(10, content, panelLeft) + scrollX;
            int newCaretPos;
            // The caret goes before the first character whose prefix measures wider than textX, or
            // at the end when none does. Example: prefixes measuring 8, 16 and 24 with textX 18
            // put the caret at 2. Every prefix is measured in turn, so the cost grows with the
            // square of the input length.
            if (!input.isEmpty() && UiDraw.inputFont != null) {
                newCaretPos = input.length();
                int index = 1;
                while (index <= input.length()) {
                    float prefixWidth = measureText(input.substring(0, index));
                    if (prefixWidth > textX) {
                        newCaretPos = index - 1;
                        break;
                    }
                    ++index;
                }
            } else {
                newCaretPos = input.length();
            }
            caret = newCaretPos;
            blinkTime = 0f;
            return true;
        }
        int logScreenY = by + logY;
        if (panelLeft >= content && panelLeft <= content + contentWidth && panelRight >= logScreenY && panelRight <= logScreenY + logHeight) {
            dragMode = 3;
            dragStartY = panelRight;
            dragTotal = 0;
            return true;
        }
        int sectionScreenY = by + sectionY;
        // The section area arms a scroll drag before the superclass handles the press, so a press
        // on a button can still turn into a scroll. onDragged clears the press once the drag is
        // long enough.
        boolean isOverSections = panelRight >= sectionScreenY && panelRight <= sectionScreenY + logPanelHeight && panelLeft >= bx && panelLeft <= bx + width;
        if (isOverSections) {
            dragMode = 2;
            dragStartY = panelRight;
            dragTotal = 0;
        }
        if (super.pressAt(panelLeft, panelRight)) {
            return true;
        }
        if (isOverSections) {
            return true;
        }
        // Only the header strip, padding plus the close-button height, starts a panel move, and
        // only when no button took the press.
        if (panelRight >= by && panelRight <= by + padding + buttonSize && panelLeft >= bx && panelLeft <= bx + width) {
            dragMode = 1;
            dragStartX = panelLeft;
            dragStartY = panelRight;
            dragTotal = 0;
            return true;
        }
        return false;
    }

    /**
     * Skips spaces left of fromCaret, then the word before them, and returns the index where that
     * word starts. Example: "give gold " with caret 10 returns 5.
     */
    public final int previousWordStart(int fromCaret) {
        int start = fromCaret;
        while (start > 0 && input.charAt(start - 1) == ' ') {
            --start;
        }
        while (start > 0 && input.charAt(start - 1) != ' ') {
            --start;
        }
        return start;
    }

    /**
     * Rebuilds wrappedLines from the static logLines, but only when marked dirty and once a wrap
     * width is known. Lines that fit pass through unchanged. Longer lines are split by binary
     * search for the longest prefix that fits, then pulled back to the last space, and the next
     * segment skips leading spaces. Continuation segments get a three-space indent and keep the
     * line's style.
     */
    public final void rewrapLog() {
        if (!wrapDirty || wrapWidth <= 0) {
            return;
        }
        wrapDirty = false;
        wrappedLines.clear();
        ArrayList<String> wrapped = new ArrayList<>();
        for (LogLine line : logLines) {
            wrapped.clear();
            BitmapFont font = UiDraw.labelFont;
            String text = line.text;
            int maxWidth = wrapWidth;
            // With no label font loaded, a line produces no segments and is left out. An empty
            // line still passes as one segment.
            if (font != null && text != null) {
                if (!text.isEmpty() && maxWidth > 0) {
                    GlyphLayout layout = UiDraw.glyphLayout;
                    layout.setText(font, text);
                    if (layout.width <= (float) maxWidth) {
                        wrapped.add(text);
                    } else {
                        int textLen = text.length();
                        int start = 0;
                        while (start < textLen) {
                            // Every segment keeps at least one character, so a single character
                            // wider than the width still advances and the loop ends.
                            int minEnd = start + 1;
                            int low = minEnd;
                            int high = textLen;
                            int best = low;
                            // Binary search for the longest prefix that fits the width.
                            while (low <= high) {
                                int mid = low + high >>> 1;
                                GlyphLayout partLayout = UiDraw.glyphLayout;
                                partLayout.setText(font, text.substring(start, mid));
                                if (partLayout.width <= (float) maxWidth) {
                                    low = mid + 1;
                                    best = mid;
                                } else {
                                    high = mid - 1;
                                }
                            }
                            int end = Math.min(textLen, Math.max(minEnd, best));
                            if (end < textLen) {
                                // The search starts at end, the first character that did not fit,
                                // so a space there breaks exactly at the edge. Requiring breakAt >
                                // start avoids an empty segment, so a word longer than the width
                                // is cut mid-word.
                                int breakAt = text.lastIndexOf(' ', end);
                                if (breakAt > start) {
                                    end = breakAt;
                                }
                            }
                            wrapped.add(text.substring(start, end));
                            start = end;
                            while (start < textLen && text.charAt(start) == ' ') {
                                ++start;
                            }
                        }
                    }
                } else {
                    wrapped.add(text);
                }
            }
            for (int partIndex = 0; partIndex < wrapped.size(); ++partIndex) {
                String part = partIndex == 0 ? wrapped.get(partIndex) : "   " + wrapped.get(partIndex);
                wrappedLines.add(new LogLine(part, line.style));
            }
        }
        // Keeps the newest lines in view while following the bottom.
        if (stickToBottom) {
            scrollOffset = Math.max(0, wrappedLines.size() - getVisibleLogRows());
        }
    }

    @Override
    public final boolean onTouchUp(int pointerId, int button) {
        // Any release ends a drag, whatever the superclass did with it.
        boolean handled = super.onTouchUp(pointerId, button);
        dragMode = 0;
        return handled;
    }

    /**
     * Rewrites each resource button's three-line text: the name, the active country's stock (a
     * placeholder when no game is running) and the amount, which is the base amount times the
     * multiplier. Example: base 500 at x100 shows "50 000". It pairs resourceButtons and
     * resourceTypes by index, which works because the constructor fills both lists together.
     */
    public final void refreshResourceLabels() {
        GameState.current();
        CountryState player = GameState.current().playerCountry;
        for (int i = 0; i < resourceButtons.size() && i < resourceTypes.size(); ++i) {
            ResourceType type = resourceTypes.get(i);
            long amount = type.baseAmount * multiplier;
            String stock = player != null ? formatGrouped(player.getResourceAmount(type.key)) : "\u2014";
            resourceButtons.get(i).text = type.getLocalizedName() + "\n"
                    + LanguageManager.translate("debug_in_stock") + stock + "\n"
                    + LanguageManager.translate("debug_lmb") + formatGrouped(amount)
                    + "     " + LanguageManager.translate("debug_rmb") + formatGrouped(amount);
        }
    }

    /**
     * Shows the sandbox state through the label, fill and text color. executeCommand calls it
     * because a typed command can toggle the state.
     */
    public final void refreshSandboxLabel() {
        if (sandboxButton == null) {
            return;
        }
        GameState.current();
        boolean enabled = GameState.current().sandboxEnabled;
        sandboxButton.text2 = LanguageManager.translate(enabled ? "debug_btn_sandbox_on" : "debug_btn_sandbox_off");
        sandboxButton.fillColor = enabled ? UiDraw.activeFill : UiDraw.buttonFill;
        sandboxButton.textColor = enabled ? Color.WHITE : UiDraw.buttonText;
    }

    /**
     * Draws in this order: backdrop, title and player info, divider, clipped log, input box with
     * scrolled text and caret, footer hints, untagged children, multiplier label, clipped sections
     * with headers and layout buttons, section scrollbar, and last the suggestion overlay so it
     * covers the log. Layout buttons are drawn only here, inside the section clip.
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!this.isActive()) return;
        int bx = x;
        int by = y;
        UiDraw.drawPanelBackdrop(batch, bx, by, width, height);

        int innerPadding = padding;
        int innerX = bx + innerPadding;
        // The title bar is as high as the close button.
        int headerY = by + innerPadding;
        int titleY = Layout.alignCenter(buttonSize, getLineHeight(), 2, headerY);
        UiDraw.drawText(innerX, titleY, UiDraw.buttonText, batch, "DEBUG CONSOLE");

        UiDraw.glyphLayout.setText(UiDraw.labelFont, "DEBUG CONSOLE");
        int titleWidth = (int) UiDraw.glyphLayout.width;
        int headerInfoX = innerX + titleWidth + UiDraw.scaledPx(12);
        int headerInfoWidth = MathUtil.clampInside(8, innerX + contentWidth - buttonSize, headerInfoX);

        // Player info is drawn only when more than scaledPx(50) of room is left beside the title.
        // It is right-aligned but never starts left of headerInfoX, and the clip cuts off any
        // overflow.
        if (headerInfoWidth > UiDraw.scaledPx(50)) {
            int measuredWidth;
            String headerInfo = LanguageManager.translate("debug_no_active_game");
            GameState.current();
            CountryState player = GameState.current().playerCountry;
            if (player != null) {
                headerInfo = player.getName() + "   " + formatGrouped(player.getGold()) + " " + LanguageManager.translate("debug_gold_abbr");
            }
            UiDraw.glyphLayout.setText(UiDraw.labelFont, headerInfo);
            float layoutWidth = UiDraw.glyphLayout.width;
            measuredWidth = headerInfoX + headerInfoWidth - (int) layoutWidth;
            beginClip(batch, headerInfoX, headerY, headerInfoWidth, buttonSize);
            UiDraw.drawText(Math.max(headerInfoX, measuredWidth), titleY, UiDraw.hintColor, batch, headerInfo);
            endClip(batch);
        }

        int dividerY = headerY + buttonSize + UiDraw.scaledPx(1);
        int dividerHeight = Math.max(1, UiDraw.scaledPx(1));
        UiDraw.fillRect(batch, innerX, dividerY, contentWidth, dividerHeight, UiDraw.dividerColor);

        int logTop = by + logY;
        UiDraw.drawBorderedBox(batch, innerX, logTop, contentWidth, logHeight, PANEL_BG, UiDraw.dividerColor, UiDraw.scaledPx(2));
        int logPad = UiDraw.scaledPx(8);
        int logTextX = innerX + logPad;
        int logTextWidth = contentWidth - logPad * 2 - UiDraw.scaledPx(8);

        // The wrap width follows the log box's inner width, so a change in width forces a full
        // rewrap.
        if (wrapWidth != logTextWidth) {
            wrapWidth = logTextWidth;
            wrapDirty = true;
        }
        rewrapLog();

        int lineHeight = getLineHeight();
        int visibleRows = getVisibleLogRows();
        // The offset is forced to the bottom while following and clamped into 0..maxOffset, since
        // log trimming can shrink the line count.
        int maxOffset = Math.max(0, wrappedLines.size() - visibleRows);
        if (stickToBottom) {
            scrollOffset = maxOffset;
        }
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        beginClip(batch, UiDraw.scaledPx(2) + innerX, UiDraw.scaledPx(2) + logTop, contentWidth - UiDraw.scaledPx(4), logHeight - UiDraw.scaledPx(4));
        int lineY = UiDraw.scaledPx(5) + logTop;
        for (int i = 0; i < visibleRows && scrollOffset + i < wrappedLines.size(); ++i) {
            LogLine line = wrappedLines.get(scrollOffset + i);
            String text = line.text;
            int loopY = i * lineHeight + lineY;
            Color color = GREY;
            // Style 1 and unknown styles have no case and stay GREY.
            switch (line.style) {
                case 0:
                    color = ORANGE;
                    break;
                case 2:
                    color = GREEN;
                    break;
                case 3:
                    color = RED;
                    break;
                case 4:
                    color = DIM;
            }
            UiDraw.drawText(logTextX, loopY, color, batch, text);
        }
        endClip(batch);

        int logScrollBarHeight = logHeight - UiDraw.scaledPx(8);
        drawScrollbar(batch, innerX + contentWidth - UiDraw.scaledPx(7), UiDraw.scaledPx(4) + logTop, logScrollBarHeight, wrappedLines.size(), visibleRows, scrollOffset);
        // The newer-entries notice appears only when the log overflows and the user has scrolled
        // away from the bottom.
        if (wrappedLines.size() > visibleRows && !stickToBottom) {
            String newerText = LanguageManager.translate("debug_newer_entries");
            UiDraw.drawText(logTextX, logTop + logHeight - lineHeight - UiDraw.scaledPx(3), ORANGE, batch, newerText);
        }

        int inputAbsoluteY = by + inputY;
        Color inputFill = focused ? PANEL_LIGHT : PANEL_ALT;
        Color inputBorder = focused ? UiDraw.selectedFill : UiDraw.dividerColor;
        UiDraw.drawBorderedBox(batch, innerX, inputAbsoluteY, contentWidth, inputHeight, inputFill, inputBorder, UiDraw.scaledPx(2));

        int textPad = UiDraw.scaledPx(10);
        int promptWidth = UiDraw.scaledPx(14);
        int promptX = innerX + textPad;
        int inputTextFieldWidth = contentWidth - textPad * 2 - promptWidth;
        int inputLineHeight = UiDraw.inputFont != null
                ? Math.max(UiDraw.scaledPx(14), (int) UiDraw.inputFont.getLineHeight())
                : UiDraw.scaledPx(18);
        int inputTextY = Layout.alignCenter(inputHeight, inputLineHeight, 2, inputAbsoluteY);

        UiDraw.drawTextLine(promptX, inputTextY, focused ? UiDraw.selectedFill : DIM, batch, ">");
        int textFieldX = promptX + promptWidth;

        float caretXOffset = measureText(input.substring(0, Math.min(caret, input.length())));

        // Keeps the caret visible. It scrolls right once the caret passes scaledPx(6) short of the
        // field's right edge, left when the caret is left of the view, and back when the text no
        // longer reaches the right edge. Example: field 300, caret at 320, scrollX 0 give scrollX
        // 26.
        if (caretXOffset - scrollX > inputTextFieldWidth - UiDraw.scaledPx(6)) {
            scrollX = (int) (caretXOffset - inputTextFieldWidth + UiDraw.scaledPx(6));
        }
        if (caretXOffset - scrollX < 0f) {
            scrollX = (int) caretXOffset;
        }
        float inputWidth = measureText(input);
        if (inputWidth - scrollX < (float) inputTextFieldWidth && scrollX > 0) {
            scrollX = Math.max(0, (int) (inputWidth - inputTextFieldWidth));
        }
        if (scrollX < 0) {
            scrollX = 0;
        }

        beginClip(batch, textFieldX, UiDraw.scaledPx(2) + inputAbsoluteY, Math.max(0, inputTextFieldWidth), inputHeight - UiDraw.scaledPx(4));
        if (input.isEmpty() && !focused) {
            UiDraw.drawTextLine(textFieldX, inputTextY, DIM, batch, LanguageManager.translate("debug_input_hint"));
        } else {
            UiDraw.drawTextLine(textFieldX - scrollX, inputTextY, Color.WHITE, batch, input);
        }
        // The caret shows for 0.55 s of every second, and resetting blinkTime on input makes it
        // show at once.
        if (focused && blinkTime % 1f < 0.55f) {
            int caretScreenX = (int) (textFieldX - scrollX + caretXOffset);
            UiDraw.fillRect(batch, caretScreenX, UiDraw.scaledPx(5) + inputAbsoluteY, Math.max(1, UiDraw.scaledPx(2)), inputHeight - UiDraw.scaledPx(10), Color.WHITE);
        }
        endClip(batch);

        String hint = focused ? LanguageManager.translate("debug_footer_hint") : LanguageManager.translate("debug_footer_hint_unfocused");
        int footerAbsoluteY = footerY + by;
        UiDraw.drawText(innerX, footerAbsoluteY, UiDraw.hintColor, batch, hint);
        // Shows "Tab: n" before a suggestion is picked, otherwise its 1-based position, e.g.
        // "2/5".
        if (focused && !suggestions.isEmpty()) {
            String suggestionHint = suggestionIndex < 0
                    ? "Tab: " + suggestions.size()
                    : suggestionIndex + 1 + "/" + suggestions.size();
            UiDraw.glyphLayout.setText(UiDraw.labelFont, suggestionHint);
            UiDraw.drawText(innerX + contentWidth - (int) UiDraw.glyphLayout.width, footerAbsoluteY, UiDraw.selectedFill, batch, suggestionHint);
        }

        // Draws the children that are not in buttonSet, such as the close, tab and multiplier
        // buttons. The layout buttons are drawn later inside the clip.
        for (BaseActor actor : children) {
            if (actor != null && actor.visible && !buttonSet.contains(actor)) {
                actor.draw(batch, 0, 0);
            }
        }

        int multAbsoluteY = multiplierY + by;
        int multiplierLabelY = (multiplierHeight - getLineHeight()) / 2 + multAbsoluteY;
        if ("tab_res".equals(activeTab)) {
            String multLabel = LanguageManager.translate("debug_multiplier_label");
            UiDraw.drawText(innerX, multiplierLabelY, UiDraw.hintColor, batch, multLabel);
        } else {
            String hintLabel = LanguageManager.translate("debug_hint_lmb_rmb");
            UiDraw.drawText(innerX, multiplierLabelY, UiDraw.hintColor, batch, hintLabel);
        }

        int sectionAbsoluteY = by + sectionY;
        int scroll = "tab_res".equals(activeTab) ? resScroll : gameScroll;
        int scrollMaxValue = "tab_res".equals(activeTab) ? resScrollMax : gameScrollMax;
        beginClip(batch, innerX, sectionAbsoluteY, contentWidth, logPanelHeight);

        for (SectionHeader header : sectionHeaders) {
            if (!header.tab.equals(activeTab)) {
                continue;
            }
            int headerLoopY = header.y + by - scroll;
            // A header is drawn only when its line overlaps the visible section area vertically.
            if (getLineHeight() + headerLoopY >= sectionAbsoluteY && headerLoopY <= logPanelHeight + sectionAbsoluteY) {
                UiDraw.drawText(innerX, headerLoopY, UiDraw.hintColor, batch, header.title);
                UiDraw.glyphLayout.setText(UiDraw.labelFont, header.title);
                int headerFrameStartX = (int) UiDraw.glyphLayout.width + innerX + UiDraw.scaledPx(8);
                int headerLineY = getLineHeight() / 2 + headerLoopY;
                int headerFrameWidth = contentWidth - UiDraw.scaledPx(8) + innerX - headerFrameStartX;
                UiDraw.fillRect(batch, headerFrameStartX, headerLineY, Math.max(0, headerFrameWidth), Math.max(1, UiDraw.scaledPx(1)), UiDraw.dividerColor);
            }
        }

        for (LayoutEntry entry : layoutEntries) {
            if (entry.button.visible && entry.tab.equals(activeTab)) {
                entry.button.draw(batch, 0, 0);
            }
        }
        endClip(batch);

        if (scrollMaxValue > 0) {
            // The total track is the visible height plus the scroll range, so the thumb ratio
            // matches how much of the tab is shown.
            drawScrollbar(batch, innerX + contentWidth - UiDraw.scaledPx(5), sectionAbsoluteY, logPanelHeight, logPanelHeight + scrollMaxValue, logPanelHeight, scroll);
        }

        // Drawn last so it overlaps the log. Its position is computed the same way as the hit test
        // in pressAt.
        if (focused && !suggestions.isEmpty()) {
            int suggestionRowHeight = getSuggestionRowHeight();
            int suggestionRows = getSuggestionRows();
            int suggestionOverlayHeight = suggestionRows * suggestionRowHeight;
            int suggestionOverlayY = MathUtil.clampInside(3, inputAbsoluteY, suggestionOverlayHeight);
            UiDraw.drawBorderedBox(batch, innerX, suggestionOverlayY, contentWidth, suggestionOverlayHeight, PANEL_DARK, UiDraw.selectedFill, UiDraw.scaledPx(2));
            beginClip(batch, UiDraw.scaledPx(2) + innerX, UiDraw.scaledPx(2) + suggestionOverlayY, contentWidth - UiDraw.scaledPx(4), suggestionOverlayHeight - UiDraw.scaledPx(4));
            for (int i = 0; i < suggestionRows && suggestionScroll + i < suggestions.size(); ++i) {
                int suggestionIndexValue = suggestionScroll + i;
                int row = i * suggestionRowHeight + suggestionOverlayY;
                boolean active = suggestionIndexValue == suggestionIndex;
                if (active) {
                    UiDraw.fillRect(batch, UiDraw.scaledPx(2) + innerX, row, contentWidth - UiDraw.scaledPx(4), suggestionRowHeight, ACCENT);
                }
                String suggestion = suggestions.get(suggestionIndexValue);
                int textRowY = (suggestionRowHeight - getLineHeight()) / 2 + row;
                UiDraw.drawText(UiDraw.scaledPx(8) + innerX, textRowY, active ? Color.WHITE : GREY, batch, suggestion);
            }
            endClip(batch);
        }
    }

    /**
     * A positive delta moves toward newer lines. It rewraps first so the bound uses the current
     * wrapped count. stickToBottom is recomputed, so scrolling back to the end resumes following
     * new lines.
     */
    public final void scrollLog(int delta) {
        rewrapLog();
        scrollOffset += delta;
        int maxOffset = Math.max(0, wrappedLines.size() - getVisibleLogRows());
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
        stickToBottom = scrollOffset >= maxOffset;
    }

    /**
     * Replaces the input, clamps the caret and rebuilds the suggestions from scratch. Input of
     * only spaces lists sample commands. A single unfinished word lists the command names that
     * start with it. Resource commands list every type whose key or enum name starts with the
     * second word, and with no second word every type matches. Nation commands list up to 16 names
     * by prefix, falling back to substring matches. Suggestions equal to the input are dropped.
     */
    /** setInputText and getSuggestionRows under the names the map's key handler calls them by. */
    public final void setInput(int nextCaret, String value) {
        setInputText(nextCaret, value);
    }

    public final int getVisibleSuggestionRows() {
        return getSuggestionRows();
    }

    public final void setInputText(int nextCaret, String value) {
        String filter = "";
        input = value == null ? "" : value;
        caret = Math.max(0, Math.min(input.length(), nextCaret));
        blinkTime = 0f;
        suggestions.clear();
        suggestionIndex = -1;
        suggestionScroll = 0;
        if (input.isEmpty()) {
            return;
        }
        String text = input;
        ArrayList<String> candidates = new ArrayList<>();
        if (text != null) {
            String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                candidates.add("give gold 5000");
                candidates.add("give infantry 10");
                candidates.add("give tanks 5");
                candidates.add("annex");
                candidates.add("declare_war");
                candidates.add("launch_nuke");
                candidates.add("simulate 60");
            } else {
                String[] tokens = trimmed.split("\\s+");
                String command = tokens[0].toLowerCase(Locale.ROOT);
                String[] commands = {"give", "remove", "set", "set_click_multiplier", "simulate", "annex", "declare_war",
                        "launch_nuke", "sandbox", "start_scenario", "reset", "reset_full", "help"};
                // A trailing space on the raw input means the command word is finished.
                if (tokens.length == 1 && !text.endsWith(" ")) {
                    for (String name : commands) {
                        if (name.startsWith(command)) {
                            candidates.add(name);
                        }
                    }
                } else if ("give".equals(command) || "remove".equals(command) || "set".equals(command)) {
                    if (tokens.length > 1) {
                        filter = tokens[1].toLowerCase(Locale.ROOT);
                    }
                    for (ResourceType type : ResourceType.values()) {
                        if (type.key.startsWith(filter) || type.name().toLowerCase(Locale.ROOT).startsWith(filter)) {
                            candidates.add(a_2.b(command, " ").append(type.key)
                                    .append(" ").append(type.baseAmount).toString());
                        }
                    }
                } else if ("set_click_multiplier".equals(command)) {
                    candidates.add("set_click_multiplier 1");
                    candidates.add("set_click_multiplier 10");
                    candidates.add("set_click_multiplier 100");
                } else if ("simulate".equals(command)) {
                    candidates.add("simulate 60");
                    candidates.add("simulate 300");
                    candidates.add("simulate 3600");
                } else if ("sandbox".equals(command) || "sandbox_mode".equals(command)) {
                    candidates.add(command + " on");
                    candidates.add(command + " off");
                } else if ("annex".equals(command) || "declare_war".equals(command) || "launch_nuke".equals(command)) {
                    String target = DebugCommands.joinTarget(tokens);
                    if (target != null) {
                        filter = target.toLowerCase(Locale.ROOT);
                    }
                    ArrayList<NationInfo> nations = DebugCommands.listNations();
                    // Sorted before the 16-entry cap, so the cap keeps the first nations in
                    // NationComparator(0)'s order.
                    Collections.sort(nations, new NationComparator(0));
                    for (NationInfo nation : nations) {
                        if (candidates.size() >= 16) {
                            break;
                        }
                        if (!filter.isEmpty() && !nation.name.toLowerCase(Locale.ROOT).startsWith(filter)) {
                            continue;
                        }
                        candidates.add(a_2.b(command, " ").append(nation.name).toString());
                    }
                    if (candidates.isEmpty() && !filter.isEmpty()) {
                        for (NationInfo nation : nations) {
                            if (candidates.size() >= 16) {
                                break;
                            }
                            if (nation.name.toLowerCase(Locale.ROOT).contains(filter)) {
                                candidates.add(a_2.b(command, " ").append(nation.name).toString());
                            }
                        }
                    }
                }
            }
        }
        for (String suggestion : candidates) {
            if (suggestion != null && !suggestion.equals(input)) {
                suggestions.add(suggestion);
            }
        }
    }

    /**
     * Also stores the value in the static savedMultiplier for the next console. A value other than
     * 1, 10 or 100 leaves all three buttons unselected.
     */
    public final void setMultiplier(int newMultiplier) {
        multiplier = newMultiplier;
        savedMultiplier = newMultiplier;
        setButtonSelected(multiplier1Button, newMultiplier == 1);
        setButtonSelected(multiplier10Button, newMultiplier == 10);
        setButtonSelected(multiplier100Button, newMultiplier == 100);
        refreshResourceLabels();
    }

    /**
     * Shows children tagged with the new tab and hides those tagged with the other. Untagged
     * children, such as the close and tab buttons, are untouched. An armed confirmation is
     * cancelled, and updateLayoutPositions then hides layout entries that lie outside the section
     * clip.
     */
    public final void setActiveTab(String newTab) {
        activeTab = newTab;
        savedTab = newTab;
        boolean isRes = "tab_res".equals(newTab);
        setButtonSelected(tabResButton, isRes);
        setButtonSelected(tabGameButton, !isRes);
        for (BaseActor actor : children) {
            String tab = actor.title;
            if ("tab_res".equals(tab)) {
                actor.visible = isRes;
                continue;
            }
            if ("tab_game".equals(tab)) {
                actor.visible = !isRes;
            }
        }
        cancelConfirm();
        updateLayoutPositions();
    }

    /**
     * Clamps both scroll values into their ranges, then turns each entry's panel-relative position
     * into screen coordinates, moved up by its own tab's scroll. Example: entry y 300, panel y 50
     * and scroll 120 give screen y 230. A button is visible only on the active tab and within
     * scaledPx(2) of the section clip, so drawContent skips buttons cut by the edge.
     */
    public final void updateLayoutPositions() {
        int bx = x;
        int by = y;
        int clipTop = sectionY + by;
        int clipBottom = logPanelHeight + clipTop;
        int edge = UiDraw.scaledPx(2);
        resScroll = Math.max(0, resScroll);
        resScroll = Math.min(resScrollMax, resScroll);
        gameScroll = Math.max(0, gameScroll);
        gameScroll = Math.min(gameScrollMax, gameScroll);
        for (LayoutEntry entry : layoutEntries) {
            boolean tabVisible = entry.tab.equals(activeTab);
            int scroll = "tab_res".equals(entry.tab) ? resScroll : gameScroll;
            int screenY = entry.y + by - scroll;
            int screenX = entry.x + bx;
            entry.button.x = screenX;
            entry.button.y = screenY;
            entry.button.visible = tabVisible && screenY >= clipTop - edge && screenY + entry.button.height <= clipBottom + edge;
        }
    }

    /**
     * At least 1. Example: log height 210, padding 10 and line height 20 give 10 rows.
     */
    public final int getVisibleLogRows() {
        int logPadding = UiDraw.scaledPx(10);
        return Math.max(1, (logHeight - logPadding) / getLineHeight());
    }

    /**
     * Between 1 and 6 rows, and no more than the number of suggestions or what fits in the log
     * height minus scaledPx(20). It still returns 1 when the list is empty.
     */
    public final int getSuggestionRows() {
        int available = logHeight - UiDraw.scaledPx(20);
        int calculatedRows = Math.max(1, available / getSuggestionRowHeight());
        return Math.max(1, Math.min(Math.min(6, calculatedRows), suggestions.size()));
    }

    @Override
    public final boolean isBlocking() {
        this.setVisible(false);
        focused = false;
        return true;
    }

    @Override
    public final boolean onScroll(float amountX) {
        if (!visible) {
            return false;
        }
        int mouseX = Input2.inputHandler.getX();
        int mouseY = Input2.inputHandler.getY();
        if (!containsPoint(mouseX, mouseY)) {
            return false;
        }
        int logScreenY = y + logY;
        if (mouseY >= logScreenY && mouseY <= logScreenY + logHeight) {
            scrollLog((int) Math.signum(amountX) * 3);
            return true;
        }
        int rowAmount = Math.max(UiDraw.scaledPx(20), rowHeight);
        if ("tab_res".equals(activeTab)) {
            resScroll += (int) (amountX * rowAmount);
        } else {
            gameScroll += (int) (amountX * rowAmount);
        }
        updateLayoutPositions();
        return true;
    }

    /**
     * A section title on one tab at a panel-relative Y. drawContent shifts it by the panel
     * position and the tab's scroll.
     */
    public static final class SectionHeader {
        public final String title;
        public final String tab;
        public final int y;

        public SectionHeader(int y, String title, String tab) {
            this.title = title;
            this.tab = tab;
            this.y = y;
        }
    }

    /**
     * Keeps a scrollable button's panel-relative position and tab, because the button's own x and
     * y are overwritten with screen coordinates.
     */
    public static final class LayoutEntry {
        public final TextButton button;
        public final String tab;
        public final int x;
        public final int y;

        public LayoutEntry(TextButton button, String tab, int x, int y) {
            this.button = button;
            this.tab = tab;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One log or wrapped line. style picks its color in drawContent.
     */
    public static final class LogLine {
        public final String text;
        public final int style;

        public LogLine(String text, int style) {
            this.text = text;
            this.style = style;
        }
    }

    /**
     * Static, so the log survives closing and recreating the console. log caps it at 400 lines.
     */
    public static final ArrayList<LogLine> logLines = new ArrayList<>();

    /**
     * Static, oldest first, capped at 120 by submitInput.
     */
    public static final ArrayList<String> commandHistory = new ArrayList<>();

    public static boolean welcomeShown = false;

    /**
     * Set while the confirmation dialog is showing. It is cleared by the dialog's buttons, or by
     * isCheatPending once the dialog is gone.
     */
    public static boolean cheatPending = false;

    /**
     * Read by the instance field initializers below, and written by setActiveTab and
     * setMultiplier.
     */
    public static String savedTab = "tab_res";

    public static int savedMultiplier = 1;
    public final DebugCommands commandFilter = new DebugCommands();
    public final ArrayList<String> suggestions = new ArrayList<>();
    public final ArrayList<TextButton> resourceButtons = new ArrayList<>();
    public final ArrayList<ResourceType> resourceTypes = new ArrayList<>();
    public final ArrayList<LayoutEntry> layoutEntries = new ArrayList<>();
    public final HashSet<BaseActor> buttonSet = new HashSet<>();
    public final ArrayList<SectionHeader> sectionHeaders = new ArrayList<>();
    /**
     * Copy of logLines split to wrapWidth for drawing. It is current only while wrapDirty is
     * false.
     */
    public final ArrayList<LogLine> wrappedLines = new ArrayList<>();
    public final int padding;
    public final int contentWidth;
    public final int buttonSize;
    public final int logY;
    public final int inputY;
    public final int inputHeight;
    public final int footerY;
    public final int sectionY;
    public final int multiplierY;
    public final int multiplierHeight;
    public final TextButton tabResButton;
    public final TextButton tabGameButton;
    public final TextButton multiplier1Button;
    public final TextButton multiplier10Button;
    public final TextButton multiplier100Button;
    public final TextButton sandboxButton;
    /**
     * caret is an index into input, from 0 to input.length(); insertText relies on it staying in
     * that range.
     */
    public String input = "";
    public int caret = 0;
    /**
     * Horizontal pixel scroll of the input text, which drawContent adjusts so the caret stays in
     * view.
     */
    public int scrollX = 0;
    public boolean focused = false;
    public float blinkTime = 0f;
    public boolean wrapDirty = true;
    /**
     * −1 until the first draw; rewrapLog does nothing until then.
     */
    public int wrapWidth = -1;
    /**
     * Index of the first wrapped line shown in the log box.
     */
    public int scrollOffset = 0;
    public boolean stickToBottom = true;
    /**
     * −1 means no suggestion is selected, and the footer then shows the "Tab:" count.
     */
    public int suggestionIndex = -1;
    public int suggestionScroll = 0;
    public int historyIndex = -1;
    public int multiplier = DebugConsole.savedMultiplier;
    public String activeTab = DebugConsole.savedTab;
    /**
     * Starts high so the first animation tick refreshes the resource labels at once.
     */
    public float refreshTimer = 99f;
    /**
     * While confirmButton is set, updateAnimation counts confirmTimer down, and cancelConfirm
     * writes confirmLabel back to the button.
     */
    public TextButton confirmButton = null;
    public String confirmLabel = null;
    public float confirmTimer = 0f;
    /**
     * 0 means no drag, 1 a panel move, 2 a section scroll and 3 a log scroll. pressAt sets it;
     * touch up, hiding or releasing the pointer reset it.
     */
    public int dragMode = 0;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int dragTotal = 0;
    /**
     * Pixel scroll of each tab, clamped by updateLayoutPositions to 0..resScrollMax and
     * 0..gameScrollMax.
     */
    public int resScroll = 0;
    public int gameScroll = 0;
    public int resScrollMax = 0;
    public int gameScrollMax = 0;
    public int rowHeight = 1;
    /**
     * logHeight is the log box. logPanelHeight is the height of the scrollable section area below
     * the tabs, not of the log.
     */
    public int logHeight;
    public int logPanelHeight;

}
