/*
 * Acts on links embedded in tooltip text. runLinkAction takes an action and its data and either
 * opens a screen (upgrades, military, diplomacy, tech, trade, budget) or builds a new tooltip
 * whose lines carry further links. Screen-opening paths record a key in ParcelZipUtil.pendingKey
 * together with startTime. findHighlightRect turns such a key into a screen rectangle: trade_good_
 * and upgrow_ keys are worked out here and all others are handed to MapScreen. The tooltip helpers
 * write the static Tooltip hover fields, and the singleton reuses one Rectangle for every result.
 */
package app.editor;

import app.core.AppSupport;
import app.draw.ImageAssets;
import app.ui.DiplomacyPanelBase;
import app.ui.MilitaryPanel;
import app.ui.Panel;
import app.ui.Tooltip;
import app.ui.UiLinks;
import app.util.ParcelZipUtil;
import com.badlogic.gdx.math.Rectangle;
import java.util.ArrayList;
import java.util.Locale;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.LanguageManager;
import ru.nortarex.david.cgs.game.UpgradeIndex;
import ru.nortarex.david.cgs.game.ResourceMarket;
import ru.nortarex.david.cgs.game.ResourceReport;
import ru.nortarex.david.cgs.game.Technology;
import ru.nortarex.david.cgs.menus.CGSUpgradesMenu;
import ru.nortarex.david.cgs.menus.MenuSelections;
import app.core.Layout;

public final class LinkTooltips {
    public static final LinkTooltips instance = new LinkTooltips();
    /**
     * findHighlightRect returns this same object on every call, so a caller that keeps the
     * rectangle must copy it before the next call.
     */
    public final Rectangle cache = new Rectangle();

    public static boolean openBuildingUpgrade(MapScreen mapScreen, String name, CGSUpgradesMenu.UpgradeItem upgradeItem) {
        // When the registry knows the name, the id of its first entry replaces it; otherwise the
        // name is used as given.
        UpgradeIndex.CountryInfo[] infos = UpgradeIndex.lookup(name);
        String resolved = infos == null ? null : infos[0].id;
        if (resolved != null) {
            name = resolved;
        }
        mapScreen.openUpgrades(CGSUpgradesMenu.UpgradeCategory.BUILDINGS, upgradeItem);
        CGSUpgradesMenu cGSUpgradesMenu = mapScreen.upgradesMenu;
        // openUpgrades may leave the menu missing or hidden. In that case no key is recorded and
        // the caller sees false.
        if (cGSUpgradesMenu == null || !cGSUpgradesMenu.visible) {
            return false;
        }
        boolean selectBuilding = cGSUpgradesMenu.selectBuilding(name);
        // A building missing under the PRODUCTION filter is looked up again with the UPGRADES
        // filter. The retry's result is not checked, so the method still returns true and records
        // the key.
        if (!selectBuilding && upgradeItem == CGSUpgradesMenu.UpgradeItem.PRODUCTION) {
            cGSUpgradesMenu.setFilter(CGSUpgradesMenu.UpgradeItem.UPGRADES);
            cGSUpgradesMenu.selectBuilding(name);
        }
        ParcelZipUtil.pendingKey = com.esotericsoftware.kryonet.a_2.l("upgrow_", name);
        ParcelZipUtil.startTime = System.nanoTime();
        return true;
    }

    // inline icon tag for the tooltip markup
    public static String idTag(int icon) {
        return com.esotericsoftware.kryonet.a_2.g(icon, "[I:", "] ");
    }

    /**
     * Scans every market resource and keeps the one with the highest stock for the player country.
     * The comparison is strict, so stocks 0, 5, 5 pick the first 5, and if every stock is 0 or
     * less the result is null. It also returns null when there is no current game or no player
     * country.
     */
    public static String findBestCandidate() {
        GameState gameState = GameState.current;
        CountryState countryState = null;
        if (gameState != null) {
            countryState = gameState.playerCountry;
        }
        if (countryState == null) {
            return null;
        }
        ResourceMarket market = ResourceMarket.getInstance();
        String best = null;
        long bestStock = 0;
        for (int i = 0; i < market.getResourceCount(); i++) {
            String resourceName = market.getResourceName(i);
            // A null resource name counts as a stock of zero instead of being passed to
            // ResourceReport.
            long stock = resourceName == null ? 0L : ResourceReport.getStock(resourceName, countryState);
            if (stock > bestStock) {
                bestStock = stock;
                best = resourceName;
            }
        }
        return best;
    }

