/*
 * Runs the popup that gives parts of the player's land to nations already on the map or to new
 * custom countries. Each pick is a CountrySelection holding a set of packed map cells. Opening the
 * menu scans the war grids, counts how many player cells are linked to each other nation, then
 * builds and sorts the list; applyFilter narrows it by the search text, and recalcScroll sizes it.
 * A touch goes through onTouchDown, onDragged, then pressAt, which runs the create flow: it spends
 * resources, transfers cells, sets diplomacy and queues flag editing. Map painting leaves through
 * requestLandSelection, and refreshPending keeps the picks alive meanwhile.
 */
package app.ui;

import app.core.AppSupport;
import app.core.Align;
import app.editor2.FlagEditor;
import app.editor2.NumberInputDialog;
import app.draw.CountryFlagManager;
import app.draw.ImageAssets;
import app.draw.ImageManager;
import app.draw.LazyTexture;
import app.editor.GridGraph;
import app.editor.IntGrid;
import app.editor.KeyedComparator;
import app.editor.LayoutMath;
import app.editor.MapScreen;
import app.editor.MiscActionTask;
import app.editor.NationInfo;
import app.editor.UiDraw;
import app.editor.WarManager;
import app.effects.Transition;
import app.game.SoundManager;
import app.util.MathUtil;
import app.numeric.NumberUtil;
import app.core.Centering;
import app.util.ParcelZipUtil;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.MapAreas;
import ru.nortarex.david.cgs.game.WarBalance;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.GameMenu;
import ru.nortarex.david.cgs.multiplayer.WorldStateSnapshot;

/**
 * All menu state lives in public fields that both drawContent and pressAt read. Every hit test
 * uses the same layout arithmetic as the drawing code, so a change to one side must be mirrored on
 * the other.
 */
public final class ReleaseCountriesMenu extends Panel {
    public static final Color textColor = UiDraw.accentColor;
    public static final Color mutedTextColor = UiDraw.tintColor;
    public static final Color gridColor = UiDraw.hoverColor;
    /**
     * Black at 45% opacity; drawOverlay scales this alpha again by the fade value.
     */
    public static final Color overlayColor = new Color(0.0F, 0.0F, 0.0F, 0.45F);
    public static final Color greenColor = Color.valueOf("3a7d4fff");
    public static final Color selectedRowColor = UiDraw.themeColor("dff0e6ff", "24382bff");
    public static final Color selectedColor = Color.valueOf("2d6b3fff");
    public static final Color normalColor = UiDraw.themeColor("d9d0c0ff", "2e2b28ff");
    /**
     * Scroll offset in pixels. recalcScroll, onDragged and onScroll keep it within [0, maxScroll].
     * Rows start at listTop minus this value.
     */
    public float scrollOffset = 0.0F;
    /**
     * Largest useful offset: total content height minus listHeight, never below zero. At zero,
     * drawContent shows no scrollbar.
     */
    public float maxScroll = 0.0F;
    /**
     * Fling speed. onDragged sets it to 10 times the last drag step, and updateAnimation applies
     * it only while no drag is active. Touch-down and the scroll wheel reset it to zero.
     */
    public float scrollVelocity = 0.0F;
    /**
     * True from a touch-down inside the list until the next pressAt. pressAt captures it first to
     * decide whether the release can be a list tap.
     */
    public boolean dragging = false;
    /**
     * The touch-down position and the scroll offset at that moment. A drag moves the offset by
     * dragStartY minus the current y. pressAt uses both start coordinates to tell a tap from a
     * drag.
     */
    public int dragStartY = 0;
    public int dragStartX = 0;
    /**
     * Previous drag y. It is used only to derive the per-step fling velocity.
     */
    public int lastDragY = 0;
    public float scrollStart = 0.0F;
    /**
     * Set while the menu is hidden for map painting. The next setVisible(true) then keeps the list
     * and the selections, only recalculates scrolling, and clears the flag.
     */
    public boolean refreshPending = false;
    /**
     * Candidates built on open: other nations with tiles, excluding the player and the player's
     * own puppets, one per display name, sorted.
     */
    public final ArrayList<NationInfo> allCountries = new ArrayList<>();
    /**
     * The part of allCountries that matches the search, in the same order. List rows 1..size map
     * onto it one to one.
     */
    public final ArrayList<NationInfo> filteredCountries = new ArrayList<>();
    /**
     * Maps another nation's id to the number of player-held cells the owner data links to it. Ids
     * that never appear read as zero through getNeighborCount.
     */
    public final HashMap<Integer, Integer> neighborCounts = new HashMap<>();
    /**
     * For listed nations that resolve to a puppet master, holds that master. isReleased tests only
     * whether a key is present.
     */
    public final HashMap<Integer, NationInfo> ownerByCountry = new HashMap<>();
    /**
     * Number of listed nations with a positive cell count. The header subtitle shows it.
     */
    public int borderCount = 0;
    public String searchText = "";
    /**
     * The player's picks, each with its own land set. country == null marks a custom country.
     */
    public final ArrayList<CountrySelection> selections = new ArrayList<>();
    /**
     * Custom selections only, rebuilt by recalcScroll. They are drawn and hit after the filtered
     * countries, so recalcScroll must run after any change to selections before rows are used
     * again.
     */
    public final ArrayList<CountrySelection> newEntries = new ArrayList<>();
    /**
     * Layout values in UI pixels, fixed once at construction from UiDraw.screenWidth and
     * screenHeight. Drawing and every hit test share them.
     */
    public final int panelWidth;
    public final int panelX;
    public final int panelY;
    public final int panelHeight;
    public final int headerHeight;
    public final int buttonSize;
    public final int closeButtonX;
    public final int closeButtonY;
    public final int rowHeight;
    public final int rowGap;
    public final int padding;
    public final int innerPadding;
    public final int optionHeight;
    public final int actionHeight;
    public final int progressHeight;
    public final int subtitleY;
    public final int searchX;
    public final int searchY;
    public final int searchWidth;
    public final int searchHeight;
    public final int actionBarHeight;
    public final int footerHeight;
    public final int footerTop;
    public final int actionsY;
    public final int createButtonWidth;
    public final int createButtonX;
    public final int releaseButtonX;
    public final int releaseButtonWidth;
    public final int listX;
    public final int listTop;
    public final int listWidth;
    public final int listHeight;

    /**
     * Lays out the panel top to bottom: header, subtitle, search field and list, with the footer
     * pinned to the panel bottom. Taking every scale(n) as n with a panel width of 430,
     * buttonsWidth is 390. The create button then gets (int)(390 × 0.58) = 226, and the release
     * button starts 10 past it with a width of 390 − 226 − 10 = 154.
     */
    public ReleaseCountriesMenu() {
        int screenWidth = UiDraw.screenWidth;
        int screenHeight = UiDraw.screenHeight;
        panelWidth = MathUtil.fitExtent(40, screenWidth, UiDraw.scale(430));
        panelX = UiDraw.scale(24);
        panelY = UiDraw.scale(110);
        panelHeight = MathUtil.fitRemaining(24, screenHeight - panelY, UiDraw.scale(340));
        headerHeight = UiDraw.scale(44);
        buttonSize = UiDraw.scale(30);
        closeButtonX = panelX + panelWidth - UiDraw.scale(8) - buttonSize;
        closeButtonY = Align.align(headerHeight, buttonSize, 2, UiDraw.scale(4) + panelY);
        rowHeight = UiDraw.scale(56);
        rowGap = UiDraw.scale(8);
        padding = UiDraw.scale(8);
        innerPadding = UiDraw.scale(6);
        optionHeight = UiDraw.scale(34);
        actionHeight = UiDraw.scale(34);
        progressHeight = UiDraw.scale(38);
        // headerBottom sits 4 below the header strip, so the subtitle and search field stack
        // beneath the strip that drawContent fills.
        int headerBottom = UiDraw.scale(4) + panelY + headerHeight;
        subtitleY = UiDraw.scale(8) + headerBottom;
        searchX = UiDraw.scale(20) + panelX;
        searchY = UiDraw.scale(24) + subtitleY;
        searchWidth = panelWidth - UiDraw.scale(40);
        searchHeight = UiDraw.scale(32);
        actionBarHeight = UiDraw.scale(46);
        int footerPadding = UiDraw.scale(20);
        // The footer holds a 34-pixel text block, 20 of padding and the action bar. Taking scale
        // as identity that is 100, and actionsY puts the bar against the footer's bottom edge.
        footerHeight = UiDraw.scale(34) + footerPadding + actionBarHeight;
        footerTop = panelY + panelHeight - footerHeight - UiDraw.scale(8);
        actionsY = footerTop + footerHeight - actionBarHeight;
        int buttonsX = UiDraw.scale(20) + panelX;
        int buttonsWidth = panelWidth - UiDraw.scale(40);
        createButtonWidth = (int) (buttonsWidth * 0.58F);
        createButtonX = buttonsX;
        releaseButtonX = UiDraw.scale(10) + (createButtonX + createButtonWidth);
        releaseButtonWidth = buttonsWidth - createButtonWidth - UiDraw.scale(10);
        listX = UiDraw.scale(20) + panelX;
        listTop = UiDraw.scale(10) + (searchY + searchHeight);
        listWidth = panelWidth - UiDraw.scale(40);
        // The list fills the space between the search field and the footer, leaving 10 above the
        // footer separator drawn at footerTop − 4.
        listHeight = footerTop - listTop - UiDraw.scale(10);
        initBounds(panelX, panelY, panelWidth, panelHeight, new ArrayList<>(), false, true);
        Transition.TransitionType transitionType = Transition.TransitionType.RISE;
        transition.type = transitionType;
        // Hides through the base method, so this class's setVisible and its list rebuild do not
        // run during construction.
        super.setVisible(false);
    }

    public static void playClickSound() {
        SoundManager.get().play(SoundManager.SoundEffect.BUTTON_CLICK);
    }

    /**
     * A checked box uses selectedColor for both fill and border; an unchecked one uses the panel
     * fill and the normal border. The check icon is inset by 4 on every side, so it is size − 8
     * square.
     */
    public static void drawCheckbox(SpriteBatch batch, int x, int y, int size, boolean checked) {
        Color checkedColor = selectedColor;
        UiDraw.drawBox(batch, x, y, size, size, checked ? checkedColor : UiDraw.panelColor,
                !checked ? UiDraw.borderColor : checkedColor, UiDraw.scale(2));
        if (checked) {
            Color white = Color.WHITE;
            batch.setColor(white);
            ImageManager.getImage(ImageAssets.checkIcon).drawAtSize(batch, UiDraw.scale(4) + x, UiDraw.scale(4) + y,
                    size - UiDraw.scale(8), size - UiDraw.scale(8));
            batch.setColor(white);
        }
    }

    /**
     * Draws centered text, shrinking the shared font when the text is wider than maxWidth.
     * Example: text 200 wide with maxWidth 100 gives a fit of 0.5, which is raised to the 0.62
     * floor, so the text still overflows a little. A null text draws nothing.
     */
    public static void drawFittedText(int centerX, int centerY, int maxWidth, Color color, SpriteBatch batch, String text) {
        if (text == null) {
            return;
        }
        float oldScaleX = UiDraw.font.getData().scaleX;
        float oldScaleY = UiDraw.font.getData().scaleY;
        GlyphLayout layout = UiDraw.layout;
        layout.setText(UiDraw.font, text);
        float textWidth = layout.width;
        float limit = maxWidth;
        // The textWidth > 0 test guards the division, so empty text never changes the scale.
        if (textWidth > limit && textWidth > 0.0F) {
            // Shrink the font to fit, but never below 62% of its size
            float fit = Math.max(0.62F, limit / textWidth);
            UiDraw.font.getData().setScale(oldScaleX * fit, fit * oldScaleY);
        }
        UiDraw.drawCenteredText(centerX, centerY, color, batch, text);
        // The original scale is restored because UiDraw.font is shared with every other draw call.
        UiDraw.font.getData().setScale(oldScaleX, oldScaleY);
    }

    /**
     * Draws one of the puppet, alliance or play-as toggles. On hover the fill is brightened by 15%
     * on a cpy(), so the shared static colors stay unchanged. The label is white when the toggle
     * is on and textColor when off, and it is fitted to the width minus 8.
     */
    public static void drawOptionButton(SpriteBatch batch, int x, int y, int width, int height, String label,
            boolean selected, int mouseX, int mouseY) {
        Color selColor = selectedColor;
        Color fill;
        if (selected) {
            fill = selColor;
        } else {
            fill = normalColor;
        }
        if (isInsideRect(mouseX, mouseY, x, y, width, height)) {
            fill = fill.cpy().mul(1.15F, 1.15F, 1.15F, 1.0F);
        }
        UiDraw.drawBox(batch, x, y, width, height, fill, !selected ? UiDraw.borderColor : selColor, UiDraw.scale(1));
        UiDraw.drawFrameEdge(1.0F, x, y, width, height, UiDraw.scale(1), fill, batch);
        drawFittedText(width / 2 + x, height / 2 + y, width - UiDraw.scale(8), selected ? Color.WHITE : textColor,
                batch, label);
    }

