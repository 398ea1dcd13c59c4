/*
 * Handles touch releases for a map HUD panel that shows a selected country and, when that country
 * is the player's own nation, management and army tabs with sliders, a policy box and a war list.
 * onTouchUp first commits any slider drag, then tests the tap against hit rectangles in a fixed
 * priority order and lets the first hit win. Those rectangles, the touch-down point downX/downY
 * and the drag state are fields stored on the panel by other code, and this method only reads
 * them. projectLivingStandard previews the living standard that the current taxRate,
 * artilleryLimit and artilleryBudget values would produce.
 */
package app.ui;

import ru.nortarex.david.cgs.game.ActiveCountrySet;
import app.core.Budget;
import app.editor.GameContext;
import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.Navigator;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.game.SoundManager;
import ru.nortarex.david.cgs.game.Analytics;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.GovernmentForms;
import ru.nortarex.david.cgs.game.InstitutionRules;
import ru.nortarex.david.cgs.game.LivingStandard;
import ru.nortarex.david.cgs.game.TutorialManager;
import com.badlogic.gdx.Screen;
import ui.cell.TextButton;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.actions.InternalPoliticsAction;

import java.util.ArrayList;

public final class CountryInfoPanel extends Panel {
    public int buttonHeight;
    public DetailPopup detailPopup;
    public NationInfo selectedNation;
    public CountryState country;
    public MapScreen.InputActionForwarderAlt actionHandler;

    /** Shows the panel for the country (and its nation on the map). */
    public final void showCountry(CountryState country) {
        this.country = country;
        MapScreen screen = MapScreen.instance;
        this.selectedNation = screen != null && screen.world != null && country != null
                ? screen.world.findPlayerByName(country.getName()) : null;
        // the viewer's own nation: its controls show when the country shown is this one
        this.selectedId = screen != null ? screen.playerColorKey : -1;
        closeRequested = false;
        if (country != null) {
            taxRate = country.targetTaxation;
            artilleryLimit = country.targetConscription;
            artilleryBudget = country.targetSocialSecurity;
            barWidth = country.targetNuclearSpending;
            armor = country.targetMilitarySpending;
        }
        // Right of the screen under the top bar; the own nation's tabs make it taller.
        boolean own = selectedNation != null && selectedNation.id == selectedId;
        int panelWidth = Math.min(UiDraw.dp(360), UiDraw.screenWidth - UiDraw.dp(60));
        int panelHeight = Math.min(UiDraw.dp(own ? 372 : 88), UiDraw.screenHeight - UiDraw.topBarHeight() - UiDraw.dp(20));
        open(UiDraw.screenWidth - panelWidth - UiDraw.dp(16), UiDraw.topBarHeight(), panelWidth, panelHeight, new ArrayList<>());
        relayout();
        setVisible(true);
    }

    /** Slider tracks as drawn: x, y, width, height and the drag handle a press on it starts. */
    public final ArrayList<int[]> sliderBounds = new ArrayList<>();