    public static void setTooltip(String text) {
        int[] dimensions = Tooltip.dimensions(text);
        int margin = Theme.scale(10);
        // The anchor is AppSupport.volatileCounterI/J moved up and left by a 10-unit scaled
        // margin. Each axis is then passed to Layout.clampDifference together with the screen size
        // and the measured tooltip size.
        int i = AppSupport.volatileCounterI - margin;
        int i2 = AppSupport.volatileCounterJ - margin;
        int tooltipX = Layout.clampDifference(Theme.screenWidth, dimensions[0], i, 0);
        int clampDifference = Layout.clampDifference(Theme.screenHeight, dimensions[1], i2, 0);
        // All five hover fields are written together so the position, size and text always match
        // one tooltip.
        Tooltip.hoverText = text;
        Tooltip.hoverX = tooltipX;
        Tooltip.hoverY = clampDifference;
        Tooltip.hoverWidth = dimensions[0];
        Tooltip.hoverHeight = dimensions[1];
    }

    public static void showGoldTooltip() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("[H]");
        sb.append(idTag(ImageAssets.goldIcon));
        sb.append(LanguageManager.format("link_src_title", LanguageManager.translate("res_gold")));
        sb.append('\n');
        sb.append(Tooltip.linkText(UiLinks.buildLink("dip", "dip_tax"), idTag(ImageAssets.percentIcon) + LanguageManager.translate("link_src_taxes")));
        sb.append('\n');
        sb.append(Tooltip.linkText(UiLinks.buildLink("budget", "INCOME"), idTag(ImageAssets.receiptIcon) + LanguageManager.translate("link_src_budget")));
        sb.append('\n');
        // The sell link appears only when findBestCandidate finds a resource with positive stock,
        // the same one the "sell" action with empty data opens.
        if (findBestCandidate() != null) {
            sb.append(Tooltip.linkText(UiLinks.buildLink("sell", ""), idTag(ImageAssets.handshakeStatIcon) + LanguageManager.translate("link_src_sell")));
            sb.append('\n');
        }
        setTooltip(sb.toString());
    }

    public static void showManpowerTooltip() {
        setTooltip(new StringBuilder(256).append("[H]").append(idTag(ImageAssets.manpowerIcon)).append(LanguageManager.format("link_src_title", LanguageManager.translate("res_mp_short"))).append('\n').append(Tooltip.linkText(UiLinks.buildLink("dip", "dip_cons"), idTag(ImageAssets.groupsIcon) + LanguageManager.translate("link_src_conscription"))).append('\n').append(Tooltip.linkText(UiLinks.buildLink("mil", "army"), idTag(ImageAssets.navMilitaryIcon) + LanguageManager.translate("link_src_army"))).append('\n').toString());
    }

    public static boolean openTech(MapScreen mapScreen, Technology technology) {
        CGSUpgradesMenu cGSUpgradesMenu = mapScreen.upgradesMenu;
        if (technology == null || cGSUpgradesMenu == null) {
            return false;
        }
        // The tech tree is reopened only when the menu is hidden or shows another category. The
        // same menu object is checked again afterwards, and if it is still hidden the method fails
        // without recording a key.
        if (!cGSUpgradesMenu.visible || cGSUpgradesMenu.currentCategory != CGSUpgradesMenu.UpgradeCategory.TECH_TREE) {
            mapScreen.openUpgrades(CGSUpgradesMenu.UpgradeCategory.TECH_TREE, CGSUpgradesMenu.UpgradeItem.UPGRADES);
            if (!cGSUpgradesMenu.visible) {
                return false;
            }
        }
        cGSUpgradesMenu.showTechnology(technology);
        ParcelZipUtil.pendingKey = "tech_" + technology.id;
        ParcelZipUtil.startTime = System.nanoTime();
        return true;
    }

    public static boolean openTradeGood(MapScreen mapScreen, String goodId, boolean buying) {
        DiplomacyPanelBase diplomacyPanelBase = mapScreen.hud2;
        if (goodId == null || diplomacyPanelBase == null) {
            return false;
        }
        mapScreen.openDeposits();
        diplomacyPanelBase.goodId = goodId;
        diplomacyPanelBase.buying = buying;
        // busy is cleared and both scroll offsets are reset to zero. findHighlightRect gives no
        // rectangle while busy is set, and the cell positions it computes include no scroll.
        diplomacyPanelBase.busy = false;
        diplomacyPanelBase.scrollX = 0.0f;
        diplomacyPanelBase.scrollY = 0.0f;
        ParcelZipUtil.pendingKey = "trade_good_".concat(goodId);
        ParcelZipUtil.startTime = System.nanoTime();
        return true;
    }

    public final boolean runLinkAction(String action, String data) {
        boolean opened = false;
        MapScreen mapScreen = MapScreen.instance;
        // No link runs when there is no map screen or while its interactive flag is set; false
        // tells the caller that nothing opened.
        if (mapScreen == null || mapScreen.interactive) {
            return false;
        }
        // Default item for "bld" and for the plain tech-tree branch of "research"; only "prod"
        // passes PRODUCTION.
        CGSUpgradesMenu.UpgradeItem upgradeItem = CGSUpgradesMenu.UpgradeItem.UPGRADES;
        MenuSelections.Selection selection = null;
        switch (action) {
            case "bld":
                return openBuildingUpgrade(mapScreen, data, upgradeItem);
            case "mil":
                // Both branches press the military button. "army" also turns off autoEnabled and
                // selects tab 1, but only when the build queue came up visible.
                if ("army".equals(data)) {
                    mapScreen.onMilitaryPressed();
                    MilitaryPanel panel = mapScreen.buildQueue;
                    if (panel != null && panel.visible) {
                        panel.autoEnabled = false;
                        panel.selectTab(1);
                    }
                } else {
                    mapScreen.onMilitaryPressed();
                }
                Panel panel2 = mapScreen.buildQueue;
                if (panel2 != null && panel2.visible) {
                    opened = true;
                }
                return opened;
            case "res":
                // Underscores are dropped and the text is lowercased before the special cases are
                // compared, so "Man_Power" is treated as "manpower". The original data is what
                // goes on to normalizeResource.
                String lowerCase = data == null ? "" : data.replace("_", "").toLowerCase(Locale.ROOT);
                if (lowerCase.equals("gold")) {
                    showGoldTooltip();
                } else if (lowerCase.equals("manpower") || lowerCase.equals("recruits")) {
                    showManpowerTooltip();
                } else {
                    String normalizeResource = UiLinks.normalizeResource(data);
                    if (normalizeResource != null) {
                        data = normalizeResource;
                    }
                    GameState gameState = GameState.current;
                    CountryState countryState = gameState != null ? gameState.playerCountry : null;
                    // With no current game the year falls back to the literal 2024 and the country
                    // stays null, so upgrade levels read as 0.
                    int year = gameState != null ? gameState.getYear() : 2024;
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("[H]");
                    sb.append(idTag(AppSupport.resolveResourceId(year, data)));
                    String nameKey = data == null ? null : ResourceReport.getNameKey(data);
                    // The title name comes from the first source that exists: the report's name
                    // key, then a "res_" translation, then the raw id. Null data gives an empty
                    // name.
                    sb.append(LanguageManager.format("link_src_title", data == null ? "" : nameKey != null ? LanguageManager.translate(nameKey) : LanguageManager.hasKey("res_".concat(data)) ? LanguageManager.translate("res_".concat(data)) : data));
                    sb.append('\n');
                    String building = UpgradeIndex.producerOf(data);
                    // i counts the link lines added to the tooltip. If it is still 0 after the
                    // producer and buy lines, nothing is shown and false is returned.
                    int i = 0;
                    if (building != null && UpgradeIndex.isKnown(building)) {
                        UpgradeIndex.CountryInfo info = UpgradeIndex.find(UpgradeIndex.getAll(), building);
                        String translate = info != null ? LanguageManager.translate(info.nameKey) : building;
                        int iconId = info != null ? info.iconId() : ImageAssets.constructionIcon;
                        // An available producer gets a "bld" link, plus a tab-separated owned
                        // count when the player already has it at level 1 or higher. Otherwise the
                        // tooltip points to the technology that gates it.
                        if (UpgradeIndex.isAvailable(building, countryState)) {
                            sb.append(Tooltip.linkText(!building.isEmpty() ? UiLinks.buildLink("bld", building) : null, idTag(iconId) + LanguageManager.format("link_src_build", translate)));
                            int upgradeLevel = countryState == null ? 0 : countryState.getUpgradeLevel(building);
                            if (upgradeLevel > 0) {
                                sb.append("\t[S]");
                                sb.append(LanguageManager.format("link_src_owned", Integer.valueOf(upgradeLevel)));
                            }
                            sb.append('\n');
                            i = 1;
                        } else {
                            UpgradeIndex.CountryInfo gatingInfo = UpgradeIndex.find(UpgradeIndex.getAll(), building);
                            // With no registry entry, or an entry whose tech does not resolve
                            // through techOf, the tech tree is searched. An entry with a null
                            // techId gives no tech, and with no tech the research line is skipped.
                            String techId = gatingInfo == null ? Technology.findGatingTechInTree(building) : gatingInfo.gatingTech == null ? null : UpgradeIndex.techOf(gatingInfo) == null ? Technology.findGatingTechInTree(building) : gatingInfo.gatingTech;
                            Technology byId = techId != null ? Technology.getById(techId) : null;
                            if (byId != null) {
                                String id = byId.id;
                                sb.append(Tooltip.linkText(id != null && !id.isEmpty() ? UiLinks.buildLink("tech", id) : null, idTag(ImageAssets.scienceIcon) + LanguageManager.format("link_src_research", LanguageManager.translate(byId.nameKey))));
                                sb.append("\t[S]");
                                sb.append(LanguageManager.format("link_src_research_for", translate));
                                sb.append('\n');
                                i = 1;
                            }
                        }
                    }
                    // A buy link is offered only when normalizeResource recognised the data, and
                    // it uses that normalized id.
                    if (normalizeResource != null) {
                        sb.append(Tooltip.linkText(UiLinks.buildLink("buy", normalizeResource), idTag(ImageAssets.handshakeStatIcon) + LanguageManager.translate("link_src_buy")));
                        sb.append('\n');
                        i++;
                    }
                    if (i == 0) {
                        return opened;
                    }
                    setTooltip(sb.toString());
                }
                return true;
            case "sell":
                // Empty data sells the resource with the largest stock. If the player holds
                // nothing, openTradeGood gets null and returns false.
                return openTradeGood(mapScreen, data.isEmpty() ? findBestCandidate() : UiLinks.normalizeResource(data), false);
            case "gold":
                showGoldTooltip();
                return true;
            case "dip":
                mapScreen.openDiplomacy();
                Panel panel3 = mapScreen.activePanel;
                if (panel3 != null && panel3.visible) {
                    if (data != null && !data.isEmpty()) {
                        // The raw data is used as the highlight key, so whatever follows "dip"
                        // names the element to highlight.
                        ParcelZipUtil.pendingKey = data;
                        ParcelZipUtil.startTime = System.nanoTime();
                    }
                    opened = true;
                }
                return opened;
            case "tech":
                return openTech(mapScreen, Technology.getById(data));
            case "manpower":
                showManpowerTooltip();
                return true;
            case "budget":
                // The data must match a MenuSelections.Selection constant exactly; the gold
                // tooltip's budget link, for example, passes "INCOME". Empty or unknown data falls
                // back to onRelease, and the action still returns true.
                if (data != null && !data.isEmpty()) {
                    try {
                        selection = MenuSelections.Selection.valueOf(data);
                    } catch (IllegalArgumentException unused) {
                    }
                }
                if (selection != null) {
                    mapScreen.applyMenuSelection(selection);
                } else {
                    mapScreen.onRelease();
                }
                return true;
            case "research":
                GameState gameState2 = GameState.current;
                CountryState countryState2 = gameState2 != null ? gameState2.playerCountry : null;
                Technology technology = null;
                if (countryState2 != null) {
                    // The first entry of the research queue is opened directly. With an empty
                    // queue or an unknown id, the tech tree opens without a selection.
                    ArrayList<String> arrayList = countryState2.researchQueue;
                    if (arrayList != null && !arrayList.isEmpty()) {
                        technology = Technology.getById(countryState2.researchQueue.get(0));
                    }
                }
                if (technology != null) {
                    return openTech(mapScreen, technology);
                }
                mapScreen.openUpgrades(CGSUpgradesMenu.UpgradeCategory.TECH_TREE, upgradeItem);
                CGSUpgradesMenu cGSUpgradesMenu = mapScreen.upgradesMenu;
                if (cGSUpgradesMenu != null && cGSUpgradesMenu.visible) {
                    opened = true;
                }
                return opened;
            case "prod":
                return openBuildingUpgrade(mapScreen, data, CGSUpgradesMenu.UpgradeItem.PRODUCTION);
            case "buy":
                return openTradeGood(mapScreen, UiLinks.normalizeResource(data), true);
            default:
                return false;
        }
    }

    public final Rectangle findHighlightRect(String key) {
        MapScreen mapScreen = MapScreen.instance;
        if (mapScreen == null) {
            return null;
        }
        if (key.startsWith("trade_good_")) {
            DiplomacyPanelBase diplomacyPanelBase = mapScreen.hud2;
            // No rectangle is given while the trade panel is hidden or busy, since the cell layout
            // is not ready to use then.
            if (diplomacyPanelBase == null || !diplomacyPanelBase.visible || diplomacyPanelBase.busy) {
                return null;
            }
            // Drops the 11-character "trade_good_" prefix to get the good id.
            String substring = key.substring(11);
            int[] bounds = null;
            // A zero or negative cell size means the grid is not laid out yet, so no rectangle is
            // produced.
            if (!(diplomacyPanelBase.cellWidth <= 0 || diplomacyPanelBase.cellHeight <= 0)) {
                int i = 0;
                while (true) {
                    if (i >= diplomacyPanelBase.goods.size()) {
                        break;
                    } else if (!diplomacyPanelBase.goods.get(i).equals(substring)) {
                        i++;
                    } else {
                        // Cells fill row by row. With 4 columns, 100x50 cells and the good at
                        // index 6, the column is 6 % 4 = 2 and the row is 6 / 4 = 1, so the
                        // rectangle is at (originX()+200, originY+50) with size 100x50.
                        bounds = new int[]{diplomacyPanelBase.originX() + ((i % diplomacyPanelBase.columns) * diplomacyPanelBase.cellWidth), diplomacyPanelBase.originY + ((i / diplomacyPanelBase.columns) * diplomacyPanelBase.cellHeight), diplomacyPanelBase.cellWidth, diplomacyPanelBase.cellHeight};
                        break;
                    }
                }
            }
            if (bounds == null) {
                return null;
            }
            return this.cache.set(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else if (key.startsWith("upgrow_")) {
            CGSUpgradesMenu cGSUpgradesMenu = mapScreen.upgradesMenu;
            if (cGSUpgradesMenu == null || !cGSUpgradesMenu.visible) {
                return null;
            }
            // Drops the 7-character "upgrow_" prefix to get the building name.
            String substring2 = key.substring(7);
            int[] bounds2 = null;
            // Only the buildings list is used, and only when it is not animating, because slot
            // positions move while the menu changes.
            if (cGSUpgradesMenu.visible && cGSUpgradesMenu.currentCategory == CGSUpgradesMenu.UpgradeCategory.BUILDINGS && !cGSUpgradesMenu.isAnimating()) {
                int indexOfItem = cGSUpgradesMenu.indexOfItem(substring2);
                if (indexOfItem >= 0) {
                    CGSUpgradesMenu.ItemSlot itemSlot = cGSUpgradesMenu.slotRect;
                    if (cGSUpgradesMenu.computeSlot(indexOfItem, itemSlot)) {
                        int scrollOffset = cGSUpgradesMenu.scrollOffset();
                        // The slot is clipped to the visible band from scrollOffset to
                        // scrollOffset+contentHeight. With an offset of 100, a height of 400 and a
                        // slot at y 480 with height 60, the visible part runs from 480 to 500, a
                        // height of 20. It is highlighted only if that is at least 12 scaled
                        // units.
                        int contentHeight = cGSUpgradesMenu.contentHeight() + scrollOffset;
                        int max = Math.max(scrollOffset, itemSlot.y);
                        int min = Math.min(contentHeight, itemSlot.y + itemSlot.height) - max;
                        if (min >= Theme.scale(12)) {
                            bounds2 = new int[]{itemSlot.x, max, itemSlot.width, min};
                        }
                    }
                }
            }
            if (bounds2 == null) {
                return null;
            }
            return this.cache.set(bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
        } else {
            // Keys without a known prefix, such as tech_ keys or raw diplomacy keys, are resolved
            // by the map screen.
            return mapScreen.getHighlightRect(key);
        }
    }
}