    /**
     * Returns the summed area value of the selection's cells from MapAreas.sumCellSet and memoizes
     * it in the selection. A null selection, a null land set or an empty land set gives 0.0.
     */
    public static double getSelectedLand(CountrySelection selection) {
        if (selection != null) {
            Set land = selection.selectedLand;
            if (land != null && !land.isEmpty()) {
                int version = MapAreas.version;
                AbstractSet cached = selection.cachedLand;
                Set current = selection.selectedLand;
                // Recompute only when the set, its size or the map version changed
                if (cached != current || selection.cachedSize != current.size() || selection.cachedVersion != version) {
                    // The cache key is the set's identity, its size and MapAreas.version.
                    // Replacing selectedLand with another set object, or changing its size,
                    // therefore forces a new sum.
                    selection.cachedArea = MapAreas.sumCellSet(selection.selectedLand);
                    selection.cachedSize = (selection.cachedLand = selection.selectedLand).size();
                    selection.cachedVersion = version;
                }
                return selection.cachedArea;
            }
        }
        return 0.0;
    }

    /**
     * Edges are inclusive: x == rectX + rectWidth still counts. Where controls touch, the first
     * test made in pressAt wins.
     */
    public static boolean isInsideRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        return x >= rectX && x <= rectX + rectWidth && y >= rectY && y <= rectY + rectHeight;
    }

    /**
     * The most cells that may be given away, compared with cell counts in pressAt and the progress
     * bar. The player's NationInfo territorySize is used when positive. Otherwise the CountryState
     * territory is multiplied by WarBalance.speedSquared() and rounded up: a factor of 1.5 turns
     * 101 into 151.5, then 152. With no player country the result is 0, which disables the limit
     * check and leaves the bar empty.
     */
    public static long getLandLimit() {
        GameState state = GameState.current();
        MapScreen screen = MapScreen.instance;
        WarManager war = state.warManager;
        if (screen != null && war != null) {
            NationInfo playerNation = war.getPlayerByColor(screen.playerColorKey);
            if (playerNation != null) {
                int territory = playerNation.pixels;
                if (territory > 0) {
                    return territory;
                }
            }
        }
        CountryState playerCountry = state.playerCountry;
        if (playerCountry == null) {
            return 0L;
        }
        return (long) Math.ceil((double) playerCountry.getTerritorySize() * WarBalance.speedSquared());
    }

    /**
     * Drops the message silently when no map screen exists or the message is null.
     */
    public static void showToast(String message) {
        MapScreen screen = MapScreen.instance;
        if (screen != null && message != null) {
            screen.showToast(message);
        }
    }

    /**
     * Showing the menu either rebuilds everything (a normal open) or, when refreshPending is set,
     * keeps the list and only re-clamps scrolling. Hiding only calls the base method. The
     * selections list is never cleared here; resetAndClose and the action buttons clear it.
     */
    @Override
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            if (!refreshPending) {
                // A fresh open resets the scroll, the search and all derived maps before the grids
                // are scanned again.
                scrollOffset = 0.0F;
                scrollVelocity = 0.0F;
                searchText = "";
                allCountries.clear();
                neighborCounts.clear();
                ownerByCountry.clear();
                borderCount = 0;
                WarManager war = GameState.current().warManager;
                if (war != null) {
                    MapScreen screen = MapScreen.instance;
                    if (screen != null) {
                        int colorIdToExclude = screen.playerColorKey;
                        // -1 means there is no player color. No counts are collected then, so
                        // every puppet has a count of 0 and is filtered out below by the 150
                        // threshold.
                        if (colorIdToExclude != -1) {
                            GridGraph neighborGraph = war.fallbackOwnerMap;
                            IntGrid colorGrid = war.colorGrid;
                            if (colorGrid != null) {
                                if (neighborGraph != null) {
                                    // The graph computes the counts when it exists. Otherwise the
                                    // loop below scans both grids directly.
                                    neighborGraph.countNeighbors(colorGrid, colorIdToExclude, neighborCounts);
                                } else {
                                    IntGrid ownerGrid = war.ownerGrid2;
                                    if (ownerGrid != null) {
                                        // Only the area the two grids share is scanned. The flat
                                        // index uses colorGrid.width as the row stride for both
                                        // grids, so the grids must share that stride for the
                                        // indexes to line up.
                                        int height = Math.min(ownerGrid.height, colorGrid.height);
                                        for (int z = 0; z < height; z++) {
                                            int gridWidth = colorGrid.width;
                                            int rowOffset = z * gridWidth;
                                            int width = Math.min(ownerGrid.width, gridWidth);
                                            for (int x = 0; x < width; x++) {
                                                int flatIndex = rowOffset + x;
                                                // Counts a cell for id N when the player holds it in
                                                // colorGrid and ownerGrid2 names N. Zero, negative
                                                // values and the player's own id are not counted.
                                                // Example: three such cells naming id 7 leave
                                                // neighborCounts at {7=3}.
                                                if (colorGrid.getFlat(flatIndex) == colorIdToExclude) {
                                                    int neighbor = ownerGrid.getFlat(flatIndex);
                                                    if (neighbor != colorIdToExclude && neighbor > 0) {
                                                        Integer currentVal = neighborCounts.get(neighbor);
                                                        neighborCounts.put(neighbor,
                                                                currentVal == null ? 1 : currentVal.intValue() + 1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    MapScreen currentScreen = MapScreen.instance;
                    int playerColorId;
                    if (currentScreen != null) {
                        playerColorId = currentScreen.playerColorKey;
                    } else {
                        playerColorId = -1;
                    }
                    // The index is built once, so each resolvePuppetMaster call in the loop can
                    // look masters up by name.
                    HashMap puppetIndex = WarBalance.indexPuppetsByName(war.playersByColor.values());
                    for (NationInfo nation : war.playersByColor.values()) {
                        // Nations with no tiles, the player itself and the player's own puppets
                        // are never offered.
                        if (nation.pixels <= 0) {
                            continue;
                        }
                        int nationId = nation.id;
                        if (nationId == playerColorId) {
                            continue;
                        }
                        NationInfo owner = WarBalance.resolvePuppetMaster(nation, puppetIndex);
                        if (owner != null && owner.id == playerColorId) {
                            continue;
                        }
                        boolean independent = owner == null;
                        int neighbors = getNeighborCount(nationId);
                        // A puppet of another nation is listed only when at least 150 cells are
                        // counted for it and the player has no border with its master. Independent
                        // nations are listed whatever their count. Example: a puppet with 149
                        // counted cells is skipped; one with 150 stays unless hasBorder(player,
                        // master) is true.
                        if (!independent && neighbors < 150
                                || !independent && playerColorId != -1 && war.hasBorder(playerColorId, owner.id)) {
                            continue;
                        }
                        allCountries.add(nation);
                        if (!independent) {
                            ownerByCountry.put(nationId, owner);
                        }
                        // Counted after the filter above, so only listed nations add to the
                        // subtitle number.
                        if (neighbors > 0) {
                            borderCount++;
                        }
                    }
                    if (allCountries.size() >= 2) {
                        // Keep only the entry with the most shared land per display name
                        HashMap<String, NationInfo> bestByDisplay = new HashMap<>();
                        for (NationInfo nation : allCountries) {
                            String displayName = nation.getDisplayName();
                            NationInfo currentBest = bestByDisplay.get(displayName);
                            // A tie keeps the nation seen first, because only a strictly larger
                            // count replaces the current best. Example: two entries named Rebels
                            // with 40 and 40 cells keep the first; with 40 and 55, the second
                            // wins.
                            if (currentBest != null && getNeighborCount(nation.id) <= getNeighborCount(currentBest.id)) {
                                continue;
                            }
                            bestByDisplay.put(displayName, nation);
                        }
                        // The list is replaced only when duplicates were dropped. Entries come out
                        // of the HashMap in no fixed order, and the sort below puts them in order.
                        if (bestByDisplay.size() != allCountries.size()) {
                            allCountries.clear();
                            allCountries.addAll(bestByDisplay.values());
                        }
                    }
                    // Sorting happens before filtering, so filteredCountries inherits this order.
                    Collections.sort(allCountries, new KeyedComparator(2, this));
                    applyFilter();
                }
            } else {
                // Returning from map painting: land sets may have changed, so row heights and
                // maxScroll are computed again while the list stays as it was.
                recalcScroll();
            }
            refreshPending = false;
        }
    }

    /**
     * Applies the fling after a drag. MathUtil.damp advances the offset by the velocity and the
     * frame delta, within 0 and maxScroll, and the velocity then drops by 8% per call. Example: a
     * velocity of 200 falls below the 0.5 stop threshold after about 72 calls, since 200 × 0.92^72
     * ≈ 0.49.
     */
    @Override
    public final void updateAnimation(float delta) {
        super.updateAnimation(delta);
        if (!dragging && Math.abs(scrollVelocity) > 0.5F) {
            float max = maxScroll;
            float offset = scrollOffset;
            scrollOffset = MathUtil.damp(scrollVelocity, delta, offset, max, 0.0F);
            scrollVelocity *= 0.92F;
        }
    }

    /**
     * Keeps the countries whose display name contains the trimmed, lower-cased query, preserving
     * the order of allCountries. A null or blank query keeps them all. Example: " fr " becomes
     * "fr" and matches France and Free State. It always ends with recalcScroll, because the row
     * count may have changed.
     */
    public final void applyFilter() {
        filteredCountries.clear();
        String query = searchText;
        String needle;
        if (query != null) {
            needle = query.trim().toLowerCase();
        } else {
            needle = "";
        }
        if (needle.isEmpty()) {
            filteredCountries.addAll(allCountries);
        } else {
            for (NationInfo country : allCountries) {
                String name = country.getDisplayName();
                if (name != null && name.toLowerCase().contains(needle)) {
                    filteredCountries.add(country);
                }
            }
        }
        recalcScroll();
    }

    /**
     * Ids that were never counted read as 0. Callers treat 0 as "no land to auto-select", which
     * leads to hand drawing.
     */
    public final int getNeighborCount(int colorId) {
        Integer count = neighborCounts.get(colorId);
        return count == null ? 0 : count.intValue();
    }

    /**
     * The right edge of a row's text area. The last 40 scaled pixels form the checkbox column, and
     * pressAt treats taps at or past this x as checkbox taps.
     */
    public final int listRight() {
        return listX + listWidth - UiDraw.scale(40);
    }

    /**
     * Drops all picks and hides through the base method, so no rebuild runs. It then reshows the
     * map's active country panel if there is one.
     */
    public final void resetAndClose() {
        selections.clear();
        recalcScroll();
        super.setVisible(false);
        MapScreen screen = MapScreen.instance;
        if (screen != null) {
            DiplomacyPanel3 panel = screen.activePanel;
            if (panel != null) {
                panel.setVisible(true);
            }
        }
    }

    /**
     * Collects the packed (x, z) cells the player holds in colorGrid that the owner data links to
     * selectedColorId. It then removes cells that any selection other than exclude already claims,
     * so two picks never auto-select the same cell. It returns an empty set when the screen, the
     * war state, the player color, the color grid or (without a graph) ownerGrid2 is missing.
     */
    public final HashSet<Long> findSelectableLand(int selectedColorId, CountrySelection exclude) {
        HashSet<Long> out = new HashSet<>();
        GameState state = GameState.current();
        MapScreen screen = MapScreen.instance;
        if (screen != null) {
            WarManager war = state.warManager;
            if (war != null) {
                int playerColorId = screen.playerColorKey;
                if (playerColorId == -1) {
                    return out;
                }
                IntGrid colorGrid = war.colorGrid;
                if (colorGrid == null) {
                    return out;
                }
                GridGraph neighborGraph = war.fallbackOwnerMap;
                if (neighborGraph != null) {
                    neighborGraph.collectCells(colorGrid, playerColorId, selectedColorId, out);
                } else {
                    IntGrid ownerGrid = war.ownerGrid2;
                    if (ownerGrid == null) {
                        return out;
                    }
                    int height = Math.min(ownerGrid.height, colorGrid.height);
                    for (int z = 0; z < height; z++) {
                        int gridWidth = colorGrid.width;
                        int rowOffset = z * gridWidth;
                        int width = Math.min(ownerGrid.width, gridWidth);
                        for (int x = 0; x < width; x++) {
                            int flatIndex = rowOffset + x;
                            if (colorGrid.getFlat(flatIndex) == playerColorId && ownerGrid.getFlat(flatIndex) == selectedColorId) {
                                // Cells use the MapScreen.packIntPair(x, z) key, the same Long
                                // form that removeOverlap compares across selections.
                                out.add(MapScreen.packIntPair(x, z));
                            }
                        }
                    }
                }
                // exclude stops the selection's own earlier land from being subtracted when its
                // land is recomputed.
                removeOverlap(out, exclude);
            }
        }
        return out;
    }

    /**
     * Draws the expanded part of a card in three bands: the status band (statusHeight tall), the
     * action buttons, and the land bar with its label. These y positions must match toggleOption
     * and detailHeight, because taps are mapped back with the same arithmetic.
     */
    public final void drawSelectionDetail(SpriteBatch batch, CountrySelection selection, int rowY, int mouseX, int mouseY) {
        int detailY = rowY + rowHeight + padding;
        boolean availabilityOnly = isReleased(selection);
        Color muted = mutedTextColor;
        // A nation with a puppet master gets two lines of explanation instead of the puppet,
        // alliance and play-as toggles. toggleOption ignores taps in this band for such nations.
        if (availabilityOnly) {
            int statusHeight = statusHeight(selection);
            UiDraw.drawBox(batch, listX, detailY, listWidth, statusHeight, UiDraw.softColor, UiDraw.shadeColor,
                    UiDraw.scale(1));
            BitmapFont smallFont = UiDraw.smallFont;
            int lineHeight;
            if (smallFont != null) {
                lineHeight = (int) Math.ceil(smallFont.getLineHeight());
            } else {
                lineHeight = UiDraw.scale(13);
            }
            int textX = UiDraw.scale(10) + listX;
            int textWidth = listWidth - UiDraw.scale(20);
            // Centers the two small-font lines vertically inside the status box.
            int textY = (statusHeight - lineHeight * 2) / 2 + detailY;
            String title = LanguageManager.translate("dip_release_exists_title");
            float maxWidth = textWidth;
            UiDraw.drawLeftText(textX, textY, textColor, batch, UiDraw.ellipsize(UiDraw.smallFont, title, maxWidth));
            UiDraw.drawLeftText(textX, textY + lineHeight, muted, batch,
                    UiDraw.ellipsize(UiDraw.smallFont, LanguageManager.translate("dip_release_exists_desc"), maxWidth));
        } else {
            // Three equal toggles with innerPadding gaps across listWidth. toggleOption splits the
            // width the same way to find which toggle was hit.
            int width = LayoutMath.splitWidth(innerPadding, 2, listWidth, 3);
            drawOptionButton(batch, listX, detailY, width, optionHeight, LanguageManager.translate("dip_release_puppet"),
                    selection.puppet, mouseX, mouseY);
            drawOptionButton(batch, listX + width + innerPadding, detailY, width, optionHeight,
                    LanguageManager.translate("dip_release_alliance"), selection.alliance, mouseX, mouseY);
            drawOptionButton(batch, MathUtil.place(width, innerPadding, 2, listX), detailY, width, optionHeight,
                    LanguageManager.translate("dip_release_play_as"), selection.playAs, mouseX, mouseY);
        }
        int actionY = statusHeight(selection) + (rowY + rowHeight + padding) + innerPadding;
        int options = optionCount(selection);
        int actionWidth = actionButtonWidth(selection);
        // Maps button i to an action. For a real nation with counted cells the order is full
        // territory, edit borders, clear; otherwise it is edit borders, clear. optionCount leaves
        // out the last (clear) button while the land set is empty.
        for (int i = 0; i < options; i++) {
            int actionX = MathUtil.place(actionButtonWidth(selection), innerPadding, i, listX);
            int option;
            if (selection.country != null && getNeighborCount(selection.id) > 0) {
                switch (i) {
                    case 0:
                        option = 0;
                        break;
                    case 1:
                        option = 1;
                        break;
                    default:
                        option = 2;
                }
            } else {
                switch (i) {
                    case 0:
                        option = 1;
                        break;
                    default:
                        option = 2;
                }
            }

            String actionText;
            Color actionColor;
            switch (option) {
                case 0:
                    actionText = LanguageManager.translate("dip_release_full_territory");
                    actionColor = selectedColor;
                    break;
                case 1:
                    actionText = LanguageManager.translate("dip_release_edit_borders");
                    actionColor = UiDraw.mutedBorder;
                    break;
                default:
                    actionText = LanguageManager.translate("dip_release_clear");
                    actionColor = UiDraw.redColor;
            }

            // An unhovered button shows its action color only as a border and label. On hover the
            // fill takes that color and the label turns white.
            boolean hovered = isInsideRect(mouseX, mouseY, actionX, actionY, actionWidth, actionHeight);
            Color fill = hovered ? actionColor : UiDraw.panelColor;
            UiDraw.drawBox(batch, actionX, actionY, actionWidth, actionHeight, fill, actionColor, UiDraw.scale(1));
            int centerX = actionWidth / 2 + actionX;
            int centerY = actionHeight / 2 + actionY;
            int maxWidth = actionWidth - UiDraw.scale(8);
            if (hovered) {
                actionColor = Color.WHITE;
            }
            drawFittedText(centerX, centerY, maxWidth, actionColor, batch, actionText);
        }
        // The bar sits one innerPadding below the action row, inside the progressHeight band that
        // detailHeight reserves.
        int barY = statusHeight(selection) + (rowY + rowHeight + padding) + innerPadding + actionHeight + innerPadding;
        long maxLand = getLandLimit();
        Set land = selection.selectedLand;
        int selectedLand = land != null ? land.size() : 0;
        // The ratio of selected cells to getLandLimit, capped at 1; a zero limit shows an empty
        // bar. Example: 300 cells against a limit of 1200 fill a quarter of the bar, and the label
        // shows 25.
        float ratio = maxLand > 0L ? Math.min(1.0F, (float) ((double) selectedLand / maxLand)) : 0.0F;
        int areaBarX = UiDraw.scale(2) + listX;
        int areaBarWidth = listWidth - UiDraw.scale(4);
        int areaBarHeight = UiDraw.scale(8);
        UiDraw.drawFrame(batch, areaBarX, barY, areaBarWidth, areaBarHeight, UiDraw.softColor, UiDraw.borderColor,
                UiDraw.scale(1));
        // The fill leaves a 1-pixel (scaled) margin inside the frame on each side.
        int fillWidth = (int) ((areaBarWidth - UiDraw.scale(2)) * ratio);
        if (fillWidth > 0) {
            batch.setColor(greenColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, UiDraw.scale(1) + areaBarX,
                    UiDraw.scale(1) + barY, fillWidth, areaBarHeight - UiDraw.scale(2));
            batch.setColor(Color.WHITE);
        }
        // The label joins the summed area value, a middle-dot separator and the translated share
        // percentage, then is ellipsized to the bar width.
        StringBuilder share = new StringBuilder().append(UiDraw.formatPoints(getSelectedLand(selection))).append("  \u00b7  ");
        String shareText = LayoutMath.appendFormatted("dip_release_share_of_land",
                new Object[]{Math.round(ratio * 100.0F)}, share);
        String shownShare = UiDraw.ellipsize(UiDraw.smallFont, shareText, areaBarWidth);
        UiDraw.drawLeftText(areaBarX, UiDraw.scale(5) + (barY + areaBarHeight), muted, batch, shownShare);
    }

    /**
     * The height an expanded card adds under its header; it must equal the bands drawn by
     * drawSelectionDetail. Taking scale(n) as n, a selection without a master gives 34 + 8 + 6 +
     * 34 + 6 + 38 + 8 = 134.
     */
    public final int detailHeight(CountrySelection selection) {
        int top = statusHeight(selection) + padding;
        return top + innerPadding + actionHeight + innerPadding + progressHeight + padding;
    }

    /**
     * Returns the first selection with that id, or null when the id is not picked. The lookup is
     * linear, which suits the small number of picks.
     */
    public final CountrySelection findSelection(int colorId) {
        for (CountrySelection selection : selections) {
            if (selection.id == colorId) {
                return selection;
            }
        }
        return null;
    }

    /**
     * Handles a tap inside an expanded card. rowY is the card's on-screen top after scrolling. A
     * tap in the first band flips puppet or alliance, or toggles play-as; a tap in the action band
     * recomputes, edits or clears the land. Taps in the gaps between buttons change nothing.
     */
    public final void toggleOption(CountrySelection selection, int mouseX, int mouseY, int rowY) {
        int optionsY = rowHeight + rowY + padding;
        int option = 0;
        // A tap in the status band of a nation with a master is consumed without any change.
        if (mouseY >= optionsY && mouseY <= statusHeight(selection) + optionsY) {
            if (isReleased(selection)) {
                return;
            }
            int gap = innerPadding;
            int buttonWidth = LayoutMath.splitWidth(gap, 2, listWidth, 3);
            int puppetX = listX;
            int puppetRight = puppetX + buttonWidth;
            int allianceX = puppetRight + gap;
            int playAsX = MathUtil.place(buttonWidth, gap, 2, puppetX);
            if (mouseX >= puppetX && mouseX <= puppetRight) {
                selection.puppet ^= true;
            } else if (mouseX >= allianceX && mouseX <= allianceX + buttonWidth) {
                selection.alliance ^= true;
            } else if (mouseX >= playAsX && mouseX <= playAsX + buttonWidth) {
                // Turning play-as on clears it on every other selection. Turning it off leaves the
                // others as they are.
                boolean wasPlayAs = selection.playAs;
                selection.playAs = !wasPlayAs;
                if (!wasPlayAs) {
                    // Only one selection can be played as
                    for (CountrySelection other : selections) {
                        if (other != selection) {
                            other.playAs = false;
                        }
                    }
                }
            }
            return;
        }
        int detailTop = rowY + rowHeight + padding;
        int actionY = statusHeight(selection) + detailTop + innerPadding;
        if (mouseY >= actionY && mouseY <= actionY + actionHeight) {
            int options = optionCount(selection);
            int optionWidth = actionButtonWidth(selection);
            // Uses the same index-to-action mapping as drawSelectionDetail. In the nation case,
            // option stays 0 (full territory) for i == 0.
            for (int i = 0; i < options; i++) {
                int optionX = MathUtil.place(actionButtonWidth(selection), innerPadding, i, listX);
                if (mouseX >= optionX && mouseX <= optionX + optionWidth) {
                    if (selection.country != null && getNeighborCount(selection.id) > 0) {
                        if (i != 0) {
                            if (i != 1) {
                                option = 2;
                            } else {
                                option = 1;
                            }
                        }
                    } else if (i != 0) {
                        option = 2;
                    } else {
                        option = 1;
                    }

                    switch (option) {
                        case 0:
                            // Full territory replaces any hand-drawn land with every
                            // auto-selectable cell that no other pick claims.
                            selection.selectedLand = findSelectableLand(selection.id, selection);
                            recalcScroll();
                            break;
                        case 1:
                            // Edit hides the menu and opens map painting for this selection.
                            requestLandSelection(selection);
                            break;
                        default:
                            // Clear sets the land to null. optionCount, the bars and
                            // totalSelectedLand all treat null like an empty set.
                            selection.selectedLand = null;
                            recalcScroll();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Rejects a null or blank name. It also rejects a name that matches, ignoring case, any
     * existing country key, any nation name or display name, or the name of any pending custom
     * selection. Example: "france " is trimmed and collides with a country keyed "France".
     */
    public final boolean isNameTaken(String name) {
        if (name == null) {
            return true;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return true;
        }
        GameState state = GameState.current();
        for (Iterator iterator = state.countries.keySet().iterator(); iterator.hasNext();) {
            String existing = (String) iterator.next();
            if (existing != null && existing.equalsIgnoreCase(trimmed)) {
                return true;
            }
        }
        WarManager war = state.warManager;
        if (war != null) {
            for (NationInfo nation : war.playersByColor.values()) {
                if (nation == null) {
                    continue;
                }
                String nationName = nation.name;
                if (nationName != null && nationName.equalsIgnoreCase(trimmed)) {
                    return true;
                }
                String displayName = nation.customName;
                if (displayName != null && displayName.equalsIgnoreCase(trimmed)) {
                    return true;
                }
            }
        }
        for (CountrySelection selection : selections) {
            if (selection.country == null) {
                String selectionName = selection.name;
                if (selectionName != null && selectionName.equalsIgnoreCase(trimmed)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for a real nation found in ownerByCountry, which means it resolved to a puppet master
     * when the list was built. Custom selections are never treated as released.
     */
    public final boolean isReleased(CountrySelection selection) {
        if (selection != null && selection.country != null) {
            Integer colorId = selection.id;
            if (ownerByCountry.containsKey(colorId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds newEntries and maxScroll, then clamps scrollOffset. The row count is the filtered
     * countries, plus one create row, plus the custom entries. Example with rowHeight 56 and
     * rowGap 8, two collapsed countries and no custom entries: 3 × 64 − 8 = 184, so a listHeight
     * of 150 gives a maxScroll of 34. An empty filtered list adds scale(86) for the empty-state
     * box.
     */
    public final void recalcScroll() {
        newEntries.clear();
        for (CountrySelection sel : selections) {
            if (sel.country == null) {
                newEntries.add(sel);
            }
        }
        int totalHeight = 0;
        for (int rowIndex = 0; rowIndex < filteredCountries.size() + 1 + newEntries.size(); rowIndex++) {
            totalHeight += rowHeightAt(rowIndex) + rowGap;
        }
        if (totalHeight > 0) {
            totalHeight -= rowGap;
        }
        float max = maxScroll = Math.max(0,
                (filteredCountries.isEmpty() ? totalHeight + UiDraw.scale(86) : totalHeight) - listHeight);
        scrollOffset = Math.max(0.0F, Math.min(scrollOffset, max));
    }

    /**
     * Removes from cells every cell held by a selection other than exclude (compared by identity)
     * and returns how many were removed. The painting listener uses that count to decide on the
     * overlap toast. Cells are compared as Long keys.
     */
    public final int removeOverlap(AbstractSet cells, CountrySelection exclude) {
        int removed = 0;
        for (CountrySelection other : selections) {
            if (other != exclude) {
                Set land = other.selectedLand;
                if (land != null && !land.isEmpty()) {
                    Iterator iterator = other.selectedLand.iterator();
                    while (iterator.hasNext()) {
                        if (cells.remove((Long) iterator.next())) {
                            removed++;
                        }
                    }
                }
            }
        }
        return removed;
    }

    /**
     * While a list drag is active, moves the offset by the distance from the touch-down point and
     * records the last step as the fling speed. Example: a drag that started at y 400 with offset
     * 100 and is now at y 350 sets the offset to 150, clamped to maxScroll. cancelPress runs on
     * every drag event while visible.
     */
    @Override
    public final boolean onDragged(int x, int y) {
        if (!visible) {
            return false;
        }
        cancelPress();
        if (dragging) {
            float delta = dragStartY - y;
            float target = scrollStart + delta;
            scrollOffset = Math.max(0.0F, Math.min(maxScroll, target));
            scrollVelocity = (lastDragY - y) * 10.0F;
            lastDragY = y;
            return true;
        }
        return false;
    }

    /**
     * Walks the released tags one at a time. For each tag it opens the flag editor and passes a
     * SaveSizeLoader built with this list and index as the next step. Past the end of the list it
     * posts MiscActionTask(10) to the app. With no map screen, menu or flag editor, it runs that
     * next step at once.
     */
    public final void processReleaseQueue(ArrayList list, int index) {
        if (index >= list.size()) {
            AppSupport.app.postRunnable(new MiscActionTask(10));
            return;
        }
        String tag = (String) list.get(index);
        GameState state = GameState.current();
        // The editor color defaults to red unless a nation's tag matches, ignoring case.
        Color flagColor = Color.RED;
        WarManager war = state.warManager;
        if (war != null) {
            for (NationInfo nation : war.playersByColor.values()) {
                if (tag.equalsIgnoreCase(nation.tag)) {
                    flagColor = nation.color;
                    break;
                }
            }
        }
        SaveSizeLoader next = new SaveSizeLoader(this, list, index, 0);
        MapScreen screen = MapScreen.instance;
        if (screen != null) {
            GameMenu menu = screen.menu;
            if (menu != null) {
                FlagEditor flagEditor = menu.flagEditor;
                if (flagEditor == null) {
                    next.run();
                    return;
                }
                // Other menus close before the editor opens. The tag's translated country name,
                // flag id and flag style seed the editor.
                screen.closeMenus();
                CountryFlagManager flags = CountryFlagManager.get();
                int flagId = flags.getFlagId(tag, flagColor);
                int flagStyle = flags.getFlagStyle(tag, flagColor);
                flagEditor.openEditor(tag, LanguageManager.translateCountry(tag), flagId, flagStyle, flagColor, true,
                        new FlagColorCallback(this, tag, screen, next));
                return;
            }
        }
        next.run();
    }

    /**
     * A touch on the search field is claimed without starting a drag, so the release in pressAt
     * opens the search dialog. A touch in the list starts drag tracking and stops any fling.
     * Anywhere else it returns false, even inside the panel.
     */
    @Override
    public final boolean onTouchDown(int x, int y) {
        if (!visible) {
            return false;
        }
        if (isInsideRect(x, y, searchX, searchY, searchWidth, searchHeight)) {
            return true;
        }
        int left = listX;
        if (x >= left && x <= left + listWidth) {
            int top = listTop;
            if (y >= top && y <= top + listHeight) {
                dragging = true;
                dragStartY = y;
                dragStartX = x;
                lastDragY = y;
                scrollStart = scrollOffset;
                scrollVelocity = 0.0F;
                return true;
            }
        }
        return false;
    }

    /**
     * Row 0 is the create-custom card, rows 1..filteredSize are countries, and later rows index
     * newEntries. An expanded selection adds detailHeight. An index past the end falls back to
     * rowHeight. newEntries must be current, which recalcScroll ensures.
     */
    public final int rowHeightAt(int rowIndex) {
        if (rowIndex == 0) {
            return rowHeight;
        }
        int filteredSize = filteredCountries.size();
        if (rowIndex <= filteredSize) {
            CountrySelection sel = findSelection(filteredCountries.get(rowIndex - 1).id);
            return sel != null && sel.expanded ? detailHeight(sel) + rowHeight : rowHeight;
        }
        int newIndex = rowIndex - 1 - filteredSize;
        if (newIndex >= 0 && newIndex < newEntries.size()) {
            CountrySelection entry = newEntries.get(newIndex);
            return entry.expanded ? detailHeight(entry) + rowHeight : rowHeight;
        }
        return rowHeight;
    }

    /**
     * Gives the y of the name line, so that the name, a 3-pixel gap and the status line
     * (approximated by the small font's cap height) sit vertically centered in the row header.
     */
    public final int textY(int rowY, int textHeight) {
        BitmapFont smallFont = UiDraw.smallFont;
        int capHeight = smallFont != null ? Math.round(smallFont.getCapHeight()) : UiDraw.scale(7);
        return LayoutMath.centerIn(rowHeight - (UiDraw.scale(3) + textHeight + capHeight), 2.0F, rowY);
    }

    /**
     * Handles a touch release. The tests run in a fixed order: close, search clear, search field,
     * create, cancel/close, then list taps; the first hit wins. moved is the drag flag captured
     * before it is cleared, and it is true only when the touch went down inside the list.
     */
    @Override
    public final boolean pressAt(int x, int y) {
        if (!visible) {
            return false;
        }
        boolean moved = dragging;
        dragging = false;
        if (isInsideRect(x, y, closeButtonX, closeButtonY, buttonSize, buttonSize)) {
            playClickSound();
            resetAndClose();
            return true;
        }
        String query = searchText;
        boolean onSearchClear;
        // The clear button exists only while the query has non-blank text. It lies inside the
        // search field, so it has to be tested before the field itself.
        if (query != null && !query.trim().isEmpty()) {
            int clearWidth = UiDraw.scale(30);
            onSearchClear = isInsideRect(x, y, searchX + searchWidth - clearWidth, searchY, clearWidth, searchHeight);
        } else {
            onSearchClear = false;
        }
        if (onSearchClear) {
            playClickSound();
            searchText = "";
            scrollOffset = 0.0F;
            scrollVelocity = 0.0F;
            applyFilter();
            return true;
        }
        if (isInsideRect(x, y, searchX, searchY, searchWidth, searchHeight)) {
            playClickSound();
            MapScreen screen = MapScreen.instance;
            if (screen != null) {
                NumberInputDialog dialog = screen.dialogPanel;
                if (dialog != null) {
                    String title = LanguageManager.translate("dip_release_search_title");
                    String current = searchText;
                    // The dialog opens prefilled with the current query, and NameInputHandler
                    // receives the result.
                    dialog.open(title, current == null ? "" : current,
                            LanguageManager.translate("dip_release_search_hint"), new NameInputHandler(this));
                }
            }
            return true;
        }
        if (isInsideRect(x, y, createButtonX, actionsY, createButtonWidth, actionBarHeight)) {
            playClickSound();
            // Only picks with at least one cell are released. Empty picks are simply lost when
            // selections is cleared below.
            ArrayList<CountrySelection> toRelease = new ArrayList<>();
            for (CountrySelection sel : selections) {
                Set land = sel.selectedLand;
                if (land != null && !land.isEmpty()) {
                    toRelease.add(sel);
                }
            }
            if (toRelease.isEmpty()) {
                showToast(LanguageManager.translate("dip_release_err_select"));
            } else {
                GameState state = GameState.current();
                long landLimit = getLandLimit();
                // Refuses when the selected cell count reaches the limit, so giving away
                // everything is refused. Example: with a limit of 500, 500 selected cells are
                // refused and 499 are allowed.
                if (landLimit > 0L && totalSelectedLand() >= landLimit) {
                    showToast(LanguageManager.translate("dip_release_err_all_land"));
                } else {
                    // Hides the menu and clears the picks before processing. toRelease keeps its
                    // own references, and the cleared list keeps this batch's names out of
                    // isNameTaken.
                    super.setVisible(false);
                    selections.clear();
                    recalcScroll();
                    ArrayList<String> tagsToTransfer = new ArrayList<>();
                    String playAsName = null;
                    for (CountrySelection sel : toRelease) {
                        String tag;
                        if (sel.country == null) {
                            GameState game = GameState.current();
                            WarManager war = game.warManager;
                            if (war != null) {
                                CountryState playerCountry = game.playerCountry;
                                if (playerCountry != null) {
                                    if (isNameTaken(sel.name)) {
                                        showToast(LanguageManager.format("dip_release_name_taken", String.valueOf(sel.name)));
                                        tag = null;
                                    } else {
                                        // Each custom country costs population / 11 gold (integer
                                        // division) and 350 diplomacy. Example: a population of
                                        // 110000 costs 10000 gold. Both are deducted before the
                                        // transfer and refunded below if no tile moves.
                                        long costGold = playerCountry.getTotalPopulation() / 11L;
                                        if (playerCountry.gold >= costGold && playerCountry.diplomacyPoints >= 350L) {
                                            playerCountry.addGold(-costGold);
                                            playerCountry.diplomacyPoints = Math.max(0L, playerCountry.diplomacyPoints - 350L);
                                            // nameId goes into the second id slot of
                                            // transferTiles, the slot the player's color id takes
                                            // in the existing-nation path.
                                            int nameId = war.findNameId(playerCountry.getName());
                                            String requestedName = sel.name;
                                            WarManager currentWar = GameState.current().warManager;
                                            // Tag from the first three letters of the name, else the first free Cnn code
                                            tagSearch: {
                                                if (currentWar != null) {
                                                    HashSet<String> usedTags = new HashSet<>();
                                                    for (NationInfo nation : currentWar.playersByColor.values()) {
                                                        String nationTag = nation.tag;
                                                        if (nationTag != null) {
                                                            usedTags.add(nationTag.toUpperCase(Locale.ROOT));
                                                        }
                                                    }
                                                    StringBuilder letters = new StringBuilder();
                                                    // A letter is kept only if it is A–Z after
                                                    // root-locale uppercasing. Example: "New Freedom"
                                                    // gives NEWFREEDOM and the tag NEW. If NEW is taken,
                                                    // or the name keeps fewer than three letters (as
                                                    // "Été 1", which keeps only T), the first free code
                                                    // from C01 to C99 is used, and C99 is reused when
                                                    // all are taken.
                                                    for (char c : requestedName.toUpperCase(Locale.ROOT).toCharArray()) {
                                                        if (c >= 'A' && c <= 'Z') {
                                                            letters.append(c);
                                                        }
                                                    }
                                                    String candidate = letters.toString();
                                                    if (candidate.length() >= 3) {
                                                        tag = candidate.substring(0, 3);
                                                        if (!usedTags.contains(tag)) {
                                                            break tagSearch;
                                                        }
                                                    }
                                                    int number = 1;
                                                    while (true) {
                                                        if (number > 99) {
                                                            tag = "C99";
                                                            break;
                                                        }
                                                        tag = String.format("C%02d", Integer.valueOf(number));
                                                        if (!usedTags.contains(tag)) {
                                                            break;
                                                        }
                                                        number++;
                                                    }
                                                } else {
                                                    // Without a war state, the tag is C00.
                                                    tag = "C00";
                                                }
                                            }
                                            Color rc = sel.color;
                                            if (rc == null) {
                                                rc = Color.RED;
                                            }
                                            // The new nation starts with no tiles. Its
                                            // territorySize is read back right after transferTiles
                                            // to learn whether any tile moved.
                                            NationInfo newNation = new NationInfo(sel.id, rc, requestedName);
                                            newNation.tag = tag;
                                            newNation.customName = requestedName;
                                            newNation.pixels = 0;
                                            newNation.pixels = 0;
                                            newNation.coreSize = 0;
                                            newNation.strength = 50;
                                            war.playersByColor.put(sel.id, newNation);
                                            CountryState newCountry = new CountryState(requestedName);
                                            newCountry.customName = requestedName;
                                            newCountry.tag = tag;
                                            // The color is written as #RRGGBB by truncating each
                                            // channel times 255. Example: (1.0, 0.0, 0.5) gives
                                            // #FF007F.
                                            newCountry.colorHex = String.format("#%02X%02X%02X",
                                                    Integer.valueOf((int) (rc.r * 255.0F)),
                                                    Integer.valueOf((int) (rc.g * 255.0F)),
                                                    Integer.valueOf((int) (rc.b * 255.0F)));
                                            // The new country takes the player's government form
                                            // and a separate copy of the player's researched techs
                                            // list.
                                            newCountry.setStartingGovernmentForm(playerCountry.currentForm);
                                            if (playerCountry.researchedTechs != null) {
                                                newCountry.researchedTechs = new ArrayList<>(playerCountry.researchedTechs);
                                            }
                                            game.addCountry(newCountry);
                                            game.registerCountry(newCountry);
                                            war.transferTiles(sel.id, nameId, sel.selectedLand);
                                            // A positive territorySize after the transfer means
                                            // tiles moved. The tile and core counts follow it, the
                                            // country gets 1000 gold and 20000 manpower, and a
                                            // NewCountryInfo snapshot is added while
                                            // pendingSnapshots is locked.
                                            int transferred = newNation.pixels;
                                            if (transferred > 0) {
                                                newNation.pixels = transferred;
                                                newNation.coreSize = transferred;
                                                GridGraph neighborGraph = war.fallbackOwnerMap;
                                                if (neighborGraph != null) {
                                                    neighborGraph.addTileKey(sel.id, sel.selectedLand);
                                                }
                                                newCountry.setPowerTier(NationInfo.populationTier(transferred));
                                                newCountry.setTerritorySize(transferred);
                                                newCountry.coreTerritorySize = WarBalance.scaledCount(transferred);
                                                newCountry.gold = 1000L;
                                                newCountry.manpower = 20000L;
                                                newCountry.lastGoldUltimatumDay = game.day;
                                                WarBalance.ensureInfantry(newCountry, playerCountry, transferred);
                                                WarBalance.recordPendingLevel(game, newCountry, sel.id);
                                                synchronized (game.pendingSnapshots) {
                                                    game.pendingSnapshots.add(new WorldStateSnapshot.NewCountryInfo(sel.id, rc.r,
                                                            rc.g, rc.b, requestedName, newNation.customName,
                                                            newNation.strength, tag));
                                                }
                                                showToast(LanguageManager.format("dip_release_toast_created", requestedName));
                                            } else {
                                                // Nothing was transferred: roll the new country back and refund
                                                war.playersByColor.remove(Integer.valueOf(sel.id));
                                                // The rollback removes the nation and the country
                                                // entry (by name), marks the game dirty, then
                                                // returns the full gold and diplomacy cost.
                                                String newName = newCountry.getName();
                                                game.countries.remove(newName);
                                                game.dirty = true;
                                                playerCountry.addGold(costGold);
                                                playerCountry.diplomacyPoints += 350L;
                                                showToast(LanguageManager.translate("dip_release_toast_no_land"));
                                                tag = null;
                                            }
                                        } else {
                                            showToast(LanguageManager.translate("dip_release_insufficient_resources"));
                                            tag = null;
                                        }
                                    }
                                } else {
                                    tag = null;
                                }
                            } else {
                                tag = null;
                            }
                        } else {
                            MapScreen screen = MapScreen.instance;
                            if (screen != null) {
                                GameState game = GameState.current();
                                WarManager war = game.warManager;
                                if (war != null) {
                                    int playerColorId = screen.playerColorKey;
                                    if (playerColorId != -1) {
                                        // For an existing nation, the land goes to its puppet
                                        // master when one resolves, and otherwise to the nation
                                        // itself. When the master is the player, nothing is
                                        // transferred and a no-land toast is shown.
                                        NationInfo owner = WarBalance.resolvePuppetMaster(sel.country,
                                                WarBalance.indexPuppetsByName(war.playersByColor.values()));
                                        if (owner != null && owner.id == playerColorId) {
                                            showToast(LanguageManager.translate("dip_release_toast_no_land"));
                                            tag = null;
                                        } else {
                                            boolean returnToOwner = owner != null;
                                            if (!returnToOwner) {
                                                owner = sel.country;
                                            }
                                            // territorySize before and after the transfer decides
                                            // success. A negative starting value is treated as 0.
                                            int before = Math.max(0, owner.pixels);
                                            AbstractSet land = sel.selectedLand;
                                            int targetId = owner.id;
                                            war.transferTiles(targetId, playerColorId, land);
                                            int after = owner.pixels;
                                            if (after > before) {
                                                owner.pixels = Math.max(owner.pixels, after);
                                                owner.coreSize = Math.max(owner.coreSize, after);
                                                // Land handed back to a master is marked
                                                // landReturned, which skips flag editing and
                                                // diplomacy setup for that entry below.
                                                sel.landReturned = returnToOwner;
                                                CountryState playerCountry = game.playerCountry;
                                                // ownerExists is read before restoreCountry runs. It
                                                // picks the toast text, and it gates the +25 AI
                                                // relation toward the player when restoreCountry
                                                // returns a country.
                                                boolean ownerExists = returnToOwner && game.countries.get(owner.name) != null;
                                                CountryState restored = WarBalance.restoreCountry(game, owner, returnToOwner,
                                                        playerCountry);
                                                if (ownerExists && restored != null && playerCountry != null) {
                                                    restored.modifyAiRelation(playerCountry.getName(), 25);
                                                }
                                                GridGraph neighborGraph = war.fallbackOwnerMap;
                                                if (neighborGraph != null) {
                                                    neighborGraph.addTileKey(targetId, sel.selectedLand);
                                                }
                                                showToast(LanguageManager.format(ownerExists
                                                        ? "dip_release_toast_land_returned"
                                                        : "dip_release_toast_released", owner.getDisplayName()));
                                                tag = owner.tag;
                                            } else {
                                                showToast(LanguageManager.translate("dip_release_toast_no_land"));
                                                tag = null;
                                            }
                                        }
                                    } else {
                                        tag = null;
                                    }
                                } else {
                                    tag = null;
                                }
                            } else {
                                tag = null;
                            }
                        }
                        // Entries that failed, or that returned land to a master, add no tag and
                        // get no puppet, alliance or play-as handling.
                        if (tag == null || sel.landReturned) {
                            continue;
                        }
                        tagsToTransfer.add(tag);
                        GameState game = GameState.current();
                        NationInfo country = sel.country;
                        String countryName;
                        if (country != null) {
                            countryName = country.name;
                        } else {
                            countryName = sel.name;
                        }
                        ConcurrentHashMap countries = game.countries;
                        CountryState released;
                        // Finds the released country by name first, then falls back to the first
                        // country whose tag matches, ignoring case.
                        if (countryName != null) {
                            released = (CountryState) countries.get(countryName);
                        } else {
                            released = null;
                        }
                        if (released == null) {
                            for (Iterator iterator = countries.values().iterator(); iterator.hasNext();) {
                                CountryState candidate = (CountryState) iterator.next();
                                if (tag.equalsIgnoreCase(candidate.getTag())) {
                                    released = candidate;
                                    break;
                                }
                            }
                        }
                        CountryState player = game.playerCountry;
                        if (released != null && player != null) {
                            if (sel.puppet) {
                                released.setPuppet(true, player.getName());
                            } else {
                                released.setPuppet(false, null);
                            }
                            // The alliance target is the player's alliance leader, or the player
                            // itself. Example: a player named A with no leader becomes an ally
                            // with no leader, and the released country becomes an ally of A. If
                            // the target is the released country itself, its leader is set to
                            // null.
                            if (sel.alliance) {
                                String allianceTarget = player.getAllianceLeaderName();
                                if (allianceTarget == null) {
                                    allianceTarget = player.getName();
                                }
                                player.setAlly(true);
                                player.setAllyOfCountryName(allianceTarget.equals(player.getName()) ? null
                                        : allianceTarget);
                                released.setAlly(true);
                                if (allianceTarget.equals(released.getName())) {
                                    allianceTarget = null;
                                }
                                released.setAllyOfCountryName(allianceTarget);
                            } else {
                                released.setAlly(false);
                                released.setAllyOfCountryName(null);
                            }
                        }
                        // toggleOption makes play-as exclusive, so at most one name is normally
                        // set here; if more were set, the last one processed would win.
                        if (sel.playAs) {
                            NationInfo selectedCountry = sel.country;
                            playAsName = selectedCountry != null ? selectedCountry.name : sel.name;
                        }
                    }
                    // Hands control to the released country. The state's selected country, the
                    // screen's and the world's player color, the menu focus and the panel index
                    // all move to the new nation's id.
                    if (playAsName != null) {
                        MapScreen screen = MapScreen.instance;
                        if (screen != null) {
                            state.setSelectedCountry(playAsName);
                            WarManager war = state.warManager;
                            NationInfo newPlayer = null;
                            if (war != null) {
                                for (NationInfo nation : war.playersByColor.values()) {
                                    String nationName = nation.name;
                                    if (nationName != null && nationName.equals(playAsName)) {
                                        newPlayer = nation;
                                        break;
                                    }
                                }
                            }
                            if (newPlayer != null) {
                                int colorId = newPlayer.id;
                                screen.playerColorKey = colorId;
                                WarManager world = screen.world;
                                if (world != null) {
                                    world.setPlayerColor(colorId);
                                }
                                if (colorId != -1) {
                                    WarManager currentWorld = screen.world;
                                    NationInfo playerNation;
                                    if (currentWorld != null) {
                                        playerNation = currentWorld.getPlayerByColor(colorId);
                                    } else {
                                        playerNation = null;
                                    }
                                    if (playerNation != null) {
                                        GameMenu menu = screen.menu;
                                        if (menu != null) {
                                            menu.focusCountry(playerNation.name);
                                        }
                                    }
                                    DiplomacyPanel3 panel = screen.activePanel;
                                    if (panel != null) {
                                        panel.selectedIndex = colorId;
                                    }
                                }
                            }
                        }
                    }
                    // Flag editing starts only after all transfers. When nothing was released, the
                    // country panel is shown again instead.
                    if (!tagsToTransfer.isEmpty()) {
                        processReleaseQueue(tagsToTransfer, 0);
                    } else {
                        MapScreen screen = MapScreen.instance;
                        if (screen != null) {
                            DiplomacyPanel3 panel = screen.activePanel;
                            if (panel != null) {
                                panel.setVisible(true);
                            }
                        }
                    }
                }
            }
            return true;
        }
        if (isInsideRect(x, y, releaseButtonX, actionsY, releaseButtonWidth, actionBarHeight)) {
            playClickSound();
            // The right button closes the menu when nothing is picked. Otherwise it cancels the
            // picks and keeps the menu open.
            if (selections.isEmpty()) {
                resetAndClose();
            } else {
                selections.clear();
                recalcScroll();
            }
            return true;
        }
        if (moved) {
            int movedX = Math.abs(x - dragStartX);
            // A short drag still counts as a tap on the list
            if ((float) (Math.abs(y - dragStartY) + movedX) < UiDraw.scale(10)) {
                int left = listX;
                if (x >= left) {
                    int right = listWidth + left;
                    if (x <= right) {
                        int top = listTop;
                        if (y >= top && y <= top + listHeight) {
                            int actualCountryIndex = -1;
                            if (x >= left && x <= right) {
                                // Finds the tapped row by adding up row heights from the scrolled
                                // top. The point may fall anywhere in a row's full height,
                                // expanded detail included.
                                for (int index = 0; index < filteredCountries.size() + 1 + newEntries.size(); index++) {
                                    int visualY = listTop - (int) scrollOffset;
                                    for (int i = 0; i < index; i++) {
                                        visualY += rowHeightAt(i) + rowGap;
                                    }
                                    int visualBottom = rowHeightAt(index) + visualY;
                                    if (y >= visualY && y <= visualBottom) {
                                        actualCountryIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (actualCountryIndex >= 0) {
                                // Row 0 starts a new custom country. The cost check counts this
                                // one plus the existing custom entries: with a population of
                                // 110000 and one entry already pending, it needs 2 × 10000 gold
                                // and 700 diplomacy before the name dialog opens.
                                if (actualCountryIndex == 0) {
                                    playClickSound();
                                    CountryState player = GameState.current().playerCountry;
                                    if (player != null) {
                                        long costGold = player.getTotalPopulation() / 11L * (newEntries.size() + 1);
                                        long costDiplo = (newEntries.size() + 1) * 350L;
                                        if (player.gold >= costGold && player.diplomacyPoints >= costDiplo) {
                                            MapScreen screen = MapScreen.instance;
                                            if (screen != null) {
                                                NumberInputDialog nameInput = screen.dialogPanel;
                                                if (nameInput != null) {
                                                    nameInput.open(LanguageManager.translate("dip_release_custom_name_title"),
                                                            "",
                                                            LanguageManager.translate("dip_release_custom_name_hint"),
                                                            new ReleaseNameCallback(this, screen));
                                                }
                                            }
                                        } else {
                                            showToast(LanguageManager.translate("dip_release_insufficient_resources"));
                                        }
                                    }
                                } else {
                                    int filteredSize = filteredCountries.size();
                                    int startY = listTop - (int) scrollOffset;
                                    for (int i = 0; i < actualCountryIndex; i++) {
                                        startY += rowHeightAt(i) + rowGap;
                                    }
                                    if (actualCountryIndex <= filteredSize) {
                                        NationInfo country = filteredCountries.get(actualCountryIndex - 1);
                                        CountrySelection sel = findSelection(country.id);
                                        playClickSound();
                                        // Taps on a country card are handled in this order: a tap
                                        // inside an expanded detail goes to toggleOption; a tap in
                                        // the checkbox column of a picked country unpicks it; any
                                        // tap on an unpicked country picks it with auto-selected
                                        // land and expands it; any other tap folds or unfolds the
                                        // card.
                                        if (sel != null && sel.expanded && y >= rowHeight + startY) {
                                            toggleOption(sel, x, y, startY);
                                        } else if (x >= listRight() && sel != null) {
                                            selections.remove(sel);
                                            recalcScroll();
                                        } else if (sel == null) {
                                            CountrySelection created = new CountrySelection();
                                            created.country = country;
                                            int colorId = created.id = country.id;
                                            created.expanded = true;
                                            created.selectedLand = findSelectableLand(colorId, created);
                                            selections.add(created);
                                            recalcScroll();
                                            // When there is no auto-selectable land (no counted
                                            // cells, or all of them claimed by other picks), the
                                            // player goes straight to map painting.
                                            if (created.selectedLand.isEmpty()) {
                                                showToast(LanguageManager.translate("dip_release_toast_draw_land"));
                                                requestLandSelection(created);
                                            }
                                        } else {
                                            sel.expanded ^= true;
                                            recalcScroll();
                                        }
                                    } else {
                                        int relIndex = actualCountryIndex - 1 - filteredSize;
                                        if (relIndex >= 0 && relIndex < newEntries.size()) {
                                            CountrySelection sel = newEntries.get(relIndex);
                                            playClickSound();
                                            // Custom rows follow the same order. They are always
                                            // picked, so a checkbox tap removes the entry.
                                            if (sel.expanded && y >= rowHeight + startY) {
                                                toggleOption(sel, x, y, startY);
                                            } else if (x >= listRight()) {
                                                selections.remove(sel);
                                                recalcScroll();
                                            } else {
                                                sel.expanded ^= true;
                                                recalcScroll();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A tap that began in the list is consumed even when it hit nothing or moved too far.
            return true;
        }
        // Any other release is consumed only when it lands inside the panel.
        return containsPoint(x, y);
    }

    /**
     * Hides the menu and hands the selection to the map painter in "release" mode. freeDraw is on
     * for custom countries and for nations with no counted cells. refreshPending is set before
     * hiding, so the setVisible(true) from either callback keeps the current picks.
     */
    public final void requestLandSelection(final CountrySelection selection) {
        MapScreen screen = MapScreen.instance;
        if (screen == null) {
            return;
        }
        int playerColorId = screen.playerColorKey;
        if (playerColorId == -1) {
            return;
        }
        boolean freeDraw = selection.country == null || getNeighborCount(selection.id) <= 0;
        refreshPending = true;
        super.setVisible(false);
        screen.startPainting(selection.id, playerColorId, "release", selection.selectedLand, freeDraw,
                new MapScreen.SelectionListener() {
                    @Override
                    public final void onReset() {
                        ReleaseCountriesMenu menu = ReleaseCountriesMenu.this;
                        // Reset reopens the menu without changing the selection's land.
                        menu.refreshPending = true;
                        menu.setVisible(true);
                    }

                    @Override
                    public final void onSelectionChanged(AbstractSet newSelection) {
                        CountrySelection currentSelection = selection;
                        ReleaseCountriesMenu menu = ReleaseCountriesMenu.this;
                        // Cells that other picks already own are stripped from the painted set
                        // before it becomes this selection's land. A toast reports when any were
                        // removed.
                        int removed = menu.removeOverlap(newSelection, currentSelection);
                        currentSelection.selectedLand = newSelection;
                        menu.refreshPending = true;
                        menu.setVisible(true);
                        if (removed > 0) {
                            ReleaseCountriesMenu.showToast(LanguageManager.translate("dip_release_toast_overlap"));
                        }
                    }
                });
    }

    /**
     * Custom countries and nations without counted cells get one action (edit); other nations get
     * two (full territory, edit). A clear action is added while the land is non-empty. Example: a
     * nation with counted cells and some land shows three buttons.
     */
    public final int optionCount(CountrySelection selection) {
        int count;
        if (selection.country != null && getNeighborCount(selection.id) > 0) {
            count = 2;
        } else {
            count = 1;
        }
        Set land = selection.selectedLand;
        return land != null && !land.isEmpty() ? count + 1 : count;
    }

    /**
     * Draws the panel every frame in a fixed order: background, dot grid, header, subtitle, search
     * field, clipped list, scrollbar, footer and the two action buttons. Hover states come from
     * the live pointer position converted to UI pixels.
     */
    @Override
    public final void drawContent(SpriteBatch batch) {
        if (!isShowing()) {
            return;
        }
        UiDraw.drawPanel(batch, panelX, panelY, panelWidth, panelHeight);
        int insetLeft = UiDraw.scale(8) + panelX;
        int insetTop = UiDraw.scale(8) + panelY;
        int insetWidth = panelWidth - UiDraw.scale(16);
        int insetHeight = panelHeight - UiDraw.scale(16);
        batch.setColor(gridColor);
        int spacing = UiDraw.scale(14);
        int dotSize = UiDraw.scale(2);
        // A decorative dot grid every 14 scaled pixels, inside an 8-pixel inset.
        for (int px = spacing; px < insetWidth; px += spacing) {
            for (int py = spacing; py < insetHeight; py += spacing) {
                ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, insetLeft + px, insetTop + py, dotSize, dotSize);
            }
        }
        Color white = Color.WHITE;
        batch.setColor(white);
        // Converts the pointer from window pixels to UI pixels. Example: a 1920-wide window over a
        // 960-wide UI gives a scale of 2, so pointer x 800 becomes 400.
        float mouseScaleX = (float) AppSupport.graphics.getWidth() / UiDraw.screenWidth;
        float mouseScaleY = (float) AppSupport.graphics.getHeight() / UiDraw.screenHeight;
        int mouseX = (int) (AppSupport.input.getX() / mouseScaleX);
        int mouseY = (int) (AppSupport.input.getY() / mouseScaleY);
        int headerPadding = UiDraw.scale(4);
        int headerX = panelX + headerPadding;
        int headerY = panelY + headerPadding;
        int headerInset = headerPadding * 2;
        Color headerColor = UiDraw.borderColor;
        UiDraw.fillRect(batch, headerX, headerY, panelWidth - headerInset, headerHeight, headerColor);
        batch.setColor(headerColor);
        LazyTexture headerLine = ImageManager.getImage(ImageAssets.pixelImage);
        headerLine.drawAtSize(batch, panelX + headerPadding, headerHeight + (panelY + headerPadding),
                panelWidth - headerInset, UiDraw.scale(3));
        batch.setColor(white);
        String releaseTitle = LanguageManager.translate("dip_release_country").toUpperCase();
        UiDraw.drawCenteredLabel(panelWidth / 2 + panelX, headerHeight / 2 + (panelY + headerPadding), white, batch,
                releaseTitle);
        batch.setColor(isInsideRect(mouseX, mouseY, closeButtonX, closeButtonY, buttonSize, buttonSize) ? UiDraw.redColor
                : new Color(1.0F, 1.0F, 1.0F, 0.75F));
        ImageManager.getImage(ImageAssets.closeIcon).drawAtSize(batch, UiDraw.scale(6) + closeButtonX,
                UiDraw.scale(6) + closeButtonY, buttonSize - UiDraw.scale(12), buttonSize - UiDraw.scale(12));
        batch.setColor(white);
        int borders = borderCount;
        String headerSubtitle = borders > 0
                ? LanguageManager.format("dip_release_subtitle_n", Integer.valueOf(borders))
                : LanguageManager.translate("dip_release_subtitle");
        String subtitleText = UiDraw.ellipsize(UiDraw.smallFont, headerSubtitle, panelWidth - UiDraw.scale(40));
        Color muted = mutedTextColor;
        UiDraw.drawLeftText(UiDraw.scale(20) + panelX, subtitleY, muted, batch, subtitleText);
        String query = searchText;
        boolean hasQuery = query != null && !query.trim().isEmpty();
        Color searchFill = isInsideRect(mouseX, mouseY, searchX, searchY, searchWidth, searchHeight)
                ? UiDraw.panelColor : UiDraw.fieldColor;
        Color searchBorder = hasQuery ? greenColor : headerColor;
        UiDraw.drawBox(batch, searchX, searchY, searchWidth, searchHeight, searchFill, searchBorder, UiDraw.scale(2));
        int iconCenterX = UiDraw.scale(16) + searchX;
        int iconCenterY = searchHeight / 2 + searchY;
        Color iconColor = hasQuery ? greenColor : muted;
        // Magnifier icon: outer ring, inner fill, then a diagonal handle
        int iconRadius = UiDraw.scale(6);
        batch.setColor(iconColor);
        int iconSize = iconRadius * 2;
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, iconCenterX - iconRadius,
                iconCenterY - iconRadius, iconSize, iconSize);
        batch.setColor(UiDraw.fieldColor);
        int innerRadius = iconRadius - UiDraw.scale(2);
        int innerSize = innerRadius * 2;
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, iconCenterX - innerRadius,
                iconCenterY - innerRadius, innerSize, innerSize);
        batch.setColor(iconColor);
        int handleLength = UiDraw.scale(5);
        // The handle is a diagonal run of 2×2 squares starting at the ring's lower-right corner.
        for (int step = 0; step < handleLength; step++) {
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch,
                    iconCenterX + iconRadius - UiDraw.scale(1) + step, iconCenterY + iconRadius - UiDraw.scale(1) + step,
                    UiDraw.scale(2), UiDraw.scale(2));
        }
        Color labelWhite = Color.WHITE;
        batch.setColor(labelWhite);
        int labelX = UiDraw.scale(32) + searchX;
        int clearWidth;
        if (hasQuery) {
            clearWidth = UiDraw.scale(30);
        } else {
            clearWidth = 0;
        }
        String searchLabel = hasQuery ? searchText.trim() : LanguageManager.translate("dip_release_search_hint");
        Color labelColor = hasQuery ? textColor : muted;
        // The label width leaves room for the icon area and, while a query is present, for the
        // clear button.
        String displayText = UiDraw.ellipsize(UiDraw.font, searchLabel, MathUtil.remaining(40, searchWidth, clearWidth));
        UiDraw.layout.setText(UiDraw.font, displayText);
        int labelHeight = (int) UiDraw.layout.height;
        UiDraw.drawTextAt(labelX, searchHeight / 2 + searchY - labelHeight / 2, labelColor, batch, displayText);
        if (hasQuery) {
            int clearX = searchX + searchWidth - clearWidth;
            boolean clearHovered = isInsideRect(mouseX, mouseY, clearX, searchY, clearWidth, searchHeight);
            int clearSize = Math.min(clearWidth, searchHeight) * 2 / 3;
            int clearIcon = ImageAssets.closeIcon;
            batch.setColor(UiDraw.tintFor(clearHovered ? UiDraw.redColor : muted, clearIcon));
            LazyTexture clearImage = ImageManager.getImage(ImageAssets.closeIcon);
            int clearDrawX = Align.align(clearWidth, clearSize, 2, clearX);
            clearImage.drawAtSize(batch, clearDrawX, Align.align(searchHeight, clearSize, 2, searchY), clearSize, clearSize);
            batch.setColor(labelWhite);
        }
        // Scissor y is measured from the screen bottom, so the list's lower edge in the y-down UI
        // is flipped. Example: with a screen height of 720 and the list ending at 600, clipY is
        // 120.
        int clipY = UiDraw.screenHeight - (listTop + listHeight);
        batch.flush();
        // GL_SCISSOR_TEST
        AppSupport.gl.glEnable(3089);
        ParcelZipUtil.setScissor(listX, clipY, listWidth, listHeight);
        CountryState player = GameState.current().playerCountry;
        long costGold;
        if (player == null) {
            costGold = 0L;
        } else {
            costGold = player.getTotalPopulation() / 11L;
        }
        // Cost preview for one more custom country, shown on the create row: (custom entries + 1)
        // × population/11 gold and (custom entries + 1) × 350 diplomacy. This matches the check
        // pressAt makes for a tap on row 0.
        long totalGold = costGold * (newEntries.size() + 1);
        long totalDiplo = (newEntries.size() + 1) * 350L;
        boolean canAfford = player != null && player.gold >= totalGold && player.diplomacyPoints >= totalDiplo;
        int filteredSize = filteredCountries.size();
        int totalRows = filteredCountries.size() + 1 + newEntries.size();
        int currentRowY = listTop - (int) scrollOffset;
        for (int rowIndex = 0; rowIndex < totalRows; rowIndex++) {
            int height = rowHeightAt(rowIndex);
            int top = listTop;
            // Rows entirely outside the list area are not drawn, but currentRowY still advances
            // for them.
            if (currentRowY + height >= top && currentRowY <= top + listHeight) {
                boolean hoverRow;
                if (!dragging) {
                    // Hover covers only the row header and is off while dragging, so expanded
                    // details never light up.
                    hoverRow = mouseX >= listX && mouseX <= listX + listWidth && mouseY >= currentRowY
                            && mouseY <= rowHeight + currentRowY;
                } else {
                    hoverRow = false;
                }
                if (rowIndex == 0) {
                    Color accent = canAfford ? greenColor : UiDraw.borderColor;
                    Color fill = hoverRow ? (canAfford ? UiDraw.affordFillHover : UiDraw.panelColor)
                            : (canAfford ? UiDraw.affordFill : UiDraw.fieldColor);
                    UiDraw.drawBox(batch, listX, currentRowY, listWidth, rowHeight, fill, accent, UiDraw.scale(2));
                    int addSize = UiDraw.scale(24);
                    int addX = UiDraw.scale(16) + listX;
                    int addY = Align.align(rowHeight, addSize, 2, currentRowY);
                    batch.setColor(accent);
                    ImageManager.getImage(ImageAssets.addButton).drawAtSize(batch, addX, addY, addSize, addSize);
                    Color rowWhite = Color.WHITE;
                    batch.setColor(rowWhite);
                    String createText = LanguageManager.translate("dip_release_create_custom");
                    UiDraw.layout.setText(UiDraw.font, createText);
                    int createHeight = (int) UiDraw.layout.height;
                    int costIconSize = UiDraw.scale(16);
                    int createY = (rowHeight - (UiDraw.scale(4) + createHeight + costIconSize)) / 2 + currentRowY;
                    int addRight = addX + addSize;
                    UiDraw.drawTextAt(UiDraw.scale(14) + addRight, createY, accent, batch, createText);
                    int costX = UiDraw.scale(14) + addRight;
                    int costY = UiDraw.scale(4) + (createY + createHeight);
                    boolean enoughGold = player != null && player.gold >= totalGold;
                    boolean enoughDiplo = player != null && player.diplomacyPoints >= totalDiplo;
                    batch.setColor(CGSUpgradesMenu.iconColor(ImageAssets.goldIcon));
                    ImageManager.getImage(ImageAssets.goldIcon).drawAtSize(batch, costX, costY, costIconSize, costIconSize);
                    batch.setColor(rowWhite);
                    String goldText = UiDraw.formatGold(totalGold);
                    UiDraw.layout.setText(UiDraw.smallFont, goldText);
                    int goldIconRight = costX + costIconSize;
                    int goldTextX = UiDraw.scale(4) + goldIconRight;
                    int costCenterY = costIconSize / 2 + costY;
                    int goldTextY = costCenterY - (int) UiDraw.layout.height / 2;
                    Color costColor = mutedTextColor;
                    UiDraw.drawLeftText(goldTextX, goldTextY, enoughGold ? costColor : UiDraw.redColor, batch, goldText);
                    int goldTextRight = UiDraw.scale(4) + goldIconRight + (int) UiDraw.layout.width;
                    int diploX = UiDraw.scale(14) + goldTextRight;
                    int heartIcon = ImageAssets.diploHeartIcon;
                    batch.setColor(UiDraw.tintFor(UiDraw.diplomacyColor, heartIcon));
                    ImageManager.getImage(ImageAssets.diploHeartIcon).drawAtSize(batch, diploX, costY, costIconSize, costIconSize);
                    batch.setColor(rowWhite);
                    String diploText = UiDraw.formatGold(totalDiplo);
                    UiDraw.layout.setText(UiDraw.smallFont, diploText);
                    int diploTextX = UiDraw.scale(4) + (diploX + costIconSize);
                    int diploTextY = costCenterY - (int) UiDraw.layout.height / 2;
                    if (!enoughDiplo) {
                        costColor = UiDraw.redColor;
                    }
                    UiDraw.drawLeftText(diploTextX, diploTextY, costColor, batch, diploText);
                } else if (rowIndex <= filteredSize) {
                    NationInfo country = filteredCountries.get(rowIndex - 1);
                    CountrySelection selection = findSelection(country.id);
                    int neighbors = getNeighborCount(country.id);
                    // noLand marks unpicked nations with no counted cells. They can only be drawn
                    // by hand, and their flag and name are drawn muted.
                    boolean noLand = selection == null && neighbors <= 0;
                    boolean hasSelection = selection != null;
                    boolean expanded = hasSelection && selection.expanded;
                    Color cardBorder = hasSelection ? greenColor : noLand ? UiDraw.shadeColor : UiDraw.borderColor;
                    Color cardFill = hasSelection ? selectedRowColor : noLand ? UiDraw.softColor
                            : hoverRow ? UiDraw.hoverRowColor : UiDraw.fieldColor;
                    int backgroundHeight = expanded ? detailHeight(selection) + rowHeight : rowHeight;
                    UiDraw.drawBox(batch, listX, currentRowY, listWidth, backgroundHeight, cardFill, cardBorder,
                            UiDraw.scale(2));
                    int flagWidth = UiDraw.scale(36);
                    int flagHeight = UiDraw.scale(24);
                    int flagX = UiDraw.scale(12) + listX;
                    int flagY = Align.align(rowHeight, flagHeight, 2, currentRowY);
                    int flagId = CountryFlagManager.get().getFlagId(country.tag, country.color);
                    if (noLand) {
                        batch.setColor(1.0F, 1.0F, 1.0F, 0.45F);
                    }
                    UiDraw.drawIconBox(batch, flagId, flagX, flagY, flagWidth, flagHeight, null, UiDraw.borderColor,
                            UiDraw.scale(1));
                    batch.setColor(Color.WHITE);
                    int textX = UiDraw.scale(12) + (flagX + flagWidth);
                    int textWidth = listRight() - textX - UiDraw.scale(8);
                    float maxTextWidth = textWidth;
                    String ellipsisDisplayName = UiDraw.ellipsize(UiDraw.font, country.getDisplayName(), maxTextWidth);
                    UiDraw.layout.setText(UiDraw.font, ellipsisDisplayName);
                    int nameHeight = (int) UiDraw.layout.height;
                    int nameY = textY(currentRowY, nameHeight);
                    UiDraw.drawTextAt(textX, nameY, noLand ? mutedTextColor : textColor, batch, ellipsisDisplayName);
                    String statusText;
                    Color statusColor;
                    if (hasSelection) {
                        Set land = selection.selectedLand;
                        int landSize = land != null ? land.size() : 0;
                        statusText = LanguageManager.translate("dip_release_selected_px") + ": "
                                + UiDraw.formatPoints(getSelectedLand(selection));
                        // Green when cells are selected, red when the picked country has none yet.
                        statusColor = landSize > 0 ? greenColor : UiDraw.redColor;
                    } else if (noLand) {
                        statusText = LanguageManager.translate("dip_release_draw_by_hand");
                        statusColor = UiDraw.tintColor;
                    } else {
                        StringBuilder builder = new StringBuilder();
                        MathUtil.appendLabel("dip_release_available", ": ", builder);
                        GameState sourceState = GameState.current();
                        MapScreen source = MapScreen.instance;
                        WarManager army = sourceState.warManager;
                        statusText = builder.append(UiDraw.formatLand(neighbors,
                                source != null && army != null ? army.averageNeighbourValue(source.playerColorKey)
                                        : MapAreas.current.averageValue)).toString();
                        statusColor = mutedTextColor;
                    }
                    String shownStatus = UiDraw.ellipsize(UiDraw.smallFont, statusText, maxTextWidth);
                    UiDraw.drawLeftText(textX, UiDraw.scale(3) + (nameY + nameHeight), statusColor, batch, shownStatus);
                    int checkSize = UiDraw.scale(24);
                    int checkboxX = listRight();
                    // The checkbox is centered in the 40-wide column to the right of listRight.
                    drawCheckbox(batch, (UiDraw.scale(40) - checkSize) / 2 + checkboxX,
                            Align.align(rowHeight, checkSize, 2, currentRowY), checkSize, hasSelection);
                    if (expanded) {
                        drawSelectionDetail(batch, selection, currentRowY, mouseX, mouseY);
                    }
                } else {
                    int newIndex = rowIndex - 1 - filteredSize;
                    if (newIndex < newEntries.size()) {
                        CountrySelection selection = newEntries.get(newIndex);
                        int cardHeight;
                        if (selection.expanded) {
                            cardHeight = detailHeight(selection) + rowHeight;
                        } else {
                            cardHeight = rowHeight;
                        }
                        Color cardFill = hoverRow ? UiDraw.affordFillHover : selectedRowColor;
                        Color statusColor = greenColor;
                        UiDraw.drawBox(batch, listX, currentRowY, listWidth, cardHeight, cardFill, statusColor,
                                UiDraw.scale(2));
                        int swatchWidth = UiDraw.scale(36);
                        int swatchHeight = UiDraw.scale(24);
                        int swatchX = UiDraw.scale(12) + listX;
                        int swatchY = Align.align(rowHeight, swatchHeight, 2, currentRowY);
                        Color swatchColor = selection.color;
                        if (swatchColor == null) {
                            swatchColor = Color.RED;
                        }
                        batch.setColor(swatchColor);
                        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, swatchX, swatchY, swatchWidth,
                                swatchHeight);
                        batch.setColor(Color.WHITE);
                        UiDraw.drawBorder(swatchX, swatchY, swatchWidth, swatchHeight, UiDraw.scale(1), UiDraw.borderColor,
                                batch);
                        int textX = UiDraw.scale(12) + (swatchX + swatchWidth);
                        int textWidth = listRight() - textX - UiDraw.scale(8);
                        String sourceName = selection.name;
                        if (sourceName == null) {
                            sourceName = "?";
                        }
                        float maxTextWidth = textWidth;
                        String shownName = UiDraw.ellipsize(UiDraw.font, sourceName, maxTextWidth);
                        UiDraw.layout.setText(UiDraw.font, shownName);
                        int nameHeight = (int) UiDraw.layout.height;
                        int nameY = textY(currentRowY, nameHeight);
                        UiDraw.drawTextAt(textX, nameY, textColor, batch, shownName);
                        Set land = selection.selectedLand;
                        int hasLand;
                        if (land != null) {
                            hasLand = land.size();
                        } else {
                            hasLand = 0;
                        }
                        String statusText = hasLand > 0
                                ? LanguageManager.translate("dip_release_selected_px") + ": "
                                        + UiDraw.formatPoints(getSelectedLand(selection))
                                : LanguageManager.translate("dip_release_not_selected");
                        String shownStatus = UiDraw.ellipsize(UiDraw.smallFont, statusText, maxTextWidth);
                        int statusY = UiDraw.scale(3) + (nameY + nameHeight);
                        if (hasLand <= 0) {
                            statusColor = UiDraw.redColor;
                        }
                        UiDraw.drawLeftText(textX, statusY, statusColor, batch, shownStatus);
                        int checkSize = UiDraw.scale(24);
                        int checkboxX = listRight();
                        drawCheckbox(batch, (UiDraw.scale(40) - checkSize) / 2 + checkboxX,
                                Align.align(rowHeight, checkSize, 2, currentRowY), checkSize, true);
                        if (selection.expanded) {
                            drawSelectionDetail(batch, selection, currentRowY, mouseX, mouseY);
                        }
                    }
                }
            }
            currentRowY = height + rowGap + currentRowY;
        }
        // The empty-state box is drawn below the create row and the custom rows. recalcScroll
        // reserves scale(86) for it, and 10 of that is left as a gap.
        if (filteredCountries.isEmpty()) {
            int emptyHeight = UiDraw.scale(86) - UiDraw.scale(10);
            UiDraw.drawBox(batch, listX, currentRowY, listWidth, emptyHeight, UiDraw.softColor, UiDraw.shadeColor,
                    UiDraw.scale(1));
            String currentQuery = searchText;
            boolean searching = currentQuery != null && !currentQuery.trim().isEmpty();
            String message = searching ? LanguageManager.translate("dip_release_empty_search")
                    : LanguageManager.translate("dip_release_no_countries");
            String hint;
            if (searching) {
                hint = "";
            } else {
                hint = LanguageManager.translate("dip_release_empty_hint");
            }
            Color hintColor = mutedTextColor;
            UiDraw.drawCenteredText(listWidth / 2 + listX, UiDraw.scale(22) + currentRowY, hintColor, batch, message);
            if (!hint.isEmpty()) {
                int hintX = UiDraw.scale(12) + listX;
                int hintY = UiDraw.scale(40) + currentRowY;
                int hintWidth = listWidth - UiDraw.scale(24);
                String[] words = hint.split(" ");
                StringBuilder line = new StringBuilder();
                int lineHeight = (int) UiDraw.smallFont.getLineHeight();
                int lineCount = 0;
                // Word-wrap the hint into at most two lines
                for (int wordIndex = 0; wordIndex < words.length && lineCount < 2; wordIndex++) {
                    String candidate;
                    if (line.length() == 0) {
                        candidate = words[wordIndex];
                    } else {
                        candidate = line + " " + words[wordIndex];
                    }
                    UiDraw.layout.setText(UiDraw.smallFont, candidate);
                    // A word starts a new line only when the current line is non-empty. An
                    // overlong single word is therefore drawn as is, unless it lands on the
                    // leftover last line, which is ellipsized. Words past the second line are
                    // dropped.
                    if (UiDraw.layout.width > hintWidth && line.length() > 0) {
                        UiDraw.drawLeftText(hintX, lineCount * lineHeight + hintY, hintColor, batch, line.toString());
                        lineCount++;
                        line.setLength(0);
                        line.append(words[wordIndex]);
                    } else {
                        line.setLength(0);
                        line.append(candidate);
                    }
                }
                if (lineCount < 2 && line.length() > 0) {
                    UiDraw.drawLeftText(hintX, lineCount * lineHeight + hintY, hintColor, batch,
                            UiDraw.ellipsize(UiDraw.smallFont, line.toString(), hintWidth));
                }
            }
        }
        batch.flush();
        AppSupport.gl.glDisable(3089);
        int trackTop = listTop;
        int trackHeight = listHeight;
        // The scrollbar appears only when the content overflows. The thumb is the visible fraction
        // of the track, at least 20 tall. Example: a track of 296, a visible height of 300 and a
        // maxScroll of 600 give 296 × 300/900 ≈ 98, and an offset of 300 puts the thumb halfway
        // through the remaining 198.
        if (!(maxScroll <= 0.0F)) {
            int barX = listX + listWidth - UiDraw.scale(6);
            int actualTrackHeight = trackHeight - UiDraw.scale(4);
            float offset = scrollOffset;
            float max = maxScroll;
            float visibleHeight = trackHeight;
            int thumbHeight = Math.max(UiDraw.scale(20), (int) (actualTrackHeight * (visibleHeight / (max + visibleHeight))));
            int thumbY = UiDraw.scale(2) + trackTop + (int) ((actualTrackHeight - thumbHeight) * (offset / max));
            batch.setColor(UiDraw.shadeColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, barX, UiDraw.scale(2) + trackTop,
                    UiDraw.scale(4), actualTrackHeight);
            batch.setColor(UiDraw.borderColor);
            ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, barX, thumbY, UiDraw.scale(4), thumbHeight);
            batch.setColor(Color.WHITE);
        }
        batch.setColor(UiDraw.shadeColor);
        LazyTexture separator = ImageManager.getImage(ImageAssets.pixelImage);
        separator.drawAtSize(batch, UiDraw.scale(12) + panelX, footerTop - UiDraw.scale(4), panelWidth - UiDraw.scale(24),
                UiDraw.scale(2));
        batch.setColor(Color.WHITE);
        int activeSelections = 0;
        for (CountrySelection activeSelection : selections) {
            Set land = activeSelection.selectedLand;
            if (land != null && !land.isEmpty()) {
                activeSelections++;
            }
        }
        long takenPixels = totalSelectedLand();
        Math.max(0L, getLandLimit() - takenPixels);
        // takenLand sums the area values over all picks, empty ones included. remainingLand
        // subtracts it from the player's territory value and is floored at 0.
        double takenLand = 0.0;
        for (CountrySelection item : selections) {
            takenLand += getSelectedLand(item);
        }
        GameState state = GameState.current();
        MapScreen currentScreen = MapScreen.instance;
        WarManager war = state.warManager;
        double remainingLand = Math.max(0.0,
                (currentScreen != null && war != null ? war.getTerritoryValue(currentScreen.playerColorKey) : 0.0)
                        - takenLand);
        int footerTextY = UiDraw.scale(6) + footerTop;
        String frameText = selections.isEmpty() ? LanguageManager.translate("dip_release_footer_idle")
                : LanguageManager.format("dip_release_footer_take", Integer.valueOf(selections.size()),
                        UiDraw.formatPoints(takenLand));
        String footerShown = UiDraw.ellipsize(UiDraw.smallFont, frameText, panelWidth - UiDraw.scale(40));
        boolean idle = selections.isEmpty();
        Color footerMuted = mutedTextColor;
        UiDraw.drawLeftText(UiDraw.scale(20) + panelX, footerTextY, idle ? footerMuted : textColor, batch, footerShown);
        // The second footer line shows the remaining territory, plus the total gold and diplomacy
        // cost of the custom entries when there are any. Unlike the create row, this total counts
        // only the existing custom entries.
        if (!selections.isEmpty()) {
            int costLineY = footerTextY + (int) UiDraw.smallFont.getLineHeight();
            int newCount = newEntries.size();
            int territoryRight = panelX + panelWidth - UiDraw.scale(20);
            if (newCount > 0) {
                int footerIconSize = UiDraw.scale(14);
                long entryCount = newCount;
                long totalReleaseDiploCost = 350L * entryCount;
                String diploText = UiDraw.formatGold(totalReleaseDiploCost);
                long totalReleaseGoldCost = costGold * entryCount;
                String goldText = UiDraw.formatGold(totalReleaseGoldCost);
                Color costColor;
                if (player != null && player.gold >= totalReleaseGoldCost && player.diplomacyPoints >= totalReleaseDiploCost) {
                    costColor = footerMuted;
                } else {
                    costColor = UiDraw.redColor;
                }
                // The costs are laid out right to left: diplomacy text at the right margin, its
                // heart icon, a 10-pixel gap, the gold text, then the gold icon. territoryRight
                // then shrinks, so the territory text is ellipsized before it reaches the gold
                // icon.
                UiDraw.layout.setText(UiDraw.smallFont, diploText);
                int releaseDiploX = territoryRight - (int) UiDraw.layout.width;
                UiDraw.drawLeftText(releaseDiploX, costLineY, costColor, batch, diploText);
                int heartIcon = ImageAssets.diploHeartIcon;
                batch.setColor(UiDraw.tintFor(UiDraw.diplomacyColor, heartIcon));
                ImageManager.getImage(ImageAssets.diploHeartIcon).drawAtSize(batch,
                        MathUtil.remaining(3, releaseDiploX, footerIconSize), costLineY, footerIconSize, footerIconSize);
                Color footerWhite = Color.WHITE;
                batch.setColor(footerWhite);
                UiDraw.layout.setText(UiDraw.smallFont, goldText);
                int goldWidth = (int) UiDraw.layout.width;
                int releaseCostX = MathUtil.remaining(10, MathUtil.remaining(3, releaseDiploX, footerIconSize), goldWidth);
                UiDraw.drawLeftText(releaseCostX, costLineY, costColor, batch, goldText);
                batch.setColor(CGSUpgradesMenu.iconColor(ImageAssets.goldIcon));
                ImageManager.getImage(ImageAssets.goldIcon).drawAtSize(batch,
                        MathUtil.remaining(3, releaseCostX, footerIconSize), costLineY, footerIconSize, footerIconSize);
                batch.setColor(footerWhite);
                territoryRight = releaseCostX - UiDraw.scale(3) - footerIconSize - UiDraw.scale(10);
            }
            String territoryText = LanguageManager.format("dip_release_footer_left", UiDraw.formatPoints(remainingLand));
            String territoryDisplayText = UiDraw.ellipsize(UiDraw.smallFont, territoryText,
                    LayoutMath.spanWidth(20, panelX, territoryRight));
            UiDraw.drawLeftText(UiDraw.scale(20) + panelX, costLineY, footerMuted, batch, territoryDisplayText);
        }
        boolean createHover = isInsideRect(mouseX, mouseY, createButtonX, actionsY, createButtonWidth, actionBarHeight);
        boolean releaseHover = isInsideRect(mouseX, mouseY, releaseButtonX, actionsY, releaseButtonWidth, actionBarHeight);
        // A button shifts by 3 scaled pixels while it is touched and hovered, and its label is
        // centered with the same shift.
        boolean touched = AppSupport.input.isTouched();
        int pressedCreate;
        if (touched && createHover) {
            pressedCreate = UiDraw.scale(3);
        } else {
            pressedCreate = 0;
        }
        int pressedRelease;
        if (touched && releaseHover) {
            pressedRelease = UiDraw.scale(3);
        } else {
            pressedRelease = 0;
        }
        // Create is drawn disabled when no pick has land. pressAt still handles the tap and shows
        // the error toast.
        Color createColor = activeSelections > 0
                ? (createHover ? UiDraw.accentFill.cpy().mul(1.15F, 1.15F, 1.15F, 1.0F) : UiDraw.accentFill)
                : UiDraw.disabledFill;
        Color releaseBase = UiDraw.redColor;
        Color releaseColor = releaseHover ? releaseBase.cpy().mul(1.15F, 1.15F, 1.15F, 1.0F) : releaseBase;
        UiDraw.drawButton(createButtonX, actionsY, createButtonWidth, actionBarHeight, pressedCreate, createColor, batch);
        UiDraw.drawButton(releaseButtonX, actionsY, releaseButtonWidth, actionBarHeight, pressedRelease, releaseColor, batch);
        // The create label shows ready versus total picks when there are two or more, "return
        // land" when the single pick has a master, and the single-create text otherwise.
        String createButton = selections.size() > 1
                ? LanguageManager.format("dip_release_create_multi", Integer.valueOf(activeSelections),
                        Integer.valueOf(selections.size()))
                : !selections.isEmpty() && isReleased(selections.get(0))
                        ? LanguageManager.translate("dip_release_return_land")
                        : LanguageManager.translate("dip_release_create_one");
        int createCenterX = Centering.center(createButtonWidth, 2, createButtonX, pressedCreate);
        drawFittedText(createCenterX, Centering.center(actionBarHeight, 2, actionsY, pressedCreate),
                createButtonWidth - UiDraw.scale(14), activeSelections > 0 ? Color.WHITE : UiDraw.disabledTextColor,
                batch, createButton);
        // The right button reads close with no picks and cancel otherwise, matching its behavior
        // in pressAt.
        String releaseButton = LanguageManager.translate(selections.isEmpty() ? "dip_release_close" : "dip_release_cancel");
        int releaseCenterX = Centering.center(releaseButtonWidth, 2, releaseButtonX, pressedRelease);
        drawFittedText(releaseCenterX, Centering.center(actionBarHeight, 2, actionsY, pressedRelease),
                releaseButtonWidth - UiDraw.scale(14), Color.WHITE, batch, releaseButton);
    }

    /**
     * The width of each action button when optionCount buttons with innerPadding gaps share
     * listWidth. Drawing and toggleOption both use it, so the tap areas match what is drawn.
     */
    public final int actionButtonWidth(CountrySelection selection) {
        int count = optionCount(selection);
        int width = listWidth;
        return LayoutMath.cellWidth(count, 1, innerPadding, width, count);
    }

    /**
     * Darkens the whole screen with overlayColor, its alpha scaled by the fade value. Nearly
     * transparent frames (alpha ≤ 0.01) are skipped.
     */
    @Override
    public final void drawOverlay(SpriteBatch batch, float alpha) {
        if (alpha <= 0.01F) {
            return;
        }
        Color overlay = overlayColor;
        batch.setColor(overlay.r, overlay.g, overlay.b, overlay.a * alpha);
        ImageManager.getImage(ImageAssets.pixelImage).drawAtSize(batch, 0, 0, UiDraw.screenWidth, UiDraw.screenHeight);
        batch.setColor(Color.WHITE);
    }

    /**
     * The height of the first detail band. It is optionHeight for normal picks. For nations with a
     * master it is derived from two small-font lines (13 scaled pixels per line when the font is
     * missing) together with optionHeight through MathUtil.clampRange.
     */
    public final int statusHeight(CountrySelection selection) {
        if (!isReleased(selection)) {
            return optionHeight;
        }
        int minHeight = optionHeight;
        BitmapFont smallFont = UiDraw.smallFont;
        return MathUtil.clampRange(8,
                (smallFont != null ? (int) Math.ceil(smallFont.getLineHeight()) : UiDraw.scale(13)) * 2, minHeight);
    }

    /**
     * The total cell count across all picks, with null sets counting 0; pressAt compares it with
     * getLandLimit. Every land assignment removes cells held by other picks first, so no cell is
     * counted twice.
     */
    public final long totalSelectedLand() {
        long total = 0L;
        for (CountrySelection selection : selections) {
            Set land = selection.selectedLand;
            if (land != null) {
                total += (long) land.size();
            }
        }
        return total;
    }

    /**
     * Hit test on the panel rectangle with inclusive edges. It always returns false while hidden.
     */
    @Override
    public final boolean containsPoint(int x, int y) {
        boolean shown = visible;
        boolean inside = false;
        if (!shown) {
            return false;
        }
        int left = panelX;
        if (x >= left && x <= left + panelWidth) {
            int top = panelY;
            if (y >= top && y <= top + panelHeight) {
                inside = true;
            }
        }
        return inside;
    }

    @Override
    public final boolean isPopup() {
        return true;
    }

    @Override
    public final boolean isBlocking() {
        resetAndClose();
        return true;
    }

    /**
     * Wheel scrolling works only over the list. Each unit moves 120 pixels, clamped to [0,
     * maxScroll], and any fling stops. Example: an amount of 1 at offset 50 moves the offset to
     * 170.
     */
    @Override
    public final boolean onScroll(float amountY) {
        if (!visible) {
            return false;
        }
        float scaleX = (float) AppSupport.graphics.getWidth() / UiDraw.screenWidth;
        float scaleY = (float) AppSupport.graphics.getHeight() / UiDraw.screenHeight;
        int mouseX = (int) (AppSupport.input.getX() / scaleX);
        int mouseY = (int) (AppSupport.input.getY() / scaleY);
        int left = listX;
        if (mouseX >= left && mouseX <= left + listWidth) {
            int top = listTop;
            if (mouseY >= top && mouseY <= top + listHeight) {
                scrollOffset = NumberUtil.clamp(amountY * 120.0F + scrollOffset, 0.0F, maxScroll);
                scrollVelocity = 0.0F;
                return true;
            }
        }
        return false;
    }

    /**
     * One pick. country is set for existing nations and null for custom ones, which carry name and
     * color instead. id is the color id used in the grids and in transfers.
     */
    public static final class CountrySelection {
        public NationInfo country;
        public String name;
        public Color color;
        public int id;
        /**
         * Packed cell keys as Long values. Null and empty both mean no land.
         */
        public AbstractSet selectedLand;
        /**
         * cachedArea, cachedLand, cachedVersion and cachedSize memoize getSelectedLand. With
         * cachedLand null and cachedSize at -1, the first call always computes.
         */
        public double cachedArea;
        public AbstractSet cachedLand;
        public int cachedVersion;
        /**
         * A new pick starts as a puppet and an ally of the player, with play-as off.
         */
        public boolean puppet = true;
        public boolean alliance = true;
        public boolean playAs = false;
        public boolean expanded = false;
        /**
         * Set when the land went back to a puppet master. Such entries skip flag editing and the
         * diplomacy steps.
         */
        public boolean landReturned = false;
        public int cachedSize = -1;
    }

    // The input routing calls touchDown, touchDragged and touchUp; this menu's touch goes through
    // onTouchDown, onDragged (absolute point), then pressAt (the release), as the header says.
    @Override
    public final boolean touchDown(int x, int y) {
        return onTouchDown(x, y);
    }

    @Override
    public final boolean touchDragged(int x, int y) {
        return onDragged(x, y);
    }

    @Override
    public final boolean touchUp(int x, int y) {
        return pressAt(x, y);
    }

    /** Shows or hides the menu (the diplomacy panel's release button opens it by this name). */
    public final void setShown(boolean shown) {
        setVisible(shown);
    }
}