    /**
     * Draws the header with the close square, for the own nation the management and army tabs
     * and the active tab's rows, then the living-standard and country buttons; every rectangle
     * the taps test is stored as it is drawn.
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!isActive() || country == null) return;
        int pad = UiDraw.dp(32);
        int innerWidth = getPanelWidth() - pad * 2;
        int left = x + pad;
        Color text = UiDraw.textColor;
        UiDraw.drawBox(batch, x, y, width, height, UiDraw.panelFill, UiDraw.borderColor, 1);
        headerX = left;
        headerY = y + UiDraw.dp(8);
        headerWidth = innerWidth - UiDraw.dp(8);
        String name = selectedNation != null ? selectedNation.getDisplayName() : country.getName();
        UiDraw.drawText(headerX, headerY, text, batch, UiDraw.fitText(UiDraw.font, name, headerWidth));
        int closeSize = UiDraw.dp(28);
        UiDraw.drawBox(batch, x + getPanelWidth() - closeSize - UiDraw.dp(8), y + UiDraw.dp(8), closeSize, closeSize,
                UiDraw.closeButtonFill, UiDraw.borderColor, 1);
        UiDraw.drawCenteredText(batch, UiDraw.font, "X", x + getPanelWidth() - closeSize / 2 - UiDraw.dp(8), y + UiDraw.dp(8) + closeSize / 2, text);
        rowBounds.clear();
        entries.clear();
        sliderBounds.clear();
        int footerY = y + height - UiDraw.dp(52);
        boolean own = selectedNation != null && selectedId != -1 && selectedNation.id == selectedId;
        if (own) {
            tabsY = y + UiDraw.dp(36);
            tabHeight = UiDraw.dp(36);
            tabWidth = innerWidth / 2;
            managementTabX = left;
            armyTabX = left + tabWidth;
            UiDraw.drawBox(batch, managementTabX, tabsY, tabWidth, tabHeight, activeTab2 == 0 ? UiDraw.highlightColor : UiDraw.buttonColor, UiDraw.borderColor, 1);
            UiDraw.drawCenteredText(batch, UiDraw.font, LanguageManager.translate("tab_management"), managementTabX + tabWidth / 2, tabsY + tabHeight / 2, text);
            UiDraw.drawBox(batch, armyTabX, tabsY, tabWidth, tabHeight, activeTab2 == 1 ? UiDraw.highlightColor : UiDraw.buttonColor, UiDraw.borderColor, 1);
            UiDraw.drawCenteredText(batch, UiDraw.font, LanguageManager.translate("tab_army"), armyTabX + tabWidth / 2, tabsY + tabHeight / 2, text);
            int rowTop = y + UiDraw.dp(80);
            if (activeTab2 == 0) {
                rowTop = drawSlider(batch, 1, "dip_taxation", taxRate, left, rowTop, innerWidth);
                rowTop = drawSlider(batch, 2, "dip_conscription", artilleryLimit, left, rowTop, innerWidth);
                rowTop = drawSlider(batch, 3, "cgsdiplomacymenu_socialsecuritylabel", artilleryBudget, left, rowTop, innerWidth);
                rowTop = drawSlider(batch, 4, "dip_nuclear_spending", barWidth, left, rowTop, innerWidth);
                // the policy box: the two focus slots' institutions side by side
                policyBoxX = left;
                policyBoxY = rowTop + UiDraw.dp(4);
                policyBoxWidth = innerWidth;
                policyBoxHeight = UiDraw.dp(48);
                UiDraw.drawBox(batch, policyBoxX, policyBoxY, policyBoxWidth, policyBoxHeight, UiDraw.cardFill, UiDraw.borderColor, 1);
                optionY = policyBoxY + UiDraw.dp(4);
                optionHeight = policyBoxHeight - UiDraw.dp(8);
                optionWidth = (policyBoxWidth - UiDraw.dp(12)) / 2;
                for (int slot = 0; slot < 2; slot++) {
                    optionX[slot] = policyBoxX + UiDraw.dp(4) + slot * (optionWidth + UiDraw.dp(4));
                    int track = InstitutionRules.optionAt(slot, country);
                    UiDraw.drawBox(batch, optionX[slot], optionY, optionWidth, optionHeight, UiDraw.buttonColor, UiDraw.borderColor, 1);
                    UiDraw.drawCenteredText(batch, UiDraw.font, InstitutionRules.isValid(track) ? LanguageManager.translate(InstitutionRules.trackKey(track)) : "-",
                            optionX[slot] + optionWidth / 2, optionY + optionHeight / 2, text);
                }
            } else {
                rowTop = drawSlider(batch, 10, "dip_military_spending", armor, left, rowTop, innerWidth);
                // the army box: soldiers and strength, a tap opens the army overview
                armyBoxX = left;
                armyBoxY = rowTop + UiDraw.dp(4);
                armyBoxWidth = innerWidth;
                armyBoxHeight = UiDraw.dp(44);
                UiDraw.drawBox(batch, armyBoxX, armyBoxY, armyBoxWidth, armyBoxHeight, UiDraw.buttonColor, UiDraw.borderColor, 1);
                UiDraw.drawText(armyBoxX + UiDraw.dp(8), armyBoxY + UiDraw.dp(6), text, batch,
                        LanguageManager.translate("dip_soldiers_active") + ": " + UiDraw.formatNumber(country.getMilitaryCount()));
                UiDraw.drawText(armyBoxX + UiDraw.dp(8), armyBoxY + UiDraw.dp(24), text, batch,
                        LanguageManager.translate("mil_strength") + ": " + UiDraw.formatNumber(country.calculateTotalStrength()));
                // the nation's running wars, one row each, as many as fit above the buttons
                int rowHeight = UiDraw.dp(28);
                int warY = armyBoxY + armyBoxHeight + UiDraw.dp(8);
                MapScreen screen = MapScreen.instance;
                if (screen != null && screen.world != null) {
                    for (WarManager.War war : screen.world.wars) {
                        if (war.ended || war.from == null || war.to == null || (war.from.id != selectedId && war.to.id != selectedId)) continue;
                        if (warY + rowHeight > footerY) break;
                        rowBounds.add(new int[]{left, warY, innerWidth, rowHeight, entries.size()});
                        entries.add(war);
                        UiDraw.drawBox(batch, left, warY, innerWidth, rowHeight - UiDraw.dp(4), UiDraw.cardFill, UiDraw.borderColor, 1);
                        UiDraw.drawText(left + UiDraw.dp(8), warY + UiDraw.dp(4), text, batch,
                                UiDraw.fitText(UiDraw.font, war.from.getDisplayName() + " - " + war.to.getDisplayName(), innerWidth - UiDraw.dp(16)));
                        warY += rowHeight;
                    }
                }
            }
            // the living-standard button beside the country button
            livingButtonX = left;
            livingButtonY = footerY;
            livingButtonWidth = innerWidth / 2 - UiDraw.dp(4);
            livingButtonHeight = UiDraw.dp(40);
            UiDraw.drawBox(batch, livingButtonX, livingButtonY, livingButtonWidth, livingButtonHeight, UiDraw.buttonColor, UiDraw.borderColor, 1);
            UiDraw.drawCenteredText(batch, UiDraw.font, LanguageManager.translate("ls_card_title"), livingButtonX + livingButtonWidth / 2,
                    livingButtonY + livingButtonHeight / 2, text);
        } else {
            tabsY = 0;
            livingButtonWidth = 0;
        }
        buttonX = own ? left + innerWidth / 2 + UiDraw.dp(4) : left;
        buttonTop = footerY;
        buttonWidth = own ? innerWidth - innerWidth / 2 - UiDraw.dp(4) : innerWidth;
        buttonHeight = UiDraw.dp(40);
        UiDraw.drawBox(batch, buttonX, buttonTop, buttonWidth, buttonHeight, UiDraw.buttonColor, UiDraw.borderColor, 1);
        UiDraw.drawCenteredText(batch, UiDraw.font, LanguageManager.translate("rating_col_country"), buttonX + buttonWidth / 2, buttonTop + buttonHeight / 2, text);
    }

    /** A slider row: its label and value, then its track filled to the value; returns the next row's top. */
    private int drawSlider(SpriteBatch batch, int handle, String labelKey, int value, int left, int top, int innerWidth) {
        UiDraw.drawText(left, top, UiDraw.textColor, batch, LanguageManager.translate(labelKey) + ": " + value + "%");
        int trackY = top + UiDraw.dp(18);
        int trackHeight = UiDraw.dp(20);
        UiDraw.drawBox(batch, left, trackY, innerWidth, trackHeight, UiDraw.cardFill, UiDraw.borderColor, 1);
        UiDraw.fillRect(batch, left, trackY, innerWidth * value / 100, trackHeight, UiDraw.highlightColor);
        sliderBounds.add(new int[]{left, trackY, innerWidth, trackHeight, handle});
        return top + UiDraw.dp(44);
    }

    /** A press: its point is kept for the taps' tolerance, and on a slider's track it starts that slider's drag. */
    @Override
    public final boolean touchDown(int x, int y) {
        if (!visible || !containsPoint(x, y)) return false;
        downX = x;
        downY = y;
        for (int[] slider : sliderBounds) {
            if (x >= slider[0] && x <= slider[0] + slider[2] && y >= slider[1] && y <= slider[1] + slider[3]) {
                dragHandle = slider[4];
                sliderActive = true;
            }
        }
        return true;
    }
    public int buttonX;
    public int buttonTop;
    public int buttonWidth;
    /**
     * Holds -1 when nothing is selected; the own-nation controls appear only when
     * selectedNation.id equals this value.
     */
    public int selectedId = -1;
    /**
     * Set by a hit on the close button; the next release then takes the first branch of onTouchUp,
     * which clears the drag state and calls close().
     */
    public boolean closeRequested = false;
    public boolean clickPending = false;
    // Slider action being dragged: 1..8 and 10, 0 when none
    public int dragHandle = 0;
    public float fadeAlpha = -1.0F;
    public boolean actionOneSet = false;
    public boolean actionTwoSet = false;
    public boolean actionThreeSet = false;
    public boolean actionFourSet = false;
    public boolean actionFiveSet = false;
    public boolean actionSixSet = false;
    public boolean actionSevenSet = false;
    public boolean actionEightSet = false;
    /**
     * Together with artilleryLimit and artilleryBudget, this is passed to projectHappiness01 in
     * projectLivingStandard, so changing it changes the preview.
     */
    public int taxRate = 50;
    public int artilleryLimit = 0;
    public int artilleryBudget = 20;
    public int barWidth = 50;
    public int armor = 0;
    public long lastUpdateTime = 0L;
    // Each entry: x, y, width, height, index into entries
    public final ArrayList<int[]> rowBounds = new ArrayList<>();
    public final ArrayList<WarManager.War> entries = new ArrayList<>();
    /**
     * Touch-down position; taps on buttons, policy options, war rows and the army box count only
     * when the release lies less than dp(14) from it on both axes, so a drag or scroll does not
     * fire them.
     */
    public int downX = 0;
    public int downY = 0;
    public int armyBoxX = 0;
    public int armyBoxY = 0;
    public int armyBoxWidth = 0;
    public int armyBoxHeight = 0;
    // 0 = management tab, 1 = army tab
    public int activeTab2 = 0;
    public int tabsY = 0;
    public int managementTabX = 0;
    public int armyTabX = 0;
    public int tabWidth = 0;
    public int tabHeight = 0;
    public int headerX = 0;
    public int headerY = 0;
    public int headerWidth = 0;
    public int livingButtonX = 0;
    public int livingButtonY = 0;
    public int livingButtonWidth = 0;
    public int livingButtonHeight = 0;
    public int policyBoxHeight = 0;
    public int policyBoxX = 0;
    public int policyBoxY = 0;
    public int policyBoxWidth = 0;
    public int optionY = 0;
    public int optionHeight = 0;
    public int optionWidth = 0;
    /**
     * Left edges of the two policy options, which share optionY, optionWidth and optionHeight.
     */
    public final int[] optionX = new int[2];
    public boolean sliderActive = false;
    public float scrollOffset = 0.0F;
    public boolean expanded = false;
    /**
     * Reset to -1 on every release that gets past the close and slider handling.
     */
    public int activeTab = -1;
    public String tooltipText2 = null;
    public final TextButton btnNext;
    public final TextButton btnHelp;
    public final TextButton btnOk;
    public final TextButton btnBack;

    @Override
    public final boolean onTouchUp(int x, int y) {
        boolean closing = closeRequested;
        int slot = 0;
        // A pending close wins over everything else, so a tap that lands on another control after
        // the close button is ignored.
        if (closing) {
            dragHandle = 0;
            clickPending = false;
            expanded = false;
            close();
            return false;
        }
        int action = dragHandle;
        // A release ends a slider drag: the state is marked dirty, the matching actionNSet flag is
        // raised for handles 1..8, and the value is committed from the release x.
        if (action != 0) {
            if (action != 0) {
                GameState.markDirty();
                if (action == 1) {
                    actionOneSet = true;
                } else if (action == 2) {
                    actionTwoSet = true;
                } else if (action == 3) {
                    actionThreeSet = true;
                } else if (action == 4) {
                    actionFourSet = true;
                } else if (action == 5) {
                    actionFiveSet = true;
                } else if (action == 6) {
                    actionSixSet = true;
                } else if (action == 7) {
                    actionSevenSet = true;
                } else if (action == 8) {
                    actionEightSet = true;
                }
                // Handles 1 and 2 use the rate range and 3..8 use the share range. For example,
                // handle 5 sets actionFiveSet and calls commitTaxSlider with
                // getShareSliderRange(). Handle 10 raises no flag, uses the army range and clears
                // sliderActive instead of calling resetDrag.
                if (action == 1) {
                    int[] range = getRateSliderRange();
                    commitRateSlider(x, range[0], range[1], true);
                    resetDrag();
                } else if (action == 2) {
                    int[] range = getRateSliderRange();
                    commitRateSlider(x, range[0], range[1], false);
                    resetDrag();
                } else if (action == 3) {
                    int[] range = getShareSliderRange();
                    commitShareSlider(x, range[0], range[1], true);
                    resetDrag();
                } else if (action == 4) {
                    int[] range = getShareSliderRange();
                    commitShareSlider(x, range[0], range[1], false);
                    resetDrag();
                } else if (action == 5) {
                    int[] range = getShareSliderRange();
                    commitTaxSlider(x, range[0], range[1]);
                    resetDrag();
                } else if (action == 6) {
                    int[] range = getShareSliderRange();
                    commitSubsidySlider(x, range[0], range[1]);
                    resetDrag();
                } else if (action == 7) {
                    int[] range = getShareSliderRange();
                    commitBudgetSlider(x, range[0], range[1]);
                    resetDrag();
                } else if (action == 8) {
                    int[] range = getShareSliderRange();
                    commitReserveSlider(x, range[0], range[1]);
                    resetDrag();
                } else if (action == 10) {
                    int[] range = getArmySliderRange();
                    commitArmySlider(x, range[0], range[1]);
                    sliderActive = false;
                }
            }
            // Cleared so a later release does not commit the same slider again.
            dragHandle = 0;
        }
        if (clickPending) {
            clickPending = false;
        }
        expanded = false;
        int policyId = -1;
        this.activeTab = -1;
        NationInfo nation = this.selectedNation;
        // The living-standard button is tested only for the own nation, and a width of 0 means it
        // was never laid out.
        if (nation != null) {
            int selectedId = this.selectedId;
            if (selectedId != -1 && nation.id == selectedId) {
                int livingWidth = livingButtonWidth;
                if (livingWidth > 0 && Math.abs(y - downY) < UiDraw.dp(14) && Math.abs(x - this.downX) < UiDraw.dp(14)) {
                    int livingX = this.livingButtonX;
                    if (x >= livingX && x <= livingX + livingWidth) {
                        int livingY = livingButtonY;
                        if (y >= livingY && y <= livingY + livingButtonHeight) {
                            // Opens the living-standard page and hides this panel in the same tap.
                            Navigator.get().open(Navigator.Page.LIVING_STANDARD);
                            setShown(false);
                            return true;
                        }
                    }
                }
            }
        }
        int countryButtonWidth = this.buttonWidth;
        SoundManager.Sound clickSound = SoundManager.Sound.BUTTON_CLICK;
        // The country button needs a laid-out width, a non-null country and a tap within the drag
        // tolerance; the click sound plays even when MapScreen.instance is null.
        if (countryButtonWidth > 0 && this.country != null && Math.abs(y - downY) < UiDraw.dp(14) && Math.abs(x - this.downX) < UiDraw.dp(14)) {
            int countryButtonX = this.buttonX;
            if (x >= countryButtonX && x <= countryButtonX + this.buttonWidth) {
                int countryButtonTop = this.buttonTop;
                if (y >= countryButtonTop && y <= countryButtonTop + buttonHeight) {
                    SoundManager.get().play(clickSound);
                    MapScreen mapScreen = MapScreen.instance;
                    if (mapScreen != null) {
                        mapScreen.openCountryDetails(this.country);
                    }
                    return true;
                }
            }
        }
        // The policy box reacts only inside the visible content band. It starts at top + dp(32) +
        // dp(44), below the header and tabs, and ends at top + getContentHeight(), so a box
        // scrolled under the header cannot be tapped.
        if (policyBoxHeight > 0 && isPolicyBoxVisible() && Math.abs(y - downY) < UiDraw.dp(14) && Math.abs(x - this.downX) < UiDraw.dp(14)) {
            int headerTop = this.y;
            int listTop = UiDraw.dp(32) + headerTop;
            if (y >= UiDraw.dp(44) + listTop) {
                int contentTop = this.y;
                if (y <= getContentHeight() + contentTop) {
                    int boxX = policyBoxX;
                    if (x >= boxX && x <= boxX + policyBoxWidth) {
                        int boxY = policyBoxY;
                        if (y >= boxY && y <= boxY + policyBoxHeight) {
                            CountryState state = this.country;
                            // Scans both option slots and takes the first one whose rectangle
                            // holds the tap; if none does, policyId stays -1.
                            for (; slot < 2; slot++) {
                                int slotX = optionX[slot];
                                if (x >= slotX && x <= slotX + optionWidth) {
                                    int slotY = optionY;
                                    if (y >= slotY && y <= slotY + optionHeight) {
                                        policyId = InstitutionRules.optionAt(slot, state);
                                        break;
                                    }
                                }
                            }
                            // A miss or an invalid option falls back to
                            // InstitutionRules.defaultFor, so any tap inside the box chooses some
                            // policy. Sound and choosePolicy run only when a MapScreen is current,
                            // but the tap is consumed either way.
                            if (!InstitutionRules.isValid(policyId)) {
                                policyId = InstitutionRules.defaultFor(state);
                            }
                            MapScreen mapScreen = MapScreen.instance;
                            if (mapScreen != null) {
                                SoundManager.get().play(clickSound);
                                mapScreen.choosePolicy(policyId);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        NationInfo ownNation = this.selectedNation;
        if (ownNation != null) {
            int selectedId = this.selectedId;
            if (selectedId != -1 && ownNation.id == selectedId) {
                int tabsTop = this.tabsY;
                // A tabsY of 0 means the tabs are not laid out. Switching tabs resets scrollOffset
                // before relayout, so the new tab starts at its top, and logs an analytics event.
                if (tabsTop > 0 && y >= tabsTop && y <= tabsTop + tabHeight) {
                    int managementX = this.managementTabX;
                    Analytics.EventCategory category = Analytics.EventCategory.CLICK_UI;
                    if (x >= managementX && x <= managementX + tabWidth) {
                        this.activeTab2 = 0;
                        scrollOffset = 0.0F;
                        relayout();
                        TutorialManager.getInstance().onClickEvent("dip_tab_management", category);
                        return true;
                    }
                    int armyX = this.armyTabX;
                    if (x >= armyX && x <= armyX + tabWidth) {
                        this.activeTab2 = 1;
                        scrollOffset = 0.0F;
                        relayout();
                        TutorialManager.getInstance().onClickEvent("dip_tab_army", category);
                        return true;
                    }
                }
            }
        }
        int selectedId;
        int ownCountry;
        // Recomputes the own-nation test for the army-tab checks below.
        if (ownNation != null && (selectedId = this.selectedId) != -1 && ownNation.id == selectedId) {
            ownCountry = 1;
        } else {
            ownCountry = 0;
        }
        if (ownCountry != 0 && this.activeTab2 == 1) {
            ArrayList<int[]> rows = this.rowBounds;
            // Each row stores its rectangle and an index into entries. A row whose index is
            // negative or past entries.size() does not consume the tap, and the scan goes on to
            // later rows.
            if (!rows.isEmpty() && Math.abs(y - downY) < UiDraw.dp(14) && Math.abs(x - this.downX) < UiDraw.dp(14)) {
                for (int row = 0; row < rows.size(); row++) {
                    int[] bounds = rows.get(row);
                    int rowX = bounds[0];
                    if (x >= rowX && x <= rowX + bounds[2]) {
                        int rowY = bounds[1];
                        if (y >= rowY && y <= rowY + bounds[3]) {
                            int index = bounds[4];
                            if (index >= 0) {
                                ArrayList<WarManager.War> wars = entries;
                                if (index < wars.size()) {
                                    // This branch gets the screen through the app host instead of
                                    // MapScreen.instance, and only a MapScreen opens the war,
                                    // though the tap is consumed anyway.
                                    Screen screen = ((GameContext) Budget.app.getApplicationListener()).getScreen();
                                    if (screen instanceof MapScreen) {
                                        ((MapScreen) screen).openWar(wars.get(index));
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The army summary box is active only on the army tab of the own nation and uses the same
        // tap tolerance.
        if (ownCountry != 0 && this.activeTab2 == 1 && armyBoxWidth > 0 && Math.abs(y - downY) < UiDraw.dp(14)
                && Math.abs(x - this.downX) < UiDraw.dp(14)) {
            int boxX = this.armyBoxX;
            if (x >= boxX && x <= boxX + armyBoxWidth) {
                int boxY = this.armyBoxY;
                if (y >= boxY && y <= boxY + armyBoxHeight) {
                    SoundManager.get().play(clickSound);
                    MapScreen mapScreen = MapScreen.instance;
                    if (mapScreen != null) {
                        mapScreen.openArmyOverview();
                        SidePanel sidePanel = mapScreen.sidePanel;
                        if (sidePanel != null && sidePanel.visible) {
                            // If the side panel is visible, it is unpinned and switched to tab 1
                            // after the army overview opens.
                            sidePanel.pinned = false;
                            sidePanel.showTab(1);
                        }
                    }
                    return true;
                }
            }
        }
        // Close button in the top right corner
        int panelLeft = this.x;
        int panelTop = this.y;
        int panelWidth = getPanelWidth();
        int closeSize = UiDraw.dp(28);
        // The close square is dp(28) wide and inset dp(8) from the right and top edges. At a
        // density of 1 with left 100 and width 400, it spans x 464..492 and y top+8..top+36.
        int closeX = panelLeft + panelWidth - closeSize - UiDraw.dp(8);
        int closeY = UiDraw.dp(8) + panelTop;
        if (x >= closeX && x <= closeX + closeSize && y >= closeY && y <= closeY + closeSize) {
            // Closing is deferred to the next release, and the detail popup and hint overlay are
            // hidden now so they do not outlive the panel.
            closeRequested = true;
            DetailPopup popup = detailPopup;
            if (popup != null) {
                popup.setShown(false);
            }
            HintOverlay overlay = HintOverlay.current();
            if (overlay != null) {
                overlay.setShown(false);
            }
            return true;
        }
        // Nothing was hit, so the drag and slider state are cleared before the base class handles
        // the release.
        resetDrag();
        sliderActive = false;
        if (closeRequested) {
            return false;
        }
        return super.onTouchUp(x, y);
    }

    /**
     * Builds a LivingStandard breakdown from the country's development, the happiness projected
     * with the panel's slider values, artilleryBudget, the social shares, the goods coverage
     * floored at 0, war exhaustion, war status and the economic cycle, then returns its total.
     */
    public final float projectLivingStandard(CountryState state) {
        float projectHappiness01 = state.projectHappiness01(taxRate, artilleryLimit, artilleryBudget);
        ActiveCountrySet activeEnemies = state.activeEnemies;
        // Counts as at war only when activeEnemies exists and holds at least one entry.
        boolean atWar = activeEnemies != null && activeEnemies.count > 0;
        LivingStandard.Breakdown breakdown = LivingStandard.compute(state.getDevelopment01(), projectHappiness01, artilleryBudget,
                state.socialShares, Math.max(0.0F, state.goodsCoverage), state.getWarExhaustion(), atWar, state.economicCycleValue);
        int[] formIds = GovernmentForms.IDS;
        // The government form's livingStandardFactor is applied to the breakdown after compute and
        // before the total is read, so the returned total includes it.
        LivingStandard.applyForm(breakdown, GovernmentForms.get(state.currentForm).livingStandardFactor);
        return breakdown.total;
    }

    public CountryInfoPanel() {
        // The four footer buttons stay hidden: the panel's taps go through the rectangles it draws.
        btnNext = new TextButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        btnHelp = new TextButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        btnOk = new TextButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        btnBack = new TextButton(0, 0, 1, 1, "", UiDraw.buttonColor, Color.WHITE, null);
        btnNext.visible = btnHelp.visible = btnOk.visible = btnBack.visible = false;
    }

    // ── The slider handles: each release commits the value under the pointer and sends the
    // policy orders, as the diplomacy panel's sendPendingOrders does. ──

    /** Start x and width of a slider track: the panel's content width inside the dp(32) padding. */
    public final int[] getRateSliderRange() {
        return sliderTrack();
    }

    public final int[] getShareSliderRange() {
        return sliderTrack();
    }

    public final int[] getArmySliderRange() {
        return sliderTrack();
    }

    private int[] sliderTrack() {
        int pad = UiDraw.dp(32);
        return new int[]{x + pad, Math.max(1, getPanelWidth() - pad * 2)};
    }

    private static int percentAt(int px, int start, int width) {
        return Math.max(0, Math.min(100, Math.round((px - start) * 100.0F / Math.max(1, width))));
    }

    /** Handles 1 and 2: taxation and conscription. */
    public final void commitRateSlider(int px, int start, int width, boolean tax) {
        if (tax) taxRate = percentAt(px, start, width);
        else artilleryLimit = percentAt(px, start, width);
        sendPendingOrders();
    }

    /** Handles 3 and 4: social security and nuclear spending. */
    public final void commitShareSlider(int px, int start, int width, boolean social) {
        if (social) artilleryBudget = percentAt(px, start, width);
        else barWidth = percentAt(px, start, width);
        sendPendingOrders();
    }

    public final void commitTaxSlider(int px, int start, int width) {
        taxRate = percentAt(px, start, width);
        sendPendingOrders();
    }

    public final void commitSubsidySlider(int px, int start, int width) {
        artilleryBudget = percentAt(px, start, width);
        sendPendingOrders();
    }

    public final void commitBudgetSlider(int px, int start, int width) {
        armor = percentAt(px, start, width);
        sendPendingOrders();
    }

    public final void commitReserveSlider(int px, int start, int width) {
        barWidth = percentAt(px, start, width);
        sendPendingOrders();
    }

    /** Handle 10: military spending on the army tab. */
    public final void commitArmySlider(int px, int start, int width) {
        armor = percentAt(px, start, width);
        sendPendingOrders();
    }

    /** Sends the panel's taxation, conscription, military, nuclear and social values for its nation. */
    public final void sendPendingOrders() {
        actionOneSet = actionTwoSet = actionThreeSet = actionFourSet = false;
        actionFiveSet = actionSixSet = actionSevenSet = actionEightSet = false;
        if (selectedNation == null) return;
        InternalPoliticsAction action = new InternalPoliticsAction(GameState.getInstance().localPlayerId,
                selectedNation.name, taxRate, artilleryLimit, armor, barWidth, artilleryBudget);
        if (actionHandler != null) actionHandler.forward(action);
        else action.execute(GameState.getInstance());
        SoundManager.getInstance().play(SoundManager.SoundEffect.UI_MODIFIER_APPLY);
    }

    public final void resetDrag() {
        dragHandle = 0;
        sliderActive = false;
        clearPress();
    }

    /** A tab switch: the rows laid out for the previous tab no longer take taps. */
    public final void relayout() {
        rowBounds.clear();
        sliderBounds.clear();
        armyBoxWidth = 0;
        policyBoxHeight = 0;
    }

    public final int getContentHeight() {
        return getHeight();
    }

    /** The policy box belongs to the management tab. */
    public final boolean isPolicyBoxVisible() {
        return activeTab2 == 0;
    }

    public final void setShown(boolean shown) {
        setVisible(shown);
    }
}
